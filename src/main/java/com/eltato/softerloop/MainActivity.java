/*
 * Hosts one full-screen WebView that shows bundled pages from the asset host, with the Turkish or
 * English start page picked from a language kept in SharedPreferences and, on API 33+, the system
 * per-app locale. onCreate reconciles those two language sources, configures the WebView and wires
 * a SpeechBridge for page messages. The activity then routes back presses, file picks, microphone
 * permission results and document saves between the page and the system. Saves run one at a time:
 * SaveRequest objects wait in saveQueue, pendingSaveRequest holds the one whose create-document
 * picker is open, and onActivityResult copies the file and starts the next. onDestroy answers
 * pending requests and releases temporary files and the WebView.
 */
package com.eltato.softerloop;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.bridge.FeatureStatus;
import app.bridge.WebMessageHandler;
import app.feature.WebFeatures;
import compat.FeatureGate;
import app.speech.ActivityAction;
import app.speech.AppWebViewClient;
import app.speech.AssetLoader;
import app.speech.BackCompat;
import app.speech.BackInvokeCallback;
import app.speech.BackNavigationCallback;
import app.speech.InsetsListener;
import app.speech.MainWebChromeClient;
import app.speech.SaveRequest;
import app.speech.SpeechBridge;
import app.speech.SpeechHolder;
import app.speech.SpeechTask;
import app.speech.WebSensitivity;
import app.web.AssetRoute;
import app.webcompat.PeerRegistry;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * onActivityResult and onRequestPermissionsResult branch on these request codes, so the three
     * values must stay distinct.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 4101;
    public static final int REQUEST_MIC_PERMISSION = 4102;
    private static final int CREATE_DOCUMENT_REQUEST_CODE = 4103;

    /**
     * Upper bound on URIs handed back to the page from one file-chooser result; picks beyond it
     * are dropped.
     */
    private static final int MAX_FILE_SELECTION = 4;
    /**
     * isAppAssetUri and isLocalStartUrl compare hosts against this case-insensitively, and it
     * forms the only origin allowed for the native message listener.
     */
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    /**
     * Preferences file holding the stored language choice and the migration flag.
     */
    private static final String PREFS_NAME = "softerloop_app";
    private static final String PREF_LANGUAGE = "language";
    // Set once the system per-app locale and the stored language have been synced.
    private static final String PREF_LOCALE_MIGRATED = "locale_migrated_v14";

    /**
     * Save requests waiting for their create-document picker; startNextSave drains them one at a
     * time, and onDestroy deletes the temporary files of any left over.
     */
    public final ArrayDeque<SaveRequest> saveQueue = new ArrayDeque<>();
    /**
     * Tokens held while the page wants back presses; a non-empty set keeps the system back
     * callback registered in updateBackCallback.
     */
    public final HashSet<String> backHandlerTokens = new HashSet<>();

    /**
     * Set true in onResume and false in onPause.
     */
    public boolean resumed = false;
    /**
     * When set, the next onResume posts a recreate instead of resuming the WebView.
     */
    public boolean recreateOnResume = false;

    /**
     * Non-null exactly while a callback is registered with the back dispatcher; updateBackCallback
     * and onDestroy check it to avoid double registration or unregistering a missing one.
     */
    public BackInvokeCallback backCallback;

    public FrameLayout rootLayout;
    public WebView webView;
    public SpeechBridge bridge;
    /**
     * Answered in onActivityResult, or with null in onDestroy; each path nulls the field before
     * calling it, so one chooser gets one answer.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * WebView audio request waiting on the runtime microphone prompt; onRequestPermissionsResult
     * grants or denies it, and onDestroy denies it.
     */
    public PermissionRequest pendingPermissionRequest;
    /**
     * Page request id echoed back in the micPermissionResult message.
     */
    public String pendingMicRequestId;
    /**
     * Non-null while a create-document picker is open; startNextSave does nothing while it is set.
     */
    public SaveRequest pendingSaveRequest;

    public static final int DEFAULT_FLAGS = 0;

    /**
     * True only for the two start paths "/" and "/tr/" on the asset host; only the path is
     * compared, so a query such as "?chooseLanguage=1" still counts, and any scheme passes. Blank
     * or unparsable input gives false.
     */
    public static boolean isLocalStartUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return false;
        }
        try {
            Uri uri = Uri.parse(rawUrl);
            if (!ASSET_HOST.equalsIgnoreCase(uri.getHost())) {
                return false;
            }
            String path = uri.getPath();
            return "/".equals(path) || "/tr/".equals(path);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Requires https as well as the asset host; null gives false. Used to keep asset links inside
     * the WebView and to gate microphone grants by origin.
     */
    public static boolean isAppAssetUri(Uri uri) {
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && ASSET_HOST.equalsIgnoreCase(uri.getHost());
    }

    // Only "tr" and "en" are recognized; anything else yields "".
    public static String normalizeLanguage(String rawLanguage) {
        if ("tr".equalsIgnoreCase(rawLanguage)) {
            return "tr";
        }
        return "en".equalsIgnoreCase(rawLanguage) ? "en" : "";
    }

    /**
     * Falls back to the device locale when no language is stored: a Turkish device with no choice
     * gets the tr string, any other device language gets en.
     */
    public final String localize(String en, String tr) {
        String lang = getStoredLanguage();
        if (lang.isEmpty()) {
            lang = "tr".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? "tr" : "en";
        }
        return "tr".equals(lang) ? tr : en;
    }

    // Returns "tr"/"en", or "" when no language has been chosen.
    public final String getStoredLanguage() {
        // On API 33+ a system per-app locale wins; once migration is recorded the stored
        // preference is no longer read and the device language decides. Below 33, or before
        // migration, the stored value is normalized, so an unknown value reads as "".
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= 33) {
            String system = getSystemAppLanguage();
            if (!system.isEmpty()) {
                return system;
            }
            if (prefs.getBoolean(PREF_LOCALE_MIGRATED, false)) {
                return "tr".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? "tr" : "en";
            }
        }
        return normalizeLanguage(prefs.getString(PREF_LANGUAGE, ""));
    }

    /**
     * Runs in order: language sync, edge-to-edge window, WebView settings, message bridge,
     * clients, then the start page unless history is restored.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A system locale overwrites the stored one and marks migration. With no system locale, an
        // unmigrated stored choice is pushed to LocaleManager; for example stored "tr", system "",
        // not migrated calls setApplicationLocales("tr") and sets the flag. A migrated stored
        // value with no system locale is removed.
        if (Build.VERSION.SDK_INT >= 33) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String system = getSystemAppLanguage();
            String stored = normalizeLanguage(prefs.getString(PREF_LANGUAGE, ""));
            boolean migrated = prefs.getBoolean(PREF_LOCALE_MIGRATED, false);
            if (!system.isEmpty()) {
                if (!system.equals(stored) || !migrated) {
                    prefs.edit()
                            .putString(PREF_LANGUAGE, system)
                            .putBoolean(PREF_LOCALE_MIGRATED, true)
                            .apply();
                }
            } else if (!migrated && !stored.isEmpty()) {
                try {
                    LocaleManager lm = getSystemService(LocaleManager.class);
                    if (lm != null) {
                        // If this throws, the flag stays unset and the next onCreate tries again.
                        lm.setApplicationLocales(LocaleList.forLanguageTags(stored));
                        prefs.edit().putBoolean(PREF_LOCALE_MIGRATED, true).apply();
                    }
                } catch (RuntimeException ignored) {
                }
            } else if (migrated && !stored.isEmpty()) {
                prefs.edit().remove(PREF_LANGUAGE).apply();
            }
        }
        Window win = getWindow();
        // Content draws behind the system bars on every version, via the API 30+ compat call or
        // legacy layout flags merged into the existing visibility bits.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(win, false);
        } else {
            View decor = win.getDecorView();
            int flags = decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decor.setSystemUiVisibility(flags);
        }

        // Transparent bars let the page show through behind them.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_main);
        rootLayout = findViewById(R.id.app_root);
        webView = findViewById(R.id.web_view);

        // requestApplyInsets asks for a fresh inset dispatch so the newly set listener receives
        // the current insets.
        if (rootLayout != null) {
            InsetsListener insetsListener = new InsetsListener();
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, insetsListener);
            ViewCompat.requestApplyInsets(rootLayout);
        }

        if (webView != null) {
            // JavaScript and DOM storage are on for the bundled pages; file, content, database,
            // mixed-content, popup and zoom features are off.
            WebView.setWebContentsDebuggingEnabled(false);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            if (Build.VERSION.SDK_INT >= 30) {
                FeatureGate.configure(webView);
            }
            if (Build.VERSION.SDK_INT >= 35) {
                WebSensitivity.markNotSensitive(webView);
            }
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setLoadWithOverviewMode(false);
            settings.setUseWideViewPort(true);
            // Maps the system font scale to text zoom clamped to 100–200 percent: 1.3 gives 130,
            // 0.85 gives 85 raised to 100, 2.5 gives 250 capped at 200.
            float fontScale = getResources().getConfiguration().fontScale;
            settings.setTextZoom(Math.max(100, Math.min(200, Math.round(fontScale * 100f))));
            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(false);
            cookies.setAcceptThirdPartyCookies(webView, false);

            // Asset requests go through one AssetRoute reading APK assets; this handler goes to
            // AppWebViewClient below.
            List<AssetRoute> routes = new ArrayList<>();
            routes.add(new AssetRoute(new AssetLoader(getAssets())));
            WebMessageHandler handler = new WebMessageHandler(routes);
            bridge = new SpeechBridge(this, webView, this);
            // With listener support, the bridge is registered as "SofterLoopNative" for the asset
            // origin only through the provider boundary interface, marked attached, and a
            // synthesizer prewarm is posted to its main handler. Without support none of this
            // runs.
            if (WebFeatures.isSupported("WEB_MESSAGE_LISTENER")) {
                Set<String> origins = Collections.singleton("https://" + ASSET_HOST);
                SpeechHolder listener = new SpeechHolder(bridge);
                // Throws out of onCreate when this status check reports no support even though the
                // WebFeatures check passed.
                if (!FeatureStatus.WEB_MESSAGE_LISTENER.isSupported()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                PeerRegistry wrapper = PeerRegistry.of(bridge.webView);
                String[] allowedOrigins = origins.toArray(new String[0]);
                WebViewProviderBoundaryInterface provider = wrapper.impl;
                WebMessageHandler listenerHandler = new WebMessageHandler(listener);
                provider.addWebMessageListener("SofterLoopNative", allowedOrigins,
                        BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(listenerHandler));
                bridge.webMessageListenerAttached = true;
                SpeechTask task = new SpeechTask(bridge, SpeechTask.ACT_SYNTHESIZER_PREWARM);
                bridge.mainHandler.post(task);
            }
            // Clients are set after listener registration and before any URL loads.
            webView.setWebViewClient(new AppWebViewClient(handler, this));
            webView.setWebChromeClient(new MainWebChromeClient(this));
        }

        // Restored history takes precedence; only a fresh start loads a start page.
        boolean restored = savedInstanceState != null && webView.restoreState(savedInstanceState) != null;
        if (!restored) {
            // Example: no choice and device language "tr" loads "/tr/"; otherwise "/".
            String lang = getStoredLanguage();
            if (lang.isEmpty()) {
                lang = "tr".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? "tr" : "en";
            }
            String url = "tr".equals(lang)
                    ? "https://" + ASSET_HOST + "/tr/"
                    : "https://" + ASSET_HOST + "/";
            // Decides whether the page shows its language picker. On API 33+ the migration flag, a
            // system locale or a stored value each count; below 33 only a stored value. A first
            // launch on API 34 with nothing set appends "?chooseLanguage=1".
            boolean hasLang = Build.VERSION.SDK_INT >= 33
                    ? (getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                            .getBoolean(PREF_LOCALE_MIGRATED, false)
                            || !getSystemAppLanguage().isEmpty()
                            || !normalizeLanguage(getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                                    .getString(PREF_LANGUAGE, "")).isEmpty())
                    : !getStoredLanguage().isEmpty();
            if (!hasLang) {
                url = url + "?chooseLanguage=1";
            }
            webView.loadUrl(url);
        }
    }

    // Returns the normalized per-app locale set in the system, or "" if none is set.
    public final String getSystemAppLanguage() {
        // Only the first locale is read and only tr or en survive normalization, so a system
        // choice of "de" gives ""; service exceptions also give "".
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                LocaleManager lm = getSystemService(LocaleManager.class);
                if (lm != null) {
                    LocaleList list = lm.getApplicationLocales();
                    if (list != null && !list.isEmpty()) {
                        return normalizeLanguage(list.get(0).getLanguage());
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        return "";
    }

    // Keeps the system back callback registered only while a web handler or the
    // WebView history (outside the start pages) can take the back press.
    public final void updateBackCallback() {
        // The dispatcher exists only from API 33; older versions reach handleBackPress through
        // onBackPressed.
        if (Build.VERSION.SDK_INT < 33 || isFinishing() || isDestroyed()) {
            return;
        }
        // Example: on "/tr/" with history, canLocalBack is false, so with no tokens the callback
        // is dropped and the system handles back.
        boolean canLocalBack = webView != null && !isLocalStartUrl(webView.getUrl()) && webView.canGoBack();
        boolean enabled = !backHandlerTokens.isEmpty() || canLocalBack;
        // At most one callback is registered; its action runs ACT_BACK_PRESS on this activity.
        if (enabled && backCallback == null) {
            BackInvokeCallback callback = new BackInvokeCallback(new ActivityAction(this, ActivityAction.ACT_BACK_PRESS));
            BackCompat.registerBackCallback(getOnBackInvokedDispatcher(), callback);
            backCallback = callback;
        } else if (!enabled && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
    }

    // Lets the page handle back first; the callback decides what happens otherwise.
    public final void handleBackPress() {
        // With no WebView, tokens are cleared and the task moves to the background without
        // finishing.
        WebView view = webView;
        if (view == null) {
            backHandlerTokens.clear();
            updateBackCallback();
            moveTaskToBack(true);
            return;
        }
        // Yields true only when the page defines the handler and it returns a truthy value; a
        // thrown error counts as false. BackNavigationCallback receives the result and picks the
        // fallback.
        String script = "(function(){"
                + "try{return !!(window.__SOFTERLOOP_HANDLE_BACK__&&window.__SOFTERLOOP_HANDLE_BACK__());}"
                + "catch(e){return false;}"
                + "})()";
        view.evaluateJavascript(script, new BackNavigationCallback(this, view));
    }

    @Override
    public final void onBackPressed() {
        // Pre-33 back presses take the same path as the registered callback.
        handleBackPress();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // Taken and cleared first, so a late or repeated result cannot answer the chooser
            // twice.
            ValueCallback<Uri[]> callback = fileChooserCallback;
            fileChooserCallback = null;
            if (callback == null) {
                return;
            }
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            Uri[] safeResults = null;
            // Only content and file URIs are kept, up to four; five content URIs return the first
            // four, and a single http URI leaves null, which the WebView reads as a cancelled
            // choice.
            if (results != null && results.length > 0) {
                List<Uri> accepted = new ArrayList<>();
                for (Uri uri : results) {
                    if (uri == null) {
                        continue;
                    }
                    String scheme = uri.getScheme();
                    if ("content".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)) {
                        accepted.add(uri);
                    }
                    if (accepted.size() >= MAX_FILE_SELECTION) {
                        break;
                    }
                }
                if (!accepted.isEmpty()) {
                    safeResults = accepted.toArray(new Uri[0]);
                }
            }
            callback.onReceiveValue(safeResults);
            return;
        }

        // Any other request code is ignored.
        if (requestCode != CREATE_DOCUMENT_REQUEST_CODE) {
            return;
        }

        SaveRequest request = pendingSaveRequest;
        pendingSaveRequest = null;
        // A result with no pending request still advances the queue.
        if (request == null) {
            startNextSave();
            return;
        }

        boolean saved = false;
        File source = request.file;
        // Copies the temporary file into the picked document in 64 KB chunks; a cancelled picker,
        // a null stream or an I/O or security error leaves saved false. Closing the buffered
        // wrapper also closes the resolver stream.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri destination = data.getData();
            try (InputStream input = new BufferedInputStream(new FileInputStream(source));
                 OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
                if (output != null) {
                    try (OutputStream stream = new BufferedOutputStream(output)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            stream.write(buffer, 0, read);
                        }
                        stream.flush();
                    }
                    saved = true;
                }
            } catch (IOException | SecurityException ignored) {
                saved = false;
            }
        }

        // With a bridge, the temp file is deleted and the page gets a result under a fresh random
        // id, error "save" on failure and "" on success; without one the file is deleted directly.
        SpeechBridge localBridge = bridge;
        if (localBridge != null) {
            SpeechBridge.deleteQuietly(source);
            localBridge.postDownloadResult(UUID.randomUUID().toString(),
                    saved, request.fileName, request.language, saved ? "" : "save");
        } else if (source.exists()) {
            source.delete();
        }
        // The next queued save starts only after this one is settled.
        startNextSave();
    }

    public final void startNextSave() {
        // Returns while a picker is open, so only one picker runs at a time.
        if (pendingSaveRequest != null) {
            return;
        }
        SaveRequest request = saveQueue.poll();
        while (request != null) {
            pendingSaveRequest = request;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(request.mimeType);
            intent.putExtra(Intent.EXTRA_TITLE, request.fileName);
            try {
                startActivityForResult(intent, CREATE_DOCUMENT_REQUEST_CODE);
                return;
            } catch (ActivityNotFoundException ignored) {
                pendingSaveRequest = null;
                SpeechBridge localBridge = bridge;
                if (localBridge != null) {
                    SpeechBridge.deleteQuietly(request.file);
                    localBridge.postDownloadResult(UUID.randomUUID().toString(),
                            false, request.fileName, request.language, "save");
                }
                request = saveQueue.poll();
            }
        }
    }

    public final boolean openExternalLink(Uri uri) {
        // Returns false only for asset URIs; every other URI returns true whether or not an app
        // opened.
        if (isAppAssetUri(uri)) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return true;
        }
        // Scheme-less URIs and schemes outside http, https, mailto and tel are consumed without
        // opening anything.
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "http":
            case "https":
            case "mailto":
            case "tel":
                break;
            default:
                return true;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(this,
                    localize("No app was found that can open this link.",
                             "Bu bağlantıyı açabilecek bir uygulama bulunamadı."),
                    Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public final void setLanguage(String language) {
        // Accepts only exact lowercase "tr" or "en", unlike normalizeLanguage.
        if (!"tr".equals(language) && !"en".equals(language)) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putString(PREF_LANGUAGE, language).apply();
        // On API 33+ the choice is pushed to LocaleManager unless it already matches; the flag is
        // set only on a match or a successful call, so a throw leaves onCreate's unmigrated branch
        // to retry.
        if (Build.VERSION.SDK_INT >= 33) {
            if (language.equals(getSystemAppLanguage())) {
                prefs.edit().putBoolean(PREF_LOCALE_MIGRATED, true).apply();
                return;
            }
            try {
                LocaleManager lm = getSystemService(LocaleManager.class);
                if (lm != null) {
                    lm.setApplicationLocales(LocaleList.forLanguageTags(language));
                    prefs.edit().putBoolean(PREF_LOCALE_MIGRATED, true).apply();
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public final void onPause() {
        // A recording in progress is stopped and reported as "interrupted"; the id is cleared
        // first so it is reported once. Speech stops and WebView timers pause.
        resumed = false;
        SpeechBridge localBridge = bridge;
        if (localBridge != null) {
            String activeId = localBridge.pendingRequestId;
            if (activeId != null) {
                localBridge.pendingRequestId = null;
                localBridge.recorder.stop(activeId, true);
                localBridge.postMicRecordError(activeId, "interrupted");
            }
            localBridge.stopSpeech();
        }
        WebView view = webView;
        if (view != null) {
            view.onPause();
            view.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // The recreate is posted to the root view so it runs after onResume returns; the WebView
        // is not resumed on this path.
        if (recreateOnResume) {
            recreateOnResume = false;
            View root = rootLayout;
            if (root != null) {
                root.post(new ActivityAction(this, ActivityAction.ACT_RECREATE));
            } else {
                recreate();
            }
            return;
        }
        WebView view = webView;
        if (view != null) {
            view.onResume();
            view.resumeTimers();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // WebView history goes into the bundle that onCreate later passes to restoreState.
        WebView view = webView;
        if (view != null) {
            view.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_MIC_PERMISSION) {
            return;
        }
        // Only the first grant result is read; an empty array counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        String requestId = pendingMicRequestId;
        pendingMicRequestId = null;

        SpeechBridge localBridge = bridge;
        // The page hears back only when it had a pending request id.
        if (requestId != null && localBridge != null) {
            JSONObject payload = SpeechBridge.newEnvelope("micPermissionResult");
            try {
                payload.put("id", requestId);
                payload.put("granted", granted);
            } catch (JSONException ignored) {
            }
            localBridge.postToWeb(payload);
        }

        PermissionRequest pending = pendingPermissionRequest;
        pendingPermissionRequest = null;
        if (pending != null) {
            // Audio capture is granted only when permission was given and the request's origin is
            // the https asset host; otherwise denied.
            if (granted && isAppAssetUri(pending.getOrigin())) {
                pending.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                pending.deny();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Pending requests are answered first: the permission denied and the chooser given null.
        pendingMicRequestId = null;
        PermissionRequest denied = pendingPermissionRequest;
        pendingPermissionRequest = null;
        if (denied != null) {
            denied.deny();
        }
        ValueCallback<Uri[]> callback = fileChooserCallback;
        fileChooserCallback = null;
        if (callback != null) {
            callback.onReceiveValue(null);
        }
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
        backHandlerTokens.clear();
        // The bridge field is nulled before destroy, so the bridge is no longer reachable through
        // this activity.
        SpeechBridge localBridge = bridge;
        bridge = null;
        if (localBridge != null) {
            localBridge.destroy();
        }
        // Temporary files of queued and in-flight saves are deleted, since no picker result will
        // arrive for them.
        while (!saveQueue.isEmpty()) {
            SaveRequest queued = saveQueue.poll();
            if (queued != null) {
                File file = queued.file;
                if (file.exists()) file.delete();
            }
        }
        if (pendingSaveRequest != null && pendingSaveRequest.file.exists()) {
            pendingSaveRequest.file.delete();
        }
        pendingSaveRequest = null;
        WebView view = webView;
        webView = null;
        // Loading stops and clients are detached before about:blank and destroy, so teardown
        // raises no client callbacks into this activity.
        if (view != null) {
            view.stopLoading();
            view.setWebChromeClient(null);
            view.setWebViewClient(null);
            view.loadUrl("about:blank");
            view.removeAllViews();
            view.destroy();
        }
        super.onDestroy();
    }

}
