package norroren.com.callback;

/**
 * Told of each step of making one video: start, progress, success or failure, and finish.
 */
public abstract class NorrorenCreateVideoResponseHandler {
    public abstract void onStart();

    public abstract void onProgress(String message);

    public abstract void onSuccess(String message);

    public abstract void onFailure(String message);

    public abstract void onFinish();
}
