/*
 * Shows a dialog that lists the feedback instances read from the configuration entry
 * "feedbackConfig.instances", and opens FeedbackContainerActivity in preview mode for the entry
 * the user taps. showAvailableFeedbackAlert calls showAlert. showAlert builds the dialog on the UI
 * thread, and a tap on a list item leads to feedbackSelected, which starts the activity. A single
 * shared instance holds the Activity from the most recent getInstance call. That Activity hosts
 * the dialog and supplies the application context used to launch the preview.
 */
package norroren.com.voc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import norroren.com.helper.ConfigureHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class OnDeviceFeedbackPreviewManager {
    private Activity activity;

    private static OnDeviceFeedbackPreviewManager instance = null;

    private String previewFeedbackId;

    private OnDeviceFeedbackPreviewManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * The Activity of the latest call is kept, so the dialog opens on the current screen.
     */
    public static OnDeviceFeedbackPreviewManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new OnDeviceFeedbackPreviewManager(activity);
        }
        instance.activity = activity;
        return instance;
    }


    /**
     * Posts the dialog work to the UI thread so callers on any thread can use it. The surrounding
     * try covers only the posting, not errors thrown later inside the Runnable.
     */
    private void showAlert(String title, final String message) {
        if (activity != null) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(message);

                        JSONArray feedbackInstances = (JSONArray)ConfigureHelper.getInstance().getConfiguration("feedbackConfig.instances");
                        List<JSONObject> feedbackInstancesList = new ArrayList<JSONObject>();

                        // Entries that cannot be read as JSON objects are skipped, so the list can
                        // be shorter than the configured array. For example, [obj, 5, obj] gives
                        // two rows.
                        for (int i = 0; i < feedbackInstances.length(); i++) {
                            try {
                                JSONObject feedbackInfo = feedbackInstances.getJSONObject(i);
                                feedbackInstancesList.add(feedbackInfo);
                            } catch (Exception e) {continue;}
                        }

                        final OnDeviceFeedbackPreviewListAdapter listAdapter = new OnDeviceFeedbackPreviewListAdapter(feedbackInstancesList, activity.getApplicationContext());

                        builder.setNegativeButton(
                                "cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        // A tap on a row passes that row's adapter item on. The instanceof check
                        // means only JSON objects start a preview.
                        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Object feedbackInfo = listAdapter.getItem(i);

                                if(feedbackInfo instanceof JSONObject) {
                                    feedbackSelected((JSONObject)feedbackInfo);
                                }
                            }
                        });

                        builder.show();
                    }
                });
            } catch (Exception e) {
                Timber.d("Event OnDeviceFeedbackPreviewManager: showAlert : Exception " + e.getMessage());
            }

        }
    }

    private void feedbackSelected(JSONObject feedbackInfo) {
        try {
            // The configured projectId must be an int. For example, 42 becomes "42" and is sent as
            // the "feedbackId" extra. A missing or non-numeric value throws, is logged, and
            // nothing is launched.
            String formID = Integer.toString(feedbackInfo.getInt("projectId"));
            Intent intent = new Intent(activity.getApplicationContext(), FeedbackContainerActivity.class);
            intent.putExtra("feedbackId", formID);
            intent.putExtra("previewMode", true);
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            Timber.d("Event OnDeviceFeedbackPreviewManager: showAlert : Exception " + e.getMessage());
        }
    }

    public void showAvailableFeedbackAlert() {
        showAlert("Feedback Form Preview", "Please select the form ID you wish to preview.");
    }

}
