package compat;

import android.webkit.WebView;

import app.bridge.FeatureStatus;

/** WebView settings that depend on what the Android version offers. */
public final class FeatureGate {
    /**
     * The page draws its own light and dark looks, so algorithmic darkening is not allowed where
     * the Android version offers it.
     */
    public static void configure(final WebView webView) {
        if (FeatureStatus.ALGORITHMIC_DARKENING.isAvailableOnSdk()) {
            webView.getSettings().setAlgorithmicDarkeningAllowed(false);
        }
    }
}
