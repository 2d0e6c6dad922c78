package app.web;

import app.speech.AssetLoader;

/**
 * Serves the app's asset host from one loader; every path under the prefix is looked up in the
 * loader's folder.
 */
public final class AssetRoute {
    public final String authority = "appassets.androidplatform.net";
    public final String path = "/";
    public final AssetLoader loader;

    public AssetRoute(final AssetLoader loader) {
        this.loader = loader;
    }
}
