/*
 * Sends one file in two stages. execute reads the chat settings from the data node and checks
 * them; if the checks pass, it hands the file to the uploader with this object as the callback. A
 * DELIVERED upload only registers this request with the delivery status monitor under its
 * timestamp. The first non-pending status from the monitor, a failed check or a failed upload is
 * reported to both completions. cancel reports only to the external one, because the sender calls
 * cancel itself while it drains its queue.
 */
package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.zendesk.logger.Logger;
import com.zendesk.util.FileUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Handles the two steps to sending a file:
 * 1. Upload with {@link FileUploader}
 * 2. Wait for the delivery status from {@link DeliveryStatusMonitor}
 */
final class SendFileRequest implements Request, DeliveryStatusMonitor.Listener,
        CompletionCallback<DeliveryStatus> {

    private static final String LOG_TAG = "SendFileRequest";

    /**
     * Identifies the message; the upload uses it as a string id, and the delivery monitor uses it
     * as the key for this request's status.
     */
    private final long ts;
    private final File file;
    private final FileUploadListener fileUploadListener;

    /**
     * The external completion is the caller's callback; the internal one receives the same status,
     * so the owner can run its next request or cancel the rest.
     */
    private final CompletionCallback<DeliveryStatus> externalCompletion;
    private final CompletionCallback<DeliveryStatus> internalCompletion;

    private final FileUploader fileUploader;
    private final DataNode dataNode;
    private final DeliveryStatusMonitor deliveryStatusMonitor;

    SendFileRequest(long ts,
                    File file,
                    FileUploadListener fileUploadListener,
                    CompletionCallback<DeliveryStatus> externalCompletion,
                    CompletionCallback<DeliveryStatus> internalCompletion,
                    FileUploader fileUploader,
                    DataNode dataNode,
                    DeliveryStatusMonitor deliveryStatusMonitor) {
        this.ts = ts;
        this.file = file;
        this.fileUploadListener = fileUploadListener;
        this.externalCompletion = externalCompletion;
        this.internalCompletion = internalCompletion;
        this.fileUploader = fileUploader;
        this.dataNode = dataNode;
        this.deliveryStatusMonitor = deliveryStatusMonitor;
    }

    @Override
    public void execute() {
        Logger.d(LOG_TAG, "Sending an attachment(%d)... ", ts);

        // If the settings are missing, the converted value is null, and validateFileSending turns
        // that into CANCELLED.
        DnModels.Settings settings = dataNode.getValue(Arrays.asList("livechat", "settings"), DnModels.Settings.class);
        ChatSettings chatSettings = DnConverterUtils.chatSettings(settings);

        if (validateFileSending(chatSettings)) {
            // Each false branch of the check has already notified both completions, so nothing
            // else happens here on failure.
            fileUploader.send(String.valueOf(ts), file, fileUploadListener, this);
        }
    }

    @Override
    public void cancel() {
        // Removes any listener registered after a successful upload, so a later status for this
        // timestamp cannot complete the request a second time.
        deliveryStatusMonitor.unregisterListener(ts);
        externalCompletion.onCompleted(DeliveryStatus.CANCELLED);
    }

    @VisibleForTesting
    @Override
    public void onCompleted(DeliveryStatus status) {
        // successful upload
        if (status == DeliveryStatus.DELIVERED) {
            // A finished upload does not end the request; delivery is confirmed later through
            // onDeliveryStatusChanged.
            deliveryStatusMonitor.registerListener(ts, this);
        } else {
            // Any other upload result ends the request; the internal completion then cancels
            // everything still queued behind it.
            externalCompletion.onCompleted(status);
            internalCompletion.onCompleted(status);
        }
    }

    @VisibleForTesting
    boolean validateFileSending(@Nullable ChatSettings settings) {
        // The checks run in order: settings, enabled flag, file type, size. The first one that
        // fails decides the reported status.
        if (settings == null) {
            externalCompletion.onCompleted(DeliveryStatus.CANCELLED);
            internalCompletion.onCompleted(DeliveryStatus.CANCELLED);
            return false;
        }

        if (!settings.isFileSendingEnabled()) {
            externalCompletion.onCompleted(DeliveryStatus.FAILED_FILE_SENDING_DISABLED);
            internalCompletion.onCompleted(DeliveryStatus.FAILED_FILE_SENDING_DISABLED);
            return false;
        }

        // check allowed file type
        String fileExtension = FileUtils.getFileExtension(file.getName());
        if (!settings.getAllowedFileTypes().contains(fileExtension)) {
            externalCompletion.onCompleted(DeliveryStatus.FAILED_UNSUPPORTED_FILE_TYPE);
            internalCompletion.onCompleted(DeliveryStatus.FAILED_UNSUPPORTED_FILE_TYPE);
            return false;
        }

        // check allowed file size
        if (file.length() > settings.getMaxFileSize()) {
            // Only a strictly larger file fails: with a limit of 1000, a 1000-byte file passes and
            // a 1001-byte file fails.
            externalCompletion.onCompleted(DeliveryStatus.FAILED_FILE_SIZE_TOO_LARGE);
            internalCompletion.onCompleted(DeliveryStatus.FAILED_FILE_SIZE_TOO_LARGE);
            return false;
        }

        return true;
    }

    @Override
    public void onDeliveryStatusChanged(@NonNull DeliveryStatus status) {
        // PENDING is intermediate, so the listener stays registered until a final status arrives.
        if (status == DeliveryStatus.PENDING) {
            return;
        }

        deliveryStatusMonitor.unregisterListener(ts);
        externalCompletion.onCompleted(status);
        internalCompletion.onCompleted(status);
    }
}
