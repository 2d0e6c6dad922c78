/*
 * Opens a 16-bit mono recording by trying audio sources and sample rates in order, and wraps
 * captured PCM in a WAV header. It also lets a recording session be stopped or cancelled by its
 * id. The volatile fields and the lock hold state shared across threads. stop only sets flags and
 * halts the current AudioRecord; it does not release it.
 */
package app.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.bridge.WebMessageHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AudioRecorder {

    /**
     * Rates are tried from highest to lowest, and the first one the device accepts is used.
     */
    public static final int[] SAMPLE_RATES = {48000, 44100, 32000, 22050, 16000};

    /** Microphone, voice recognition, then the default source. */
    public static final int[] AUDIO_SOURCES = {
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.DEFAULT};

    private static final int BITS = 16;

    public final WebMessageHandler callback;

    /**
     * With a single thread, at most one submitted task runs at a time, in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Guards the activeId check together with the read of record in stop, so those values are seen
     * as one consistent pair.
     */
    public final Object lock = new Object();

    /**
     * Id of the current session; stop ignores any call whose id differs.
     */
    public volatile String activeId;

    public volatile AudioRecord record;

    public volatile boolean stopRequested;

    public volatile boolean cancelRequested;

    public volatile boolean shutDown;

    public AudioRecorder(final WebMessageHandler callback) {
        this.callback = callback;
    }

    /**
     * Returns the first source and rate pair that initializes, or null if none does. A
     * SecurityException, for example from missing microphone permission, is rethrown at once
     * instead of moving on to the next pair.
     */
    public static RecordConfig createRecord() {
        for (int source : AUDIO_SOURCES) {
            for (int rate : SAMPLE_RATES) {
                final int channelMask = AudioFormat.CHANNEL_IN_MONO;
                final int minimum =
                        AudioRecord.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
                if (minimum <= 0) continue;
                // The buffer is the larger of twice the platform minimum and 0.2 seconds of 16-bit
                // mono audio. At 48000 Hz, rate / 5 * 2 is 19200 bytes.
                final int bufferSize = Math.max(minimum * 2, rate / 5 * 2);
                AudioRecord record = null;
                try {
                    record = new AudioRecord.Builder()
                            .setAudioSource(source)
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(rate)
                                    .setChannelMask(channelMask)
                                    .build())
                            .setBufferSizeInBytes(bufferSize)
                            .build();
                    if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                        // Read size is rounded up to whole 16-bit samples.
                        int readSize = Math.max(minimum, 4096);
                        // Example: a minimum of 5001 gives max(5001, 4096) = 5001, which is bumped
                        // to 5002. A minimum of 3000 gives 4096, which is already even.
                        if ((readSize & 1) != 0) {
                            readSize++;
                        }
                        // On success the record is not released here; it is handed on inside the
                        // RecordConfig.
                        return new RecordConfig(record, rate, readSize);
                    }
                } catch (IllegalArgumentException | UnsupportedOperationException
                         | SecurityException exception) {
                    if (exception instanceof SecurityException) {
                        throw (SecurityException) exception;
                    }
                }
                // Reached after a failed initialization or a caught argument or
                // unsupported-operation error. record is still null if the builder itself threw.
                releaseRecord(record);
            }
        }
        return null;
    }

    /**
     * Release tolerates null and swallows runtime errors, so cleanup paths cannot throw.
     */
    public static void releaseRecord(final AudioRecord record) {
        if (record == null) return;
        try {
            record.release();
        } catch (final RuntimeException ignored) {
            // Release failures are ignored.
        }
    }

    /**
     * Builds the 44-byte RIFF/WAVE header for mono 16-bit PCM and then appends the samples.
     * Example: at 48000 Hz, byteRate is 96000 and block align is 2. With 1000 PCM bytes, the
     * result is a 1044-byte array whose RIFF size field is 1036 and data size field is 1000.
     */
    public static byte[] wrapPcmAsWav(final byte[] pcmData, final int sampleRate) {
        final int channels = 1;
        final int byteRate = sampleRate * channels * (BITS / 8);
        final byte[] wav = new byte[44 + pcmData.length];
        writeAscii(wav, 0, "RIFF");
        writeInt(wav, 4, 36 + pcmData.length);
        writeAscii(wav, 8, "WAVE");
        writeAscii(wav, 12, "fmt ");
        writeInt(wav, 16, 16);
        // Format tag 1 means uncompressed PCM.
        writeShort(wav, 20, 1);
        writeShort(wav, 22, channels);
        writeInt(wav, 24, sampleRate);
        writeInt(wav, 28, byteRate);
        writeShort(wav, 32, channels * (BITS / 8));
        writeShort(wav, 34, BITS);
        writeAscii(wav, 36, "data");
        writeInt(wav, 40, pcmData.length);
        System.arraycopy(pcmData, 0, wav, 44, pcmData.length);
        return wav;
    }

    /**
     * Writes the low byte of each character, so only ASCII tags come out as intended.
     */
    public static void writeAscii(final byte[] target, final int offset, final String value) {
        for (int i = 0; i < value.length(); i++) {
            target[offset + i] = (byte) value.charAt(i);
        }
    }

    /**
     * Writes the low byte of value followed by a zero byte, in little-endian order. The header
     * fields passed here are 1, 2 and 16.
     */
    public static void writeShort(final byte[] target, final int offset, final int value) {
        target[offset] = (byte) (value & 0xff);
        target[offset + 1] = (byte) 0;
    }

    /**
     * Writes the lowest byte first, which is the little-endian order the WAV format uses.
     */
    public static void writeInt(final byte[] target, final int offset, final int value) {
        target[offset] = (byte) (value & 0xff);
        target[offset + 1] = (byte) ((value >>> 8) & 0xff);
        target[offset + 2] = (byte) ((value >>> 16) & 0xff);
        target[offset + 3] = (byte) ((value >>> 24) & 0xff);
    }

    /**
     * id must be non-null. A call for an older session is ignored.
     */
    public void stop(final String id, final boolean cancel) {
        final AudioRecord currentRecord;
        // The id check, the flag writes and the record read happen together under the lock.
        synchronized (lock) {
            if (!id.equals(activeId)) return;
            stopRequested = true;
            // cancelRequested is only ever set here, never cleared, so a later plain stop does not
            // undo a cancel.
            if (cancel) cancelRequested = true;
            currentRecord = record;
        }
        // The AudioRecord is stopped outside the lock, and only while it is recording. Runtime
        // errors from stop are ignored.
        try {
            if (currentRecord != null
                    && currentRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                currentRecord.stop();
            }
        } catch (final RuntimeException ignored) {
        }
    }
}
