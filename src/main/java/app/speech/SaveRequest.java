package app.speech;

import java.io.File;

/** A finished staged export waiting for the document picker (below Android 10). */
public final class SaveRequest {
    public final File file;
    public final String fileName;
    public final String mimeType;
    /** The page's language, "tr" or "en", passed on with the result. */
    public final String language;

    public SaveRequest(final File file, final String fileName, final String mimeType, final String language) {
        this.file = file;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.language = language;
    }
}
