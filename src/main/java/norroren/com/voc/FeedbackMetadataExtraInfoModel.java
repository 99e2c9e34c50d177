/*
 * Text strings from the metadata's ext-info object; the generator reads ok for the thank-you cell,
 * submit for the submit cell and poweredBy for the footer.
 */
package norroren.com.voc;

public class FeedbackMetadataExtraInfoModel {

    private String ok;
    private String choose;
    private String yourAnswer;
    private String submit;
    private String rating;
    private String npsZero;
    private String npsTen;
    private String emailempty;
    private String emailvalid;
    private String poweredBy;
    private String left;

    public String getOk() {
        return ok;
    }

    public String getSubmit() {
       return submit;
    }

    public String getPoweredBy() {
        return poweredBy;
    }

}
