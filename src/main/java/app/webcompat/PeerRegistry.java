package app.webcompat;

import android.webkit.WebView;

import app.bridge.FeatureProvider;
import app.bridge.WebMessageHandler;
import app.web.WebViewRegistry;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * The WebView's support-library side: one provider factory for the process, and one provider per
 * WebView, made on first use and cached in WebViewRegistry.
 */
public final class PeerRegistry {
    /** The factory the installed WebView hands out, or null when it has no support library. */
    public static final FeatureProvider factory = loadFactory();
    /** The support-library features the installed WebView offers, asked once: they stay as they are. */
    public static final String[] featureNames = factory != null ? factory.fetchFeatureNames() : new String[0];

    public final WebViewProviderBoundaryInterface impl;

    public PeerRegistry(final WebViewProviderBoundaryInterface impl) {
        this.impl = impl;
    }

    public static PeerRegistry of(final WebView webView) {
        PeerRegistry peer = WebViewRegistry.instances.get(webView);
        if (peer == null) {
            peer = new PeerRegistry(factory.createWebView(webView));
            WebViewRegistry.instances.put(webView, peer);
        }
        return peer;
    }

    /**
     * The WebView package ships the glue class; its static createWebViewProviderFactory() gives
     * the factory as an InvocationHandler.
     */
    public static FeatureProvider loadFactory() {
        try {
            final Class<?> glue = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil",
                    false, WebView.getWebViewClassLoader());
            final InvocationHandler handler = (InvocationHandler) glue
                    .getDeclaredMethod("createWebViewProviderFactory").invoke(null);
            return new WebMessageHandler(BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                    WebViewProviderFactoryBoundaryInterface.class, handler));
        } catch (final ReflectiveOperationException | RuntimeException missing) {
            return null;
        }
    }
}
