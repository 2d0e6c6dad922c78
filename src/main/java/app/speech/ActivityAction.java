/*
 * Runs one of four MainActivity operations, chosen by an integer code fixed at construction, so
 * one Runnable type can be posted to handlers and views or run from back callbacks. Each run
 * repeats the same operation.
 */
package app.speech;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.eltato.softerloop.MainActivity;

public final class ActivityAction implements Runnable {
    public static final int ACT_BACK_PRESS = 0;
    public static final int ACT_OPEN_SETTINGS = 1;
    public static final int ACT_RECREATE = 2;
    public static final int ACT_UPDATE_BACK_CALLBACK = 3;

    public final int action;
    public final MainActivity activity;

    public ActivityAction(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Any code outside the four constants falls to the default branch and refreshes the back
        // callback, the same as ACT_UPDATE_BACK_CALLBACK.
        switch (action) {
            case ACT_BACK_PRESS:
                activity.handleBackPress();
                break;
            case ACT_UPDATE_BACK_CALLBACK:
            default:
                activity.updateBackCallback();
                break;
            case ACT_RECREATE:
                activity.recreate();
                break;
            case ACT_OPEN_SETTINGS:
                try {
                    // The package: URI points the app details screen at this app. If no activity
                    // handles the intent or the system refuses it, a short localized toast is
                    // shown instead of the exception escaping.
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (final ActivityNotFoundException | SecurityException exception) {
                    Toast.makeText(
                            activity,
                            activity.localize("App settings could not be opened.",
                                    "Uygulama ayarlar\u0131 a\u00e7\u0131lamad\u0131."),
                            Toast.LENGTH_SHORT
                    ).show();
                }
                break;
        }
    }
}
