package norroren.com.task;

import norroren.com.request_body.ProgressRequestBody;

import java.io.File;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One OkHttp client for all of the SDK's requests. Every request is asynchronous and answers its
 * callback on OkHttp's threads.
 */
public final class HTTPTask {
    private static HTTPTask instance;
    private final OkHttpClient client = new OkHttpClient();

    private HTTPTask() {
    }

    public static synchronized HTTPTask getInstance() {
        if (instance == null) {
            instance = new HTTPTask();
        }
        return instance;
    }

    public void get(String url, Headers headers, Callback callback) {
        Request request = new Request.Builder().url(url).headers(headers).get().build();
        client.newCall(request).enqueue(callback);
    }

    public void rawPost(String url, RequestBody body, Headers headers, Callback callback) {
        Request request = new Request.Builder().url(url).headers(headers).post(body).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Posts the file as the "file" part of a multipart form, reporting the upload's progress.
     */
    public void multipartPost(String url, Headers headers, File file, MediaType mediaType, Callback callback,
                              ProgressRequestBody.Listener listener) {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), new ProgressRequestBody(file, mediaType, listener))
                .build();
        rawPost(url, body, headers, callback);
    }
}
