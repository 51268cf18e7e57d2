package zendesk.chat;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ErrorResponseAdapter;

/**
 * DeliveryStatus describes the state of a sent {@link ChatLog.Message}. Status can be either
 * successful or failed; if sending has completed, DeliveryStatus#hasFailed(DeliveryStatus)
 * can be used to check whether or not sending the message failed.
 */
public enum DeliveryStatus {

    /** Message is currently being delivered or delivery is pending. */
    PENDING(100),

    /** Message has been successfully delivered. */
    DELIVERED(200),

    /** File could not be sent because file sending is disabled. */
    FAILED_FILE_SENDING_DISABLED(403),

    /** File could not be sent because it was too large. */
    FAILED_FILE_SIZE_TOO_LARGE(413),

    /** File type is not supported for file upload. */
    FAILED_UNSUPPORTED_FILE_TYPE(415),

    /** Internal server error. */
    FAILED_INTERNAL_SERVER_ERROR(500),

    /** Timed out waiting for the server to send a response. */
    FAILED_RESPONSE_TIMEOUT(598),

    /** Delivery failed for unknown reason. */
    FAILED_UNKNOWN_REASON(600),

    /** Delivery was cancelled. */
    CANCELLED(601);

    /**
     * HTTP-style code. PENDING is 100 and DELIVERED is 200; everything above 200 is a failure or a
     * cancellation.
     */
    private final int statusCode;

    /**
     * Check if delivery has failed.
     *
     * @param deliveryStatus the delivery status to check.
     * @return true if delivery has failed, otherwise false.
     */
    public static boolean hasFailed(DeliveryStatus deliveryStatus) {
        // CANCELLED (601) counts as failed, but PENDING (100) does not. The result only means
        // something once sending has completed.
        return deliveryStatus.statusCode > 200;
    }

    static DeliveryStatus fromHttpStatusCode(int statusCode) {
        for (DeliveryStatus deliveryStatus : values()) {
            if (deliveryStatus.statusCode == statusCode) {
                return deliveryStatus;
            }
        }
        // Any code without a matching constant, for example 404, becomes FAILED_UNKNOWN_REASON.
        return FAILED_UNKNOWN_REASON;
    }

    static ErrorResponse toErrorResponse(final DeliveryStatus deliveryStatus) {
        return new ErrorResponseAdapter() {
            @Override
            public int getStatus() {
                // The error status is the constant's code, for example 413 for
                // FAILED_FILE_SIZE_TOO_LARGE.
                return deliveryStatus.statusCode;
            }
        };
    }

    DeliveryStatus(int statusCode) {
        this.statusCode = statusCode;
    }
}
