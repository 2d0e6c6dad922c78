/*
 * Rebuilds the activity after the WebView renderer is lost. It destroys the speech bridge and the
 * WebView, clears back-handler tokens and shows a restarting or refreshing toast depending on
 * whether the renderer crashed. It then recreates the activity now if resumed, or sets
 * recreateOnResume to do it later.
 */
package app.speech;

import android.webkit.WebView;
import android.widget.Toast;

import com.eltato.softerloop.MainActivity;

public final class ViewRefresher implements Runnable {
    public final MainActivity activity;
    public final boolean restart;

    public ViewRefresher(final MainActivity activity, final boolean restart) {
        this.activity = activity;
        this.restart = restart;
    }

    @Override
    public void run() {
        // A finishing or destroyed activity is left untouched.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Tear down the speech bridge and the WebView before the replacement comes up.
        final SpeechBridge currentBridge = activity.bridge;
        // The field is cleared before destroy, so the activity holds no reference to a destroyed
        // bridge.
        activity.bridge = null;
        if (currentBridge != null) {
            currentBridge.destroy();
        }
        final WebView currentWebView = activity.webView;
        activity.webView = null;
        if (currentWebView != null) {
            if (activity.rootLayout != null) {
                // The WebView is detached from the layout before it is destroyed.
                activity.rootLayout.removeView(currentWebView);
            }
            try {
                currentWebView.destroy();
            } catch (final RuntimeException ignored) {
                // Best-effort: destroy() must not abort the recreate.
            }
        }
        // Old tokens would keep routing back presses to a page that no longer exists.
        activity.backHandlerTokens.clear();
        activity.updateBackCallback();
        Toast.makeText(
                activity,
                restart
                        ? activity.localize("SofterLoop is restarting the view.",
                                "SofterLoop g\u00f6r\u00fcn\u00fcm\u00fc yeniden ba\u015flat\u0131l\u0131yor.")
                        : activity.localize("SofterLoop is refreshing the view.",
                                "SofterLoop g\u00f6r\u00fcn\u00fcm\u00fc yenileniyor."),
                Toast.LENGTH_SHORT
        ).show();
        // Recreate now while resumed, otherwise on the next resume.
        if (activity.resumed) {
            if (activity.rootLayout != null) {
                // Posting runs recreate after this task returns, rather than in the middle of it.
                activity.rootLayout.post(
                        new ActivityAction(activity, ActivityAction.ACT_RECREATE));
            } else {
                activity.recreate();
            }
        } else {
            activity.recreateOnResume = true;
        }
    }
}
