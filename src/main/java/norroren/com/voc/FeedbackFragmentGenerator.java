/*
 * Turns a feedback configuration JSON into the ordered list of cells a feedback list shows, and
 * rebuilds that list whenever the topic or the thank-you state changes. The constructor parses the
 * "fb" and "meta" objects with Gson and builds the first list. After that, setShouldShowThankYou
 * and dropDownDidSelectIndex each change shared state and call generateFeedbackDataSource again.
 * Every rebuild replaces allQuestions and, if an adapter has been attached with
 * setMainListAdapter, clears and refills it. The drop-down helpers map a list position or a
 * selected answer id to a topic, and the chosen topic decides which extra questions appear.
 */
package norroren.com.voc;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class FeedbackFragmentGenerator {

    /**
     * Chooses which layout a rebuild produces: false gives the question form, true the short
     * thank-you screen.
     */
    private boolean shouldShowThankYou = false;
    private JSONObject feedbackConfig;
    private FeedbackInstanceModel feedbackInstanceModel;
    private FeedbackMetadataModel metadataModel;
    /**
     * The current cells in display order; package-private and replaced as a whole on each rebuild,
     * so anyone holding an old reference keeps the old list.
     */
    List<FeedbackQuestionsModel> allQuestions = new ArrayList<>();
    /**
     * Topic whose questions are inserted after the main questions; null means none, and a form
     * rebuild sets it again whenever there is exactly one topic.
     */
    private FeedbackTopicsModel selectedTopic;
    private FeedbackListAdapter mainListAdapter;
    /**
     * Set to the last DROP_DOWN question found while scanning the main list and never cleared, so
     * it is kept even when that question is removed from the form for having one answer.
     */
    private FeedbackQuestionsModel dropDownModel;

    /**
     * Parsing and the first build happen here, before any adapter can be attached, so that first
     * list reaches an adapter only through getAllQuestions.
     */
    public FeedbackFragmentGenerator(JSONObject feedbackConfig) {
        this.feedbackConfig = feedbackConfig;
        parseFeedbackConfig();
    }

    private void parseFeedbackConfig() {
        try {
            // A null or empty config leaves both models null, so no cells are built and
            // allQuestions stays empty.
            if (feedbackConfig == null) return;
            if (feedbackConfig.length() == 0) return;

            // getJSONObject throws when "fb" or "meta" is missing; the catch below logs it and the
            // constructor still returns normally.
            JSONObject fb = feedbackConfig.getJSONObject("fb");
            Gson gson = new Gson();
            feedbackInstanceModel = gson.fromJson(fb.toString(), FeedbackInstanceModel.class);
            fb = feedbackConfig.getJSONObject("meta");
            metadataModel = gson.fromJson(fb.toString(), FeedbackMetadataModel.class);

            // Runs only after both objects have parsed, since the built cells read text from both
            // models.
            generateFeedbackDataSource();
        } catch (Exception e) {
            Timber.d(" error generating Feedback instance model: " + e.getMessage());
        }
    }

    /**
     * Rebuilds all cells from scratch. The form order is IMAGE, then TITLE and SUB_TITLE if their
     * text is non-empty, then REQUIRED_FIELDS, then the main questions, the selected topic's
     * questions, the deferred NPS/SCALED questions, SUBMIT and POWERED_BY_NORROREN. The thank-you
     * order is IMAGE, TITLE (epilogue text) and THANK_YOU.
     */
    private void generateFeedbackDataSource() {
        // Without a parsed instance model there is nothing to build, and the previous cell list is
        // kept.
        if (feedbackInstanceModel == null) return;

        List<FeedbackQuestionsModel> questions = new ArrayList<>();
        boolean hasRequiredQuestions = false; // any required question, in the main list or in a topic.
        if (shouldShowThankYou == false) {
            List<FeedbackQuestionsModel> instanceQuestions = feedbackInstanceModel.getQuestions(); // just the questions, not the topic questions.
            List<FeedbackTopicsModel> allTopics = feedbackInstanceModel.getTopics();
            List<FeedbackQuestionsModel> topicQuestionList = new ArrayList<>();
            if (allTopics.size() == 1) {
                selectedTopic = allTopics.get(0); // a single topic is selected automatically.
            }
            if (selectedTopic != null) {
                topicQuestionList.addAll(questionsForTopic(selectedTopic)); // add question list for selected topic.
            }
            List<FeedbackQuestionsModel> questionsToRemove = new ArrayList<>();
            // Required and hidden are read before filtering, so a hidden required question still
            // adds the REQUIRED_FIELDS cell.
            for (FeedbackQuestionsModel obj: instanceQuestions) {
                if (obj.getRequiredValue()) {
                    hasRequiredQuestions = true;
                }
                if (obj.getHiddenValue()) {
                    questionsToRemove.add(obj);
                }
                if (obj.getQuestionType().equals("DROP_DOWN") == true) {
                    dropDownModel = obj;
                    if (obj.getAnswers().size() == 1) { // single answer, no need to display dropdown.
                        questionsToRemove.add(obj);
                    }
                }
            }
            for (FeedbackQuestionsModel obj: topicQuestionList) { // check topic questions for a separate "required" value.
                if (obj.getRequiredValue()) {
                    hasRequiredQuestions = true;
                }
            }
            if (hasRequiredQuestions == false) { // we have not found a required question in the main question list. Check each topic's question list to see if we have one.
                for (FeedbackTopicsModel topic : allTopics) {
                    for (FeedbackQuestionsModel question : topic.getQuestions()) {
                        if (question.getRequiredValue()) {
                            hasRequiredQuestions = true;
                        }
                    }
                }
            }
            // This removes items from the very list the instance model returns, so filtered
            // questions are gone from later rebuilds as well.
            instanceQuestions.removeAll(questionsToRemove); // filter out hidden questions and single-answer drop-downs.
            // big block to add the questions.
            FeedbackQuestionsModel imageCell = new FeedbackQuestionsModel();
            imageCell.setQuestionType("IMAGE");
            imageCell.setQuestionText(feedbackInstanceModel.getLogoPic());
            imageCell.setHideCancelButton(false);
            questions.add(imageCell);
            String title = feedbackInstanceModel.getFeedbackTitle();
            if (title != null && title.length() > 0) {
                FeedbackQuestionsModel titleCell = new FeedbackQuestionsModel();
                titleCell.setQuestionType("TITLE");
                titleCell.setQuestionText(title);
                questions.add(titleCell);
            }
            String subtitle = feedbackInstanceModel.getPrologueText();
            if (subtitle != null && subtitle.length() > 0) {
                FeedbackQuestionsModel subtitleCell = new FeedbackQuestionsModel();
                subtitleCell.setQuestionType("SUB_TITLE");
                subtitleCell.setQuestionText(subtitle);
                questions.add(subtitleCell);
            }
            if (hasRequiredQuestions) {
                FeedbackQuestionsModel requiredCell = new FeedbackQuestionsModel();
                requiredCell.setQuestionType("REQUIRED_FIELDS");
                questions.add(requiredCell);
            }
            // block to process drop-down list
            FeedbackQuestionsModel dropDownQuestion = null;
            // Searched after filtering, so a single-answer drop-down that was removed causes no
            // deferral below.
            for (FeedbackQuestionsModel question : instanceQuestions) {
                if (question.getQuestionType().equals("DROP_DOWN")) { // first drop-down question.
                    dropDownQuestion = question;
                    break;
                }
            }
            List<FeedbackQuestionsModel> questionsToCreateLater = new ArrayList<>(); // NPS/SCALED questions placed after the topic questions.
            // NPS and SCALED questions are deferred only when the first drop-down sits at order 1
            // or 2 and they come after it. With the drop-down at order 1, an NPS question at order
            // 3 moves behind the topic questions; with the drop-down at order 3, nothing is
            // deferred.
            for (FeedbackQuestionsModel question : instanceQuestions) {
                boolean doInsert = true;
                if (dropDownQuestion != null) {
                    if (question.getQuestionType().equals("NPS") || question.getQuestionType().equals("SCALED")){
                        if (dropDownQuestion.getQuestionOrder() == 1) {
                            if (question.getQuestionOrder() >= 2) {
                                doInsert = false;
                                questionsToCreateLater.add(question);
                            }
                        }
                        else if (dropDownQuestion.getQuestionOrder() == 2) {
                            if (question.getQuestionOrder() >= 3) {
                                doInsert = false;
                                questionsToCreateLater.add(question);
                            }
                        }
                    }
                }
                if (doInsert) {
                    questions.add(question);
                }
            }
            // Topic questions go after every main question that was kept in place and before the
            // deferred ones.
            questions.addAll(topicQuestionList);
            if (questionsToCreateLater.size() > 0) {
                for (FeedbackQuestionsModel question : questionsToCreateLater) {
                    questions.add(question);
                }
            }
            // The button labels come from the meta object's ext-info strings.
            FeedbackQuestionsModel submit = new FeedbackQuestionsModel();
            submit.setQuestionType("SUBMIT");
            submit.setQuestionText(metadataModel.getExt_info().getSubmit());
            questions.add(submit);
            FeedbackQuestionsModel poweredBy = new FeedbackQuestionsModel();
            poweredBy.setQuestionType("POWERED_BY_NORROREN");
            poweredBy.setQuestionText(metadataModel.getExt_info().getPoweredBy());
            questions.add(poweredBy);
        }
        else { // thank you message.
            // The thank-you screen reuses the TITLE cell type for the epilogue text and does no
            // question filtering.
            FeedbackQuestionsModel imageCell = new FeedbackQuestionsModel();
            imageCell.setQuestionType("IMAGE");
            imageCell.setQuestionText(feedbackInstanceModel.getLogoPic());
            imageCell.setHideCancelButton(false);
            questions.add(imageCell);
            FeedbackQuestionsModel titleCell = new FeedbackQuestionsModel();
            titleCell.setQuestionType("TITLE");
            titleCell.setQuestionText(feedbackInstanceModel.getEpilogueText());
            questions.add(titleCell);
            FeedbackQuestionsModel thankYouCell = new FeedbackQuestionsModel();
            thankYouCell.setQuestionType("THANK_YOU");
            thankYouCell.setQuestionText(metadataModel.getExt_info().getOk());
            questions.add(thankYouCell);
        }

        setAllQuestions(questions);
        Timber.d("Feedback all questions: " + questions.toString());
    }

    /**
     * Swaps in the new list and, with an adapter attached, clears and refills it from that same
     * list and asks the view to redraw.
     */
    private void setAllQuestions(List<FeedbackQuestionsModel> allQuestions) {
        this.allQuestions = allQuestions;
        if (mainListAdapter != null) {
            mainListAdapter.clear();
            mainListAdapter.addAll(getAllQuestions());
            mainListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Collects the questions of every topic whose answer id equals the given topic's, so topics
     * sharing an id would all contribute; the given topic object is only used for its id.
     */
    private List<FeedbackQuestionsModel> questionsForTopic(FeedbackTopicsModel questionTopic) {
        List<FeedbackTopicsModel> topicList = feedbackInstanceModel.getTopics();
        List<FeedbackQuestionsModel> topicQuestions = new ArrayList<>();
        for (FeedbackTopicsModel topic: topicList) {
            if (topic.getTopicAnswerId().equals(questionTopic.getTopicAnswerId())) {
                topicQuestions.addAll(topic.getQuestions());
                for (FeedbackQuestionsModel question: topicQuestions) {
                    Timber.d("topic_test adding question: " + question.getQuestionText());
                }
            }
        }
        return (topicQuestions);
    }

    // the "order" field for the topic is its position in the dropdown.
    private FeedbackTopicsModel topicForOrder(int order) {
        FeedbackTopicsModel matchingTopic = null;
        // Returns the first topic with that order, or null when none matches.
        for (FeedbackTopicsModel topic: feedbackInstanceModel.getTopics()) {
            if (topic.getTopicOrder() == order) {
                matchingTopic = topic;
                break;
            }
        }
        return matchingTopic;
    }

    /**
     * Must be set before a rebuild for that rebuild to reach the list view.
     */
    public void setMainListAdapter(FeedbackListAdapter mainListAdapter) {
        this.mainListAdapter = mainListAdapter;
    }

    public FeedbackInstanceModel getFeedbackInstanceModel () {
        return feedbackInstanceModel;
    }

    /**
     * Rebuilds at once, so the list switches screens as soon as the flag changes.
     */
    public void setShouldShowThankYou(boolean shouldShow) {
        shouldShowThankYou = shouldShow;
        generateFeedbackDataSource();
    }

    public int numberOfQuestions() {
        return allQuestions.size();
    }

    /**
     * The assert runs only with assertions enabled; otherwise an out-of-range index fails in
     * List.get with IndexOutOfBoundsException.
     */
    public FeedbackQuestionsModel questionAtIndex(int index) {
        assert index < numberOfQuestions();
        return allQuestions.get(index);
    }

    public List<FeedbackQuestionsModel> getAllQuestions() {
        return allQuestions;
    }

    public List<FeedbackTopicsModel> getAllTopics() {
        return feedbackInstanceModel.getTopics();
    }

    public FeedbackTopicsModel getSelectedTopic() {
        return selectedTopic;
    }

    public FeedbackQuestionsModel getDropDownModel() {
        return dropDownModel;
    }

    public FeedbackTopicsModel dropDownTopicForIndex(FeedbackDropDownAdapter.ViewHolder vh, int position) {
        // if the model assigned to the view holder is not there, or is the same, then resolve the topic from position.
        if (vh.topicModel == null || vh.topicModel.equals(dropDownModel)) {
            return topicForOrder(position);
        }
        return null; // the model belongs to some other view. Do nothing.
    }

    /**
     * Same lookup without the view-holder check; null when no topic has that order.
     */
    public FeedbackTopicsModel dropDownTopicForIndex(int position) {
        return topicForOrder(position);
    }

    public void dropDownDidSelectIndex(FeedbackQuestionsModel question, int index) {
        // For a non-zero index, the topic is found through the question's selected answer id, not
        // through the index. An answer that no topic has selects none.
        if (index != 0) {
            FeedbackTopicsModel topic = null;
            for (FeedbackTopicsModel t: feedbackInstanceModel.getTopics()) {
                if (question.getSelectedAnswerId().equals(t.getTopicAnswerId())) {
                    topic = t;
                    break;
                }
            }
            selectedTopic = topic;
            Timber.d("topic_test selected topic: " + ((topic != null) ? topic.getTopicText() : null));
        }
        else { // index 0 clears the selected topic.
            selectedTopic = null;
        }

        // Rebuilds after every selection, and with only one topic the rebuild selects it again
        // even after index 0 cleared it.
        generateFeedbackDataSource();
    }
}
