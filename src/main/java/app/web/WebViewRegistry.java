package app.web;

import android.webkit.WebView;

import app.webcompat.PeerRegistry;

import java.util.WeakHashMap;

/** The support-library peer made for each WebView, dropped together with its WebView. */
public final class WebViewRegistry {
    public static final WeakHashMap<WebView, PeerRegistry> instances = new WeakHashMap<>();
}
