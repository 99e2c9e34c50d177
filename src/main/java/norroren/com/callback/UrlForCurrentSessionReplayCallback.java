/*
 * Offers empty success and failure handlers for a session replay URL.
 */
package norroren.com.callback;

public class UrlForCurrentSessionReplayCallback {
    public void onSuccess(String url){

    }
    public void onFailure(String error){

    }
}
