/*
 * Implements the chat session API on top of a shared data store, a connection, a request queue and
 * two senders. Nearly every outgoing call is wrapped in a Runnable and added to the request queue.
 * The queue is drained in order whenever something is enqueued or the observed chat phase changes,
 * but only once that phase has left INIT. Preference and visitor updates go through
 * pathValueSender, with an adapter that logs failures and reports a null success. Messages and
 * files are first stored locally as PENDING logs, then sent through requestSender, and then stored
 * again with their final delivery status. Observation and status calls read the data store
 * directly, without queueing.
 */
package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zendesk.logger.Logger;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Queue;

class DefaultChatSession implements ChatSession, Observer<ChatPhase> {

    private static final String LOG_TAG = "ChatSession";

    private final DataStore dataStore;
    private final Connection connection;
    /**
     * Holds the deferred Runnables; processQueue takes them from its head with remove(), so their
     * run order is the order this queue gives.
     */
    private final Queue<Runnable> requestQueue;
    private final PathValueSender pathValueSender;
    private final RequestSender requestSender;
    /**
     * Supplies the long that serves as the local log id for a sent message or file, and in string
     * form as the key used to find that log again after delivery.
     */
    private final MessageIdGenerator messageIdGenerator;

    DefaultChatSession(@NonNull DataStore dataStore, @NonNull Connection connection, @NonNull Queue<Runnable> requestQueue,
                       @NonNull PathValueSender pathValueSender, @NonNull RequestSender requestSender,
                       @NonNull MessageIdGenerator messageIdGenerator) {
        this.dataStore = dataStore;
        this.connection = connection;
        this.requestQueue = requestQueue;
        this.pathValueSender = pathValueSender;
        this.requestSender = requestSender;
        this.messageIdGenerator = messageIdGenerator;

        // The senders are attached to the connection state machine and the id generator to the
        // chat state store. Registering this session on the chat phase is what calls processQueue
        // when the phase leaves INIT; without it, queued requests would wait until the next
        // enqueue call.
        dataStore.getConnectionStateMachine().addObserver(pathValueSender);
        dataStore.getConnectionStateMachine().addObserver(requestSender);
        dataStore.getChatStateStore().addObserver(messageIdGenerator);
        dataStore.getObservableChatPhase().addObserver(this);
    }

    @Override
    public void connect() {
        connection.open();
    }

    @Override
    public void disconnect() {
        connection.close();
    }

    @Override
    public void endChat(@Nullable final ZendeskCallback<Void> callback) {

        // The status is set to ENDING at once, before the queued end flag is sent, so observers
        // see it even while requests are still held back in INIT.
        dataStore.getChatStateStore().updateChatStatus(ChatSessionStatus.ENDING);
        enqueue(new Runnable() {
            @Override
            public void run() {
                // Both outcomes close the connection before the caller's callback runs, so a
                // failed end-chat write still disconnects.
                pathValueSender.enqueue(DnUpdateModels.createEndChatFlag(), errorCallback(new ZendeskCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        disconnect();
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        disconnect();
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                }, "Failed to end chat."));
            }
        });
    }

    @Override
    public void sendChatRating(@NonNull final ChatRating chatRating, @Nullable final ZendeskCallback<Void> callback) {

        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.chatRating(chatRating), errorCallback(callback, "Failed to rate the chat."));
            }
        });
    }

    @Override
    public void sendChatComment(@NonNull final String chatComment, @Nullable final ZendeskCallback<Void> callback) {

        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.chatComment(chatComment), errorCallback(callback, "Failed to comment the chat."));
            }
        });
    }

    @Override
    public void sendEmailTranscript(@NonNull final String transcriptEmail, @Nullable final ZendeskCallback<Void> callback) {

        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.chatTranscript(transcriptEmail), errorCallback(callback, "Failed to update transcript email"));
            }
        });
    }

    @Override
    public void setDepartment(@Nullable final String departmentName, @Nullable final ZendeskCallback<Void> callback) {

        enqueue(new Runnable() {
            @Override
            public void run() {
                // The phase is read when the Runnable runs, not when setDepartment was called.
                // Once the chat is ACTIVE, the caller gets an "active chat" error and nothing is
                // sent.
                if (dataStore.getObservableChatPhase().getData() == ChatPhase.ACTIVE) {
                    ErrorResponse errorResponse = new ErrorResponseAdapter("active chat");
                    Logger.e(LOG_TAG, "Unable to set a department. | reason: %s", errorResponse.getReason());
                    if (callback != null) {
                        callback.onError(errorResponse);
                    }
                    return;
                }

                // A null or empty name clears the preference by sending a null department id
                // instead of looking up a name.
                if (StringUtils.isEmpty(departmentName)) {
                    pathValueSender.enqueue(DnUpdateModels.createDepartmentPref(null), errorCallback(callback, "Failed to clear a department."));
                    return;
                }

                // Names are compared with exact, case-sensitive equals, and the first match wins;
                // for example "Sales" matches a department named "Sales" but not one named
                // "sales". If nothing matches, the loop falls through to the "unknown department"
                // error.
                List<Department> departments = dataStore.getObservableAccount().getData().getDepartments();
                for (Department department : departments) {
                    if (department.getName().equals(departmentName)) {
                        pathValueSender.enqueue(DnUpdateModels.createDepartmentPref(department.getId()), errorCallback(callback, "Failed to set a department."));
                        return;
                    }
                }
                ErrorResponse errorResponse = new ErrorResponseAdapter("unknown department");
                Logger.e(LOG_TAG, "Failed to set a department. | reason: %s", errorResponse.getReason());
                if (callback != null) {
                    callback.onError(errorResponse);
                }
            }
        });
    }

    /**
     * Unlike the name overload, this id is sent as given, without checking it against the
     * account's departments.
     */
    @Override
    public void setDepartment(final long departmentId, @Nullable final ZendeskCallback<Void> callback) {

        enqueue(new Runnable() {
            @Override
            public void run() {
                if (dataStore.getObservableChatPhase().getData() == ChatPhase.ACTIVE) {
                    ErrorResponse errorResponse = new ErrorResponseAdapter("active chat");
                    Logger.e(LOG_TAG, "Unable to set a department. | reason: %s", errorResponse.getReason());
                    if (callback != null) {
                        callback.onError(errorResponse);
                    }
                    return;
                }

                pathValueSender.enqueue(DnUpdateModels.createDepartmentPref(departmentId), errorCallback(callback, "Failed to set a department."));
            }
        });
    }

    @Override
    public void setVisitorInfo(@NonNull final VisitorInfo visitorInfo, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.createVisitorInfoUpdate(visitorInfo), errorCallback(callback, "Failed to set visitor info."));
                // The local observable is updated right after the update is handed to the sender,
                // without waiting for its callback, so observers see the new info even if the send
                // later fails.
                dataStore.getObservableVisitorInfo().setData(visitorInfo);
            }
        });
    }

    @Override
    public void requestChat() {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // With a null callback, a failure here shows up only as a logged warning.
                pathValueSender.enqueue(DnUpdateModels.createRequestChat(), errorCallback(null, "Failed to request chat."));
            }
        });
    }

    @Override
    public void sendTyping(final boolean isTyping) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.createVisitorTypingStatus(isTyping), errorCallback(null, "Failed to send visitor typing."));
            }
        });
    }

    @Override
    public void sendOfflineForm(final OfflineForm offlineForm, @Nullable final ZendeskCallback<Void> callback) {

        enqueue(new Runnable() {
            @Override
            public void run() {
                // A null or empty message is rejected locally with an "Empty message" error, and
                // nothing is sent.
                if (StringUtils.isEmpty(offlineForm.getMessage())) {
                    ErrorResponse errorResponse = new ErrorResponseAdapter("Empty message");
                    Logger.e(LOG_TAG, "Failed to send an offline form | reason: %s", errorResponse.getReason());
                    if (callback != null) {
                        callback.onError(errorResponse);
                    }
                    return;
                }

                pathValueSender.enqueue(DnUpdateModels.offlineForm(offlineForm), errorCallback(callback, "Failed to send an offline form"));
            }
        });

    }

    @Override
    public void sendPushToken(@Nullable final String token, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.createPushTokenUpdate(token), errorCallback(callback, "Failed to send push token."));
            }
        });
    }

    @Override
    public void sendVisitorPath(@NonNull final VisitorPath visitorPath, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.createVisitorPathUpdate(visitorPath), errorCallback(callback, "Failed to send visitor path."));
            }
        });
    }

    @Override
    public void addVisitorTags(@NonNull final List<String> tags, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.createVisitorTags(tags), errorCallback(callback, "Failed to add visitor tags."));
            }
        });
    }

    @Override
    public void removeVisitorTags(@NonNull final List<String> tags, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.removeVisitorTags(tags), errorCallback(callback, "Failed to remove visitor tags."));
            }
        });
    }

    @Override
    public void setVisitorNote(@NonNull final String note, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.setNotes(note), errorCallback(callback, "Failed to set visitor note."));
            }
        });
    }

    @Override
    public void appendVisitorNote(@NonNull final String note, @Nullable final ZendeskCallback<Void> callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                pathValueSender.enqueue(DnUpdateModels.appendNotes(note), errorCallback(callback, "Failed to append visitor note."));
            }
        });
    }

    @Override
    @NonNull
    public ConnectionStatus getConnectionStatus() {
        // This is read straight from the state machine rather than queued, so it answers even
        // while the phase is INIT.
        return dataStore.getConnectionStateMachine().getData();
    }

    @Override
    public void observeConnectionStatus(@NonNull ObservationScope observationScope, @NonNull Observer<ConnectionStatus> observer) {
        dataStore.getConnectionStateMachine().observe(observationScope, observer);
    }

    @Override
    public void observeChatState(@NonNull ObservationScope observationScope, @NonNull Observer<ChatState> observer) {
        dataStore.getChatStateStore().observe(observationScope, observer);
    }

    @Override
    public void observeChatSettings(@NonNull ObservationScope observationScope, @NonNull Observer<ChatSettings> observer) {
        dataStore.getObservableChatSettings().observe(observationScope, observer);
    }

    @Override
    public void observeAccount(@NonNull ObservationScope observationScope, @NonNull Observer<Account> observer) {
        dataStore.getObservableAccount().observe(observationScope, observer);
    }

    @Override
    public void observeVisitorInfo(@NonNull ObservationScope observationScope, @NonNull Observer<VisitorInfo> observer) {
        dataStore.getObservableVisitorInfo().observe(observationScope, observer);
    }

    @Override
    public ChatLog.AttachmentMessage sendFile(@NonNull final File file, @Nullable final ZendeskCallback<ChatLog.AttachmentMessage> callback,
                                              @Nullable final FileUploadListener uploadListener) {
        // One generated id is used for the PENDING log, for the later log with the final status,
        // and for the sender's request, so all three refer to the same chat log.
        final long timestamp = messageIdGenerator.newId();
        final ChatLog.AttachmentMessage attachmentMessage = DnConverterUtils.attachmentMessage(timestamp, file, dataStore, DeliveryStatus.PENDING);

        final ChatStateStore chatStateStore = dataStore.getChatStateStore();
        final CompletionCallback<DeliveryStatus> completionCallback = new CompletionCallback<DeliveryStatus>() {

            @Override
            public void onCompleted(DeliveryStatus deliveryStatus) {
                // The completion builds a fresh log from the same timestamp with the final status
                // rather than changing the returned object. On success the caller gets whatever
                // the store holds under String.valueOf(timestamp); for example, id 42 is looked up
                // as "42".
                chatStateStore.insertLocalAttachmentMessageLog(DnConverterUtils.attachmentMessage(timestamp, file, dataStore, deliveryStatus));

                if (callback != null) {
                    // hasFailed treats any status code above 200 as a failure. So CANCELLED (601)
                    // reaches onError just as the FAILED_ values do, while PENDING and DELIVERED
                    // go to onSuccess.
                    if (DeliveryStatus.hasFailed(deliveryStatus)) {
                        Logger.w(LOG_TAG, "Failed to send file. | reason: %s, id=%s",
                                deliveryStatus, attachmentMessage.getId());

                        callback.onError(DeliveryStatus.toErrorResponse(deliveryStatus));
                    } else {
                        callback.onSuccess(chatStateStore.findChatLog(String.valueOf(timestamp)));
                    }
                }
            }
        };

        // The PENDING log is inserted synchronously, before the send is queued, so the returned
        // attachment is already in the chat state while the queue is held in INIT.
        chatStateStore.insertLocalAttachmentMessageLog(attachmentMessage);

        enqueue(new Runnable() {
            @Override
            public void run() {
                requestSender.sendFile(timestamp, file, uploadListener, completionCallback);
            }
        });
        // The caller receives the PENDING snapshot; later status changes appear only as new logs
        // in the chat state store.
        return attachmentMessage;

    }

    @Override
    public ChatLog.Message sendMessage(@NonNull final String message, @Nullable final ZendeskCallback<ChatLog.Message> callback) {

        final long timestamp = messageIdGenerator.newId();
        // Same flow as sendFile: local PENDING log, queued send, then a re-inserted log carrying
        // the final status under the same id.
        final ChatLog.Message chatMessage = DnConverterUtils.message(timestamp, message, dataStore, DeliveryStatus.PENDING);

        final ChatStateStore chatStateStore = dataStore.getChatStateStore();
        final CompletionCallback<DeliveryStatus> completionCallback = new CompletionCallback<DeliveryStatus>() {

            @Override
            public void onCompleted(DeliveryStatus deliveryStatus) {
                chatStateStore.insertLocalMessageLog(DnConverterUtils.message(timestamp, message, dataStore, deliveryStatus));

                if (callback != null) {
                    if (DeliveryStatus.hasFailed(deliveryStatus)) {
                        Logger.w(LOG_TAG, "Failed to send message. | reason: %s, id=%s",
                                deliveryStatus, chatMessage.getId());

                        callback.onError(DeliveryStatus.toErrorResponse(deliveryStatus));
                    } else {
                        callback.onSuccess(chatStateStore.findChatLog(String.valueOf(timestamp)));
                    }
                }
            }
        };

        // Inserted before queueing so the message shows in the chat log immediately, even if the
        // send is held back.
        chatStateStore.insertLocalMessageLog(chatMessage);

        enqueue(new Runnable() {
            @Override
            public void run() {
                requestSender.sendMessage(timestamp, message, completionCallback);
            }
        });

        return chatMessage;
    }

    @Override
    public boolean deleteFailedChatLog(@NonNull String failedChatLogId) {
        final ChatStateStore chatStateStore = dataStore.getChatStateStore();
        // Message logs are tried before attachment logs, and the first store that returns a
        // removed log decides the result. Nothing here checks the log's delivery status.
        if (chatStateStore.deleteLocalMessageLog(failedChatLogId) != null) {
            return true;
        } else if (chatStateStore.deleteLocalAttachmentMessageLog(failedChatLogId) != null) {
            return true;
        } else {
            Logger.w(LOG_TAG, "Unable to delete the failed message. Invalid chat log id=%s", failedChatLogId);
            return false;
        }
    }

    @Override
    public ChatLog.Message resendFailedMessage(@NonNull String failedChatLogId,
                                               @Nullable ZendeskCallback<ChatLog.Message> callback) {
        // The old log is removed first, and sendMessage then creates a new log with a fresh id, so
        // callers must use the returned message's id from then on. A null return means no local
        // message log had that id.
        ChatLog.Message failedChatLog = dataStore.getChatStateStore().deleteLocalMessageLog(failedChatLogId);
        if (failedChatLog == null) {
            Logger.w(LOG_TAG, "Unable to resend the failed message. Invalid chat log id=%s", failedChatLogId);
            return null;
        }
        return sendMessage(failedChatLog.getMessage(), callback);
    }

    @Override
    public ChatLog.AttachmentMessage resendFailedFile(@NonNull String failedChatLogId,
                                                      @Nullable ZendeskCallback<ChatLog.AttachmentMessage> callback,
                                                      @Nullable FileUploadListener uploadListener) {
        ChatLog.AttachmentMessage failedChatLog = dataStore.getChatStateStore().deleteLocalAttachmentMessageLog(failedChatLogId);
        if (failedChatLog == null) {
            Logger.w(LOG_TAG, "Unable to resend the failed file. Invalid chat log id=%s", failedChatLogId);
            return null;
        }
        // The same File referenced by the removed log's attachment is sent again under a new id,
        // with a new PENDING log.
        return sendFile(failedChatLog.getAttachment().getFile(), callback, uploadListener);
    }

    @Override
    public void update(ChatPhase chatPhase) {
        // The phase value passed in is not used; processQueue reads the current phase from the
        // data store.
        processQueue();
    }

    // Queued requests are held back while the chat phase is still INIT.
    private void processQueue() {
        if (dataStore.getObservableChatPhase().getData() != ChatPhase.INIT) {
            // Each Runnable is taken off the head before it runs, and the loop continues until the
            // queue is empty, so everything waiting runs in one pass.
            while (!requestQueue.isEmpty()) {
                requestQueue.remove().run();
            }
        }
    }

    private void enqueue(Runnable runnable) {
        // When the phase is already past INIT, the request runs synchronously on the caller's
        // thread. During INIT it waits until the phase observer drains the queue.
        requestQueue.add(runnable);
        processQueue();
    }

    /**
     * Adapts a PathValue callback to the caller's Void callback. On success the PathValue is
     * dropped and null is reported; on failure the given label and the reason are logged before
     * forwarding. The caller's callback may be null, in which case failures leave a trace only in
     * the log.
     */
    private static ZendeskCallback<PathValue> errorCallback(@Nullable final ZendeskCallback<Void> callback, final String error) {
        return new ZendeskCallback<PathValue>() {
            @Override
            public void onSuccess(PathValue pathValue) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                Logger.w(LOG_TAG, "%s | reason: %s", error, errorResponse.getReason());
                if (callback != null) {
                    callback.onError(errorResponse);
                }
            }
        };
    }
}
