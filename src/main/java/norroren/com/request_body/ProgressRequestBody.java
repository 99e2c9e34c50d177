/*
 * Streams a file into an OkHttp request in 8 KB chunks and tells the listener, after each chunk,
 * the whole-number percentage written so far. contentLength reports the file's size, so the body
 * has a known length. The listener may be null.
 */
package norroren.com.request_body;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Request body of a file that reports to its listener the percentage written so far.
 */
public class ProgressRequestBody extends RequestBody {

    public interface Listener {
        void onProgress(int progress);
    }

    private static final int BUFFER_SIZE = 8192;

    private final File file;
    private final MediaType contentType;
    private final Listener listener;

    public ProgressRequestBody(File file, MediaType contentType, Listener listener) {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The total is read once, before writing. An empty file yields no chunk, so the percentage
        // below is never computed with a zero total.
        long total = file.length();
        long written = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                written += read;
                if (listener != null) {
                    // Multiplying before dividing keeps the long arithmetic exact to the percent:
                    // 4096 of 10000 bytes gives 409600 / 10000 = 40.
                    listener.onProgress((int) (100 * written / total));
                }
            }
        }
    }
}
