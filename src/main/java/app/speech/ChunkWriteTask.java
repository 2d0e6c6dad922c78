/*
 * Runs on the bridge's single-thread executor to decode one Base64 chunk of an export and append
 * it to the staged file of its download entry. Chunks must arrive strictly in order, and a missing
 * entry or out-of-order index drops the download silently. A bad Base64 string or a size overflow
 * drops it and posts a failed "chunk" result.
 */
package app.speech;

import android.util.Base64;

import java.io.IOException;

/** I/O thread task that validates one chunk and appends it to the staged export file. */
public final class ChunkWriteTask implements Runnable {
    public final SpeechBridge bridge;
    public final String id;
    public final int chunkIndex;
    public final String chunkData;

    public ChunkWriteTask(SpeechBridge bridge, String id, int chunkIndex, String chunkData) {
        this.bridge = bridge;
        this.id = id;
        this.chunkIndex = chunkIndex;
        this.chunkData = chunkData;
    }

    @Override
    public final void run() {
        final DownloadEntry entry = bridge.downloads.get(id);
        // The index must equal the count of chunks already written, e.g. after chunks 0 and 1 only
        // index 2 is accepted.
        if (entry == null || chunkIndex != entry.chunksReceived) {
            bridge.closeDownload(id);
            return;
        }
        try {
            byte[] binary = Base64.decode(chunkData, Base64.DEFAULT);
            entry.bytesReceived += binary.length;
            // Allows at most 32 MiB in total and at most 8 bytes past the declared size, e.g.
            // declared 100 accepts up to 108 bytes.
            if (entry.bytesReceived > 33554432L
                    || entry.bytesReceived > entry.bytesExpected + 8L) {
                throw new IOException("oversize");
            }
            entry.stream.write(binary);
            entry.chunksReceived++;
        } catch (IllegalArgumentException | IOException ignored) {
            bridge.closeDownload(id);
            bridge.postDownloadResult(id, false, entry.fileName, entry.language, "chunk");
        }
    }
}
