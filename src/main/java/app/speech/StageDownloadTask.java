/*
 * Runs on the bridge's executor to open a fresh staging session for an export id. Any existing
 * entry for the id is closed and its file deleted first, so a repeated start never mixes bytes. A
 * uniquely named .part temp file is then created in the cache export directory and registered with
 * its buffered stream, expected size and chunk count, where chunk tasks later find it.
 */
package app.speech;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** I/O thread task that replaces any previous staged download with a fresh session. */
public final class StageDownloadTask implements Runnable {
    public final SpeechBridge bridge;
    public final String id;
    public final String fileName;
    public final String mimeType;
    public final String lang;
    public final long size;
    public final int totalChunks;

    public StageDownloadTask(SpeechBridge bridge, String id, String fileName, String mimeType, String lang, long size, int totalChunks) {
        this.bridge = bridge;
        this.id = id;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.lang = lang;
        this.size = size;
        this.totalChunks = totalChunks;
    }

    @Override
    public final void run() {
        bridge.closeDownload(id);
        try {
            File dir = new File(bridge.context.getCacheDir(), "softerloop-exports");
            // A directory that is missing and cannot be created fails the session with a "stage"
            // result, as does a failure to create or open the temp file.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cache-dir");
            }
            File staged = File.createTempFile("sl-", ".part", dir);
            BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(staged));
            bridge.downloads.put(id, new DownloadEntry(
                    fileName, mimeType, lang, staged, stream, size, totalChunks));
        } catch (IOException error) {
            bridge.postDownloadResult(id, false, fileName, lang, "stage");
        }
    }
}
