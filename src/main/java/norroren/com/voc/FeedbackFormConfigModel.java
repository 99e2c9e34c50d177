/*
 * Holds a feedback form's background color, exposed only through its getter.
 */
package norroren.com.voc;

public class FeedbackFormConfigModel {
    private String backgroundColor;

    public String getBackgroundColor() {
        return backgroundColor;
    }
}
