/*
 * Sends one chat message. execute builds the message path value, registers with the delivery
 * status monitor under the timestamp, then queues the value on the path value sender with this
 * object as its callback. A successful send is ignored; the outcome comes from the first
 * non-pending monitor status, or from an error mapped by its HTTP status code. Either outcome is
 * reported to both completions.
 */
package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.zendesk.logger.Logger;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

final class SendMessageRequest extends ZendeskCallback<PathValue>
        implements Request, DeliveryStatusMonitor.Listener {

    private static final String LOG_TAG = "SendMessageRequest";

    private final long timestamp;
    private final String message;

    private final PathValueSender pathValueSender;

    private final CompletionCallback<DeliveryStatus> externalCompletion;
    private final CompletionCallback<DeliveryStatus> internalCompletion;

    private final DeliveryStatusMonitor deliveryStatusMonitor;

    SendMessageRequest(long timestamp,
                       String message,
                       PathValueSender pathValueSender,
                       CompletionCallback<DeliveryStatus> externalCompletion,
                       CompletionCallback<DeliveryStatus> internalCompletion,
                       DeliveryStatusMonitor deliveryStatusMonitor) {
        this.timestamp = timestamp;
        this.message = message;
        this.pathValueSender = pathValueSender;
        this.externalCompletion = externalCompletion;
        this.internalCompletion = internalCompletion;
        this.deliveryStatusMonitor = deliveryStatusMonitor;
    }

    @Override
    public void execute() {
        Logger.d(LOG_TAG, "Sending a message(%d)...", timestamp);

        PathValue pathValueMsg = DnUpdateModels.createChatMessage(timestamp, message);
        // Registering before the send is queued means a status that arrives while the send is in
        // flight still reaches this listener.
        deliveryStatusMonitor.registerListener(timestamp, this);
        pathValueSender.enqueue(pathValueMsg, this);
    }

    @Override
    public void cancel() {
        // Only the external completion is told, since the sender calls cancel while it drains its
        // own queue.
        deliveryStatusMonitor.unregisterListener(timestamp);
        externalCompletion.onCompleted(DeliveryStatus.CANCELLED);
    }

    @VisibleForTesting
    @Override
    public void onSuccess(PathValue result) {
        // nothing to do besides waiting for callback from DeliveryStatusMonitor
    }

    @VisibleForTesting
    @Override
    public void onError(ErrorResponse error) {
        // Unregistering first stops a later monitor status from completing the request twice.
        deliveryStatusMonitor.unregisterListener(timestamp);
        DeliveryStatus status = DeliveryStatus.fromHttpStatusCode(error.getStatus());
        externalCompletion.onCompleted(status);
        internalCompletion.onCompleted(status);
    }

    @Override
    public void onDeliveryStatusChanged(@NonNull DeliveryStatus status) {
        if (status == DeliveryStatus.PENDING) {
            return;
        }

        // The listener is removed before the callbacks run, so each final status is reported once.
        deliveryStatusMonitor.unregisterListener(timestamp);
        externalCompletion.onCompleted(status);
        internalCompletion.onCompleted(status);
    }
}
