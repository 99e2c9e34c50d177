/*
 * Robolectric tests that launch the host app, ask the SDK for a feedback form, then build the
 * activity the SDK started and drive its ListView rows as a user would. Answers and custom events
 * are read back from the backend. The form's JSON is read from a file that tests may change and
 * hand to the backend before launch. The formController and form fields are shared by the helpers,
 * so showStartedForm must run before row is used on a form. Other tests cover the debug tool's
 * two-finger gesture, its masking preview toggle and its list of forms.
 */
package norroren.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import norroren.com.analyticsdk.R;
import norroren.com.example.HostDevice;
import norroren.com.example.MainActivity;
import norroren.com.helper.NorrorenDebugToolHelper;
import norroren.com.voc.FeedbackContainerActivity;
import norroren.com.voc.FeedbackDropDownAdapter;
import norroren.com.voc.FeedbackFragmentGenerator;
import norroren.com.voc.FeedbackQuestionsModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The feedback form (J20), its preview (J21) and the debug tool that opens it (J18), run in the
 * host app against the backend replacement.
 */
public class FeedbackTest extends HostAppTest {
    /**
     * Replaced by every showStartedForm call; row and the colour checks read this activity.
     */
    private ActivityController<FeedbackContainerActivity> formController;
    private FeedbackContainerActivity form;

    @Test
    public void feedbackFormIsAnsweredAndTheAnswersReachTheBackend() throws Exception {
        launch();
        Norroren.showFeedback("101");
        showStartedForm();
        // The logo row is the one whose text starts with the backend's base URL; its image is
        // fetched off the main thread, hence the wait.
        ImageView logo = (ImageView) row(backend.baseUrl());
        assertTrue("logo downloaded", HostDevice.idleUntil(() -> logo.getDrawable() != null, 10000));

        answerEveryQuestionAndSubmit();
        assertNotNull(row("Thank you for your feedback!"));
        // Answers are posted asynchronously, so the test waits up to ten seconds for the first.
        assertTrue(HostDevice.idleUntil(() -> !backend.feedbackAnswers().isEmpty(), 10000));
        JSONObject sent = new JSONObject(backend.feedbackAnswers().get(0));
        assertEquals("fb-101", sent.getString("mid"));
        assertEquals(Norroren.metadataForCurrentSession().get("sessionId"), sent.getString("sessionId"));
        List<String> answers = new ArrayList<>();
        JSONArray responses = sent.getJSONArray("responses");
        for (int i = 0; i < responses.length(); i++) {
            // Each response becomes questionId=answerText; a checkbox question gives one entry per
            // ticked box, as q-3 does twice.
            answers.add(responses.getJSONObject(i).getString("questionId") + "=" + responses.getJSONObject(i).getString("answerText"));
        }
        // rating and NPS questions follow the chosen topic's question
        assertEquals(Arrays.asList("q-1=Checkout", "q-2=An advert", "q-3=Search", "q-3=Order tracking", "q-4=Nice app",
                "q-5=me@example.com", "q-8=Card refused", "q-6=4", "q-7=9"), answers);
        // The form id goes out as the number 101, though showFeedback was given the string "101".
        assertTrue(customEvent("Feedback Started").contains("\"formid\":101"));
        // Only a respid holding a string is checked, not its value.
        assertTrue(customEvent("Feedback Submitted").contains("\"respid\":\""));
    }

    @Test
    public void missingRequiredAnswerAndBadEmailKeepTheFormOpenWithTheRowsMarked() throws Exception {
        launch();
        Norroren.showFeedback("101");
        showStartedForm();
        ((EditText) row("Your email").findViewById(R.id.cellEmailEditText)).setText("nope");
        // Answering this optional question lets the colour check below tell an answered row from
        // the unanswered required one.
        labelled(row("Which features"), "Search").performClick();
        // Submit is pressed with the topic question unanswered and an email without an address
        // shape.
        labelled(row("Submit"), "Submit").performClick();
        HostDevice.idle(500);

        // The unanswered required row turns this red, the answered one does not, and the email row
        // shows its validity message.
        int red = form.getColor(R.color.feedbackRequiredFieldsRed);
        assertEquals(red, ((TextView) row("What is your feedback about?").findViewById(R.id.cellTextView)).getCurrentTextColor());
        assertNotEquals(red, ((TextView) row("Which features").findViewById(R.id.cellTextView)).getCurrentTextColor());
        assertEquals(View.VISIBLE, row("Your email").findViewById(R.id.cellTextIsValidEmail).getVisibility());
        // The Submit row still being found means the thank-you page did not replace the form.
        assertNotNull(row("Submit"));

        formController.pause().stop().destroy(); // the user leaves the form
        assertTrue(customEvent("Feedback Abandoned").contains("\"formid\":101"));
        assertTrue(backend.feedbackAnswers().isEmpty());
    }

    @Test
    public void disabledUnknownOrNonNumericFormIsNotShown() {
        launch();
        // "102" is disabled (the preview lists it so), "999" is not served and "abc" is not a
        // number; each form must finish without ever building its list.
        for (String id : new String[]{"102", "999", "abc"}) {
            Norroren.showFeedback(id);
            showStartedForm();
            assertTrue(form.isFinishing());
            assertNull("nothing fetched", form.getListView());
            // Each form is destroyed before the next id, so the next loop builds the next started
            // activity.
            formController.pause().stop().destroy();
        }
    }

    @Test
    public void dropDownAnswerWithoutATopicIsChosen() throws Exception {
        // "General" comes first and has no topic questions; topic orders are the answers' places
        backend.setFeedbackForm(formText().replace("{ \"id\": \"a-11\"", "{ \"id\": \"a-10\", \"label\": \"General\", \"value\": 0 }, { \"id\": \"a-11\"")
                .replace("\"topicOrder\": 1", "\"topicOrder\": 2").replace("\"topicOrder\": 0", "\"topicOrder\": 1"));
        // The changed form is handed to the backend before launch, so this session fetches it.
        launch();
        Norroren.showFeedback("101");
        showStartedForm();
        // Row count before choosing, to prove no topic question is inserted afterwards.
        int rows = form.getListView().getCount();
        Spinner topics = (Spinner) row("What is your feedback about?").findViewById(R.id.norroren_feedback_dropdown);
        // Position 0 is the "Choose..." placeholder, so 1 is the first real answer, here
        // "General".
        topics.setSelection(1);
        HostDevice.idle(300);
        assertEquals("General", topics.getSelectedItem());
        assertEquals("no topic questions", rows, form.getListView().getCount());
    }

    @Test
    public void dropDownWithoutAQuestionShowsItsPlaceholder() throws Exception {
        // The adapter is built straight from the form, outside any activity, with a null third
        // argument.
        FeedbackDropDownAdapter adapter = new FeedbackDropDownAdapter(new FeedbackFragmentGenerator(new JSONObject(formText())),
                RuntimeEnvironment.getApplication(), null);
        assertEquals("Choose...", adapter.getItem(0));
        // A bare FrameLayout is enough as the parent for inflating the row.
        View placeholder = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Choose...", ((TextView) placeholder.findViewById(R.id.dropdown_item_text)).getText().toString());
    }

    @Test
    public void rowsReusedWhileScrollingALongFormShowTheirOwnQuestion() throws Exception {
        // after the form's questions, each a screen or more from the one before: a type this SDK
        // does not know, one more checkbox and open-ended question, and the unknown type again
        JSONObject longForm = new JSONObject(formText());
        // Each question added here gets order 8 and is optional; see question.
        JSONArray questions = longForm.getJSONObject("fb").getJSONArray("questions").put(question("RANKING", "Rank A", ""));
        // Twelve filler radio questions push every later question at least a screen apart, so list
        // rows get recycled.
        for (int i = 1; i <= 12; i++) {
            questions.put(question("RADIO_BUTTON", "Filler " + i, "X,Y,Z"));
            // The extra checkbox and open-ended questions go after the sixth filler.
            if (i == 6) {
                questions.put(question("CHECKBOX", "Which payment methods", "Card,Cash")).put(question("OPENEND", "Any last words", ""));
            }
        }
        questions.put(question("RANKING", "Rank B", ""));
        backend.setFeedbackForm(longForm.toString());
        launch();
        Norroren.showFeedback("101");
        showStartedForm();
        labelled(row("Which features"), "Search").performClick();
        ((EditText) row("Anything else").findViewById(R.id.cellEditText)).setText("Nice app");
        // Scrolling down to Rank A moves the answered rows off screen, so their views are reused
        // below.
        row("Rank A");

        assertNotNull(labelled(row("Which payment methods"), "Cash"));
        // A reused open-ended row must not carry "Nice app" over from the row that held it before.
        assertEquals("", ((EditText) row("Any last words").findViewById(R.id.cellEditText)).getText().toString());
        assertEquals("Rank B", ((TextView) row("Rank B").findViewById(R.id.cellTextView)).getText().toString());
        // Scrolling back must still show the earlier answers, so they are kept apart from the
        // reused views.
        assertTrue(((CheckBox) labelled(row("Which features"), "Search")).isChecked());
        assertEquals("Nice app", ((EditText) row("Anything else").findViewById(R.id.cellEditText)).getText().toString());
    }

    @Test
    public void previewListsTheFormsAndShowsOneWithoutPostingIt() throws Exception {
        launch();
        ListView instances = openFeedbackPreview().getListView();
        List<String> rows = new ArrayList<>();
        List<Integer> indicators = new ArrayList<>();
        // Only the visible children are read; both served forms fit on screen.
        for (int i = 0; i < instances.getChildCount(); i++) {
            rows.add(((TextView) instances.getChildAt(i).findViewById(R.id.feedback_preview_item_text)).getText().toString());
            // The indicator's colour is the default of its GradientDrawable's colour state list.
            indicators.add(((GradientDrawable) instances.getChildAt(i).findViewById(R.id.feedback_preview_item_indicator).getBackground()).getColor().getDefaultColor());
        }
        assertEquals(Arrays.asList("101", "102 Disabled"), rows);
        assertEquals(Arrays.asList(activity.getColor(R.color.feedback_preview_indicator_enabled),
                activity.getColor(R.color.feedback_preview_indicator_disabled)), indicators);

        // Clicking the first row, form 101, starts its form in preview mode.
        shadowOf(instances).performItemClick(0);
        showStartedForm();
        assertTrue(form.isPreviewMode());
        answerEveryQuestionAndSubmit();
        assertNotNull(row("Thank you for your feedback!"));
        // Preview neither tracks the form's custom events nor posts its answers.
        assertTrue("nothing tracked", received(Constant.EVENT.TYPE.CUSTOM_EVENT).isEmpty());
        assertTrue("nothing posted", backend.feedbackAnswers().isEmpty());
    }

    @Test
    public void previewOpensOnTheScreenShownNowAfterTheFirstScreenIsGone() throws Exception {
        launch();
        // The list dialog is closed with its negative button before the first activity is
        // destroyed.
        openFeedbackPreview().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        controller.pause().stop().destroy();
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        // Window focus marks the new activity as the one shown now.
        next.windowFocusChanged(true);
        // The dialog's context wraps the activity, so its base must be the new MainActivity, not
        // the destroyed one.
        assertSame(next.get(), ((ContextWrapper) openFeedbackPreview().getContext()).getBaseContext());
    }

    @Test
    public void twoFingerHoldShowsTheDevToolWhoseButtonTogglesTheMaskingPreview() {
        launch();
        // Two fingers held for 6.5 seconds on the buy button open the tool.
        HostDevice.twoFingerHold(activity, activity.findViewById(norroren.com.example.R.id.buy), 6500);
        AlertDialog tool = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Norroren Dev Tool", shadowOf(tool).getTitle());
        assertEquals("Start Event Marker", tool.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Feedback Preview", tool.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals("Start Masking Preview", tool.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The negative button turns the masking preview on; reopening the tool then shows the Stop
        // label, and pressing it again turns it off.
        tool.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        HostDevice.idle(100);
        assertTrue(NorrorenDebugToolHelper.getInstance(activity).isMaskingPreviewEnabled);

        Norroren.showNorrorenTool();
        HostDevice.idle(200);
        tool = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop Masking Preview", tool.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        tool.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        HostDevice.idle(100);
        assertFalse(NorrorenDebugToolHelper.getInstance(activity).isMaskingPreviewEnabled);
    }

    @Test
    public void shortHoldOrDisabledGestureShowsNoDevTool() {
        launch();
        View buy = activity.findViewById(norroren.com.example.R.id.buy);
        // A 2-second hold shows no tool; after the gesture is disabled, even a 6.5-second hold
        // shows none.
        HostDevice.twoFingerHold(activity, buy, 2000);
        Norroren.enableEventMarkerGesture(false);
        HostDevice.twoFingerHold(activity, buy, 6500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Opens the tool, presses its neutral Feedback Preview button and returns the newest dialog,
     * which is the list of forms.
     */
    private AlertDialog openFeedbackPreview() {
        Norroren.showNorrorenTool();
        HostDevice.idle(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        HostDevice.idle(200);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * As Android does: the activity the SDK started comes to the front; waits for its rows.
     */
    private void showStartedForm() {
        // getNextStartedActivity takes the next intent the app started, the one from showFeedback
        // or from a preview click, and the activity is built from it.
        formController = Robolectric.buildActivity(FeedbackContainerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        formController.windowFocusChanged(true);
        form = formController.get();
        // Waits up to ten seconds until the form either finishes or has rows; the result is not
        // asserted, so callers check which happened.
        HostDevice.idleUntil(() -> form.isFinishing() || form.getListView() != null && form.getListView().getCount() > 0, 10000);
    }

    /**
     * The row whose question (or label) text starts with the given text, scrolled into view.
     */
    private View row(String text) {
        ListView list = form.getListView();
        int position = 0;
        // String.valueOf turns a null question text into "null", so such rows are passed over;
        // there is no end check, so the text must exist in the form.
        while (!String.valueOf(((FeedbackQuestionsModel) list.getItemAtPosition(position)).getQuestionText()).startsWith(text)) {
            position++;
        }
        // Selecting the position scrolls it into view; its child index is the position minus the
        // first visible position.
        list.setSelection(position);
        HostDevice.idle(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String formText() throws Exception {
        // The path is relative to the working directory the tests run in.
        return new String(Files.readAllBytes(Paths.get("stubs/data/feedback-form.json")), StandardCharsets.UTF_8);
    }

    /**
     * A question of the served form, its answers given as comma-separated labels.
     */
    private static JSONObject question(String type, String text, String answers) throws Exception {
        JSONArray options = new JSONArray();
        // An empty string gives no options, since splitting "" on commas would give one empty
        // label.
        for (String label : answers.isEmpty() ? new String[0] : answers.split(",")) {
            // Each option's value is its index and its id is text-label: "X,Y,Z" under "Filler 1"
            // gives Filler 1-X with 0, Filler 1-Y with 1, Filler 1-Z with 2.
            options.put(new JSONObject().put("id", text + "-" + label).put("label", label).put("value", options.length()));
        }
        return new JSONObject().put("id", text).put("feedbackId", "fb-101").put("questionType", type).put("questionText", text)
                .put("required", false).put("hidden", false).put("questionOrder", 8).put("answers", options);
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly, or null; buttons
     * and check boxes count, as they are TextViews.
     */
    private static View labelled(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void answerEveryQuestionAndSubmit() {
        ((Spinner) row("What is your feedback about?").findViewById(R.id.norroren_feedback_dropdown)).setSelection(1);
        HostDevice.idle(300);
        labelled(row("How did you hear"), "An advert").performClick();
        labelled(row("Which features"), "Search").performClick();
        labelled(row("Which features"), "Order tracking").performClick();
        ((EditText) row("Anything else").findViewById(R.id.cellEditText)).setText("Nice app");
        ((EditText) row("Your email").findViewById(R.id.cellEmailEditText)).setText("me@example.com");
        ((EditText) row("What went wrong").findViewById(R.id.cellEditText)).setText("Card refused");
        ((RatingBar) row("How would you rate").findViewById(R.id.norroren_feedback_star_rate)).setRating(4);
        // The NPS question is answered by clicking the view labelled "9".
        labelled(row("How likely"), "9").performClick();
        labelled(row("Submit"), "Submit").performClick();
        HostDevice.idle(300);
    }

    /**
     * The payload of the custom event of that name at the backend, waiting for it.
     */
    private String customEvent(String name) {
        // Waits up to fifteen seconds; if the event never came the second lookup returns null.
        HostDevice.idleUntil(() -> payload(name) != null, 15000);
        return payload(name);
    }

    private String payload(String name) {
        // Each custom event keeps its data under "d", with the name in "k" and the payload in "v".
        for (Map<String, Object> event : ofType(Constant.EVENT.TYPE.CUSTOM_EVENT)) {
            Map<?, ?> data = (Map<?, ?>) event.get("d");
            if (name.equals(data.get("k"))) {
                return String.valueOf(data.get("v"));
            }
        }
        return null;
    }
}
