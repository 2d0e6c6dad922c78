/*
 * Stand-in for the system WebView's support-library side, which Robolectric's WebView lacks. It
 * answers getWebViewClassLoader() with a loader that holds the stand-in glue class
 * org.chromium.support_lib_glue.SupportLibReflectionUtil, keeps the web-message listeners the app
 * registers (by name, with their allowed origins), records every message the app posts to the
 * page, and lets a caller post a message as page script would. The app's code decides the rest.
 */
package host;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowSupportWebView extends ShadowWebView {
    /** A registered listener and the origins whose frames may reach it. */
    public static final class Listener {
        public final String[] allowedOrigins;
        public final InvocationHandler handler;

        public Listener(final String[] allowedOrigins, final InvocationHandler handler) {
            this.allowedOrigins = allowedOrigins;
            this.handler = handler;
        }
    }

    @RealObject
    private WebView webView;

    public final LinkedHashMap<String, Listener> listeners = new LinkedHashMap<>();
    /** The data of every message the app posted to the page, in order. */
    public final List<String> postedToPage = new ArrayList<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }

    @Implementation
    protected void postWebMessage(final WebMessage message, final Uri targetOrigin) {
        postedToPage.add(message.getData());
    }

    /**
     * Posts a string through the object named objectName from a frame with the given origin, as
     * the WebView does: only a listener whose allowed origins hold that origin (or "*") hears it.
     */
    public void postFromPage(final String objectName, final String origin, final boolean mainFrame,
                             final String data) {
        final Listener listener = listeners.get(objectName);
        if (listener == null || !(Arrays.asList(listener.allowedOrigins).contains(origin)
                || Arrays.asList(listener.allowedOrigins).contains("*"))) {
            return;
        }
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class,
                listener.handler).onPostMessage(webView, SupportLibReflectionUtil.message(data),
                Uri.parse(origin), mainFrame, SupportLibReflectionUtil.replyProxy());
    }
}
