package app.bridge;

/** Whether the WebView hands page messages over as typed payloads. */
public final class WebFeatures {
    /** No Android version has message payloads built in: only the WebView offers them. */
    public static final FeatureFlag feature =
            new FeatureFlag("WEB_MESSAGE_ARRAY_BUFFER", "WEB_MESSAGE_ARRAY_BUFFER") {
                @Override
                public boolean isAvailableOnSdk() {
                    return false;
                }
            };
}
