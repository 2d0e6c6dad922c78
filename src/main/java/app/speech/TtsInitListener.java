/*
 * Completes text-to-speech setup once the engine reports its init status, and answers a pending
 * voice request either way.
 */
package app.speech;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final SpeechBridge manager;

    public TtsInitListener(final SpeechBridge manager) {
        this.manager = manager;
    }

    @Override
    public void onInit(final int status) {
        if (manager.shuttingDown) return;
        // Readiness needs a success status and an engine. A failed init leaves ttsReady false but
        // still posts voices if they were requested.
        manager.ttsReady = status == TextToSpeech.SUCCESS && manager.tts != null;
        if (manager.ttsReady && manager.tts != null) {
            try {
                // Reuses the audio attributes of the focus request. A failure here keeps the
                // engine's defaults and does not undo readiness.
                manager.tts.setAudioAttributes(manager.audioFocusRequest.getAudioAttributes());
            } catch (final RuntimeException ignored) {
            }
            manager.tts.setOnUtteranceProgressListener(new SpeechCallback(manager));
            if (manager.voicesRequested) {
                manager.postVoices();
            }
        } else if (manager.voicesRequested) {
            manager.postVoices();
        }
    }
}
