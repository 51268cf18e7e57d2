/*
 * Gson reads the JSON strings "offline" and "away" as OFFLINE and "online" as ONLINE.
 */
package zendesk.chat;

import com.google.gson.annotations.SerializedName;

public enum AccountStatus {
    @SerializedName(value = "offline", alternate = {"away"})
    OFFLINE,

    @SerializedName("online")
    ONLINE
}
