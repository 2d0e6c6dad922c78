package com.eltato.softerloop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.ShadowSupportWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** MainActivity launched as the launcher does, with the page side of the stand-in WebView. */
final class RunningApp {
    static final String ORIGIN = "https://appassets.androidplatform.net";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ShadowSupportWebView page;

    RunningApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = Shadow.extract(activity.webView);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts as the page's main frame would, and lets the main thread run. */
    void post(final String json) {
        page.postFromPage("SofterLoopNative", ORIGIN, true, json);
        idle();
    }

    /** Every message the app has posted to the page, of the given type, in order. */
    List<JSONObject> replies(final String type) throws JSONException {
        idle();
        final List<JSONObject> found = new ArrayList<>();
        for (final String data : new ArrayList<>(page.postedToPage)) {
            final JSONObject message = new JSONObject(data);
            if (message.getString("type").equals(type)) found.add(message);
        }
        return found;
    }

    /** Waits up to five seconds for the count-th message of the type, for work on other threads. */
    JSONObject await(final String type, final int count) throws Exception {
        for (int i = 0; i < 250; i++) {
            final List<JSONObject> found = replies(type);
            if (found.size() >= count) return found.get(count - 1);
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type + " #" + count + " in " + page.postedToPage);
    }
}
