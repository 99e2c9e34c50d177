/*
 * Posted to the main thread when the user-id check says yes: clears the disabled flag, reports the
 * app as started, then starts services unless paused.
 */
package norroren.com;

import timber.log.Timber;

class EnabledUserRunnable implements Runnable {
    final UserIdCheckCallback callback;

    EnabledUserRunnable(UserIdCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Timber.w("Norroren is Enabled for user : " + callback.userId);
        Norroren.isDisabledForCurrentUser = false;
        Norroren.processLifecycleObserver.onAppStarted();
        Norroren.startIfNotPaused();
    }
}
