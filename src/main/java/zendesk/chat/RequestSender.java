package zendesk.chat;

import android.support.annotation.VisibleForTesting;

import com.zendesk.logger.Logger;
import com.zendesk.util.CollectionUtils;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class responsible to enqueue and dispatch {@link Request}s in such a way that
 * 0. only one request is being processed at a time
 * 1. if any of the current request fails due to unrecoverable (check {@link ConnectionStatus}) or
         internal failure
 *    a. cancel the current one, execute its {@link CompletionCallback#onCompleted(DeliveryStatus)}
 *    b. empty the queue, calling its {@link CompletionCallback#onCompleted(DeliveryStatus)} with
 *  {@link DeliveryStatus#CANCELLED}
 * Note that subsequent requests can still be enqueued by checking the {@link ConnectionStatus} to
 * provide detailed feedback to the user.
 */
final class RequestSender
        implements CompletionCallback<DeliveryStatus>, Observer<ConnectionStatus> {

    private final static String LOG_TAG = "RequestSender";

    private final PathValueSender pathValueSender;
    private final FileUploader fileUploader;
    private final Queue<Request> requestQueue;
    /**
     * Set while a request is executing and until the last one completes or the queue is drained
     * after a failure. This keeps to one request at a time.
     */
    private final AtomicBoolean processing;

    private final DataNode dataNode;
    private final DeliveryStatusMonitor deliveryStatusMonitor;
    private final ConnectionStateMachine connectionStateMachine;

    RequestSender(DataNode dataNode,
                  PathValueSender pathValueSender,
                  FileUploader fileUploader,
                  ConnectionStateMachine connectionStateMachine) {

        this.dataNode = dataNode;
        this.pathValueSender = pathValueSender;
        this.fileUploader = fileUploader;

        requestQueue = new ConcurrentLinkedQueue<>();
        processing = new AtomicBoolean(false);

        deliveryStatusMonitor = DeliveryStatusMonitor.install(dataNode);
        this.connectionStateMachine = connectionStateMachine;
    }

    void sendFile(long ts,
                  File file,
                  FileUploadListener fileUploadListener,
                  CompletionCallback<DeliveryStatus> completion) {

        SendFileRequest request = new SendFileRequest(ts,
                                                      file,
                                                      fileUploadListener,
                                                      completion,
                                                      this,
                                                      fileUploader,
                                                      dataNode,
                                                      deliveryStatusMonitor);

        enqueue(request);
    }

    void sendMessage(long ts,
                     String message,
                     CompletionCallback<DeliveryStatus> completion) {

        SendMessageRequest request = new SendMessageRequest(ts,
                                                            message,
                                                            pathValueSender,
                                                            completion,
                                                            this,
                                                            deliveryStatusMonitor);

        enqueue(request);
    }

    @VisibleForTesting
    void enqueue(Request request) {
        // Checked only when idle. While a request runs, new ones are queued, and a failure clears
        // them through onCompleted or update.
        ConnectionStatus connectionStatus = connectionStateMachine.getData();
        if (!processing.get() &&
                (connectionStatus == ConnectionStatus.FAILED ||
                        connectionStatus == ConnectionStatus.UNREACHABLE)) {

            Logger.d(LOG_TAG, "enqueue: connectionStatus=%s | Cancelling incoming request...", connectionStatus);
            request.cancel();
        } else if (processing.compareAndSet(false, true)) {
            request.execute();
        } else {
            requestQueue.add(request);
        }
    }

    @VisibleForTesting
    @Override
    public void onCompleted(DeliveryStatus status) {
        // On success the flag stays set while the next queued request is handed over, so a
        // concurrent enqueue queues instead of running in parallel.
        if (status == DeliveryStatus.DELIVERED) {
            if (requestQueue.isEmpty()) {
                processing.set(false);
                // An enqueue between the check and the reset has queued its request while the flag
                // was still set. It is run here, unless a later enqueue has taken the flag.
                if (requestQueue.isEmpty() || !processing.compareAndSet(false, true)) {
                    return;
                }
            }
            requestQueue.remove().execute();
        } else {
            // Any status other than delivered ends the batch. The cancel methods of
            // SendFileRequest and SendMessageRequest notify only their external callback, so
            // draining the queue here does not re-enter this method.
            Logger.d(LOG_TAG, "onCompleted: deliveryStatus=%s | Current request failed, cancelling %d pending requests...", status, requestQueue.size());
            while (!requestQueue.isEmpty()) {
                requestQueue.remove().cancel();
            }
            processing.set(false);
        }
    }

    @Override
    public void update(ConnectionStatus data) {
        // The in-flight request is not cancelled here. It reports its own status and releases the
        // flag through onCompleted.
        if ((data == ConnectionStatus.UNREACHABLE || data == ConnectionStatus.FAILED)
                && CollectionUtils.isNotEmpty(requestQueue)) {

            Logger.d(LOG_TAG, "update: connectionStatus=%s | Cancelling %d pending requests...", data, requestQueue.size());
            while (!requestQueue.isEmpty()) {
                requestQueue.remove().cancel();
            }
        }
    }
}
