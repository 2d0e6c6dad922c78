/*
 * Checks what a launch leaves on screen: the WebView in the layout, the first page it loads, and
 * how system bar insets turn into padding on the root layout. The second test shows that a saved
 * language choice changes the first URL.
 */
package com.eltato.softerloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.WindowInsets;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithItsWebViewAndLoadsTheStartPage() {
        RunningApp app = new RunningApp();
        WebView webView = app.activity.findViewById(R.id.web_view);
        assertNotNull(webView);
        assertEquals(WebView.CONTENT_SENSITIVITY_NOT_SENSITIVE, webView.getContentSensitivity());
        // With no saved language, the page is asked to let the user choose one.
        assertEquals("https://appassets.androidplatform.net/?chooseLanguage=1", app.page.getLastLoadedUrl());

        WindowInsets insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48))
                .build().toWindowInsets();
        // Bars of 1, 24, 3 and 48 on the left, top, right and bottom come back as the root's
        // padding, so the content clears them.
        app.activity.rootLayout.dispatchApplyWindowInsets(insets);
        assertEquals(24, app.activity.rootLayout.getPaddingTop());
        assertEquals(48, app.activity.rootLayout.getPaddingBottom());
        assertEquals(1, app.activity.rootLayout.getPaddingLeft());
    }

    @Test
    public void turkishChoiceLoadsTheTurkishPage() {
        // The preference is written before the activity is built, because the URL is picked during
        // launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("softerloop_app", Context.MODE_PRIVATE)
                .edit().putString("language", "tr").apply();
        assertEquals("https://appassets.androidplatform.net/tr/", new RunningApp().page.getLastLoadedUrl());
    }
}
