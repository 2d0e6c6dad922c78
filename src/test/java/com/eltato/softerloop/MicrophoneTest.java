/*
 * Tests the microphone flow against a fake audio source. It covers the permission answer, given at
 * once or after the system asks, a recording returned as base64 WAV chunks holding exactly the fed
 * samples, and cancel or pause ending a session with no chunks. The latch marks the moment the
 * source has handed over its samples.
 */
package com.eltato.softerloop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
    /**
     * Eight known bytes, so the WAV data after the 44-byte header can be compared byte for byte.
     */
    private static final byte[] SAMPLES = {1, 0, -2, -1, 0x10, 0x20, 127, -128};
    private final CountDownLatch heard = new CountDownLatch(1);

    @Before
    public void microphoneGivesKnownSamplesOnce() {
        // The first read copies SAMPLES and counts the latch down; each later read returns 0
        // bytes, which the recording loop keeps polling until stopped, so a test instance feeds
        // the samples once.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (heard.getCount() == 0) {
                    // The short sleep keeps the recording thread from spinning, and an interrupt
                    // also ends the read with 0.
                    try { Thread.sleep(1); } catch (InterruptedException e) { return 0; }
                    return 0;
                }
                System.arraycopy(SAMPLES, 0, data, offset, SAMPLES.length);
                heard.countDown();
                return SAMPLES.length;
            }
        });
    }

    @After
    public void clearMicrophone() {
        // Resets the shared source so the provider does not carry over into other test classes.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void permissionIsAnsweredAtOnceWhenHeldElseAfterTheSystemAsks() throws Exception {
        RunningApp app = new RunningApp();
        app.post("{\"type\":\"micPermission\",\"id\":\"p1\"}");
        // Without the permission nothing is answered yet and RECORD_AUDIO is requested; the denial
        // delivered afterwards answers p1 with granted false.
        assertTrue(app.replies("micPermissionResult").isEmpty());
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject refused = app.replies("micPermissionResult").get(0);
        assertEquals("p1", refused.getString("id"));
        assertEquals(false, refused.getBoolean("granted"));

        // Once granted, p2 is answered at once as the second micPermissionResult.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.post("{\"type\":\"micPermission\",\"id\":\"p2\"}");
        assertEquals(true, app.replies("micPermissionResult").get(1).getBoolean("granted"));
    }

    @Test
    public void recordingComesBackAsWavChunksOfExactlyTheSamples() throws Exception {
        RunningApp app = new RunningApp();
        app.post("{\"type\":\"micRecordStart\",\"id\":\"r1\"}");
        int rate = app.await("micRecordStarted", 1).getInt("sampleRate");
        // Waits until the fake source has been read, so the samples are recorded before the stop.
        assertTrue(heard.await(5, TimeUnit.SECONDS));
        // A second start while r1 records is refused as busy, and a stop naming another id leaves
        // r1 running.
        app.post("{\"type\":\"micRecordStart\",\"id\":\"r2\"}");
        assertEquals("busy", app.await("micRecordError", 1).getString("error"));
        app.post("{\"type\":\"micRecordStop\",\"id\":\"other\"}");
        app.post("{\"type\":\"micRecordStop\",\"id\":\"r1\"}");
        JSONObject complete = app.await("micRecordComplete", 1);

        StringBuilder joined = new StringBuilder();
        for (JSONObject chunk : app.replies("micRecordChunk")) joined.append(chunk.getString("data"));
        byte[] wav = Base64.decode(joined.toString(), Base64.DEFAULT);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // Bytes 24 to 26 hold the low three bytes of the little-endian sample rate, which must
        // equal the rate reported at start.
        assertEquals(rate, (wav[24] & 0xff) | (wav[25] & 0xff) << 8 | (wav[26] & 0xff) << 16);
        assertArrayEquals(SAMPLES, Arrays.copyOfRange(wav, 44, wav.length));
        // The size is the 44-byte header plus 8 samples, 52 in all, and totalChunks equals the
        // chunks received.
        assertEquals(44 + SAMPLES.length, complete.getInt("size"));
        assertEquals(app.replies("micRecordChunk").size(), complete.getInt("totalChunks"));
    }

    @Test
    public void cancelSendsNothingAndPauseReportsInterrupted() throws Exception {
        RunningApp app = new RunningApp();
        app.post("{\"type\":\"micRecordStart\",\"id\":\"r1\"}");
        app.await("micRecordStarted", 1);
        app.post("{\"type\":\"micRecordCancel\",\"id\":\"r1\"}");
        while (app.activity.bridge.recorder.activeId != null) Thread.sleep(10);
        app.post("{\"type\":\"micRecordStart\",\"id\":\"r2\"}");
        assertEquals("r2", app.await("micRecordStarted", 2).getString("id"));
        // Pausing ends r2 with an interrupted error; the sleep gives the recording thread time to
        // send anything more, and no chunk or completion arrives for either session.
        app.controller.pause();
        JSONObject error = app.await("micRecordError", 1);
        assertEquals("r2", error.getString("id"));
        assertEquals("interrupted", error.getString("error"));
        Thread.sleep(200);
        assertTrue(app.replies("micRecordChunk").isEmpty());
        assertTrue(app.replies("micRecordComplete").isEmpty());
    }
}
