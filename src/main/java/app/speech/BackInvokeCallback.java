/*
 * Adapts an ActivityAction to the platform back-invoked callback, so a system back gesture runs
 * that action.
 */
package app.speech;

import android.window.OnBackInvokedCallback;

public final class BackInvokeCallback implements OnBackInvokedCallback {
    public final ActivityAction action;

    public BackInvokeCallback(final ActivityAction action) {
        this.action = action;
    }

    @Override
    public void onBackInvoked() {
        action.run();
    }
}
