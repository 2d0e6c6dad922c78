/*
 * Drives the activity's page-message jobs through a running app under Robolectric and checks only
 * their visible effects. These are clipboard contents and flags, the stored and system app locale
 * and the toasts that follow it, root and bar colours, and the back chain from the page's handler
 * to WebView history to moving the task back. Each test starts its own RunningApp and posts JSON
 * messages as the page would.
 */
package com.eltato.softerloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocaleManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.LocaleList;

import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * The system's per-app locale store, read and set directly so tests can seed it before launch
     * and compare it with what the page chose.
     */
    private static LocaleManager locales() {
        return RuntimeEnvironment.getApplication().getSystemService(LocaleManager.class);
    }

    /**
     * Replies pile up across posts in one app, so the newest languagePreference answer is the one
     * read.
     */
    private static String languageGet(RunningApp app) throws Exception {
        app.post("{\"type\":\"languageGet\"}");
        java.util.List<org.json.JSONObject> answers = app.replies("languagePreference");
        return answers.get(answers.size() - 1).getString("lang");
    }

    @Test
    public void copiedTextIsMarkedSensitiveAndEmptyTextIsCopiedToo() {
        RunningApp app = new RunningApp();
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        app.post("{\"type\":\"copyText\",\"text\":\"abc\"}");
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The clip description must carry the sensitive-content extra set to true.
        assertTrue(clipboard.getPrimaryClip().getDescription().getExtras()
                .getBoolean("android.content.extra.IS_SENSITIVE"));
        // Empty text still replaces the clip instead of being skipped.
        app.post("{\"type\":\"copyText\",\"text\":\"\"}");
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void languageIsStoredAsTheAppLocaleAndToastsFollowIt() throws Exception {
        RunningApp app = new RunningApp();
        // With no choice made yet the preference reads as the empty string.
        assertEquals("", languageGet(app));
        // Upper-case TR is stored as tr, both in the bridge's answer and as the first application
        // locale.
        app.post("{\"type\":\"language\",\"lang\":\"TR\"}");
        assertEquals("tr", languageGet(app));
        assertEquals("tr", locales().getApplicationLocales().get(0).getLanguage());
        // An unsupported language such as de leaves the earlier choice in place.
        app.post("{\"type\":\"language\",\"lang\":\"de\"}");
        assertEquals("tr", languageGet(app));

        // With checkActivities on, starting a link with no handler fails, so openExternal shows
        // the not-found toast, in Turkish while tr is chosen and in English after switching to en.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app.post("{\"type\":\"openExternal\",\"url\":\"https://example.org/a\"}");
        assertEquals("Bu bağlantıyı açabilecek bir uygulama bulunamadı.", ShadowToast.getTextOfLatestToast());
        app.post("{\"type\":\"language\",\"lang\":\"en\"}");
        app.post("{\"type\":\"openExternal\",\"url\":\"mailto:a@example.org\"}");
        assertEquals("No app was found that can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemLocaleSetOutsideTheAppWinsAtStart() throws Exception {
        // A locale set in the system before launch wins at start: the tr page loads and the stored
        // preference is written to match.
        locales().setApplicationLocales(LocaleList.forLanguageTags("tr"));
        RunningApp app = new RunningApp();
        assertEquals("https://appassets.androidplatform.net/tr/", app.page.getLastLoadedUrl());
        assertEquals("tr", app.activity.getSharedPreferences("softerloop_app", Context.MODE_PRIVATE)
                .getString("language", ""));
        app.controller.destroy();

        // With the system locale cleared, the next run loads the root page and the bridge reports
        // en.
        locales().setApplicationLocales(LocaleList.getEmptyLocaleList());
        RunningApp cleared = new RunningApp();
        assertEquals("https://appassets.androidplatform.net/", cleared.page.getLastLoadedUrl());
        assertEquals("en", languageGet(cleared));
    }

    @Test
    public void themeColoursTheRootAndTurnsTheBarIcons() {
        RunningApp app = new RunningApp();
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(
                app.activity.getWindow(), app.activity.getWindow().getDecorView());
        // #102030 becomes rgb 16, 32, 48 on the root, and dark mode leaves neither bar with light
        // appearance.
        app.post("{\"type\":\"theme\",\"mode\":\"dark\",\"color\":\"#102030\"}");
        assertEquals(Color.rgb(16, 32, 48), ((ColorDrawable) app.activity.rootLayout.getBackground()).getColor());
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
        // An unreadable colour with no mode falls back to rgb 250, 252, 253 and light bars.
        app.post("{\"type\":\"theme\",\"color\":\"nope\"}");
        assertEquals(Color.rgb(250, 252, 253), ((ColorDrawable) app.activity.rootLayout.getBackground()).getColor());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void backGoesToThePageThenHistoryThenMovesTheTaskBack() {
        RunningApp app = new RunningApp();
        // No back callback exists until the page reports open UI or the WebView has history.
        assertNull(app.activity.backCallback);
        app.post("{\"type\":\"backUiState\",\"key\":\"menu\",\"active\":true}");
        assertNotNull(app.activity.backCallback);
        // Back first asks the page's handler through evaluated JavaScript; the answer true means
        // the page used it, so the task stays in front.
        app.activity.backCallback.onBackInvoked();
        assertTrue(app.page.getLastEvaluatedJavascript().contains("__SOFTERLOOP_HANDLE_BACK__"));
        app.page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        app.post("{\"type\":\"backUiState\",\"key\":\"menu\",\"active\":false}");
        assertNull(app.activity.backCallback);
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());

        // Once the WebView can go back, a history update registers the callback again, and the
        // page answering false hands over to goBack, called once.
        app.activity.webView.loadUrl("https://appassets.androidplatform.net/index.html");
        app.page.setCanGoBack(true);
        app.page.getWebViewClient().doUpdateVisitedHistory(app.activity.webView, app.activity.webView.getUrl(), false);
        RunningApp.idle();
        assertNotNull(app.activity.backCallback);
        app.activity.onBackPressed();
        app.page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, app.page.getGoBackInvocations());
        RunningApp.idle();

        // At the root, with the page answering null, back moves the task behind and the callback
        // is removed.
        app.activity.webView.loadUrl("https://appassets.androidplatform.net/");
        app.activity.onBackPressed();
        app.page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
        assertNull(app.activity.backCallback);
    }
}
