/*
 * Binds the rows of a feedback form (titles, images, questions, the submit and thank-you buttons)
 * to ListView cells, and turns the answers into one submission. getView asks getItemViewType for
 * each row's question type, picks the matching layout and view holder, and rebinds that holder to
 * the row's FeedbackQuestionsModel. The holders write answers straight into those model objects,
 * which the FeedbackFragmentGenerator owns. Tapping submit runs submitTapped, which checks
 * required and email fields, then either marks and scrolls to the invalid rows or builds a map of
 * session data and responses, serializes it with Gson, rotates its Base64 form and posts it
 * through HTTPTask. setFeedbackContainerActivity must be called before any submit or thank-you
 * tap, because those paths read the activity.
 */
package norroren.com.voc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import norroren.com.Norroren;
import norroren.com.Constant;
import norroren.com.analyticsdk.R;
import norroren.com.norroren_interface.Session;
import norroren.com.callback.LifecycleCallback;
import norroren.com.helper.ConfigureHelper;
import norroren.com.helper.GeneralHelper;
import norroren.com.task.HTTPTask;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * ArrayAdapter over the generator's question list. Each row type has its own nested holder class,
 * and every holder extends BaseViewHolder, which handles the question title, the required asterisk
 * and the invalid coloring.
 */
@SuppressWarnings("unchecked")
public class FeedbackListAdapter extends ArrayAdapter<FeedbackQuestionsModel> {

    /**
     * Scratch slot for the holder of the row getView is binding right now. Each getView call
     * overwrites it, and no other method reads it.
     */
    private BaseViewHolder baseViewHolder;
    /**
     * Set once in the constructor. Supplies the question list, the form configuration (such as the
     * accent color) and the thank-you flag.
     */
    private FeedbackFragmentGenerator fragmentGenerator;
    /**
     * Stays null until setFeedbackContainerActivity is called. submitTapped, showInvalidAnswers,
     * submitFeedback, thankYouButtonTapped and POST_CALLBACK all dereference it.
     */
    private FeedbackContainerActivity feedbackContainerActivity;
    /**
     * Written by DropDownViewHolder.setSpinner when the bound question equals the generator's
     * drop-down model, so it holds the adapter of the most recently built topic spinner.
     */
    private FeedbackDropDownAdapter topicDropDownAdapter;


    /**
     * Receives the outcome of the rawPost made in submitFeedback. A successful response only leads
     * to an analytics event here; the thank-you rows were already shown before the request went
     * out.
     */
    private Callback POST_CALLBACK = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // Network failures are only logged. No retry is made and no event is tracked.
            Timber.e("Error While Fetching Feedback. Reason: " + e.getMessage());
        }

        @Override
        public void onResponse(Call call, Response okHttpResponse) throws IOException {
            // Only status 200 goes on. Any other code, including other 2xx codes such as 201 or
            // 204, returns without tracking.
            if (okHttpResponse.code() != HttpURLConnection.HTTP_OK) {
                Timber.e("Error requesting feedback");
                return;
            }
            try {
                // The body can be read only once, so it is kept as a string for both the log and
                // the JSON parse.
                String bodyString = okHttpResponse.body().string();
                Timber.d("feedback response: " + bodyString);
                JSONObject jsonObject = new JSONObject(bodyString);
                // getString throws if the body has no respondentId key. The throw lands in the
                // catch below, so no event is tracked for that response.
                String respondentId = jsonObject.getString("respondentId");
                HashMap<String, Object> map = new HashMap<>();
                // The current feedback id must be numeric text. For example, "42" becomes the
                // integer 42; a non-numeric id throws NumberFormatException, which is caught
                // below, and no event is sent.
                map.put("formid", Integer.parseInt(feedbackContainerActivity.getCurrentFeedbackId()));
                map.put("name", "Feedback Submitted");
                map.put("et", "submitted");
                if (respondentId != null) {
                    map.put("respid", respondentId);
                }
                // Sends the event through the SDK's static tracker, using the same name as the
                // map's "name" entry.
                Norroren.track("Feedback Submitted", map);

            } catch (Exception e) {
                Timber.e("Error decoding base 64 : " + e.getMessage());
            }

        }
    };
    
    /**
     * Returns the form's configured color string. Every caller passes it to Color.parseColor,
     * which accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for
     * text it cannot parse.
     */
    private String backgroundColor() {
        return fragmentGenerator.getFeedbackInstanceModel().getFormConfigModel().getBackgroundColor();
    }

    /**
     * Passes the generator's question list to ArrayAdapter as the backing data, so getCount
     * follows that list. The layout given here is only the ArrayAdapter default, because getView
     * inflates its own layout for each row type.
     */
    public FeedbackListAdapter(FeedbackFragmentGenerator dataSource, Context context) {
        super(context, R.layout.feedback_row_title, dataSource.getAllQuestions());
        fragmentGenerator = dataSource;
    }

    /**
     * Runs when the submit row's button is tapped. It checks every answerable question, collects
     * response maps and either shows the invalid rows or sends the result. For example, a required
     * checkbox question with nothing ticked is added to invalidAnswers, which blocks sending.
     */
    private void submitTapped() {
        // Cleared whenever any question is invalid. Every place that clears it also adds to
        // invalidAnswers, so showInvalidAnswers always gets at least one entry.
        boolean isAllFilled = true;
        List<FeedbackQuestionsModel> invalidAnswers = new ArrayList<>();

        // Holds one map per ticked option for choice questions, and one map per question for the
        // other answerable types.
        List<Map<String, Object>> feedbackResponses = new ArrayList<>();
        for (FeedbackQuestionsModel questionsModel : fragmentGenerator.getAllQuestions()) {
            String questionType = questionsModel.getQuestionType();
            // Rows that only display content are skipped. THANK_YOU and REQUIRED_FIELDS rows pass
            // this test but match no case in the switch, so they add nothing either.
            if (!questionType.equals("IMAGE") &&
                !questionType.equals("TITLE") &&
                !questionType.equals("SUBMIT") &&
                !questionType.equals("POWERED_BY_NORROREN") &&
                !questionType.equals("SUB_TITLE")) {
                switch (questionType) {
                case "CHECKBOX":
                case "RADIO_BUTTON":
                    // A required choice question with zero selections is invalid. Every other case
                    // clears any earlier invalid mark, so fixing an answer removes the red title
                    // on the next rebind.
                    if (questionsModel.getRequiredValue() && questionsModel.getSelectedAnswers().size() == 0) {
                        invalidAnswers.add(questionsModel);
                        isAllFilled = false;
                    } else
                        questionsModel.setMarkedAsInvalid(false);

                    // Each ticked option becomes its own entry. For example, two ticked boxes on
                    // one question give two maps with the same questionId and different answerId
                    // and answerText.
                    for (FeedbackAnswersModel selectedAnswersModel : questionsModel.getSelectedAnswers()) {
                        Map<String, Object> question = new HashMap<>();
                        question.put("answerId", selectedAnswersModel.getId());
                        question.put("questionId", questionsModel.getId());
                        question.put("questionText", questionsModel.getQuestionText());
                        question.put("required", questionsModel.getRequiredValue());
                        question.put("answerText", selectedAnswersModel.getLabel());

                        feedbackResponses.add(question);
                    }
                    break;

                case "SCALED":
                case "NPS":
                case "OPENEND":
                case "DROP_DOWN":
                    // Exactly one entry is added for these types, even when unanswered. In that
                    // case answerText may be null or empty.
                    Map<String, Object> question = new HashMap<>();
                    // Null, or "" for an open-ended field that was typed in and then cleared, counts
                    // as unanswered.
                    if (questionsModel.getRequiredValue() && TextUtils.isEmpty(questionsModel.getAnswerText())) {
                        invalidAnswers.add(questionsModel);
                        isAllFilled = false;
                    } else
                        questionsModel.setMarkedAsInvalid(false);

                    // answerId is included only when a holder recorded one. The open-end holder
                    // sets only the answer text, so its entries carry no answerId.
                    if (questionsModel.getSelectedAnswerId() != null)
                        question.put("answerId", questionsModel.getSelectedAnswerId());
                    question.put("questionId", questionsModel.getId());
                    question.put("questionText", questionsModel.getQuestionText());
                    question.put("required", questionsModel.getRequiredValue());
                    question.put("answerText", questionsModel.getAnswerText());

                    feedbackResponses.add(question);
                    break;

                case "CONTACT_INFO":
                    Map<String, Object> contactQuestion = new HashMap<>();
                    // A required contact field fails when null or empty. A value that is not an
                    // email fails whatever the required flag, but an empty optional value passes.
                    // A field cleared back to empty keeps any earlier invalid mark, because neither
                    // branch resets it.
                    if (questionsModel.getRequiredValue() && TextUtils.isEmpty(questionsModel.getAnswerText())) {
                        invalidAnswers.add(questionsModel);
                        isAllFilled = false;
                    } else if (!isValidEmail(questionsModel.getAnswerText())) {
                        String answerText = questionsModel.getAnswerText();
                        // getAnswerText may be null when the field was never typed in, so null is
                        // treated as an empty string before the length test.
                        if (answerText == null) {
                            answerText = "";
                        }
                        if (answerText.length() > 0) {
                            invalidAnswers.add(questionsModel);
                            isAllFilled = false;
                        }
                    } else
                        questionsModel.setMarkedAsInvalid(false);

                    if (questionsModel.getSelectedAnswerId() != null)
                        contactQuestion.put("answerId", questionsModel.getSelectedAnswerId());
                    contactQuestion.put("questionId", questionsModel.getId());
                    contactQuestion.put("questionText", questionsModel.getQuestionText());
                    contactQuestion.put("required", questionsModel.getRequiredValue());
                    contactQuestion.put("answerText", questionsModel.getAnswerText());

                    feedbackResponses.add(contactQuestion);
                    break;
                }
            }
        }

        // This map stays empty when validation fails or no session is available.
        HashMap<String, Object> feedbackToSend = new HashMap<>();

        if (isAllFilled) {
            try {
                // append meta data
                Session session = LifecycleCallback.getInstance(getContext()).getSession();
                if (session != null) {
                    // Worked out before the puts. If it throws, for example on a non-numeric
                    // published version, the catch below leaves the map empty.
                    int version = this.versionForFeedbackId(fragmentGenerator.getFeedbackInstanceModel().getFeedbackId());
                    String sessionId = session.getSessionProperty().getSessionId();
                    feedbackToSend.put("siteKey", fragmentGenerator.getFeedbackInstanceModel().getSiteKey());
                    feedbackToSend.put("mid", fragmentGenerator.getFeedbackInstanceModel().getFeedbackId());
                    // Both keys carry the same session id.
                    feedbackToSend.put("globalId", sessionId);
                    feedbackToSend.put("sessionId", sessionId);
                    // This is the adapter's class string, such as "class
                    // norroren.com.voc.FeedbackListAdapter", not a web address.
                    feedbackToSend.put("url", getClass().toString());
                    feedbackToSend.put("version", version);
                    feedbackToSend.put("libraryName", "Android");
                    // The list built above is sent as is, in the order the questions were visited.
                    feedbackToSend.put("responses", feedbackResponses);
                }
            } catch (Exception e) {
                // Only logged. A failure partway through leaves whatever keys were already put.
                Timber.d(e.getMessage());
            }
        } else
            showInvalidAnswers(invalidAnswers);

        // In preview mode nothing is posted, and the user is taken straight to the thank-you
        // state.
        boolean shouldPostSurvey = !feedbackContainerActivity.isPreviewMode();
        if (isAllFilled && shouldPostSurvey) {
            // submitFeedback sets the thank-you flag before posting, so the notifyDataSetChanged
            // that follows redraws the list in its thank-you form.
            submitFeedback(feedbackToSend);
            notifyDataSetChanged();
        }

        if (isAllFilled && !shouldPostSurvey) {
            showThankYouPage();
        }
    }

    /**
     * Starts from the instance model's published version, then lets the shared configuration
     * override it. Example: published "3" and feedbackConfig.instances [{"mid":"f1","version":5}]
     * with feedbackId "f1" returns 5. If several entries match, the last one wins.
     */
    private int versionForFeedbackId(String feedbackId) {
        // This parse sits outside the try, so a non-numeric published version throws to the
        // caller.
        int version = Integer.parseInt(fragmentGenerator.getFeedbackInstanceModel().getPublishedVersion());
        try {
            // If the configuration holds no array at this key, the cast or array.length() throws.
            // The catch then returns the published version, or the last match found before the
            // failure.
            JSONArray array = (JSONArray) ConfigureHelper.getInstance(getContext()).getConfiguration("feedbackConfig.instances");

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object.getString("mid").equals(feedbackId)) {
                    version = object.getInt("version");
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        return version;
    }

    /**
     * Null or empty input is rejected before the platform email pattern runs.
     */
    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Flags every invalid question on its model, refreshes the list so the titles turn red, and
     * scrolls to the first invalid row.
     */
    private void showInvalidAnswers(List<FeedbackQuestionsModel> invalidAnswers) {
        FeedbackQuestionsModel firstInvalidOne = null;
        for (FeedbackQuestionsModel invalidAnswer : invalidAnswers) {
            if (firstInvalidOne == null)
                firstInvalidOne = invalidAnswer;
            invalidAnswer.setMarkedAsInvalid(true);
        }
        // The refresh makes getView rebind the rows. setQuestionTextView then calls
        // updateMarkedAsInvalid and reads the new marks.
        notifyDataSetChanged();

        // Scroll to the first invalid row
        int position = fragmentGenerator.getAllQuestions().indexOf(firstInvalidOne);
        // The position is looked up in the generator's full question list, which is also the
        // adapter's row order, so it points at the invalid row's cell.
        feedbackContainerActivity.getListView().smoothScrollToPosition(position);

    }

    /**
     * Turns on the thank-you state first, whatever happens next, then serializes, encodes and
     * posts the map. When the device is offline, nothing is sent and didSubmitFeedback is left
     * unset.
     */
    private void submitFeedback(HashMap<String, Object> feedbackMap) {
        try {
            showThankYouPage();
            // Gson writes the HashMap's keys in the map's own iteration order, so key order in the
            // JSON is not fixed.
            String feedbackJSONString = new GsonBuilder().create().toJson(feedbackMap);
            if (feedbackJSONString != null) {
                String path = (String) ConfigureHelper.getInstance().getConfiguration("feedbackConfig.feedbackPostUri");
                // The body is the rotated Base64 text from encodeResponses, encoded as UTF-8
                // bytes, and not the raw JSON.
                byte[] bytes = encodeResponses(feedbackJSONString).getBytes(StandardCharsets.UTF_8);
                String contentLength = String.valueOf(bytes.length);

                if (GeneralHelper.getInstance(getContext()).isOnline()) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    // The header carries the byte count of the exact array sent as the body, so
                    // the two always agree.
                    headers.put("Content-Length", contentLength);
                    RequestBody rawRequestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), bytes);
                    // POST_CALLBACK handles the reply. Its tracking reads
                    // feedbackContainerActivity again when the response arrives.
                    HTTPTask.getInstance().rawPost(path, rawRequestBody, Headers.of(headers), POST_CALLBACK);
                    // Set as soon as the request is handed off, before any response comes back.
                    feedbackContainerActivity.setDidSubmitFeedback(true);
                }
            }

        } catch (Exception e) {
            Timber.e("Error While Fetching Feedback. Reason: " + e.getMessage());
        }

    }

    /**
     * Encodes the given string to URL-safe Base64, moves the first 5 characters to the end, and returns the string.
     *
     * @param item The string to encode.
     * @return the encoded and transformed string.
     */
    public static String encodeResponses(String item) {
        // Base64.URL_SAFE without NO_WRAP writes '-' and '_' in place of '+' and '/', keeps '='
        // padding, and puts a newline after every 76 characters and at the end. Example: {"a":1}
        // becomes "eyJhIjoxfQ==\n", and the rotation below gives "joxfQ==\neyJhI".
        String encodedString = Base64.encodeToString(item.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE);
        // Needs an encoding of at least 5 characters. The smallest JSON map, "{}", encodes to
        // "e30=" plus its newline, which is exactly 5.
        String prefix = encodedString.substring(0, 5);
        String rest = encodedString.substring(5);
        return rest + prefix;
    }

    /**
     * Setting the flag rebuilds the rows, and the generator hands them to this adapter.
     */
    private void showThankYouPage() {
        fragmentGenerator.setShouldShowThankYou(true);
    }

    /**
     * Reached from the thank-you row's button. Closing the container activity ends the form.
     */
    private void thankYouButtonTapped() {
        feedbackContainerActivity.finish();
    }

    public void setFeedbackContainerActivity(FeedbackContainerActivity feedbackContainerActivity) {
        this.feedbackContainerActivity = feedbackContainerActivity;
    }

    /**
     * Delegates to ArrayAdapter, so the row count is the size of the list given at construction.
     */
    @Override
    public int getCount() {
        return super.getCount();

    }

    /**
     * Turns a row's question type string into the integer ListView uses to pick a layout and to
     * recycle only matching views. Matching is exact and case-sensitive.
     */
    @Override
    public int getItemViewType(int position) {
        // A question whose type is null throws here. Inside getView that throw is caught by its
        // try.
        String type = fragmentGenerator.questionAtIndex(position).getQuestionType();

        if (type.equals("IMAGE"))
            return Constant.FEEDBACKCELL.TYPE.IMAGE.getValue();
        if (type.equals("TITLE"))
            return Constant.FEEDBACKCELL.TYPE.TITLE.getValue();
        if (type.equals("SUB_TITLE"))
            return Constant.FEEDBACKCELL.TYPE.SUB_TITLE.getValue();
        if (type.equals("SCALED"))
            return Constant.FEEDBACKCELL.TYPE.SCALED.getValue();
        if (type.equals("NPS"))
            return Constant.FEEDBACKCELL.TYPE.NPS.getValue();
        if (type.equals("DROP_DOWN"))
            return Constant.FEEDBACKCELL.TYPE.DROP_DOWN.getValue();
        if (type.equals("OPENEND"))
            return Constant.FEEDBACKCELL.TYPE.OPENEND.getValue();
        if (type.equals("CHECKBOX"))
            return Constant.FEEDBACKCELL.TYPE.CHECKBOX.getValue();
        if (type.equals("CONTACT_INFO"))
            return Constant.FEEDBACKCELL.TYPE.CONTACT_INFO.getValue();
        if (type.equals("RADIO_BUTTON"))
            return Constant.FEEDBACKCELL.TYPE.RADIO_BUTTON.getValue();
        if (type.equals("SUBMIT"))
            return Constant.FEEDBACKCELL.TYPE.SUBMIT.getValue();
        if (type.equals("POWERED_BY_NORROREN"))
            return Constant.FEEDBACKCELL.TYPE.POWERED_BY_NORROREN.getValue();
        if (type.equals("THANK_YOU"))
            return Constant.FEEDBACKCELL.TYPE.THANK_YOU.getValue();
        if (type.equals("REQUIRED_FIELDS"))
            return Constant.FEEDBACKCELL.TYPE.REQUIRED_FIELDS.getValue();
        // Unknown types return TYPE_COUNT, a view type of their own, and are drawn by the final
        // branch of getView.
        return Constant.FEEDBACKCELL.TYPE.TYPE_COUNT.getValue();
    }

    /**
     * ListView expects every value from getItemViewType to lie in 0 to this count minus 1, so the
     * count includes the unknown type.
     */
    @Override
    public int getViewTypeCount() {
        return Constant.FEEDBACKCELL.TYPE.TYPE_COUNT.getValue() + 1;
    }

    /**
     * ListView passes back a convertView only from the same view type, so its tag is always the
     * holder class this branch creates. Each branch either inflates a new view and tags a new
     * holder, or reuses the tag, and then rebinds the holder. The model is always set before any
     * view setter, because those setters read the model.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            int cellType = getItemViewType(position);
            FeedbackQuestionsModel questionsModel = fragmentGenerator.questionAtIndex(position);
            if (cellType == Constant.FEEDBACKCELL.TYPE.IMAGE.getValue()) {
                ImageViewHolder holder;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_image, parent, false);
                    holder = new ImageViewHolder();
                    view.setTag(holder);
                } else
                    holder = (ImageViewHolder) view.getTag();
                // The typed holder is also kept in the shared scratch field.
                baseViewHolder = holder;
                if (holder != null) {
                    holder.setQuestionModel(questionsModel);
                    // setImageView reads the model's text as the image URL, so it must run after
                    // setQuestionModel.
                    holder.setImageView(view.findViewById(R.id.norroren_feedback_imageview));
                }
            } else if ((cellType == Constant.FEEDBACKCELL.TYPE.TITLE.getValue())) {
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_title, parent, false);
                    baseViewHolder = new BaseViewHolder();
                    view.setTag(baseViewHolder);
                } else
                    baseViewHolder = (BaseViewHolder) view.getTag();
                if (baseViewHolder != null) {
                    baseViewHolder.setQuestionModel(questionsModel);
                    baseViewHolder.setQuestionTextView(view.findViewById(R.id.cellTextView));
                }
            } else if ((cellType == Constant.FEEDBACKCELL.TYPE.SUB_TITLE.getValue())) {
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_subtitle, parent, false);
                    baseViewHolder = new BaseViewHolder();
                    view.setTag(baseViewHolder);
                } else
                    baseViewHolder = (BaseViewHolder) view.getTag();
                if (baseViewHolder != null) {
                    baseViewHolder.setQuestionModel(questionsModel);
                    baseViewHolder.setQuestionTextView(view.findViewById(R.id.cellTextView));
                }
            } else if ((cellType == Constant.FEEDBACKCELL.TYPE.REQUIRED_FIELDS.getValue())) {
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_required_fields, parent, false);
                    baseViewHolder = new BaseViewHolder();
                    view.setTag(baseViewHolder);
                } else
                    baseViewHolder = (BaseViewHolder) view.getTag();
                if (baseViewHolder != null) {
                    baseViewHolder.setQuestionModel(questionsModel);
                    // The field is written directly, which skips setQuestionTextView. This row
                    // therefore gets no asterisk and no invalid coloring, and its text always
                    // comes from the required_fields string resource.
                    baseViewHolder.questionTextView = view.findViewById(R.id.cellTextView);
                    baseViewHolder.questionTextView.setText(getContext().getResources().getString(R.string.required_fields));
                }
            } else if (cellType == Constant.FEEDBACKCELL.TYPE.DROP_DOWN.getValue()) {
                DropDownViewHolder holder;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_dropdown, parent, false);
                    holder = new DropDownViewHolder();
                    view.setTag(holder);
                } else
                    holder = (DropDownViewHolder) view.getTag();
                baseViewHolder = holder;
                if (holder != null) {
                    // Both the topic flag and the context must be in place before setSpinner,
                    // which builds the drop-down adapter from them.
                    holder.setTopicDropdown(questionsModel.equals(fragmentGenerator.getDropDownModel()));
                    holder.setContext(getContext());
                    holder.setQuestionModel(questionsModel);
                    holder.setSpinner(view.findViewById(R.id.norroren_feedback_dropdown));
                    holder.setQuestionTextView(view.findViewById(R.id.cellTextView));
                }
            } else if (cellType == Constant.FEEDBACKCELL.TYPE.OPENEND.getValue()) {
                OpenEndViewHolder holder;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_open_end, parent, false);
                    holder = new OpenEndViewHolder();
                    view.setTag(holder);
                } else
                    holder = (OpenEndViewHolder) view.getTag();
                baseViewHolder = holder;
                if (holder != null) {
                    holder.setQuestionModel(questionsModel);
                    holder.setQuestionTextView(view.findViewById(R.id.cellTextView));
                    // The counter view is passed before the input, because typing calls
                    // updateExtraInfoTextView, which writes to that counter view.
                    holder.setCharactersLeft(view.findViewById(R.id.cellTextViewCharactersLeft));
                    holder.setTextInput(view.findViewById(R.id.cellEditText));
                }

            } else if (cellType == Constant.FEEDBACKCELL.TYPE.CONTACT_INFO.getValue()) {
                EmailViewHolder holder;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_email, parent, false);
                    holder = new EmailViewHolder();
                    view.setTag(holder);
                } else
                    holder = (EmailViewHolder) view.getTag();
                baseViewHolder = holder;
                if (holder != null) {
                    holder.setQuestionModel(questionsModel);
                    // For contact rows, setQuestionTextView calls the EmailViewHolder version of
                    // updateMarkedAsInvalid before setTextInput runs. On a new holder it finds
                    // textInput null and does nothing. On a recycled one it reads the EditText as
                    // it was left by the previous bind.
                    holder.setQuestionTextView(view.findViewById(R.id.cellTextView));
                    // The contact layout's message view fills the counter slot. EmailViewHolder
                    // uses it for the invalid-email message instead of a character count.
                    holder.setCharactersLeft(view.findViewById(R.id.cellTextIsValidEmail));
                    holder.setTextInput(view.findViewById(R.id.cellEmailEditText));
                }

            } else if (cellType == Constant.FEEDBACKCELL.TYPE.CHECKBOX.getValue()) {
                CheckboxViewHolder holder;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_checkbox, parent, false);
                    holder = new CheckboxViewHolder();
                    view.setTag(holder);
                } else
                    holder = (CheckboxViewHolder) view.getTag();
                baseViewHolder = holder;
                if (holder != null) {
                    holder.setContext(getContext());
                    holder.setQuestionModel(questionsModel);
                    // setListAdapter and setContext come before setLinearLayout, because building
                    // the rows reads the adapter's color and creates widgets with that context.
                    holder.setListAdapter(this);
                    holder.setQuestionTextView(view.findViewById(R.id.cellTextView));
                    holder.setLinearLayout(view.findViewById(R.id.checkboxLinearLayout));
                }
            } else if (cellType == Constant.FEEDBACKCELL.TYPE.RADIO_BUTTON.getValue()) {
                RadioButtonViewHolder holder;
                if (view == null) {
                    // Radio rows reuse the checkbox layout. Only the holder class and how it
                    // builds rows differ.
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_checkbox, parent, false);
                    holder = new RadioButtonViewHolder();
                    view.setTag(holder);
                } else
                    holder = (RadioButtonViewHolder) view.getTag();
                baseViewHolder = holder;
                if (holder != null) {
                    holder.setContext(getContext());
                    holder.setQuestionModel(questionsModel);
                    holder.setListAdapter(this);
                    holder.setQuestionTextView(view.findViewById(R.id.cellTextView));
                    holder.setLinearLayout(view.findViewById(R.id.checkboxLinearLayout));
                }
            } else if (cellType == Constant.FEEDBACKCELL.TYPE.SUBMIT.getValue()) {
                SubmitViewHolder holder;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_submit, parent, false);
                    holder = new SubmitViewHolder();
                    view.setTag(holder);
                } else
                    holder = (SubmitViewHolder) view.getTag();
                baseViewHolder = holder;
                if (holder != null) {
                    holder.setQuestionModel(questionsModel);
                    // The adapter must be set before setCellButton, which returns early while
                    // listAdapter is null.
                    holder.setListAdapter(this);
                    holder.setCellButton(view.findViewById(R.id.cellButton));
                }
            } else if (cellType == Constant.FEEDBACKCELL.TYPE.POWERED_BY_NORROREN.getValue()) {
                PoweredByNorrorenViewHolder holder;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_poweredbyauryc, parent, false);
                    holder = new PoweredByNorrorenViewHolder();
                    view.setTag(holder);
                } else
                    holder = (PoweredByNorrorenViewHolder) view.getTag();
                baseViewHolder = holder;
                if (holder != null) {
                    holder.setQuestionModel(questionsModel);
                    holder.setQuestionTextView(view.findViewById(R.id.cellTextView));
                }
            } else if (cellType == Constant.FEEDBACKCELL.TYPE.SCALED.getValue()) {
                ScaledViewHolder holder;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_scaled, parent, false);
                    holder = new ScaledViewHolder();
                    view.setTag(holder);
                } else
                    holder = (ScaledViewHolder) view.getTag();
                baseViewHolder = holder;
                if (holder != null) {
                    holder.setQuestionModel(questionsModel);
                    holder.setQuestionTextView(view.findViewById(R.id.cellTextView));
                    holder.setRatingBar(view.findViewById(R.id.norroren_feedback_star_rate));
                }
            } else if (cellType == Constant.FEEDBACKCELL.TYPE.NPS.getValue()) {
                NPSViewHolder holder;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_nps, parent, false);
                    holder = new NPSViewHolder();
                    view.setTag(holder);
                } else
                    holder = (NPSViewHolder) view.getTag();
                baseViewHolder = holder;
                // This branch has no null check on the holder. A view without a holder tag would
                // throw here, and the catch below logs it.
                baseViewHolder.setQuestionModel(questionsModel);
                baseViewHolder.setQuestionTextView(view.findViewById(R.id.cellTextView));
                // Wires eleven buttons, for scores 0 through 10. Every button sends its click to
                // this holder's onClick.
                holder.setNpsButton0(view.findViewById(R.id.npsButton_0));
                holder.setNpsButton1(view.findViewById(R.id.npsButton_1));
                holder.setNpsButton2(view.findViewById(R.id.npsButton_2));
                holder.setNpsButton3(view.findViewById(R.id.npsButton_3));
                holder.setNpsButton4(view.findViewById(R.id.npsButton_4));
                holder.setNpsButton5(view.findViewById(R.id.npsButton_5));
                holder.setNpsButton6(view.findViewById(R.id.npsButton_6));
                holder.setNpsButton7(view.findViewById(R.id.npsButton_7));
                holder.setNpsButton8(view.findViewById(R.id.npsButton_8));
                holder.setNpsButton9(view.findViewById(R.id.npsButton_9));
                holder.setNpsButton10(view.findViewById(R.id.npsButton_10));
                holder.setListAdapter(this);
            } else if (cellType == Constant.FEEDBACKCELL.TYPE.THANK_YOU.getValue()) {
                ThankYouButtonViewHolder holder;
                if (view == null) {
                    // The thank-you row reuses the submit layout. Its holder sends button taps to
                    // thankYouButtonTapped instead.
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_submit, parent, false);
                    holder = new ThankYouButtonViewHolder();
                    view.setTag(holder);
                } else
                    holder = (ThankYouButtonViewHolder) view.getTag();
                baseViewHolder = holder;
                if (holder != null) {
                    holder.setQuestionModel(questionsModel);
                    holder.setListAdapter(this);
                    holder.setCellButton(view.findViewById(R.id.cellButton));
                }
            } else {
                // Handles the TYPE_COUNT value that getItemViewType returns for unknown types, and
                // draws it like a subtitle row.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.feedback_row_subtitle, parent, false);
                    baseViewHolder = new BaseViewHolder();
                    view.setTag(baseViewHolder);
                } else {
                    baseViewHolder = (BaseViewHolder) view.getTag();
                }
                baseViewHolder.setQuestionModel(questionsModel);
                baseViewHolder.setQuestionTextView(view.findViewById(R.id.cellTextView));
            }
        } catch (Exception e) {
            // Any binding failure is logged. The view built so far, or the unchanged convertView
            // (which may be null), is still returned.
            Timber.e("Exception creating cell " + e.getMessage());
        }
        return view;

    }

    /**
     * Base for every row holder. It keeps the row's model and title view and draws the title with
     * an asterisk and invalid coloring. Subclasses add their own widgets and override
     * setQuestionModel or updateMarkedAsInvalid where they need to.
     */
    class BaseViewHolder {
        TextView questionTextView;
        FeedbackQuestionsModel questionModel;

        TextView requiredAsterisk;


        /**
         * Red for a question flagged by showInvalidAnswers, the normal title color otherwise.
         * setQuestionTextView calls it only while questionModel is non-null.
         */
        public void updateMarkedAsInvalid() {
            if (questionTextView != null) {
                if (questionModel.isMarkedAsInvalid())
                    questionTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.feedbackRequiredFieldsRed));
                else
                    questionTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.feedbackTitle));
            }
        }

        /**
         * Setting the same instance again does nothing. A model with a different id clears the
         * shown title so the old question's text does not linger. The same id on a new instance is
         * only logged. A null on either side simply replaces the model.
         */
        void setQuestionModel(FeedbackQuestionsModel newModel) {
            if (questionModel == newModel)
                return;
            if (questionModel != null && newModel != null) {
                String currentID = questionModel.getId();
                String newID = newModel.getId();
                if (currentID != null && newID != null) {
                    if (!currentID.equals(newID)) {
                        // A different question: clear the old text
                        if (questionTextView != null)
                            questionTextView.setText(null);
                    } else {
                        Timber.d("Setting new model : ");
                    }
                }
            }
            questionModel = newModel;
        }

        /**
         * A null view is ignored. Because the previous view is cleared before the swap, a recycled
         * row bound to the same TextView gets a fresh title every time.
         */
        void setQuestionTextView(TextView newTextView) {
            if (newTextView == null)
                return;
            if (questionTextView != null)
                questionTextView.setText(null);
            questionTextView = newTextView;

            if (questionModel != null) {
                String fullString = questionModel.getQuestionText();

                if (questionModel.getRequiredValue()) {
                    // Required questions get a trailing " *". Example: "How was it?" (11
                    // characters) becomes "How was it? *" (13 characters), and the span below
                    // colors only the last one.
                    fullString += " *";

                    // Color the trailing asterisk of required questions
                    Spannable spannable = new SpannableString(fullString);
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.feedbackRequiredFieldsRed));
                    spannable.setSpan(foregroundColorSpan, fullString.length() - 1, fullString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    questionTextView.setText(spannable, TextView.BufferType.SPANNABLE);
                } else
                    questionTextView.setText(fullString);
               
                // Called after the text is set, so the invalid color applies to the new title.
                updateMarkedAsInvalid();
            }
        }
        
    }

    /**
     * Shows an image row. The question text is used as the image URL, and a download task sends
     * the bitmap back to this holder.
     */
    protected class ImageViewHolder extends BaseViewHolder {

        private String imageURL;
        private ImageView imageView;
        private FeedbackImageDownloadAsyncTask imageDownloadAsyncTask;

        protected ImageViewHolder() {
            super();
        }

        /**
         * Starts a new download task each time both the URL and the view are present. Every rebind
         * of an image row therefore starts another download.
         */
        private void fetchImage() {
            if (imageURL != null && imageView != null) {
                // Setup the task
                imageDownloadAsyncTask = new FeedbackImageDownloadAsyncTask(imageURL, ImageViewHolder.this);
                imageDownloadAsyncTask.execute();
            }
        }

        /**
         * Reads questionModel, so setQuestionModel must have run first. Setting the view also sets
         * the URL and starts the fetch.
         */
        public void setImageView(ImageView imageView) {
            this.imageView = imageView;
            // The question text of an image row holds the image URL
            setImageURL(questionModel.getQuestionText());
        }

        void setImageURL(String imageURL) {
            this.imageURL = imageURL;
            fetchImage();
        }

        /**
         * Writes into whatever ImageView the holder has at the moment the bitmap arrives.
         */
        void setImageBitmap(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
        }
       
    }

    /**
     * Shows a spinner row. Its FeedbackDropDownAdapter is both the spinner's data and its
     * selection listener, and it is built per model, in topic or question mode.
     */
    protected class DropDownViewHolder extends BaseViewHolder {
        private Spinner spinner;
        boolean isTopicDropdown = false;
        FeedbackDropDownAdapter questionAdapter = null;
        /**
         * Becomes true the first time the holder is moved to a different model. Once set, it stays
         * true for this holder, so every later setSpinner rebuilds the adapter.
         */
        boolean didChangeQuestionModel = false;

        Context context;

        protected DropDownViewHolder() {
            super();
        }

        public void setTopicDropdown(boolean isTopicDropdown) {
            this.isTopicDropdown = isTopicDropdown;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        void setQuestionModel(FeedbackQuestionsModel questionModel) {
            // Uses the model's equals, so only a different question counts as a change. The first
            // bind, with no previous model, does not.
            if (this.questionModel != null && !this.questionModel.equals(questionModel))
                didChangeQuestionModel = true;
            super.setQuestionModel(questionModel);
        }

        void setSpinner(Spinner newSpinner) {
            // A rebind with the same spinner and an unchanged model keeps the existing adapter and
            // its selection state.
            if (this.spinner == newSpinner && !didChangeQuestionModel)
                return;

            this.spinner = newSpinner;

            // Needs context and questionModel set first. getView sets both before calling this
            // method.
            FeedbackDropDownAdapter dropDownAdapter = new FeedbackDropDownAdapter(fragmentGenerator, context, questionModel);
            // Keep the adapter as the topic adapter or as this question's adapter
            if (isTopicDropdown)
                topicDropDownAdapter = dropDownAdapter;
            else
                questionAdapter = dropDownAdapter;

            // The topic mode is set before the adapter is attached to the spinner.
            dropDownAdapter.setTopicSelector(isTopicDropdown);
            spinner.setAdapter(dropDownAdapter);
            spinner.setOnItemSelectedListener(dropDownAdapter);
        }

        
    }

    /**
     * Shows a 0 to 10 score row. Each button's text is read as an index into the question's
     * answers, and the chosen button is tinted with the form color.
     */
    protected class NPSViewHolder extends BaseViewHolder implements View.OnClickListener {
        Button npsButton0;
        Button npsButton1;
        Button npsButton2;
        Button npsButton3;
        Button npsButton4;
        Button npsButton5;
        Button npsButton6;
        Button npsButton7;
        Button npsButton8;
        Button npsButton9;
        Button npsButton10;
        Button selectedButton;
        /**
         * Needed for the form color when a button is clicked. getView sets it after the buttons,
         * which is fine because it is read only at click time.
         */
        FeedbackListAdapter listAdapter;
       
        protected NPSViewHolder() {
            super();
        }

        private void setOnClickListener(Button button) {
            button.setOnClickListener(this);
        }

        public void setNpsButton0(Button cellButton) {
            npsButton0 = cellButton;
            setOnClickListener(npsButton0);
        }

        public void setNpsButton1(Button npsButton1) {
            this.npsButton1 = npsButton1;
            setOnClickListener(this.npsButton1);
        }

        public void setNpsButton2(Button npsButton2) {
            this.npsButton2 = npsButton2;
            setOnClickListener(this.npsButton2);
        }

        public void setNpsButton3(Button npsButton3) {
            this.npsButton3 = npsButton3;
            setOnClickListener(this.npsButton3);
        }

        public void setNpsButton4(Button npsButton4) {
            this.npsButton4 = npsButton4;
            setOnClickListener(this.npsButton4);
        }

        public void setNpsButton5(Button npsButton5) {
            this.npsButton5 = npsButton5;
            setOnClickListener(this.npsButton5);
        }

        public void setNpsButton6(Button npsButton6) {
            this.npsButton6 = npsButton6;
            setOnClickListener(this.npsButton6);
        }

        public void setNpsButton7(Button npsButton7) {
            this.npsButton7 = npsButton7;
            setOnClickListener(this.npsButton7);
        }

        public void setNpsButton8(Button npsButton8) {
            this.npsButton8 = npsButton8;
            setOnClickListener(this.npsButton8);
        }

        public void setNpsButton9(Button npsButton9) {
            this.npsButton9 = npsButton9;
            setOnClickListener(this.npsButton9);
        }

        public void setNpsButton10(Button npsButton10) {
            this.npsButton10 = npsButton10;
            setOnClickListener(this.npsButton10);
        }

        public void setListAdapter(FeedbackListAdapter listAdapter) {
            this.listAdapter = listAdapter;
        }

        /**
         * The button's text is the score. Java assert statements run only when assertions are
         * enabled, so "7" or "10" is parsed as shown and selects answers.get(7) or
         * answers.get(10). The answers list therefore needs at least eleven entries.
         */
        @Override
        public void onClick(View view) {
            if (view instanceof Button) {
                Button button = (Button) view;
                String buttonText = button.getText().toString();
                assert buttonText.length() == 1;
                int value = Integer.parseInt(buttonText);
                List<FeedbackAnswersModel> answers = questionModel.getAnswers();
                FeedbackAnswersModel answer = answers.get(value);
                questionModel.setSelectedAnswerId(answer.getId());
                // The stored answer text is the answer model's value, which is not necessarily the
                // button label.
                questionModel.setAnswerText(String.valueOf(answer.getValue()));
                // Reset the previously selected button.

                if (selectedButton != null) {
                    selectedButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_button_normal));
                    selectedButton.setTextColor(ContextCompat.getColor(getContext(), R.color.feedback_light_gray));
                }
                // Remembered so the next click can restore this button's normal look.
                selectedButton = button;

                Drawable selectedBackground = ContextCompat.getDrawable(getContext(), R.drawable.round_button_selected);
                // The selected background is tinted with the form's configured color, and its text
                // is drawn in white.
                int color = Color.parseColor(listAdapter.backgroundColor());
                // Which setter holds the fill color depends on the drawable's class. A drawable of
                // any other class is used with its own color.
                if (selectedBackground instanceof ShapeDrawable) {
                    ((ShapeDrawable) selectedBackground).getPaint().setColor(color);
                } else if (selectedBackground instanceof GradientDrawable) {
                    ((GradientDrawable) selectedBackground).setColor(color);
                } else if (selectedBackground instanceof ColorDrawable) {
                    ((ColorDrawable) selectedBackground).setColor(color);
                }
                selectedButton.setBackground(selectedBackground);
                selectedButton.setTextColor(Color.WHITE);

            }
        }

    }

    /**
     * Shows a free-text row limited to 1000 characters. A text watcher copies each edit into the
     * model and updates the characters-left label.
     */
    protected class OpenEndViewHolder extends BaseViewHolder {
        Context context;
        public TextView charactersLeft;

        public EditText textInput;
        private TextWatcher textWatcher;

        protected OpenEndViewHolder() {
            super();
        }

        /**
         * Trims text over the limit and refreshes the counter. Example: pasting 1005 characters
         * gives numberTooMany 5, keeps the first 1000 characters, moves the cursor to the end and
         * shows "0 characters left".
         */
        private void updateCharactersLeft() {
            if (textInput != null) {
                int characterLimit = 1000;
                int inputLength = textInput.getText().length();
                if (inputLength > characterLimit) {
                    // Trim the input to the limit
                    int numberTooMany = inputLength - characterLimit;
                    String currentText = textInput.getText().toString();
                    String replacementText = currentText.substring(0, currentText.length() - numberTooMany);
                    // setText fires the watcher again. On that pass the length is already 1000, so
                    // no further trim happens.
                    textInput.setText(replacementText);
                    textInput.setSelection(textInput.getText().length());
                }
                int characterLeft = characterLimit - textInput.getText().length();
                // The count is clamped so it never shows a negative value.
                if (characterLeft <= 0)
                    characterLeft = 0;
                updateExtraInfoTextView(characterLeft + " " + extraInfoString());
            }
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setCharactersLeft(TextView charactersLeft) {
            this.charactersLeft = charactersLeft;
        }

        /**
         * The input shows this question's answer; the watcher of an earlier bind is removed first,
         * so a recycled row neither keeps another question's text nor gathers watchers.
         */
        public void setTextInput(EditText textInput) {
            if (this.textInput != null)
                this.textInput.removeTextChangedListener(textWatcher);
            this.textInput = textInput;
            // The saved answer is shown before the watcher is attached, so this setText neither
            // writes back to the model nor refreshes the counter.
            this.textInput.setText(questionModel.getAnswerText());
            textWatcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateCharactersLeft();
                    // Stores the new text on every edit. Clearing the field leaves "" rather than
                    // null, which submitTapped treats as unanswered.
                    questionModel.setAnswerText(s.toString());
                }
            };
            this.textInput.addTextChangedListener(textWatcher);
        }

        /**
         * Needs charactersLeft set, since updateCharactersLeft calls this on the first edit.
         */
        public void updateExtraInfoTextView(String textToAdd) {
            charactersLeft.setText(textToAdd);
        }

        /**
         * Suffix used after the number in the counter label.
         */
        public String extraInfoString() {
            return "characters left";
        }
        
    }
    
    /**
     * Contact-info row. It reuses the open-end input and its 1000-character trim, but its message
     * view shows only the invalid-email message.
     */
    protected class EmailViewHolder extends OpenEndViewHolder {
        protected EmailViewHolder() {
            super();
        }

        /**
         * Left empty so the character count never overwrites the email message in the shared view.
         */
        @Override
        public void updateExtraInfoTextView(String textToAdd) {

        }

        /**
         * Replaces the base method rather than extending it, so contact rows keep their normal
         * title color even when invalid. A field that is flagged and holds text, such as "abc",
         * shows the message; an empty field hides it.
         */
        @Override
        public void updateMarkedAsInvalid() {
            if (textInput != null) {
                if (textInput.getText().length() != 0 && questionModel.isMarkedAsInvalid()) {
                    charactersLeft.setText("Please enter a valid email");
                    charactersLeft.setVisibility(View.VISIBLE);
                } else {
                    charactersLeft.setVisibility(View.INVISIBLE);
                }
            }
        }
       
    }
    

    /**
     * Shows a multi-choice row. Each answer gets its own CheckBox, whose id is the answer's index,
     * and ticking or unticking adds or removes that answer in the model's selectedAnswers.
     */
    protected class CheckboxViewHolder extends BaseViewHolder implements CompoundButton.OnCheckedChangeListener {
        LinearLayout linearLayout;
        public Context context;
        FeedbackListAdapter listAdapter;


        protected CheckboxViewHolder() {
            super();
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setListAdapter(FeedbackListAdapter listAdapter) {
            this.listAdapter = listAdapter;
        }

        @Override
        void setQuestionModel(FeedbackQuestionsModel newModel) {
            if (questionModel == newModel)
                return; // <-- Nothing related to this Cell's UI has changed
            if (questionModel != null && newModel != null) {
                String currentID = questionModel.getId();
                String newID = newModel.getId();
                if (currentID != null && newID != null) {
                    if (!currentID.equals(newID)) {
                        // A different question: clear the old text and rows
                        if (questionTextView != null)
                            questionTextView.setText(null);
                        if (linearLayout != null)
                            linearLayout.removeAllViews();
                    }
                }
            }
            questionModel = newModel;
        }

        /**
         * Runs after setQuestionModel, which may have emptied the layout for a new question.
         */
        void setLinearLayout(LinearLayout layout) {
            // Rows are built when a different layout instance arrives, or when setQuestionModel
            // cleared them for a different question; a reused layout otherwise keeps its rows.
            boolean hasLayoutChanged = linearLayout != layout;
            linearLayout = layout;

            if (hasLayoutChanged || linearLayout.getChildCount() == 0)
                createRows();
        }

        /**
         * Builds one TableRow per answer, each holding a CheckBox tinted with the form color. The
         * listener is attached before setChecked, so restoring a ticked box calls
         * onCheckedChanged, which finds the answer already selected and adds nothing.
         */
        public void createRows() {
            int selectionColor = Color.parseColor(listAdapter.backgroundColor());
            List<FeedbackAnswersModel> modelList = questionModel.getAnswers();
            for (int i = 0; i < modelList.size(); i++) {
                TableRow tableRow = new TableRow(context);
                // Ids run 0 to n-1 in answer order. onCheckedChanged uses the id as the index into
                // getAnswers.
                tableRow.setId(i);
                tableRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
             
                if (questionModel != null) {
                    FeedbackAnswersModel answer = modelList.get(i);
                    CheckBox checkBox = new CheckBox(context);
                    checkBox.setOnCheckedChangeListener(this);
                    checkBox.setId(i);
                    checkBox.setText(answer.getLabel());
                    // Uses List.contains, so matching depends on FeedbackAnswersModel's equals.
                    checkBox.setChecked(questionModel.selectedAnswers.contains(answer));
                    checkBox.setButtonTintList(ColorStateList.valueOf(selectionColor));
                    tableRow.addView(checkBox);
                    linearLayout.addView(tableRow);
                } 
            }
        }

        /**
         * Maps the button's id back to its answer. Adding skips duplicates, and unchecking removes
         * the answer. For example, ticking box 2 adds answers.get(2) once, however often it fires.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (questionModel != null) {
                int value = buttonView.getId();
                List<FeedbackAnswersModel> modelList = questionModel.getAnswers();
                assert value < modelList.size();
                FeedbackAnswersModel answer = modelList.get(value);
                if (answer != null) {
                    if (isChecked) {
                        if (!questionModel.selectedAnswers.contains(answer))
                            questionModel.selectedAnswers.add(answer);
                    } else
                        questionModel.selectedAnswers.remove(answer);
                }
            }
        }
    }

    /**
     * Single-choice form of the checkbox row. It keeps the inherited listener and model handling
     * and changes only how the rows are built.
     */
    protected class RadioButtonViewHolder extends CheckboxViewHolder {
        protected RadioButtonViewHolder() {
            super();
        }

        /**
         * Puts all radio buttons in one RadioGroup, so checking one makes the group uncheck the
         * previous button. That fires the inherited onCheckedChanged with false, which removes the
         * old answer.
         */
        @Override
        public void createRows() {
            int selectionColor = Color.parseColor(listAdapter.backgroundColor());
            List<FeedbackAnswersModel> modelList = questionModel.getAnswers();
            RadioGroup radioGroup = new RadioGroup(context);
            for (int i = 0; i < modelList.size(); i++) {
                TableRow tableRow = new TableRow(context);
                tableRow.setId(i);
                tableRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
              
                if (questionModel != null) {
                    FeedbackAnswersModel answer = modelList.get(i);
                    RadioButton radioButton = new RadioButton(context);
                    radioButton.setOnCheckedChangeListener(this);
                    radioButton.setId(i);
                    radioButton.setText(answer.getLabel());
                    radioButton.setChecked(questionModel.selectedAnswers.contains(answer));
                    radioButton.setButtonTintList(ColorStateList.valueOf(selectionColor));
                    radioGroup.addView(radioButton, i);
                }
              
            }
            // The layout gets a single child, the group, so the child-count test in
            // setLinearLayout sees 1 and skips rebuilding the rows.
            linearLayout.addView(radioGroup);
        }
    }

    /**
     * Shows a star-rating row. Star n records the n-th answer of the question.
     */
    protected class ScaledViewHolder extends BaseViewHolder implements RatingBar.OnRatingBarChangeListener {
        RatingBar ratingBar;

        protected ScaledViewHolder() {
            super();
        }

        public void setRatingBar(RatingBar ratingBar) {
            this.ratingBar = ratingBar;
            this.ratingBar.setOnRatingBarChangeListener(this);
        }

        /**
         * Drops the fraction and ignores 0. Example: a rating of 3.5 gives 3 and selects
         * answers.get(2), and the stored answer text is that answer's value. A rating above the
         * number of answers would index past the end.
         */
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

            if (questionModel == null)
                return;
            List<FeedbackAnswersModel> modelList = questionModel.getAnswers();
            if (modelList == null)
                return;

            int value = (int) rating;
            if (value != 0) {
                assert value < modelList.size() + 1; // off by 1.
                FeedbackAnswersModel answer = modelList.get(value - 1);
                questionModel.setSelectedAnswerId(answer.getId());
                questionModel.setAnswerText(Integer.toString(answer.getValue()));
            }

            Timber.d("rating: " + rating);
        }
    }

    /**
     * Holds the submit button. It shows the question text as its label, draws the full-width
     * background in the form color, and sends taps to submitTapped.
     */
    protected class SubmitViewHolder extends BaseViewHolder {

        Button cellButton;
        FeedbackListAdapter listAdapter;

        protected SubmitViewHolder() {
            super();
        }

        public void setListAdapter(FeedbackListAdapter listAdapter) {
            this.listAdapter = listAdapter;
        }

        /**
         * Without a model or adapter, only the button reference is kept; the label, background and
         * click listener are left as they were.
         */
        void setCellButton(Button cellButton) {
            this.cellButton = cellButton;
            if (questionModel == null || listAdapter == null)
                return;
            this.cellButton.setText(questionModel.getQuestionText());
            Drawable selectedBackground = ContextCompat.getDrawable(getContext(), R.drawable.feedback_button_full_width);
            int color = Color.parseColor(listAdapter.backgroundColor());
            if (selectedBackground instanceof ShapeDrawable) {
                ((ShapeDrawable) selectedBackground).getPaint().setColor(color);
            } else if (selectedBackground instanceof GradientDrawable) {
                ((GradientDrawable) selectedBackground).setColor(color);
            } else if (selectedBackground instanceof ColorDrawable) {
                ((ColorDrawable) selectedBackground).setColor(color);
            }
            this.cellButton.setBackground(selectedBackground);
            this.cellButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listAdapter.submitTapped();
                }
            });

        }
     
    }

    /**
     * Same button set-up as the submit row, but a tap ends the form through thankYouButtonTapped.
     */
    protected class ThankYouButtonViewHolder extends BaseViewHolder {

        Button cellButton;
        FeedbackListAdapter listAdapter;

        protected ThankYouButtonViewHolder() {
            super();
        }

        public void setListAdapter(FeedbackListAdapter listAdapter) {
            this.listAdapter = listAdapter;
        }

        void setCellButton(Button cellButton) {
            this.cellButton = cellButton;
            if (questionModel == null || listAdapter == null)
                return;

            this.cellButton.setText(questionModel.getQuestionText());
            Drawable selectedBackground = ContextCompat.getDrawable(getContext(), R.drawable.feedback_button_full_width);
            int color = Color.parseColor(listAdapter.backgroundColor());
            if (selectedBackground instanceof ShapeDrawable) {
                ((ShapeDrawable) selectedBackground).getPaint().setColor(color);
            } else if (selectedBackground instanceof GradientDrawable) {
                ((GradientDrawable) selectedBackground).setColor(color);
            } else if (selectedBackground instanceof ColorDrawable) {
                ((ColorDrawable) selectedBackground).setColor(color);
            }

            this.cellButton.setBackground(selectedBackground);
            this.cellButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listAdapter.thankYouButtonTapped();
                }
            });

        }
      
    }

    /**
     * Shows the attribution row. It appends a fixed word to the text drawn by the base holder.
     */
    protected class PoweredByNorrorenViewHolder extends BaseViewHolder {

        protected PoweredByNorrorenViewHolder() {
            super();
        }

        @Override
        void setQuestionTextView(TextView newTextView) {
            super.setQuestionTextView(newTextView);

            // toString drops any spans, so the rebuilt text is plain. Since the base method
            // returns early for a null view, this runs on whatever view the holder already holds.
            String newText = questionTextView.getText().toString() + " Norroren";
            questionTextView.setText(newText);
        }

    }

}
