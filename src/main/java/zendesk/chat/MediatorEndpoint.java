/*
 * Builds the socket address by appending the clock's current milliseconds to a fixed base URL as a
 * ts query parameter, so two calls made at different moments never return the same string.
 */
package zendesk.chat;

import android.support.annotation.NonNull;

/**
 * Where the socket connects. Each connection asks for the URL anew, with the time of the request,
 * so that no cache between the device and the service answers a new connection.
 */
class MediatorEndpoint {

    private final String url;
    private final Clock clock;

    MediatorEndpoint(@NonNull String url, @NonNull Clock clock) {
        this.url = url;
        this.clock = clock;
    }

    @NonNull
    String getUrl() {
        return url + "?ts=" + clock.nowMillis();
    }
}
