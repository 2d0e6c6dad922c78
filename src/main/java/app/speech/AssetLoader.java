/*
 * Supplies the asset manager and the root folder used to serve bundled web files, plus a lookup
 * from file extension to content type.
 */
package app.speech;

import android.content.res.AssetManager;

import java.net.URLConnection;
import java.util.Locale;

/**
 * Holds the root folder of the bundled web content and maps file names to content types.
 */
public final class AssetLoader {

    public final AssetManager assets;

    public final String rootPath;

    public AssetLoader(final AssetManager assets) {
        this.assets = assets;
        // Leading and trailing slashes are trimmed so the root can be joined with a relative path.
        // For the fixed "www", nothing is removed and rootPath is "www".
        String root = "www";
        while (root.startsWith("/")) {
            root = root.substring(1);
        }
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        rootPath = root;
    }

    public static String mimeTypeOf(final String path) {
        // Matching uses the lowercased name, so "Index.HTML" yields text/html. The explicit
        // extension list is checked before the JDK guess.
        final String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "application/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".ico")) return "image/x-icon";
        if (lower.endsWith(".woff2")) return "font/woff2";
        if (lower.endsWith(".woff")) return "font/woff";
        if (lower.endsWith(".ttf")) return "font/ttf";
        if (lower.endsWith(".wasm")) return "application/wasm";
        if (lower.endsWith(".xml")) return "application/xml";
        if (lower.endsWith(".txt") || lower.endsWith(".md")) return "text/plain";
        if (lower.endsWith(".data")) return "application/octet-stream";
        // guessContentTypeFromName can return null, for example for a name with no extension, so
        // the default is application/octet-stream.
        final String guessed = URLConnection.guessContentTypeFromName(path);
        return guessed != null ? guessed : "application/octet-stream";
    }
}
