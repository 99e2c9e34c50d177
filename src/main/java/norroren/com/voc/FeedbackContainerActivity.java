package norroren.com.voc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ListView;

import norroren.com.Norroren;
import norroren.com.analyticsdk.R;
import norroren.com.helper.ConfigureHelper;
import norroren.com.helper.GeneralHelper;
import norroren.com.task.HTTPTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Shows one feedback form, picked by the "feedbackId" intent extra. It finds the matching config
 * instance, fetches and decodes the form, then builds one list row per question. Every path that
 * cannot show the form finishes the activity.
 */
public class FeedbackContainerActivity extends Activity {
    static private final int CONTENT_VIEW_ID = 10101010;

    private FeedbackFragmentGenerator fragmentGenerator; //Factory class for generating views at runtime for a question
    private FeedbackListAdapter listAdapter;             //Main adapter for viewing questions in a list
    private ListView listView;                           //Main listview whose data source is the above adapter

    private boolean didSubmitFeedback = false;           //Indicates if user successfully submitted feedback or just closed the dialog
    private boolean previewMode = false;                 //Indicates the feedback is shown as a preview

    private Callback FETCH_CALLBACK = new Callback() {   //Handle http response for fetching feedback data
        @Override
        public void onFailure(final Call call, IOException e) {
            Timber.e("Error While Fetching Feedback. Reason: " + e.getMessage());
            FeedbackContainerActivity.this.finish();  //Can't proceed since failed to fetch feedback so finish the activity
        }

        @Override
        public void onResponse(Call call, final okhttp3.Response response) throws IOException {
            // Only 200 counts as success. Any other status, including other 2xx codes, closes the
            // form.
            if (response.code() != HttpURLConnection.HTTP_OK) { //Not successful response so finish the activity
                Timber.e("Error requesting feedback");
                FeedbackContainerActivity.this.finish();
                return;
            }

            try {
                String responseData = response.body().string();
                decodeFeedbackResponse(responseData);
            }
            catch (Exception ex) {
                Timber.e("Error decoding base 64 : " + ex.getMessage());
                FeedbackContainerActivity.this.finish();  //A payload that can't be decoded can't be shown
                return;
            }

            //The successful response was fetched. Now process it.
            FeedbackContainerActivity.this.handleFeedbackDataReady();
        }
    };

    /**
     * Null until decodeFeedbackResponse succeeds. handleFeedbackDataReady ignores a null value.
     */
    private String currentFeedbackDecodedData; //This is set after the data from fetching the feedback url is fetched and base 64 decoded successfully

    private void fetchFeedbackData() {
        String sourceUrl = urlForCurrentProjectId();

        // When offline or no URL is built, nothing is requested. urlForCurrentProjectId may
        // already have finished the activity.
        if (sourceUrl != null && GeneralHelper.getInstance(getApplicationContext()).isOnline()) {
            performFetchFeedbackDataRequest(sourceUrl);
        }
    }

    private void performFetchFeedbackDataRequest(String url) {
        HashMap<String, String> headers = new HashMap<>();
        // The request carries no extra headers.
        HTTPTask.getInstance().get(url, Headers.of(headers), FETCH_CALLBACK);
    }

    private JSONObject currentInstance; //Configuration instance matching the current feedback id

    /**
     * Null until a matching instance with a usable "mid" has been found.
     */
    public JSONObject getCurrentInstance() {
        return currentInstance;
    }

    /**
     * Returns null when the id is null, the device is offline, the id is not numeric, or no usable
     * instance exists. It finishes the activity when the id is not numeric or the configuration
     * can't be read, when no instance has this projectId, or when the match is disabled or
     * untargeted outside preview. Example: mid "abc", version 3 gives
     * sourceDomain + "?fid=abc&type=fb&version=3".
     */
    private String urlForCurrentProjectId() {
        String sourceUrl = null;
        boolean projectIdFound = false;

        try {
            if (currentFeedbackId == null) {
                return sourceUrl;
            }

            if (!GeneralHelper.getInstance(getApplicationContext()).isOnline()) {
                return sourceUrl; //No point of processing if offline.
            }

            ConfigureHelper helper = ConfigureHelper.getInstance();
            JSONArray instances = (JSONArray)helper.getConfiguration("feedbackConfig.instances");

            String sourceDomain = (String)helper.getConfiguration("feedbackConfig.feedbackDataUri");

            int feedbackId = Integer.parseInt(currentFeedbackId);

            for(int i = 0; i < instances.length(); ++i) {
                // Any read error in one instance, such as a missing "disabled" key, skips only
                // that instance.
                try {
                    JSONObject object = instances.getJSONObject(i);

                    if (object.getInt("projectId") != feedbackId) {
                        continue;
                    }

                    projectIdFound = true;

                    boolean disabled = object.getBoolean("disabled");
                    boolean targeting = false;
                    try {
                        targeting = object.getBoolean("targetingnativeandroid");
                    }
                    catch (Exception ex) {
                        //A missing flag leaves targeting off
                    }

                    // Preview mode still shows disabled or untargeted forms.
                    if (disabled || !targeting) {
                        if (!previewMode) {
                            //Feedback is a hidden one and not a preview
                            FeedbackContainerActivity.this.finish();
                            return sourceUrl;
                        }
                    }

                    String mid = object.getString("mid");
                    if (mid != null && sourceDomain != null) {
                        currentInstance = object;
                        int version = currentInstance.getInt("version");
                        sourceUrl = sourceDomain + "?fid=" + mid + "&type=fb&version=" + version;
                        Timber.d("feedback url " + sourceUrl);
                        return sourceUrl;
                    }
                }
                catch (Exception ex) {
                    //Skip an instance that can't be read and try the next one
                }
            }

            // A matched id that built no URL, for example with no feedbackDataUri, returns null
            // without finishing.
            if (projectIdFound == false) {
                FeedbackContainerActivity.this.finish();
            }
        }
        catch (Exception ex) {
            Timber.d("feedback url " + ex.getMessage());
            FeedbackContainerActivity.this.finish();  //No form can be shown for this id
        }

        return sourceUrl;
    }

    /**
     * Runs on the HTTP callback's thread, so all view work is posted to the UI thread. The
     * "Feedback Started" event is never sent in preview mode.
     */
    private void handleFeedbackDataReady() {
        String data = currentFeedbackDecodedData;

        if (data != null) {
            try {
                JSONObject feedbackForm = new JSONObject(data);

                //Setup list view and adapter
                fragmentGenerator = new FeedbackFragmentGenerator(feedbackForm);

                //Mark feedback started
                if (!previewMode) {
                    HashMap<String, Object> properties = new HashMap<>();
                    // parseInt already succeeded in urlForCurrentProjectId, which must happen
                    // before any fetch.
                    properties.put("formid", Integer.parseInt(currentFeedbackId));
                    properties.put("name", "Feedback Started");
                    properties.put("et", "started");

                    Norroren.track("Feedback Started", properties);
                }

                //Setup the list here on the main thread.
                FeedbackContainerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        //Create and set the adapter now. This will call data source
                        //methods to construct each question view for the feedback form.
                        listView = findViewById(R.id.feedbackContainerListView);
                        listAdapter = new FeedbackListAdapter(fragmentGenerator, getApplicationContext());
                        listAdapter.setFeedbackContainerActivity(FeedbackContainerActivity.this);
                        // The generator and the adapter hold references to each other. Both are
                        // wired before the list starts asking for rows.
                        fragmentGenerator.setMainListAdapter(listAdapter);

                        listView.setAdapter(listAdapter);
                    }
                });
            }

            catch (Exception ex) {
                Timber.e("Exception setting adapter: "+ ex.getMessage());
                FeedbackContainerActivity.this.finish();  //The decoded data is no form
            }
        }
    }

    public String getCurrentFeedbackId() {
        return currentFeedbackId;
    }

    private String currentFeedbackId; //id of the feedback currently shown

    public boolean isPreviewMode() {
        return previewMode;
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.feedback_container_layout);

            Intent myIntent = getIntent();

            String feedbackId = myIntent.getStringExtra("feedbackId");
            // An absent extra means a normal, tracked showing.
            boolean isPreview = myIntent.getBooleanExtra("previewMode", false);

            // A null id finishes at once. onDestroy then sends no abandon event, because
            // currentFeedbackId stays null.
            if (feedbackId == null) {
                //Only error to ensure that feedback id is always non null.
                Timber.d("feedback id cannot be null");
                finish();
            } else {
                currentFeedbackId = feedbackId;
                previewMode = isPreview;
                Timber.d("launched feedback " + feedbackId);

                //Case of success. proceed with fetching the data for feedback
                fetchFeedbackData();
            }
        }
        catch (Exception ex) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //track abandoned if not submitted successfully
        if (didSubmitFeedback == false && previewMode == false && currentFeedbackId != null) {
            HashMap<String, Object> properties = new HashMap<>();
            try {
                properties.put("formid", Integer.parseInt(currentFeedbackId));
            }
            catch (NumberFormatException ex) {
                return; //An id that is not a number never had a form to abandon
            }
            properties.put("name", "Feedback Abandoned");
            properties.put("et", "abandoned");

            Norroren.track("Feedback Abandoned", properties);
        }
    }

    /**
     * The payload is URL-safe Base64 with its last five characters moved to the end. This rotates
     * them back before decoding. Input shorter than five characters, or invalid Base64, throws to
     * the caller.
     */
    public void decodeFeedbackResponse(String data) {
        //Move the last five characters to the front
        String lastFiveChars = data.substring(data.length() - 5);
        String rest = data.substring(0, (data.length() - 5));

        // Example: "ABCDEFGHIJ" becomes "FGHIJ" + "ABCDE" = "FGHIJABCDE".
        data = lastFiveChars + rest;
        byte[] base64data = Base64.decode(data, Base64.URL_SAFE);

        // Decoded bytes use the platform default charset, which is UTF-8 on Android.
        currentFeedbackDecodedData = new String(base64data);
        Timber.d("Decoded feedback data: " + currentFeedbackDecodedData);
    }

    /** All Unit Testing methods here */

    public void test_setPreviewMode(boolean mode) {
        previewMode = mode;
    }

    public void test_setCurrentFeedbackId(String feedbackId) {
        currentFeedbackId = feedbackId;
    }

    public String test_getCurrentDecodedString() {
        return currentFeedbackDecodedData;
    }

    /** All Unit Testing methods end here */

    public void setDidSubmitFeedback(boolean value) {
        didSubmitFeedback = value;
    }
}
