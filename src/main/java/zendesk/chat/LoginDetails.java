/*
 * Carries the login fields for the socket's first frame. It has no getters, so Gson reads the
 * fields directly. Because the socket's Gson writes nulls, the unused one of machine id and token
 * is sent as an explicit JSON null.
 */
package zendesk.chat;

import android.support.annotation.Nullable;

/**
 * What the socket sends at login. Gson writes the fields with the socket's naming policy, so
 * accountKey goes out as account_key. A visitor is named either by its machine id, or by an
 * authentication token; the other is null.
 */
class LoginDetails {

    private final String accountKey;
    private final String appId;
    private final String userAgent;
    private final String sourceVersion;
    private final String ref;
    private final String url;
    private final String title;
    /**
     * Null either when the login uses a token, or when it asks for a new visitor.
     */
    private final String machineId;
    private final String authToken;

    LoginDetails(String accountKey, String appId, String userAgent, String sourceVersion,
                 @Nullable String ref, String url, String title,
                 @Nullable String machineId, @Nullable String authToken) {
        this.accountKey = accountKey;
        this.appId = appId;
        this.userAgent = userAgent;
        this.sourceVersion = sourceVersion;
        this.ref = ref;
        this.url = url;
        this.title = title;
        this.machineId = machineId;
        this.authToken = authToken;
    }
}
