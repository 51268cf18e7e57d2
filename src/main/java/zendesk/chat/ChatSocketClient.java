/*
 * Builds the factory for chat socket connections from a mediator endpoint, two executors and an
 * OkHttp client. It keeps one Gson, set up once, and every connection it opens uses that Gson and
 * those executors. newConnection creates a connection and starts opening it before returning it.
 */
package zendesk.chat;

import android.support.annotation.NonNull;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import okhttp3.OkHttpClient;

/**
 * Opens WebSocket connections to the chat service's mediator.
 */
class ChatSocketClient {

    private final MediatorEndpoint mediatorEndpoint;
    /**
     * Connections use the scheduler to time out writes that get no answer.
     */
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * Connections run listener events and write callbacks on this executor, one at a time.
     */
    private final Executor executor;
    private final OkHttpClient okHttpClient;
    private final Gson gson;

    /**
     * Every connection gets the single Gson built here, so logins, paths and values are all
     * written with its rules. Fields without a serialized name become lower case with underscores,
     * so accountKey goes out as account_key.
     */
    private ChatSocketClient(MediatorEndpoint mediatorEndpoint,
                             ScheduledExecutorService scheduledExecutorService,
                             Executor executor,
                             OkHttpClient okHttpClient) {
        this.mediatorEndpoint = mediatorEndpoint;
        this.scheduledExecutorService = scheduledExecutorService;
        this.executor = executor;
        this.okHttpClient = okHttpClient;
        // Nulls are written out, because a null value is how a write deletes a key.
        this.gson = new GsonBuilder()
                .serializeNulls()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
    }

    /**
     * Starts connecting at once; the listener hears the connection's states, updates and failure.
     */
    @NonNull
    ChatSocketConnection newConnection(@NonNull LoginDetails loginDetails, @NonNull ChatSocketListener listener) {
        // Each connection gets its own listener but shares the client's Gson, executors and OkHttp
        // client.
        ChatSocketConnection connection = new ChatSocketConnection(gson, scheduledExecutorService, executor, listener);
        // Opening starts here, so CONNECTING, and maybe later events, are queued before the caller
        // gets the connection back.
        connection.open(okHttpClient, mediatorEndpoint.getUrl(), loginDetails);
        return connection;
    }

    @NonNull
    OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Does no checks: any value not set reaches the client as null.
     */
    static class Builder {

        private final MediatorEndpoint mediatorEndpoint;
        private ScheduledExecutorService scheduledExecutorService;
        private Executor executor;
        private OkHttpClient okHttpClient;

        Builder(@NonNull MediatorEndpoint mediatorEndpoint) {
            this.mediatorEndpoint = mediatorEndpoint;
        }

        Builder withScheduledExecutorService(@NonNull ScheduledExecutorService scheduledExecutorService) {
            this.scheduledExecutorService = scheduledExecutorService;
            return this;
        }

        Builder withExecutor(@NonNull Executor executor) {
            this.executor = executor;
            return this;
        }

        Builder withOkHttpClient(@NonNull OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        ChatSocketClient build() {
            return new ChatSocketClient(mediatorEndpoint, scheduledExecutorService, executor, okHttpClient);
        }
    }
}
