/*
 * Routes WebView navigation and resource loading for the app. Links whose URI
 * MainActivity.isAppAssetUri accepts stay in the WebView, and all other links go to
 * activity.openExternalLink. Every resource request is answered by the WebMessageHandler's
 * resolveAssetResponse. After a page finishes or history changes, the back callback is refreshed
 * on the UI thread. When the renderer dies, the view is rebuilt through ViewRefresher.
 */
package app.speech;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.WebMessageHandler;

import com.eltato.softerloop.MainActivity;

public final class AppWebViewClient extends WebViewClient {

    public final WebMessageHandler pageController;
    public final MainActivity activity;

    public AppWebViewClient(final WebMessageHandler pageController,
                            final MainActivity activity) {
        this.pageController = pageController;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        final Uri uri = Uri.parse(url);
        // Returning false lets the WebView load app asset URIs itself. For any other URI, the
        // result of openExternalLink decides whether the WebView's own load is cancelled.
        if (MainActivity.isAppAssetUri(uri)) return false;
        return activity.openExternalLink(uri);
    }

    /**
     * Older WebView versions call this string-based overload, so both overloads resolve through
     * the same handler.
     */
    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        return pageController.resolveAssetResponse(Uri.parse(url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        final Uri uri = request.getUrl();
        if (MainActivity.isAppAssetUri(uri)) return false;
        return activity.openExternalLink(uri);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        return pageController.resolveAssetResponse(request.getUrl());
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        // The page can change what back should do, so the back callback is recomputed;
        // runOnUiThread keeps that call on the main thread.
        activity.runOnUiThread(activity::updateBackCallback);
    }

    @Override
    public void doUpdateVisitedHistory(final WebView view, final String url, final boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        activity.runOnUiThread(activity::updateBackCallback);
    }

    @Override
    public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
        // The renderer is gone. Drop the broken view and rebuild it.
        final boolean restartRequested = detail.didCrash();
        activity.runOnUiThread(new ViewRefresher(activity, restartRequested));
        // Returning true tells the WebView the loss was handled, so the app process is not killed.
        // The broken WebView must not be used again, which is why ViewRefresher replaces it.
        return true;
    }
}
