/*
 * Finishes a named download. It removes the entry, closes its stream and checks that the byte and
 * chunk counts match, then saves the file. On Android 10 and later it saves directly and reports
 * the result; on older versions it hands a SaveRequest to the main handler. A count mismatch or an
 * I/O failure closes the stream if needed, deletes the temporary file and reports an "incomplete"
 * failure.
 */
package app.speech;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public final class FileSaveTask implements Runnable {
    public static final int ACT_COMPLETE_DOWNLOAD = 0;

    public final int action;
    public final SpeechBridge session;
    public final String name;

    public FileSaveTask(final SpeechBridge session, final String name, final int action) {
        this.action = action;
        this.session = session;
        this.name = name;
    }

    @Override
    public void run() {
        switch (action) {
            case ACT_COMPLETE_DOWNLOAD: {
                // The entry is removed first, so a second completion for the same name finds
                // nothing and returns; each download finishes at most once.
                final DownloadEntry download = session.downloads.remove(name);
                if (download == null) return;
                try {
                    final String language = download.language;
                    final String contentType = download.mimeType;
                    final String fileName = download.fileName;
                    final OutputStream stream = download.stream;
                    final File file = download.file;
                    stream.flush();
                    stream.close();
                    // The stream is marked closed before the count check, so the failure path does
                    // not close it a second time.
                    download.closed = true;
                    // Both counts must match. For example, 10 of 10 chunks with 4090 of 4096 bytes
                    // still fails.
                    if (download.bytesReceived != download.bytesExpected
                            || download.chunksReceived != download.chunksExpected) {
                        throw new IOException("incomplete");
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        final boolean success =
                                session.saveToDownloads(file, fileName, contentType);
                        // The temporary file is deleted whether or not saveToDownloads succeeded.
                        // The error code is "save" only on failure.
                        SpeechBridge.deleteQuietly(file);
                        session.postDownloadResult(
                                name,
                                success,
                                download.fileName,
                                language,
                                success ? "" : "save"
                        );
                    } else {
                        // The file is not deleted on this path; it travels with the request to the
                        // main-thread save.
                        SaveRequest request = new SaveRequest(file, fileName, contentType, language);
                        session.mainHandler.post(new MainHandlerTask(session, request, MainHandlerTask.ACT_QUEUE_SAVE));
                    }
                } catch (final IOException incomplete) {
                    // If flush or close threw, closed is still false, so one more close is
                    // attempted and its error is ignored.
                    if (!download.closed) {
                        try {
                            download.stream.close();
                        } catch (final IOException ignored) {
                        }
                        download.closed = true;
                    }
                    SpeechBridge.deleteQuietly(download.file);
                    session.postDownloadResult(
                            name,
                            false,
                            download.fileName,
                            download.language,
                            "incomplete"
                    );
                }
                break;
            }
            // Any other action code closes the named download through the session.
            default:
                session.closeDownload(name);
                break;
        }
    }
}
