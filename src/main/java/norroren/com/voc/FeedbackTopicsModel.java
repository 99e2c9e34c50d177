/*
 * One topic that a drop-down answer can pick, with the questions that appear when it is selected.
 * topicOrder is matched against a drop-down position and topicAnswerId against the question's
 * selected answer id; when there is exactly one topic, it is selected without either.
 */
package norroren.com.voc;

import java.util.List;

public class FeedbackTopicsModel {
    private int id;
    private int topicOrder;
    private String topicAnswerId;
    private String topicText;
    private String feedbackId;
    private boolean displayValue;
    private boolean displayLabel;
    private boolean isDefault;
    private List<FeedbackQuestionsModel> questions;

    private String selectedAnswerId;

    public List<FeedbackQuestionsModel> getQuestions() {
        return questions;
    }

    public int getTopicOrder() {
        return topicOrder;
    }

    public String getTopicText() {
        return topicText;
    }

    public void setSelectedAnswerId(String selectedAnswerId) {this.selectedAnswerId = selectedAnswerId;}

    public String getSelectedAnswerId() { return selectedAnswerId; }

    public String getTopicAnswerId() {
        return topicAnswerId;
    }

}
