package app.bridge;

/** Whether the WebView hands page messages over as typed payloads. */
public final class WebFeatures {
    /** Only the WebView offers message payloads. */
    public static final FeatureFlag feature =
            new FeatureFlag("WEB_MESSAGE_ARRAY_BUFFER", "WEB_MESSAGE_ARRAY_BUFFER");
}
