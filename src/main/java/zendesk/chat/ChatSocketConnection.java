/*
 * Runs one chat socket. It logs in as soon as the socket opens, tracks the connection state and
 * turns incoming frames into listener calls. Each write is kept in pendingSends under its id, with
 * a timer. Whichever of the answer or the timer removes the entry first reports to the write's
 * callback. Listener events and answers go through a queue that a single drain task runs on the
 * executor. open must be called before send or disconnect, because it sets webSocket.
 */
package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zendesk.logger.Logger;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One WebSocket to the chat service. Frames are JSON text: the first one this side sends is
 * {"login": details}; the service answers {"socket_id": id}, then sends {"updates": [path
 * updates]}. Each write goes out as {"id", "path", "value"} and is answered by {"ack": id} or
 * {"error": id, "reason": text}.
 */
class ChatSocketConnection {

    private static final String LOG_TAG = "ChatSocketConnection";

    /**
     * A write that gets no answer in this time fails with FAILED_RESPONSE_TIMEOUT.
     */
    private static final long RESPONSE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /**
     * Goes to CONNECTING in open, to CONNECTED on the socket_id frame, and to CLOSED on closing,
     * failure or disconnect.
     */
    enum State {
        CONNECTING,
        CONNECTED,
        CLOSED
    }

    private final Gson gson;
    private final ScheduledExecutorService scheduledExecutorService;
    private final Executor executor;
    private final ChatSocketListener listener;

    /**
     * Shared by send, answer and the timeout task. Each entry is removed once, and the caller
     * whose remove gets it back is the only one to report.
     */
    private final Map<String, PendingSend> pendingSends = new ConcurrentHashMap<>();
    /**
     * Events wait here and are handed to the executor one at a time, so the listener hears them
     * in the order they arrived and never on OkHttp's reader thread.
     */
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    /**
     * Stays true while a drain task is submitted or running, so only one task at a time runs
     * events, even on an executor with many threads.
     */
    private final AtomicBoolean dispatching = new AtomicBoolean(false);

    /**
     * Changes at once on whichever thread changes it, while the listener hears the same change
     * later through the queue. So getState can be ahead of what the listener has been told.
     */
    private volatile State state = State.CONNECTING;
    /**
     * The drain loop checks this before each event. Events still queued at disconnect are taken
     * off and dropped.
     */
    private volatile boolean disconnected = false;
    /**
     * Null until the service's socket_id frame arrives.
     */
    private volatile String socketId;
    private volatile WebSocket webSocket;

    ChatSocketConnection(Gson gson, ScheduledExecutorService scheduledExecutorService, Executor executor,
                         ChatSocketListener listener) {
        this.gson = gson;
        this.scheduledExecutorService = scheduledExecutorService;
        this.executor = executor;
        this.listener = listener;
    }

    void open(OkHttpClient okHttpClient, String url, final LoginDetails loginDetails) {
        // Queued before the socket is requested, so the listener hears CONNECTING before any other
        // event of this connection.
        dispatchState(State.CONNECTING);
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
        webSocket = okHttpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                // The login is the first frame written, before any write frame, as {"login":
                // {...}}.
                JsonObject frame = new JsonObject();
                frame.add("login", gson.toJsonTree(loginDetails));
                webSocket.send(frame.toString());
            }

            @Override
            public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
                // Runs on OkHttp's reader thread. Each text frame is parsed as a JSON object and
                // routed by onFrame.
                onFrame(JsonParser.parseString(text).getAsJsonObject());
            }

            @Override
            public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                // Answers the service's close with the same code and reason, then reports CLOSED
                // through the queue.
                webSocket.close(code, reason);
                dispatchState(State.CLOSED);
            }

            @Override
            public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, @Nullable Response response) {
                // State becomes CLOSED without a CLOSED state event, and the listener hears
                // onError instead. A null message becomes the text "null". The status is -1 when
                // the failure came with no HTTP response.
                state = State.CLOSED;
                final ErrorResponseAdapter error = new ErrorResponseAdapter(String.valueOf(t.getMessage()),
                        response != null ? response.code() : -1);
                dispatch(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
        });
    }

    @NonNull
    State getState() {
        return state;
    }

    @Nullable
    String getSocketId() {
        return socketId;
    }

    /**
     * The callback hears the service's answer, or a timeout.
     */
    void send(@NonNull final PathValue pathValue, @Nullable final ZendeskCallback<PathValue> callback) {
        JsonObject frame = new JsonObject();
        // Path and value pass through the client's Gson, so a null value is written as an explicit
        // JSON null.
        frame.addProperty("id", pathValue.getId());
        frame.add("path", gson.toJsonTree(pathValue.getPath()));
        frame.add("value", gson.toJsonTree(pathValue.getValue()));

        // The timer exists before the entry is stored and the frame sent, so an early answer can
        // always cancel it. The timeout error goes to the callback on the scheduler's thread, not
        // through the event queue.
        ScheduledFuture<?> timeout = scheduledExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                if (pendingSends.remove(pathValue.getId()) != null && callback != null) {
                    Logger.w(LOG_TAG, "No answer to write %s", pathValue.getId());
                    callback.onError(DeliveryStatus.toErrorResponse(DeliveryStatus.FAILED_RESPONSE_TIMEOUT));
                }
            }
        }, RESPONSE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        // The entry is stored before the frame is sent, so even an immediate ack finds it.
        pendingSends.put(pathValue.getId(), new PendingSend(pathValue, callback, timeout));
        webSocket.send(frame.toString());
    }

    /**
     * Closes the socket; from here on the listener hears nothing more.
     */
    void disconnect() {
        // Set before the cancel, so any event the cancel leads to is dropped by the drain loop.
        // Pending writes stay in the map, and their timers still fail them with a timeout.
        disconnected = true;
        state = State.CLOSED;
        webSocket.cancel();
    }

    private void onFrame(JsonObject frame) {
        // A frame is routed by the first key found, in this order: socket_id, updates, ack, error.
        // A frame with none of them is ignored. For example, {"ack": "3"} answers write 3 as
        // accepted.
        if (frame.has("socket_id")) {
            socketId = frame.get("socket_id").getAsString();
            dispatchState(State.CONNECTED);
        } else if (frame.has("updates")) {
            // Updates are decoded here on the reader thread, so the listener gets ready PathUpdate
            // objects in arrival order.
            final List<PathUpdate> pathUpdates = gson.fromJson(frame.get("updates"),
                    new TypeToken<List<PathUpdate>>() { }.getType());
            dispatch(new Runnable() {
                @Override
                public void run() {
                    listener.onPathUpdateReceived(pathUpdates);
                }
            });
        } else if (frame.has("ack")) {
            answer(frame.get("ack"), null);
        } else if (frame.has("error")) {
            JsonElement reason = frame.get("reason");
            // A missing reason becomes an empty text, so the write still counts as refused,
            // because only a null reason means accepted.
            answer(frame.get("error"), reason == null ? "" : reason.getAsString());
        }
    }

    /**
     * A null reason means the write was accepted.
     */
    private void answer(JsonElement id, @Nullable final String reason) {
        // getAsString also reads a numeric id, so 3 matches the key "3". An answer for an unknown
        // id, or for one that already timed out, finds nothing and is ignored.
        final PendingSend pendingSend = pendingSends.remove(id.getAsString());
        if (pendingSend == null) {
            return;
        }
        // Cancelling does not interrupt a timer that has already started. That timer's own remove
        // then returns null, so the write is never reported twice.
        pendingSend.timeout.cancel(false);
        if (pendingSend.callback == null) {
            return;
        }
        // Answers go through the same queue as updates, so the callback hears them in arrival
        // order relative to updates.
        dispatch(new Runnable() {
            @Override
            public void run() {
                if (reason == null) {
                    pendingSend.callback.onSuccess(pendingSend.pathValue);
                } else {
                    // The service's reason becomes the error's message.
                    pendingSend.callback.onError(new ErrorResponseAdapter(reason));
                }
            }
        });
    }

    private void dispatchState(final State newState) {
        // The field changes right away, and the listener hears the new state when the queue
        // reaches it.
        state = newState;
        dispatch(new Runnable() {
            @Override
            public void run() {
                listener.onStateUpdate(newState);
            }
        });
    }

    private void dispatch(Runnable event) {
        // The event is added before the flag is tried, so a running or newly started drain always
        // finds it.
        events.add(event);
        // If the flag is already set, a drain task already exists, and it will run this event too.
        if (!dispatching.compareAndSet(false, true)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An event added after the queue ran dry but before the flag was cleared is
                // picked up by the outer loop.
                do {
                    Runnable next;
                    while ((next = events.poll()) != null) {
                        // After disconnect, events are still taken off the queue but never run.
                        if (!disconnected) {
                            next.run();
                        }
                    }
                    dispatching.set(false);
                } while (!events.isEmpty() && dispatching.compareAndSet(false, true));
            }
        });
    }

    /**
     * What a pending write needs to report its answer: the sent value, handed back on success, the
     * callback, and the timer that the answer cancels.
     */
    private static class PendingSend {

        private final PathValue pathValue;
        private final ZendeskCallback<PathValue> callback;
        private final ScheduledFuture<?> timeout;

        private PendingSend(PathValue pathValue, ZendeskCallback<PathValue> callback, ScheduledFuture<?> timeout) {
            this.pathValue = pathValue;
            this.callback = callback;
            this.timeout = timeout;
        }
    }
}
