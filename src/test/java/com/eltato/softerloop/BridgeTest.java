/*
 * Checks the page-message bridge from end to end: its listener accepts one origin, messages it
 * must not trust get no reply, and destroying the activity removes the listener and drops replies
 * still pending.
 */
package com.eltato.softerloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void pageMessageFromTheAppOriginIsAnswered() throws Exception {
        RunningApp app = new RunningApp();
        // The listener named SofterLoopNative is registered for exactly the app origin.
        assertEquals(Arrays.asList(RunningApp.ORIGIN),
                Arrays.asList(app.page.listeners.get("SofterLoopNative").allowedOrigins));
        app.post("{\"type\":\"languageGet\"}");
        assertEquals("", app.replies("languagePreference").get(0).getString("lang"));
    }

    @Test
    public void messagesTheBridgeMustNotTrustGetNoAnswer() throws Exception {
        RunningApp app = new RunningApp();
        String get = "{\"type\":\"languageGet\"}";
        // None of these three gets an answer: one posted with the flag off, one padded to 172032
        // characters, and one that is not JSON.
        app.page.postFromPage("SofterLoopNative", RunningApp.ORIGIN, false, get);
        app.post("{\"type\":\"languageGet\",\"pad\":\"" + "x".repeat(172032) + "\"}");
        app.post("languageGet");
        assertTrue(app.replies("languagePreference").isEmpty());
    }

    @Test
    public void destroyRemovesTheListenerAndDropsPendingReplies() throws Exception {
        RunningApp app = new RunningApp();
        app.page.postFromPage("SofterLoopNative", RunningApp.ORIGIN, true, "{\"type\":\"languageGet\"}");
        // The message is posted, then the activity is destroyed before the looper idles, so its
        // reply never reaches the page.
        app.controller.pause().stop().destroy();
        RunningApp.idle();
        assertFalse(app.page.listeners.containsKey("SofterLoopNative"));
        assertTrue(app.page.postedToPage.isEmpty());
    }
}
