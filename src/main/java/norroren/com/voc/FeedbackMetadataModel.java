/*
 * Wraps the metadata's "ext-info" object, a key that Gson maps onto ext_info.
 */
package norroren.com.voc;

import com.google.gson.annotations.SerializedName;

public class FeedbackMetadataModel {

    @SerializedName("ext-info")
    private FeedbackMetadataExtraInfoModel ext_info;

    public FeedbackMetadataExtraInfoModel getExt_info() { return ext_info; }

}
