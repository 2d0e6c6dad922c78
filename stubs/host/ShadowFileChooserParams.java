/*
 * Stand-in for the system WebView's parsing of a file picker's result, which Robolectric's WebView
 * provider does not implement: the URIs of a successful result (its data, or else its clip
 * items), null for anything else.
 */
package host;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(final int resultCode, final Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) return null;
        if (intent.getData() != null) return new Uri[]{intent.getData()};
        final ClipData clip = intent.getClipData();
        if (clip == null) return null;
        final Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = clip.getItemAt(i).getUri();
        }
        return uris;
    }
}
