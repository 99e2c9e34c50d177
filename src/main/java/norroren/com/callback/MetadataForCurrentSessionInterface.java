/*
 * Declares the callbacks that receive session metadata or an error message.
 */
package norroren.com.callback;

import java.util.HashMap;

public interface MetadataForCurrentSessionInterface {
    public abstract void onSuccess(HashMap<String, Object> data);
    public abstract void onFailure(String error);
}
