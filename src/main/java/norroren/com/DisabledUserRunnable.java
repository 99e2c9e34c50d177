/*
 * Posted to the main thread when the user-id check says no: logs the user, flags the SDK as
 * disabled and stops its services.
 */
package norroren.com;

import timber.log.Timber;

class DisabledUserRunnable implements Runnable {
    final UserIdCheckCallback callback;

    DisabledUserRunnable(UserIdCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Timber.wtf("Norroren is Disabled for user : " + callback.userId);
        Norroren.isDisabledForCurrentUser = true;
        Norroren.stopServices();
    }
}
