/*
 * Stand-in for the glue class that an installed system WebView ships for the WebView support
 * library (Robolectric's WebView has none). host.ShadowSupportWebView hands out the class loader
 * that holds it, as a device's WebView.getWebViewClassLoader() does. It does the WebView's part
 * only: it reports the features the app's listener path needs, keeps the listeners the app adds
 * on the WebView's shadow, and carries the messages a page posts.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import host.ShadowSupportWebView;

import java.lang.reflect.InvocationHandler;
import java.util.concurrent.Callable;

import org.robolectric.shadow.api.Shadow;

public final class SupportLibReflectionUtil {
    public static final String[] FEATURES = {"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};

    /** The provider factory, answering by method name as the boundary interfaces call it. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return FEATURES.clone();
                case "createWebView":
                    return provider((WebView) args[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    /** One WebView's provider: its web-message listeners live on the WebView's shadow. */
    static InvocationHandler provider(final WebView webView) {
        final ShadowSupportWebView shadow = Shadow.extract(webView);
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "addWebMessageListener":
                    shadow.listeners.put((String) args[0],
                            new ShadowSupportWebView.Listener((String[]) args[1], (InvocationHandler) args[2]));
                    return null;
                case "removeWebMessageListener":
                    shadow.listeners.remove((String) args[0]);
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    /** A string message from page script, as a message and as its payload. */
    public static InvocationHandler message(final String data) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData":
                case "getAsString":
                    return data;
                case "getType":
                    return 0;
                case "getPorts":
                    return new InvocationHandler[0];
                case "getMessagePayload":
                    return message(data);
                case "getSupportedFeatures":
                    return new String[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    /** The page's reply proxy, which keeps the peer the app makes for it. */
    public static InvocationHandler replyProxy() {
        final Object[] peer = new Object[1];
        return (proxy, method, args) -> {
            if (!method.getName().equals("getOrCreatePeer")) {
                throw new UnsupportedOperationException(method.getName());
            }
            if (peer[0] == null) {
                peer[0] = ((Callable<?>) args[0]).call();
            }
            return peer[0];
        };
    }
}
