/*
 * Downloads an image from a URL on a background thread and then, back on the main thread, shows it
 * in the given image holder.
 */
package norroren.com.voc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FeedbackImageDownloadAsyncTask extends AsyncTask<String, Void, Void> {

    private String imageUrl;
    private Bitmap downloadedImage;
    private FeedbackListAdapter.ImageViewHolder imageViewHolder;

    public FeedbackImageDownloadAsyncTask(String imageUrl, FeedbackListAdapter.ImageViewHolder imageViewHolder) {
        this.imageUrl = imageUrl;
        this.imageViewHolder = imageViewHolder;
    }

    /**
     * The URL comes from the constructor, and the varargs passed to execute are not read. If
     * opening the connection fails, the stream stays null and BitmapFactory.decodeStream returns
     * null, so nothing is shown.
     */
    @Override
    protected Void doInBackground(String... strings) {

        InputStream in = null;
        
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            in = connection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        downloadedImage = BitmapFactory.decodeStream(in);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Skips a missing holder or a failed decode.
        if (imageViewHolder != null && downloadedImage != null) {
            imageViewHolder.setImageBitmap(downloadedImage);
        }
    }
}
