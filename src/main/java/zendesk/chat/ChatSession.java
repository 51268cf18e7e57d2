package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.List;

/**
 * This interface represents a chat session.
 * It is the mechanism with which data can be sent/received between your application
 * and the Zendesk Chat service.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface ChatSession {

    /**
     * Instructs the chat session to connect to the Zendesk service
     */
    void connect();

    /**
     * Disconnect the chat session from the Zendesk service
     */
    void disconnect();

    /**
     * Ends the current session
     *
     * @param callback The callback to notify you when the request has been sent to the Zendesk
     *                 service.
     *                 <p/>
     *                 Can be null.
     */
    void endChat(@Nullable ZendeskCallback<Void> callback);

    /**
     * Sets the department by its name
     *
     * @param departmentName name of the department
     * @param callback       The callback to notify you when the request has been sent to the Zendesk
     *                       service.
     *                       Can be null.
     */
    void setDepartment(@Nullable String departmentName, @Nullable ZendeskCallback<Void> callback);

    /**
     * Sets the department by its ID
     *
     * @param departmentId id of the department
     * @param callback     The callback to notify you when the request has been sent to the Zendesk
     *                     service.
     *                     Can be null.
     */
    void setDepartment(long departmentId, @Nullable ZendeskCallback<Void> callback);

    /**
     * Sends a chat transcript instead of using offline form
     *
     * @param email    a transcript will be sent to a visitor with this email
     * @param callback The callback to notify you when the request has been sent to the Zendesk
     *                 service.
     *                 Can be null.
     */
    void sendEmailTranscript(@NonNull String email, @Nullable ZendeskCallback<Void> callback);

    /**
     * Sets information for the visitor such as name and email.
     *
     * @param visitorInfo a VisitorInfo object containing all the information
     * @param callback    The callback to notify you when the request has been sent to the Zendesk
     *                    service.
     *                    Can be null.
     */
    void setVisitorInfo(@NonNull VisitorInfo visitorInfo, @Nullable ZendeskCallback<Void> callback);

    /**
     * Requests a chat
     */
    void requestChat();

    /**
     * Sends a {@link ChatRating} to the Zendesk service
     *
     * @param rating   The chat rating to send
     * @param callback The callback to notify you when the request has been sent to the Zendesk
     *                 service.
     *                 Can be null.
     */
    void sendChatRating(@NonNull ChatRating rating, @Nullable ZendeskCallback<Void> callback);

    /**
     * Sends a comment along with a chat rating to the Zendesk service
     *
     * @param comment  The chat comment to send
     * @param callback The callback to notify you when the request has been sent to the Zendesk
     *                 service.
     *                 Can be null.
     */
    void sendChatComment(@NonNull String comment, @Nullable ZendeskCallback<Void> callback);

    /**
     * Send a file to agent
     *
     * @param file     File to be uploaded
     * @param callback The callback to notify you when the request has been sent to the Zendesk
     *                 service or if it failed.
     *                 Can be null.
     * @param listener The listener to notify you of the progress or failures of the file uploading
     *                 Can be null.
     */
    ChatLog.AttachmentMessage sendFile(@NonNull File file,
                                       @Nullable ZendeskCallback<ChatLog.AttachmentMessage> callback,
                                       @Nullable FileUploadListener listener);

    /**
     * Sends a visitor message to the Zendesk service
     *
     * @param message  Message to send
     * @param callback The callback to notify you when the request has been sent to the Zendesk
     *                 service.
     *                 Can be null.
     * @return the message that attempting to be send
     */
    ChatLog.Message sendMessage(@NonNull String message, @Nullable ZendeskCallback<ChatLog.Message> callback);

    /**
     * Resends a message which failed delivery
     *
     * @param failedMessageID The id of the message to resend
     * @param callback        The callback to notify you when the request has been sent to the Zendesk
     *                        service.
     *                        Can be null.
     * @return the failed ChatLog or null if the ID was invalid
     */
    ChatLog.Message resendFailedMessage(@NonNull String failedMessageID, @Nullable ZendeskCallback<ChatLog.Message> callback);

    /**
     * Resends an attachment which failed due to file upload failure
     *
     * @param failedAttachmentID The id of the file to resend.
     * @param callback           The callback to notify you when the request has been sent to the Zendesk
     *                           service.
     *                           Can be null.
     * @param listener           The listener to notify you of the progress or failures of the file uploading
     *                           Can be null.
     * @return the attachment message that is attempting to be sent
     */
    ChatLog.AttachmentMessage resendFailedFile(@NonNull String failedAttachmentID,
                                               @Nullable ZendeskCallback<ChatLog.AttachmentMessage> callback,
                                               @Nullable FileUploadListener listener);

    /**
     * Deleted a pending or failed chat log
     *
     * @param id the id of the chat log to delete
     * @return true if the chat log was deleted / exists, false if it does not exist
     */
    boolean deleteFailedChatLog(@NonNull String id);

    /**
     * Sends the visitor's current typing status to the Zendesk service
     *
     * @param isTyping The current typing state
     */
    void sendTyping(boolean isTyping);

    /**
     * Sends an offline form to the Zendesk service
     *
     * @param offlineForm The {@link OfflineForm} instance to be sent
     * @param callback    The callback to notify you when the request has been sent to the Zendesk
     *                    service.
     *                    Can be null.
     */
    void sendOfflineForm(OfflineForm offlineForm, @Nullable ZendeskCallback<Void> callback);

    /**
     * Sends the visitor's push notification token to the Zendesk service.
     *
     * @param token    The visitor's push notification token
     * @param callback The callback to notify you when the request has been sent to the Zendesk
     *                 service.
     */
    void sendPushToken(@Nullable String token, @Nullable ZendeskCallback<Void> callback);

    /* Sends a visitor path to the Zendesk service
     *
     * @param visitorPath The visitor path to send
     * @param callback The callback to notify you when the request has been sent to the Zendesk
     *                 service.
     */
    void sendVisitorPath(@NonNull VisitorPath visitorPath, @Nullable ZendeskCallback<Void> callback);

    /**
     * Adds tags to an existing visitor list of tags to the Zendesk service.
     *
     * @param tags     The tags to add to visitor's information.
     * @param callback The callback to notify you when the request has been sent to the Zendesk
     *                 service.
     *                 <p/>
     *                 Can be null.
     */
    void addVisitorTags(@NonNull List<String> tags, @Nullable ZendeskCallback<Void> callback);

    /**
     * Removes tags from an existing visitor list of tags to the Zendesk service.
     *
     * @param tags     The tags to remove from visitor's information.
     * @param callback The callback to notify you when the request has been sent to the Zendesk
     *                 service.
     *                 <p/>
     *                 Can be null.
     */
    void removeVisitorTags(@NonNull List<String> tags, @Nullable ZendeskCallback<Void> callback);

    /**
     * Sets a new visitor note instead of using the offline form. This action replaces the current
     * visitor note, if any.
     *
     * @param note     The note to add to the visitor's profile.
     * @param callback The callback to notify you when the request has been sent to the Zendesk
     *                 service.
     *                 <p/>
     *                 Can be null.
     */
    void setVisitorNote(@NonNull String note, @Nullable ZendeskCallback<Void> callback);

    /**
     * Appends the given note instead of using the offline form.
     *
     * @param note     The note to append to the visitor's current note.
     * @param callback The callback to notify you when the request has been sent to the Zendesk
     *                 service.
     *                 <p/>
     *                 Can be null.
     */
    void appendVisitorNote(@NonNull String note, @Nullable ZendeskCallback<Void> callback);

    /**
     * Returns the {@link ConnectionStatus} the chat session is currently in
     */
    @NonNull
    ConnectionStatus getConnectionStatus();

    /**
     * Allows observation of the {@link ConnectionStatus}
     *
     * @param observationScope The {@link ObservationScope} to observe with
     * @param observer         The {@link Observer} to notify when the status has changed
     */
    void observeConnectionStatus(@NonNull final ObservationScope observationScope,
                                 @NonNull Observer<ConnectionStatus> observer);

    /**
     * Allows observation of the {@link ChatState}
     *
     * @param observationScope The {@link ObservationScope} to observe with
     * @param observer         The {@link Observer} to notify when the state has changed
     */
    void observeChatState(@NonNull final ObservationScope observationScope,
                          @NonNull Observer<ChatState> observer);

    /**
     * Allows observation of the chat settings
     *
     * @param observationScope The {@link ObservationScope} to observe with
     * @param observer         The {@link Observer} to notify when the chat settings have changed
     */
    void observeChatSettings(@NonNull final ObservationScope observationScope,
                             @NonNull Observer<ChatSettings> observer);


    /**
     * Allows observation of the {@link Account} object
     *
     * @param observationScope The {@link ObservationScope} to observe with
     * @param observer         The {@link Observer} to notify when the account object has changed
     */
    void observeAccount(@NonNull final ObservationScope observationScope,
                        @NonNull Observer<Account> observer);

    /**
     * Allows observation of the {@link VisitorInfo}
     *
     * @param observationScope The {@link ObservationScope} to observe with
     * @param observer         The {@link Observer} to notify when the visitor info has changed.
     */
    void observeVisitorInfo(@NonNull final ObservationScope observationScope, @NonNull Observer<VisitorInfo> observer);


}
