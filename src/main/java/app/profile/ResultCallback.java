package app.profile;

/** Told how a profile install went. */
public interface ResultCallback {
    void logCompressedProfile();

    void onInstallResult(int code, Object data);
}
