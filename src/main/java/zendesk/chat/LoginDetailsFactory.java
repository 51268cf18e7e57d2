/*
 * Keeps the seven fields fixed for a session and copies them into each new LoginDetails. Its two
 * builders differ only in which identity slot they fill, and the other slot stays null.
 */
package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Builds the login details of one session: what the session was created with, plus the
 * visitor's machine id or authentication token.
 */
class LoginDetailsFactory {

    private final String accountKey;
    private final String appId;
    private final String userAgent;
    private final String sourceVersion;
    private final String ref;
    private final String url;
    private final String title;

    LoginDetailsFactory(String accountKey, String appId, String userAgent, String sourceVersion,
                        @Nullable String ref, String url, String title) {
        this.accountKey = accountKey;
        this.appId = appId;
        this.userAgent = userAgent;
        this.sourceVersion = sourceVersion;
        this.ref = ref;
        this.url = url;
        this.title = title;
    }

    /**
     * A null machine id asks the server for a new visitor.
     */
    LoginDetails buildAnonymousLoginDetails(@Nullable String machineId) {
        // The token slot is always null here, even when the machine id is null too.
        return new LoginDetails(accountKey, appId, userAgent, sourceVersion, ref, url, title, machineId, null);
    }

    LoginDetails buildAuthenticatedLoginDetails(@NonNull String authToken) {
        // The machine id slot is always null here, so the visitor is named only by the token.
        return new LoginDetails(accountKey, appId, userAgent, sourceVersion, ref, url, title, null, authToken);
    }
}
