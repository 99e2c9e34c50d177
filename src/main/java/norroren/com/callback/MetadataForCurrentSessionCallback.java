/*
 * Provides a do-nothing metadata callback; both the success data and the failure message are
 * ignored.
 */
package norroren.com.callback;

import java.util.HashMap;

public class MetadataForCurrentSessionCallback implements MetadataForCurrentSessionInterface {
    @Override
    public void onSuccess(HashMap<String, Object> data) {

    }

    @Override
    public void onFailure(String error) {

    }
}
