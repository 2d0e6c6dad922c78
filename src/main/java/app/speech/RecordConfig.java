/*
 * Carries the AudioRecord chosen by AudioRecorder.createRecord, its sample rate and the even read
 * size in bytes.
 */
package app.speech;

import android.media.AudioRecord;

public final class RecordConfig {
    public final AudioRecord record;
    public final int sampleRate;
    public final int bufferSize;

    public RecordConfig(final AudioRecord record, final int sampleRate, final int bufferSize) {
        this.record = record;
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
    }
}
