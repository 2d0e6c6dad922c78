package app.bridge;

/** The WebView features the activity and the bridge ask for. */
public final class FeatureStatus {
    /** Only the WebView offers web-message listeners. */
    public static final FeatureFlag WEB_MESSAGE_LISTENER =
            new FeatureFlag("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER");

    public static final FeatureFlag ALGORITHMIC_DARKENING = new DarkeningFeature();
}
