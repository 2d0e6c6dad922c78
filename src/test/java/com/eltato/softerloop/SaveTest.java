package com.eltato.softerloop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;

import host.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    /**
     * Registered under MediaStore.AUTHORITY so the app's inserts land in this provider's rows and
     * files, which the first test reads back as row id 1.
     */
    private final MediaStoreProvider media =
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    private final RunningApp app = new RunningApp();

    /**
     * Every start uses the same name and type, so the first test is where the handling of "
     * ../a:b.txt" and "Text/Plain; charset=utf-8" is checked.
     */
    private void start(String id, long size, int chunks) {
        app.post("{\"type\":\"downloadStart\",\"id\":\"" + id + "\",\"fileName\":\" ../a:b.txt\","
                + "\"mimeType\":\"Text/Plain; charset=utf-8\",\"lang\":\"en\",\"size\":" + size
                + ",\"totalChunks\":" + chunks + "}");
    }

    private void chunk(String id, int index, String data) {
        app.post("{\"type\":\"downloadChunk\",\"id\":\"" + id + "\",\"index\":" + index + ",\"data\":\"" + data + "\"}");
    }

    /**
     * list() returns null when the directory was never created, and that counts here as nothing
     * staged.
     */
    private String[] staged() {
        String[] files = new File(app.activity.getCacheDir(), "softerloop-exports").list();
        return files == null ? new String[0] : files;
    }

    private JSONObject result(int count) throws Exception {
        return app.await("downloadResult", count);
    }

    @Test
    public void chunksInOrderAreSavedToDownloads() throws Exception {
        // Twelve bytes in two chunks sent in index order; together they read back as "hello
        // world!", matching the declared size.
        start("d1", 12, 2);
        chunk("d1", 0, "aGVsbG8g");
        chunk("d1", 1, "d29ybGQh");
        app.post("{\"type\":\"downloadEnd\",\"id\":\"d1\"}");
        JSONObject result = result(1);
        assertEquals(true, result.getBoolean("ok"));
        // The name comes back as "-a-b.txt": the leading space, dots, slash and colon of "
        // ../a:b.txt" do not survive as given.
        assertEquals("-a-b.txt", result.getString("fileName"));
        RunningApp.idle();
        assertEquals("Saved: -a-b.txt", ShadowToast.getTextOfLatestToast());

        ContentValues row = media.rows.get(1L);
        assertEquals("-a-b.txt", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The type is lower-cased and its charset parameter is dropped.
        assertEquals("text/plain", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download/SofterLoop", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING back at 0 shows the row was published once the bytes were written.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals("hello world!".getBytes("UTF-8"), Files.readAllBytes(media.file(1).toPath()));
        assertEquals(0, staged().length);
    }

    @Test
    public void brokenChunksAndEndsAreRefused() throws Exception {
        // d1 sends index 1 before index 0; neither that chunk nor d1's later downloadEnd produces
        // a downloadResult ahead of d5's.
        start("d1", 5, 2);
        chunk("d1", 1, "aGVsbG8=");
        start("d2", 5, 1);
        chunk("d2", 0, "not base64!");
        // A single chunk larger than its declared size of 2 is refused as a chunk error.
        start("d3", 2, 1);
        chunk("d3", 0, "aGVsbG8gd29ybGQh");
        // d4 ends after its only chunk, yet it is reported incomplete against its declared size of
        // 6.
        start("d4", 6, 1);
        chunk("d4", 0, "aGVsbG8=");
        app.post("{\"type\":\"downloadEnd\",\"id\":\"d4\"}");
        app.post("{\"type\":\"downloadEnd\",\"id\":\"d1\"}");
        // An empty transfer posted last acts as a marker: once its result arrives, every earlier
        // message has been handled, so exactly four results proves nothing else was answered.
        start("d5", 0, 0);
        app.post("{\"type\":\"downloadEnd\",\"id\":\"d5\"}");
        result(4);
        List<JSONObject> results = app.replies("downloadResult");
        assertEquals("d2 chunk", results.get(0).getString("id") + " " + results.get(0).getString("error"));
        assertEquals("d3 chunk", results.get(1).getString("id") + " " + results.get(1).getString("error"));
        assertEquals("d4 incomplete", results.get(2).getString("id") + " " + results.get(2).getString("error"));
        assertEquals("d5", results.get(3).getString("id"));
        assertEquals(0, staged().length);
    }

    @Test
    public void invalidStartsAreRefusedAndAnAbortLeavesNothing() throws Exception {
        // Refused as invalid: a negative size, one byte over 32 MiB (33554433), more than 1000
        // chunks, and an id containing a space.
        start("d1", -1, 1);
        start("d2", 33554433L, 1);
        start("d3", 5, 1001);
        start("bad id", 5, 1);
        start("d4", 5, 1);
        chunk("d4", 0, "aGVsbG8=");
        // An abort after a chunk yields no result, which is why d5's result is the fifth.
        app.post("{\"type\":\"downloadAbort\",\"id\":\"d4\"}");
        start("d5", 0, 0);
        app.post("{\"type\":\"downloadEnd\",\"id\":\"d5\"}");
        result(5);
        List<JSONObject> results = app.replies("downloadResult");
        for (int i = 0; i < 4; i++) {
            assertEquals("invalid", results.get(i).getString("error"));
        }
        // The refused id is not echoed back; its result carries an empty id.
        assertEquals("", results.get(3).getString("id"));
        assertEquals("d5", results.get(4).getString("id"));
        assertEquals(0, staged().length);
    }
}
