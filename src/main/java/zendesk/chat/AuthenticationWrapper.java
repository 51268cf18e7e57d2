/*
 * Pairs an AuthenticationResponse with a fetch time given by the caller; both stay fixed after
 * construction.
 */
package zendesk.chat;

class AuthenticationWrapper {

    private final long timeFetched;
    private final AuthenticationResponse authenticationResponse;

    public AuthenticationWrapper(long timeFetched, AuthenticationResponse authenticationResponse) {
        this.timeFetched = timeFetched;
        this.authenticationResponse = authenticationResponse;
    }

    long getTimeFetched() {
        return timeFetched;
    }

    AuthenticationResponse getAuthenticationResponse() {
        return authenticationResponse;
    }
}
