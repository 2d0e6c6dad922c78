/*
 * Keeps the OnBackInvokedDispatcher registration of a BackInvokeCallback in one static helper.
 */
package app.speech;

import android.window.OnBackInvokedDispatcher;

/**
 * Registers the predictive-back callback at the default priority.
 */
public abstract class BackCompat {

    public static void registerBackCallback(
            final OnBackInvokedDispatcher dispatcher,
            final BackInvokeCallback callback) {
        dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback
        );
    }
}
