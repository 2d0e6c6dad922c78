/*
 * Shows a short toast for a save result, in Turkish when language is "tr" and in English
 * otherwise, unless the bridge is shutting down.
 */
package app.speech;

import android.widget.Toast;

public final class SaveResultToast implements Runnable {
    public final SpeechBridge manager;
    public final boolean success;
    public final String language;
    public final String fileName;

    public SaveResultToast(final SpeechBridge manager, final boolean success,
                           final String language, final String fileName) {
        this.manager = manager;
        this.success = success;
        this.language = language;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        if (manager.shuttingDown) return;
        // On success, the file name follows the prefix, for example "Saved: notes.wav". Failures
        // name no file.
        final String message = success
                ? ("tr".equals(language) ? "Kaydedildi: " : "Saved: ") + fileName
                : "tr".equals(language) ? "Dosya kaydedilemedi." : "Could not save the file.";
        Toast.makeText(manager.context, message, Toast.LENGTH_SHORT).show();
    }
}
