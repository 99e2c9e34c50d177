package norroren.com.voc;

/**
 * One answer option of a feedback question, as parsed by Gson from the form.
 */
public class FeedbackAnswersModel {
    private String id;
    private String label;
    private int value;

    public String getId() {return id;}

    public String getLabel() {return label;}

    public int getValue() {return value;}
}
