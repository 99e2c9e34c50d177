/*
 * Declares callbacks that receive a per-user enabled flag or an IOException.
 */
package norroren.com.callback;

import java.io.IOException;

public interface UserIdFilterHelperCallbackInterface {
    public abstract void onSuccess(Boolean enabledForUser);
    public abstract void onFailure(final IOException error);
}
