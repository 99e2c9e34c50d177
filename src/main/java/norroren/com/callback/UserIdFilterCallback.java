/*
 * Implements the user filter callback with empty handlers, so the flag and any IOException are
 * dropped.
 */
package norroren.com.callback;

import java.io.IOException;

public class UserIdFilterCallback implements UserIdFilterHelperCallbackInterface {
    @Override
    public void onSuccess(Boolean enabledForUser) {

    }

    @Override
    public void onFailure(IOException error) {

    }
}
