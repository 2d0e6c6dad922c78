package app.bridge;

import app.webcompat.PeerRegistry;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * A WebView feature, offered either by the Android version itself or by the installed WebView's
 * support library under its internal name.
 */
public abstract class FeatureFlag {
    public final String publicName;
    public final String internalName;

    public FeatureFlag(final String publicName, final String internalName) {
        this.publicName = publicName;
        this.internalName = internalName;
    }

    public abstract boolean isAvailableOnSdk();

    public boolean isSupportedByWebView() {
        final FeatureProvider provider = PeerRegistry.factory;
        return provider != null
                && BoundaryInterfaceReflectionUtil.containsFeature(provider.fetchFeatureNames(), internalName);
    }

    public final boolean isSupported() {
        return isAvailableOnSdk() || isSupportedByWebView();
    }
}
