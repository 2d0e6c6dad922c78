/*
 * Receives a string result that says whether the page consumed a back press, and decides what
 * happens next. The page may keep the press, the WebView may go back in its history, or the task
 * may move to the back. After page or history handling, the back callback is refreshed after a
 * short delay.
 */
package app.speech;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.eltato.softerloop.MainActivity;

public final class BackNavigationCallback implements ValueCallback<String> {
    private static final long WEB_BACK_STATE_REFRESH_DELAY = 80L;
    private static final long WEB_HISTORY_REFRESH_DELAY = 120L;

    public final MainActivity activity;
    public final WebView webView;

    public BackNavigationCallback(final MainActivity activity, final WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onReceiveValue(final String value) {
        // Only the text true, in any letter case, counts as consumed. A null value or any other
        // text falls through to the native handling below.
        final boolean consumed = "true".equalsIgnoreCase(value);
        if (consumed) {
            webView.postDelayed(
                    new ActivityAction(activity, ActivityAction.ACT_UPDATE_BACK_CALLBACK),
                    WEB_BACK_STATE_REFRESH_DELAY
            );
        } else if (MainActivity.isLocalStartUrl(webView.getUrl()) || !webView.canGoBack()) {
            // At the start page or without history, the task goes to the back.
            activity.backHandlerTokens.clear();
            // Tokens are cleared first, so the refreshed callback no longer routes back presses to
            // the page.
            activity.updateBackCallback();
            activity.moveTaskToBack(true);
        } else {
            webView.goBack();
            // The delay gives goBack time to update history before the back state is recomputed.
            webView.postDelayed(
                    new ActivityAction(activity, ActivityAction.ACT_UPDATE_BACK_CALLBACK),
                    WEB_HISTORY_REFRESH_DELAY
            );
        }
    }
}
