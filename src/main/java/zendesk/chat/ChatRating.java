/*
 * Gson reads the JSON strings "good" and "bad" as GOOD and BAD.
 */
package zendesk.chat;

import com.google.gson.annotations.SerializedName;

public enum ChatRating {

    @SerializedName("good")
    GOOD,

    @SerializedName("bad")
    BAD
}
