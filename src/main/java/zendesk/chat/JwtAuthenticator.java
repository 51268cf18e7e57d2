package zendesk.chat;

/**
 * Interface to inject JWT token creation in the case it cannot be created synchronously (i.e. from a backend).
 */
public interface JwtAuthenticator {
    /**
     * Used to provide a token back to the Chat SDK internal authentication flow given the provided {@link JwtCompletion}.
     *
     */
    void getToken(JwtCompletion completion);

    /**
     * Call exactly one of these methods. JwtLoginDetailsProvider ignores every call after the
     * first.
     */
    interface JwtCompletion {
        void onTokenLoaded(String token);

        //If this method is called, the SDK will proceed unauthenticated.
        void onError();
    }
}
