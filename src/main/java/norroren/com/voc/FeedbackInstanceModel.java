/*
 * Gson-filled model of the "fb" feedback object; Gson matches JSON keys to these field names, so
 * renaming a field changes which key it reads. Its question and topic lists are returned as the
 * stored lists, and the feedback generator removes filtered questions from the question list
 * directly.
 */
package norroren.com.voc;

import com.google.gson.Gson;

import java.util.List;

public class FeedbackInstanceModel {
    private String feedbackId;
    private String siteKey;
    private String name;
    private String languageCode;
    private String feedbackTitle;
    private String form_description;
    /**
     * Holds the form configuration as a JSON string, parsed only when getFormConfigModel is
     * called.
     */
    private String formConfig; // see FeedbackFormConfigModel
    private String topicQuestionId;
    private String ratingQuestionId;
    private String npsQuestionId;
    private String topicGroupId;
    private String logoPic;
    private String prologueText;
    private String epilogueText;
    private String lastUpdateDate;
    private String createdDate;
    private String publishedVersion;
    private String publishedDate;
    private String topicQuestionText;
    private int id;
    private int version;
    private List<FeedbackQuestionsModel> questions;
    private List<FeedbackTopicsModel> topics;

    public String getName(){
        return name;
    }

    public List<FeedbackQuestionsModel> getQuestions(){
        return questions;
    }

    public List<FeedbackTopicsModel> getTopics(){
        return topics;
    }

    public String getLogoPic(){
        return logoPic;
    }

    public String getFeedbackTitle(){return feedbackTitle;}

    public String getPrologueText(){ return prologueText;}

    public String getEpilogueText() {return epilogueText; }

    /**
     * Parses formConfig again on every call and returns a new object each time, or null when the
     * string is absent; a malformed string makes Gson throw.
     */
    public FeedbackFormConfigModel getFormConfigModel(){
        FeedbackFormConfigModel configModel = null;
        if (formConfig != null){
            Gson gson = new Gson();
            configModel = gson.fromJson(formConfig, FeedbackFormConfigModel.class);
        }
        return configModel;
    }

    public String getSiteKey(){return siteKey;}

    public String getFeedbackId(){return feedbackId;}

    public String getPublishedVersion(){return publishedVersion;}

    public int getVersion(){return version;}

}
