package app.bridge;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/** The app's side of a page's reply proxy; the WebView keeps one per proxy. */
public final class ReplyPeer {
    public final JsReplyProxyBoundaryInterface proxy;

    public ReplyPeer(final JsReplyProxyBoundaryInterface proxy) {
        this.proxy = proxy;
    }
}
