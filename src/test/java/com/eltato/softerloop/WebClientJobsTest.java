package com.eltato.softerloop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.profileinstaller.ProfileInstallReceiver;

import app.bridge.WebMessageHandler;
import app.speech.SaveRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebClientJobsTest {
    private final RunningApp app = new RunningApp();
    /**
     * Read from the shadow after launch, so it is the client the app installed.
     */
    private final WebChromeClient chrome = app.page.getWebChromeClient();

    /** A page's request, remembering how it was answered. */
    static final class Request extends PermissionRequest {
        /**
         * granted stays null and denied stays false until the app answers, so a test can tell an
         * unanswered request from a denial.
         */
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        /**
         * The resources are kept as given, so a test can offer several at once.
         */
        Request(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Every chooser answer is appended, null included, so the list's size counts the callbacks
     * answered and its order follows the order of the answers.
     */
    private final List<Uri[]> chosen = new ArrayList<>();
    private final ValueCallback<Uri[]> chooser = chosen::add;

    /**
     * The params describe a single open of any type; the first test checks the picker intent the
     * app starts in response.
     */
    private void showChooser(ValueCallback<Uri[]> callback) {
        chrome.onShowFileChooser(app.activity.webView, callback, new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        });
    }

    @Test
    public void fileChooserPassesAtMostFourContentOrFileUris() {
        showChooser(chooser);
        // The picker the app starts asks for openable content.
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        // The clip's first item is an http URI, followed by five content or file URIs.
        ClipData clip = ClipData.newRawUri("", Uri.parse("http://x/1"));
        for (String uri : new String[]{"content://a/1", "file:///b", "content://a/2", "content://a/3", "content://a/4"}) {
            clip.addItem(new ClipData.Item(Uri.parse(uri)));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // Of the six items, the http one is dropped and only the first four of the rest are passed
        // on, in order: a/1, b, a/2, a/3, so index 1 is the file URI.
        app.activity.onActivityResult(4101, Activity.RESULT_OK, result);
        assertEquals(4, chosen.get(0).length);
        assertEquals("file:///b", chosen.get(0)[1].toString());

        // Two choosers are opened before any result; after one cancel, both callbacks have been
        // answered with null, each once, giving three answers in all.
        showChooser(chooser);
        showChooser(chooser);
        app.activity.onActivityResult(4101, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get(1));
        assertNull(chosen.get(2));
        assertEquals(3, chosen.size());
    }

    @Test
    public void pagePermissionIsAudioOnlyFromTheAppOrigin() {
        // A request from another origin is denied, even for audio.
        Request other = new Request("https://example.org", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);
        // Video from the app's own origin is denied as well.
        Request camera = new Request(RunningApp.ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        assertTrue(camera.denied);

        // Without the runtime permission, the app asks Android for RECORD_AUDIO and holds the
        // page's request until the result arrives under code 4102, then grants audio capture
        // alone.
        Request asked = new Request(RunningApp.ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(asked);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        app.activity.onRequestPermissionsResult(4102, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, asked.granted);

        Request cancelled = new Request(RunningApp.ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(cancelled);
        // When the page withdraws its request, the app drops it from pendingPermissionRequest.
        chrome.onPermissionRequestCanceled(cancelled);
        assertNull(app.activity.pendingPermissionRequest);

        // With RECORD_AUDIO already held, the app shows no dialog and grants a request for audio
        // and video at once, for audio alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Request held = new Request(RunningApp.ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, held.granted);
    }

    /**
     * Builds a detail that reports whether the renderer crashed; the exit priority is not checked.
     */
    private static RenderProcessGoneDetail gone(boolean crashed) {
        return new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return crashed; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
    }

    @Test
    public void goneRendererTearsDownAndRecreatesNowOrOnResume() {
        // Choosing Turkish first makes the restart toast Turkish.
        app.post("{\"type\":\"language\",\"lang\":\"tr\"}");
        // On a crash while resumed, the bridge and WebView are cleared and the WebView destroyed
        // at once; recreation runs on the next main-thread turn, after which the controller holds
        // a new activity and the old one is destroyed.
        app.page.getWebViewClient().onRenderProcessGone(app.activity.webView, gone(true));
        assertNull(app.activity.bridge);
        assertNull(app.activity.webView);
        assertTrue(app.page.wasDestroyCalled());
        assertEquals("SofterLoop görünümü yeniden başlatılıyor.", ShadowToast.getTextOfLatestToast());
        RunningApp.idle();
        Activity recreated = app.controller.get();
        assertNotSame(app.activity, recreated);
        assertTrue(app.activity.isDestroyed());

        MainActivity second = (MainActivity) recreated;
        // While paused, a renderer loss without a crash only sets recreateOnResume; the activity
        // lives on until resume, when it is recreated.
        app.controller.pause();
        second.webView.getWebViewClient().onRenderProcessGone(second.webView, gone(false));
        assertTrue(second.recreateOnResume);
        assertFalse(second.isDestroyed());
        app.controller.resume();
        RunningApp.idle();
        assertTrue(second.isDestroyed());
    }

    @Test
    public void pauseStopsSpeechAndResumeAndSavedStateAndDestroyCleanUp() throws Exception {
        // The engine was made during launch, so the last instance belongs to this app.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        app.controller.pause();
        // Pausing stops speech and pauses the WebView; resuming resumes the WebView.
        assertTrue(shadowOf(engine).isStopped());
        assertTrue(app.page.wasOnPauseCalled());
        app.controller.resume();
        assertTrue(app.page.wasOnResumeCalled());

        Bundle state = new Bundle();
        // This history entry is what saveInstanceState stores, so a new activity set up from that
        // bundle shows the same URL.
        app.page.pushEntryToHistory("https://appassets.androidplatform.net/index.html");
        app.controller.saveInstanceState(state);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals("https://appassets.androidplatform.net/index.html", restored.webView.getUrl());

        // Leaves work in flight for destroy: an unfinished transfer staged in the cache, a queued
        // SaveRequest with its temporary file, an unanswered permission request and an open
        // chooser.
        app.post("{\"type\":\"downloadStart\",\"id\":\"d1\",\"size\":5,\"totalChunks\":1}");
        File queued = File.createTempFile("queued", ".part", app.activity.getCacheDir());
        app.activity.saveQueue.add(new SaveRequest(queued, "a.txt", "text/plain", "en"));
        Request pending = new Request(RunningApp.ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(pending);
        showChooser(chooser);
        // Destroy denies the pending request, answers the chooser with null and deletes the queued
        // file.
        app.controller.pause().stop().destroy();
        assertTrue(pending.denied);
        assertNull(chosen.get(0));
        assertFalse(queued.exists());
        File staging = new File(app.activity.getCacheDir(), "softerloop-exports");
        // The staging directory may be emptied off the main thread, so this polls up to 250 times
        // at 20 ms, about five seconds, before checking it.
        for (int i = 0; i < 250 && staging.list() != null && staging.list().length > 0; i++) Thread.sleep(20);
        assertEquals(0, staging.list().length);
    }

    /** Stands in for the library's receiver while it handles an ordered broadcast. */
    public static final class Receiver extends ProfileInstallReceiver {
        /**
         * Passes the receiver to WebMessageHandler, logs the compressed-profile diagnostic, then
         * reports the intent's code extra (0 when absent) together with an IOException.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            WebMessageHandler callback = new WebMessageHandler(this);
            callback.logCompressedProfile();
            callback.onInstallResult(intent.getIntExtra("code", 0), new java.io.IOException("disk"));
        }
    }

    @Test
    public void profileInstallResultIsLoggedAndSetAsTheResultCode() {
        Context context = RuntimeEnvironment.getApplication();
        // Registered unexported, and each broadcast is addressed to this package.
        context.registerReceiver(new Receiver(), new IntentFilter("install"), Context.RECEIVER_NOT_EXPORTED);
        // One slot per broadcast, filled by the final receiver of that ordered broadcast.
        int[] codes = new int[2];
        for (int i = 0; i < 2; i++) {
            // A copy of i, because the anonymous receiver can only capture an effectively final
            // local.
            int slot = i;
            context.sendOrderedBroadcast(new Intent("install").setPackage(context.getPackageName())
                    .putExtra("code", i == 0 ? 1 : 7), null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // The result code set by the receiver during the ordered broadcast is what its
                    // final receiver sees.
                    codes[slot] = getResultCode();
                }
            }, null, 0, null, null);
            // Lets each ordered broadcast and its final receiver run before the next broadcast is
            // sent.
            RunningApp.idle();
        }
        // Each code is passed through unchanged as the result code: 1, then 7.
        assertArrayEquals(new int[]{1, 7}, codes);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ProfileInstaller")) {
            logged.add(item.type + " " + item.msg);
        }
        // Under the ProfileInstaller tag, the diagnostic and code 1's RESULT_INSTALL_SUCCESS are
        // logged at debug level, and code 7's RESULT_IO_EXCEPTION at error level.
        assertTrue(logged.contains(Log.DEBUG + " DIAGNOSTIC_PROFILE_IS_COMPRESSED"));
        assertTrue(logged.contains(Log.DEBUG + " RESULT_INSTALL_SUCCESS"));
        assertTrue(logged.contains(Log.ERROR + " RESULT_IO_EXCEPTION"));
    }
}
