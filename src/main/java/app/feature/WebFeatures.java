package app.feature;

import app.bridge.FeatureFlag;
import app.bridge.FeatureStatus;

/** Looks a WebView feature up by its public name. */
public final class WebFeatures {
    public static final FeatureFlag[] flags = {
            FeatureStatus.WEB_MESSAGE_LISTENER,
            FeatureStatus.ALGORITHMIC_DARKENING,
            app.bridge.WebFeatures.feature,
    };

    /** An unknown name counts as unsupported. */
    public static boolean isSupported(final String name) {
        for (final FeatureFlag flag : flags) {
            if (flag.publicName.equals(name)) {
                return flag.isSupported();
            }
        }
        return false;
    }
}
