/*
 * Calls the WebViewClient's two hooks directly. Request interception must serve the app's assets
 * with fixed headers and return nothing outside them, and URL loading must hand web and phone
 * links to other apps. JUnit builds a new instance for each test method, so each test gets a fresh
 * app and client.
 */
package com.eltato.softerloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesAndLinksTest {
    private final RunningApp app = new RunningApp();
    private final WebViewClient client = app.page.getWebViewClient();

    /**
     * Calls the interception hook as the WebView would; null means no asset response is given.
     */
    private WebResourceResponse get(String url) {
        return client.shouldInterceptRequest(app.activity.webView, url);
    }

    /**
     * Reads the whole response stream as UTF-8 and closes it afterwards.
     */
    private String body(String url) throws Exception {
        try (InputStream in = get(url).getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    public void startPagesAreServedFromTheAssets() throws Exception {
        WebResourceResponse start = get("https://appassets.androidplatform.net/");
        // The root path serves HTML as utf-8 with nosniff, referrer and no-cache headers, and the
        // tr path gives the Turkish page.
        assertEquals("text/html", start.getMimeType());
        assertEquals("utf-8", start.getEncoding());
        assertEquals("nosniff", start.getResponseHeaders().get("X-Content-Type-Options"));
        assertEquals("strict-origin-when-cross-origin", start.getResponseHeaders().get("Referrer-Policy"));
        assertEquals("no-cache", start.getResponseHeaders().get("Cache-Control"));
        assertTrue(body("https://appassets.androidplatform.net/").contains("<html lang=\"en\">"));
        assertTrue(body("https://appassets.androidplatform.net/tr/").contains("<html lang=\"tr\">"));
        assertEquals("application/javascript", get("https://appassets.androidplatform.net/app.js").getMimeType());
    }

    @Test
    public void pathWithoutExtensionTriesFolderIndexThenHtml() throws Exception {
        // tr without a slash still reaches the Turkish page, and index without an extension
        // reaches the English one.
        assertTrue(body("https://appassets.androidplatform.net/tr").contains("<html lang=\"tr\">"));
        assertTrue(body("https://appassets.androidplatform.net/index").contains("<html lang=\"en\">"));
    }

    @Test
    public void requestsOutsideTheAssetsGetNothing() {
        // Null for a path climbing out with .., for plain http, for another host and for a file
        // that does not exist.
        assertNull(get("https://appassets.androidplatform.net/tr/../index.html"));
        assertNull(get("http://appassets.androidplatform.net/"));
        assertNull(get("https://example.org/"));
        assertNull(get("https://appassets.androidplatform.net/missing.html"));
    }

    @Test
    public void otherAppsOpenWebAndPhoneLinksOnly() throws Exception {
        // https and tel links are taken over and started as ACTION_VIEW intents, javascript URLs
        // are taken over too, and the app's own pages return false so they load in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(app.activity.webView, "https://example.org/a"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app.activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(app.activity.webView, "tel:123"));
        assertEquals("tel:123", shadowOf(app.activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(app.activity.webView, "javascript:alert(1)"));
        assertFalse(client.shouldOverrideUrlLoading(app.activity.webView, "https://appassets.androidplatform.net/tr/"));
        // An empty openExternal URL starts no activity.
        app.post("{\"type\":\"openExternal\",\"url\":\"\"}");
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
