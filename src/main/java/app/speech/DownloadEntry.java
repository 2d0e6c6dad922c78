/*
 * Holds one staged export as declared at its start together with running counts of what has since
 * arrived. The expected totals, names and stream are fixed at construction, while the received
 * counts and the closed flag are left to change afterwards.
 */
package app.speech;

import java.io.File;
import java.io.OutputStream;

/** One staged export: what the page declared at the start and what has arrived since. */
public final class DownloadEntry {
    public final String fileName;
    public final String mimeType;
    public final String language;
    public final File file;
    public final OutputStream stream;
    public final long bytesExpected;
    public final int chunksExpected;
    /**
     * The constructor does not set these three, so they start at zero and false and are meant to
     * be compared with bytesExpected and chunksExpected.
     */
    public long bytesReceived;
    public int chunksReceived;
    public boolean closed;

    public DownloadEntry(final String fileName, final String mimeType, final String language, final File file,
                         final OutputStream stream, final long bytesExpected, final int chunksExpected) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.language = language;
        this.file = file;
        this.stream = stream;
        this.bytesExpected = bytesExpected;
        this.chunksExpected = chunksExpected;
    }
}
