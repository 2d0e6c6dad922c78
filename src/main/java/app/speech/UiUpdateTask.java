/*
 * Applies one of two UI changes to MainActivity, chosen by the constructor used. Mode 0 sets the
 * page background color and the system bar appearance. Mode 1 adds or removes a back-handler token
 * and refreshes the back callback.
 */
package app.speech;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import com.eltato.softerloop.MainActivity;

import androidx.core.view.WindowInsetsControllerCompat;

import java.util.HashSet;

public final class UiUpdateTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String value;
    public final boolean enabled;

    /** Applies a background color and light or dark system bars. */
    public UiUpdateTask(final MainActivity activity, final String color, final boolean dark) {
        this.mode = 0;
        this.activity = activity;
        this.value = color;
        this.enabled = dark;
    }

    /** Adds or removes a token that keeps back handling in the page. */
    public UiUpdateTask(final MainActivity activity, final boolean add, final String token) {
        this.mode = 1;
        this.activity = activity;
        this.enabled = add;
        this.value = token;
    }

    @Override
    public void run() {
        // Any nonzero mode takes the token path; only the second constructor sets it, to 1.
        if (mode != 0) {
            final HashSet<String> tokens = activity.backHandlerTokens;
            if (enabled) {
                // Tokens are kept in a set, so adding the same token twice needs only one removal.
                tokens.add(value);
            } else {
                tokens.remove(value);
            }
            activity.updateBackCallback();
            return;
        }

        final View root = activity.rootLayout;
        // Nothing is applied until the root layout exists.
        if (root == null) {
            return;
        }

        // Fallback color used when no color is given or when parseColor rejects the value, for
        // example "#zz0000".
        int color = Color.rgb(250, 252, 253);
        if (value != null) {
            try {
                color = Color.parseColor(value);
            } catch (final IllegalArgumentException ignored) {
            }
        }

        root.setBackgroundColor(color);
        final Window window = activity.getWindow();
        // The controller picks its implementation by SDK level itself.
        final WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(window, window.getDecorView());
        // A dark page (enabled true) turns light appearance off, giving light bar icons over dark
        // content.
        final boolean light = !enabled;
        controller.setAppearanceLightStatusBars(light);
        controller.setAppearanceLightNavigationBars(light);
    }
}
