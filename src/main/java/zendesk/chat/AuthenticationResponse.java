/*
 * Holds the fields of one JWT authentication reply: id token, state string, expiry value, success
 * flag and error message, all fixed at construction. Token, state and error are marked nullable.
 */
package zendesk.chat;

import android.support.annotation.Nullable;

class AuthenticationResponse {

    private final String idToken;
    private final String state;
    private final long expiresIn;
    private final boolean success;
    private final String error;

    AuthenticationResponse(String idToken, String state, long expiresIn, boolean success, String error) {
        this.idToken = idToken;
        this.state = state;
        this.expiresIn = expiresIn;
        this.success = success;
        this.error = error;
    }

    @Nullable
    String getIdToken() {
        return idToken;
    }

    @Nullable
    String getState() {
        return state;
    }

    long getExpiresIn() {
        return expiresIn;
    }

    boolean isSuccess() {
        return success;
    }

    @Nullable
    String getError() {
        return error;
    }
}
