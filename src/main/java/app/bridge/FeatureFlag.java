package app.bridge;

import app.webcompat.PeerRegistry;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * A WebView feature, offered either by the Android version itself or by the installed WebView's
 * support library under its internal name.
 */
public class FeatureFlag {
    public final String publicName;
    public final String internalName;

    public FeatureFlag(final String publicName, final String internalName) {
        this.publicName = publicName;
        this.internalName = internalName;
    }

    /** No Android version has it built in unless a subclass says so: only the WebView offers it. */
    public boolean isAvailableOnSdk() {
        return false;
    }

    public boolean isSupportedByWebView() {
        return BoundaryInterfaceReflectionUtil.containsFeature(PeerRegistry.featureNames, internalName);
    }

    public final boolean isSupported() {
        return isAvailableOnSdk() || isSupportedByWebView();
    }
}
