/*
 * Holds one form question parsed by Gson, together with the user's answer and validation state
 * kept on the same object. The feedback generator also creates bare instances with only a type and
 * text for layout cells such as IMAGE, TITLE and SUBMIT.
 */
package norroren.com.voc;

import java.util.ArrayList;
import java.util.List;

// base model for questions.
public class FeedbackQuestionsModel {
    private String id;
    private String feedbackId;
    private String questionGroupId;
    private String questionType;
    private String questionText;
    private String questionLabel;
    private String parentQuestionId;
    private String parentAnswerId;
    private String minScale;
    private String maxScale;
    private boolean required;
    private boolean numeric;
    private boolean hidden;
    /**
     * Position in the form; the generator compares it with the first drop-down's order to decide
     * whether an NPS or SCALED question is deferred.
     */
    private int questionOrder;
    private List<FeedbackAnswersModel> answers;
    private boolean hideCancelButton;

    /**
     * Filled in through setters as the user answers; for a drop-down, selectedAnswerId is what
     * picks the topic.
     */
    private String selectedAnswerId;
    private String answerText;

    // validation fields
    private boolean markedAsInvalid;

    List<FeedbackAnswersModel> selectedAnswers;

    /**
     * Gson uses this no-argument constructor, so parsed questions also start with an empty
     * selectedAnswers list unless the JSON sets that key.
     */
    public FeedbackQuestionsModel() {
        selectedAnswers = new ArrayList<>();
    }

    public String getId() {return id;}

    public boolean getRequiredValue() {return required;}

    public boolean getHiddenValue() {return hidden;}

    public String getQuestionType() {return questionType;}

    public List<FeedbackAnswersModel> getAnswers() {return answers; }

    public void setQuestionType (String type) {questionType = type;}

    public void setQuestionText (String text) {questionText = text;}

    public void setHideCancelButton(boolean hide) {hideCancelButton = hide;}

    public int getQuestionOrder() {return questionOrder;}

    public String getQuestionText() {return questionText;}

    public void setSelectedAnswerId(String selectedAnswerId) {this.selectedAnswerId = selectedAnswerId;}

    public String getSelectedAnswerId() { return selectedAnswerId; }

    public void setAnswerText(String text) { answerText = text;}

    public String getAnswerText() { return answerText; }

    public void setMarkedAsInvalid(boolean markedAsInvalid) { this.markedAsInvalid = markedAsInvalid;}

    public boolean isMarkedAsInvalid() { return markedAsInvalid; }

    public List<FeedbackAnswersModel> getSelectedAnswers() {
        return selectedAnswers;
    }
}
