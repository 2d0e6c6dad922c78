package app.speech;

import android.webkit.WebView;

/**
 * Calls {@link WebView#setContentSensitivity} with the not-sensitive setting.
 */
public abstract class WebSensitivity {

    /**
     * setContentSensitivity exists only on API 35 and later.
     */
    public static void markNotSensitive(final WebView webView) {
        webView.setContentSensitivity(WebView.CONTENT_SENSITIVITY_NOT_SENSITIVE);
    }
}
