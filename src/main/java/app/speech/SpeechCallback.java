/*
 * Receives utterance progress from the TTS engine and forwards it to the page as ttsEvent
 * messages. Every terminal callback (done, both error forms, stop) goes through finish, which
 * releases audio focus and posts the event; start only posts.
 */
package app.speech;

import android.speech.tts.UtteranceProgressListener;

/** Callback that reconciles native TTS progress before posting to JS. */
public final class SpeechCallback extends UtteranceProgressListener {
    public final SpeechBridge bridge;

    public SpeechCallback(SpeechBridge bridge) {
        this.bridge = bridge;
    }

    private void finish(String id, String event, String error) {
        // The current id is cleared only when it matches, so a late callback for an older
        // utterance leaves a newer one in place.
        if (id != null && id.equals(bridge.utteranceId)) {
            bridge.utteranceId = null;
        }
        bridge.abandonAudioFocus();
        bridge.postTtsEvent(id, event, error);
    }

    @Override
    public final void onStart(String id) {
        bridge.postTtsEvent(id, "start", null);
    }

    @Override
    public final void onDone(String id) {
        finish(id, "end", null);
    }

    @Override
    public final void onError(String id) {
        finish(id, "error", "synthesis-failed");
    }

    @Override
    public final void onError(String id, int errorCode) {
        finish(id, "error", "synthesis-failed");
    }

    @Override
    public final void onStop(String id, boolean interrupted) {
        finish(id, "error", interrupted ? "interrupted" : "canceled");
    }
}
