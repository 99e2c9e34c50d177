/*
 * Declares handlers that receive a session replay URL or an error message.
 */
package norroren.com.callback;

public interface UrlForCurrentSessionReplayInterface {
    public abstract void onSuccess(String url);
    public abstract void onFailure(String error);
}
