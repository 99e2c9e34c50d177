/*
 * Receives the answer to the user-id filter check that initialize starts when given a user id. On
 * failure the SDK stays disabled for this user and its services stop at once; on success the
 * enabled or disabled runnable is posted to the main Looper and applies the result there.
 */
package norroren.com;

import android.os.Handler;
import android.os.Looper;

import norroren.com.callback.UserIdFilterCallback;

import java.io.IOException;

import timber.log.Timber;

final class UserIdCheckCallback extends UserIdFilterCallback {
    final String userId;

    UserIdCheckCallback(String userId) {
        this.userId = userId;
    }

    @Override
    public void onFailure(IOException e) {
        Timber.wtf("Error checking if user id is enabled");
        Norroren.isDisabledForCurrentUser = true;
        Norroren.stopServices();
    }

    @Override
    public void onSuccess(Boolean isEnabled) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnableCode;
        if (isEnabled) {
            runnableCode = new EnabledUserRunnable(this);
        } else {
            runnableCode = new DisabledUserRunnable(this);
        }
        mainHandler.post(runnableCode);
    }
}
