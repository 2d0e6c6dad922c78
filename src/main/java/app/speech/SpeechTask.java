/*
 * Runs one SpeechBridge operation selected by an integer code: creating the text-to-speech engine,
 * stopping speech, or aborting every open download.
 */
package app.speech;

import android.speech.tts.TextToSpeech;

import java.io.IOException;

public final class SpeechTask implements Runnable {

    public static final int ACT_SYNTHESIZER_PREWARM = 0;

    public static final int ACT_ABORT_DOWNLOADS = 1;

    public static final int ACT_STOP_SPEECH = 2;

    public final int action;

    public final SpeechBridge manager;

    public SpeechTask(final SpeechBridge manager, final int action) {
        this.action = action;
        this.manager = manager;
    }

    @Override
    public void run() {
        switch (action) {
            case ACT_SYNTHESIZER_PREWARM:
                // Returns early while shutting down or once an engine exists, so repeated prewarms
                // create at most one TextToSpeech.
                if (manager.shuttingDown || manager.tts != null) return;
                manager.tts = new TextToSpeech(
                        manager.context,
                        new TtsInitListener(manager)
                );
                break;
            case ACT_STOP_SPEECH:
            // Unknown codes stop speech, the same as ACT_STOP_SPEECH.
            default:
                manager.stopSpeech();
                break;
            case ACT_ABORT_DOWNLOADS:
                // Each entry's stream is closed if still open and its temporary file is deleted.
                // The map is then emptied, so a later completion finds nothing.
                for (final DownloadEntry download : manager.downloads.values()) {
                    if (!download.closed) {
                        try {
                            download.stream.close();
                        } catch (final IOException ignored) {
                        }
                        download.closed = true;
                    }
                    SpeechBridge.deleteQuietly(download.file);
                }
                manager.downloads.clear();
                break;
        }
    }
}
