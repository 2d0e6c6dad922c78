package app.bridge;

/** The WebView features the activity and the bridge ask for. */
public final class FeatureStatus {
    /** No Android version has web-message listeners built in: only the WebView offers them. */
    public static final FeatureFlag WEB_MESSAGE_LISTENER =
            new FeatureFlag("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER") {
                @Override
                public boolean isAvailableOnSdk() {
                    return false;
                }
            };

    public static final FeatureFlag ALGORITHMIC_DARKENING = new DarkeningFeature();
}
