package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zendesk.logger.Logger;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.CollectionUtils;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends {@link PathValue PathUpdate}s to the current {@link Connection}.
 * <p>
 * If the {@link Connection} is reconnecting/disconnected, caches the updates and sends them on
 * subsequent reconnection.
 */
class PathValueSender implements Observer<ConnectionStatus> {

    private static final String LOG_TAG = "PathValueSender";

    /**
     * Thread-safe queue. isProcessing makes sure only one caller drains it at a time.
     */
    private final Queue<Request> requestQueue;

    private final Connection connection;

    /**
     * Determines if this observer is processing it's queue in the current scenario or not
     */
    private final AtomicBoolean isProcessing;

    /**
     * Whether the connection is currently connected
     */
    private final AtomicBoolean isConnected;

    PathValueSender(Connection connection) {
        this.connection = connection;
        requestQueue = new LinkedBlockingQueue<>();
        isProcessing = new AtomicBoolean(false);
        isConnected = new AtomicBoolean(false);
    }

    /**
     * Enqueues a {@link PathValue} for sending through the {@link Connection}.
     *
     * @param pathValue The path-update to be sent to the Chat backend.
     * @param callback Listener for the server response (an echo of the sent/updated path data).
     */
    public void enqueue(@NonNull PathValue pathValue, @Nullable ZendeskCallback<PathValue> callback) {
        Logger.d(LOG_TAG, "enqueue: pending path update(%s)", pathValue.getPath());
        requestQueue.add(new Request(pathValue, callback));
        // Only the caller that flips the flag drains the queue. Other callers just add their
        // request.
        if (isProcessing.compareAndSet(false, true)) {
            processQueue();
        }
    }

    /**
     * Handles {@link ConnectionStatus} updates, encapsulating the "consolidation of states" between
     * {@link Connection} and {@link PathValueSender} logic.
     *
     * @param connectionStatus latest {@link ConnectionStatus}
     */
    @Override
    public void update(ConnectionStatus connectionStatus) {
        Logger.d(LOG_TAG, "update: " + connectionStatus);

        // Connection is connected, indicate we're good to go.
        isConnected.set(connectionStatus == ConnectionStatus.CONNECTED);
        // An unreachable or failed connection fails every queued request instead of keeping it for
        // later.
        if (connectionStatus == ConnectionStatus.UNREACHABLE
                || connectionStatus == ConnectionStatus.FAILED) {
            failAll(new ErrorResponseAdapter("connectionStatus == " + connectionStatus));
            return;
        }

        if (isProcessing.compareAndSet(false, true)) {
            processQueue();
        }
    }

    /**
     * Fails all pending {@link Request}s in {@link #requestQueue} with an error message.
     *
     * @param errorResponse error message to fail all pending requests with
     */
    private void failAll(ErrorResponse errorResponse) {
        Logger.d(LOG_TAG, "failAll: %s | Cancelling %d pending requests...", errorResponse.getReason(), requestQueue.size());
        while (CollectionUtils.isNotEmpty(requestQueue)) {
            ZendeskCallback<PathValue> callback = requestQueue.remove().callback;
            // Requests without a callback are dropped silently.
            if(callback!=null){
                callback.onError(errorResponse);
            }
        }
        isProcessing.set(false);
    }

    /**
     * Actively processes the queue until the [queue is empty] or [a send fails].
     */
    private void processQueue() {
        Logger.d(LOG_TAG, "processQueue: isConnected=%b, queueSize=%d", isConnected.get(), requestQueue.size());
        if (requestQueue.isEmpty()) {
            isProcessing.set(false);
            return;
        }

        // Nothing can be sent while disconnected.
        if (!isConnected.get()) {
            isProcessing.set(false);
            return;
        }

        while (CollectionUtils.isNotEmpty(requestQueue)) {
            // Peeks without removing. A request leaves the queue only after send accepts it, so a
            // refused one stays at the head and order is kept.
            Request request = requestQueue.element();
            if (connection.send(request.pathValue, request.callback)) {
                requestQueue.remove();
            } else {
                // Stops at the first refused send. The next status update retries from the same
                // request.
                isProcessing.set(false);
                return;
            }
        }
        isProcessing.set(false);
    }

    private static class Request {

        private final PathValue pathValue;
        private final ZendeskCallback<PathValue> callback;

        private Request(@NonNull PathValue pathValue, @Nullable ZendeskCallback<PathValue> callback) {
            this.pathValue = pathValue;
            this.callback = callback;
        }
    }

}
