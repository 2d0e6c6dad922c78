/*
 * Handles microphone permission and file choosing for pages in the WebView. Audio capture is
 * granted only to app asset origins; if RECORD_AUDIO is not yet held, the system is asked and the
 * request waits in activity.pendingPermissionRequest. All other permission requests are denied.
 * File chooser callbacks are kept in activity.fileChooserCallback until they are answered.
 */
package app.speech;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.eltato.softerloop.MainActivity;

public final class MainWebChromeClient extends WebChromeClient {

    /**
     * Request codes passed to startActivityForResult and requestPermissions for the picker and the
     * microphone.
     */
    private static final int REQUEST_FILE_CHOOSER = 4101;

    private static final int REQUEST_RECORD_AUDIO = 4102;

    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        final Uri origin = request.getOrigin();
        final String[] resources = request.getResources();
        // An app asset origin and an audio resource are both required. A camera-only request from
        // the app, or an audio request from another origin, is denied at the end.
        final boolean trustedOrigin = MainActivity.isAppAssetUri(origin);
        boolean wantsAudio = false;
        for (final String resource : resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                wantsAudio = true;
                break;
            }
        }
        if (trustedOrigin && wantsAudio) {
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                // Only the audio resource is granted, even if the request listed others.
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                return;
            }
            // Only one page request waits for the system permission dialog at a time.
            final PermissionRequest previous = activity.pendingPermissionRequest;
            if (previous != null && previous != request) {
                previous.deny();
            }
            // The request is stored so the permission result can answer it later;
            // onPermissionRequestCanceled clears it.
            activity.pendingPermissionRequest = request;
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO);
            return;
        }
        request.deny();
    }

    @Override
    public void onPermissionRequestCanceled(final PermissionRequest request) {
        // The field is cleared only when the cancelled request is the one waiting; any other
        // pending request is kept.
        if (request == activity.pendingPermissionRequest) {
            activity.pendingPermissionRequest = null;
        }
    }

    @Override
    public boolean onShowFileChooser(final WebView view, final ValueCallback<Uri[]> callback,
                                     final FileChooserParams params) {
        // An earlier unanswered callback is completed with null so it is not left waiting.
        if (activity.fileChooserCallback != null) {
            activity.fileChooserCallback.onReceiveValue(null);
        }
        activity.fileChooserCallback = callback;
        final Intent intent;
        try {
            // If the intent cannot be built, the new callback is answered with null right away.
            intent = params.createIntent();
        } catch (final RuntimeException exception) {
            activity.fileChooserCallback = null;
            callback.onReceiveValue(null);
            return true;
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
        } catch (final ActivityNotFoundException exception) {
            activity.fileChooserCallback = null;
            callback.onReceiveValue(null);
            Toast.makeText(
                    activity,
                    activity.localize("The file picker could not be opened.",
                            "Dosya se\u00e7ici a\u00e7\u0131lamad\u0131."),
                    Toast.LENGTH_SHORT
            ).show();
        }
        // True is returned on every path, because the callback has either been answered or is held
        // for the picker result.
        return true;
    }
}
