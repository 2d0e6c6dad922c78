/*
 * Stops speech whenever audio focus is lost, whether permanently, briefly or with ducking allowed,
 * by posting a stop task to the bridge's main handler.
 */
package app.speech;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final SpeechBridge manager;

    public AudioFocusListener(final SpeechBridge manager) {
        this.manager = manager;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Posting runs the stop on the main handler's thread rather than on the thread that
            // delivered the focus change.
            manager.mainHandler.post(
                    new SpeechTask(manager, SpeechTask.ACT_STOP_SPEECH)
            );
        }
    }
}
