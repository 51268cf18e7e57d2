package zendesk.chat;

import com.google.gson.annotations.SerializedName;

/**
 * Online status of a department.
 */
public enum DepartmentStatus {

    /**
     * Both "offline" and "away" read as OFFLINE, and OFFLINE is written back as "offline".
     */
    @SerializedName(value = "offline", alternate = "away")
    OFFLINE,

    @SerializedName("online")
    ONLINE,
}
