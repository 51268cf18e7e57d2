package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zendesk.logger.Logger;
import com.zendesk.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of the high level chat state.
 * <p>
 * Keeps local messages and attachment messages sent from this device, keyed by id, next to
 * remote logs. Every published state merges all three, sorted by creation time. Every method
 * that changes the maps is synchronized on this store.
 */
class ChatStateStore extends ObservableData<ChatState> implements Observer<DnModels.LiveChat> {

    private static final String LOG_TAG = "ChatStateStore";

    /**
     * Locally stored messages
     */
    private final Map<String, ChatLog.Message> messageLogsById = new HashMap<>();

    /**
     * Locally stored attachment messages
     */
    private final Map<String, ChatLog.AttachmentMessage> attachmentMessageLogsById = new HashMap<>();

    /**
     * Remote chat logs
     */
    private final Map<String, ChatLog> remoteLogs = new HashMap<>();

    /**
     * Invoked when a new live chat object is observed.
     * This is where we want to convert to types specific to this SDK and figure out how these types
     * fit together.
     *
     * @param liveChat the new live chat.
     */
    @Override
    public synchronized void update(DnModels.LiveChat liveChat) {
        //Sanity check
        if (liveChat == null) {
            // A null live chat is ignored and the current state is left as it is.
            return;
        }

        DnModels.Channel channel = liveChat.getChannel();

        //Channel object is required.
        if (channel == null) {
            // Without a channel there is nothing to convert, so the current state is kept.
            return;
        }

        //Take snapshot of current state.
        ChatState chatState = this.getData();

        //Has the chat ended?
        if (DnConverterUtils.hasChatEnded(chatState, channel)) {
            // All three log maps are cleared before ENDED is published, so nothing from the
            // finished chat merges into the next one. The ENDED state still lists the old logs,
            // because its list is separate from these maps.
            messageLogsById.clear();
            attachmentMessageLogsById.clear();
            remoteLogs.clear();
            this.setData(ChatState.rebuildWithChatStatus(chatState, ChatSessionStatus.ENDED));
            Logger.d(LOG_TAG, "Chat ended");

            String newChatId = DnConverterUtils.getChatId(liveChat);
            // With the same chat id, the update stops after ENDED. A different id falls through,
            // and the new chat's state is built from this same update.
            if (ObjectUtils.equals(chatState.getChatId(), newChatId)) {
                Logger.d(LOG_TAG, "Chat state restarted");
                return;
            }
        }

        Map<String, DnModels.ChatLog> dnLogs = channel.getLog();
        // Sized for the local logs only; the list grows when remote logs are added.
        List<ChatLog> mergedLogs = new ArrayList<>(messageLogsById.size() + attachmentMessageLogsById.size());

        // logs can be missing, so use null check before merging local and remote logs
        if (dnLogs != null){
            // Copied because extendLocalWithRemote removes matched entries, and that removal must
            // not touch the channel's own map.
            dnLogs = new HashMap<>(dnLogs);

            // Messages are matched before attachments, so a remote entry merged into a message is
            // removed and cannot also merge into an attachment.
            extendLocalWithRemote(messageLogsById, dnLogs, ChatLogMerger.MESSAGE_CHAT_LOG_MERGER);
            extendLocalWithRemote(attachmentMessageLogsById, dnLogs, ChatLogMerger.ATTACHMENT_MESSAGE_CHAT_LOG_MERGER);

            //We now convert remote logs with ids that we don't already know about to chat logs.
            List<ChatLog> convertedLogs = DnConverterUtils.chatLogs(dnLogs);

            //Merge any remote chat logs that we have not yet merged with local chat logs.
            for (ChatLog current : convertedLogs) {
                // Keyed by id, so a log seen again in a later update replaces the earlier copy
                // instead of adding a duplicate.
                remoteLogs.put(current.getId(), current);
            }

        }

        // remoteLogs is cleared only when a chat ends, so a remote log missing from a later
        // channel snapshot stays in the merged list.
        mergedLogs.addAll(messageLogsById.values());
        mergedLogs.addAll(attachmentMessageLogsById.values());
        mergedLogs.addAll(remoteLogs.values());

        //Oldest first, recent last.
        Collections.sort(mergedLogs, ChatLog.CREATED_TIMESTAMP_COMPARATOR);

        // Unlike refreshState, every field except the logs comes fresh from this update.
        ChatState newState = new ChatState(
                DnConverterUtils.getChatId(liveChat),
                mergedLogs,
                DnConverterUtils.convertAgents(liveChat),
                DnConverterUtils.queuePosition(channel),
                DnConverterUtils.isChatting(channel),
                DnConverterUtils.chatStatus(channel),
                channel.getRating(),
                channel.getComment(),
                DnConverterUtils.currentDepartment(liveChat));

        //Notify observers
        setData(newState);
    }

    /**
     * While no state exists yet, the rebuilt state is null as well.
     */
    synchronized void updateChatStatus(@NonNull ChatSessionStatus chatSessionStatus) {
        setData(ChatState.rebuildWithChatStatus(getData(), chatSessionStatus));
    }

    /**
     * Insert a local message.
     * @param log the message.
     */
    synchronized void insertLocalMessageLog(ChatLog.Message log) {
        // For an id already stored, only the delivery status of the new log is taken. Id,
        // timestamps, sender, nick, display name and text stay from the stored entry, including
        // any values merged earlier from the remote log.
        if (messageLogsById.containsKey(log.getId())) {
            ChatLog.Message current = messageLogsById.get(log.getId());

            //Replace current message with a new message with info from update.
            messageLogsById.put(
                    log.getId(),
                    new ChatLog.Message(
                            current.getId(),
                            current.getCreatedTimestamp(),
                            current.getLastModifiedTimestamp(),
                            current.getChatParticipant(),
                            current.getNick(),
                            current.getDisplayName(),
                            log.getDeliveryStatus(),
                            current.getMessage()));
        } else {
            messageLogsById.put(log.getId(), log);
        }

        // Publishes a new state at once, without waiting for a remote update.
        refreshState();
    }

    /**
     * Store a local attachment message log.
     * @param log the message with an attachment.
     */
    synchronized void insertLocalAttachmentMessageLog(ChatLog.AttachmentMessage log) {
        // Same rule as for messages: only the delivery status changes, and the stored attachment
        // is kept.
        if (attachmentMessageLogsById.containsKey(log.getId())) {
            ChatLog.AttachmentMessage current = attachmentMessageLogsById.get(log.getId());

            //Replace current attachment message with a new attachment message with info from update.
            attachmentMessageLogsById.put(
                    log.getId(),
                    new ChatLog.AttachmentMessage(
                            current.getId(),
                            current.getCreatedTimestamp(),
                            current.getLastModifiedTimestamp(),
                            current.getChatParticipant(),
                            current.getNick(),
                            current.getDisplayName(),
                            log.getDeliveryStatus(),
                            current.getAttachment()));
        } else {
            attachmentMessageLogsById.put(log.getId(), log);
        }

        refreshState();
    }

    /**
     * Delete a local message, only valid if the message is in a failed state.
     * @param logId the id of the log to delete.
     * @return the message that was deleted. If no message was deleted, null will be returned.
     */
    @Nullable
    synchronized ChatLog.Message deleteLocalMessageLog(String logId) {
        return deleteLog(logId, messageLogsById);
    }

    /**
     * Delete a local attachment message, only valid if the attachment message is in a failed state.
     * @param logId the id of the log to delete.
     * @return the message that was deleted. If no message was deleted, null will be returned.
     */
    @Nullable
    synchronized ChatLog.AttachmentMessage deleteLocalAttachmentMessageLog(String logId) {
        return deleteLog(logId, attachmentMessageLogsById);
    }

    /**
     * Searches the last published state, so remote logs are found as well. The cast is unchecked,
     * so asking for the wrong subtype fails only where the result is used.
     */
    @Nullable
    synchronized <T extends ChatLog> T findChatLog(String id) {
        List<ChatLog> chatLogs = getData().getChatLogs();

        for (ChatLog chatLog : chatLogs) {
            if (chatLog.getId().equals(id)) {
                return (T) chatLog;
            }
        }

        return null;
    }

    /**
     * Refresh the chat state to provide an aggregate of remote and local chat data.
     */
    private void refreshState() {
        ChatState chatState = this.getData();

        List<ChatLog> chatLogs = new ArrayList<>(
                messageLogsById.size() + attachmentMessageLogsById.size());
        chatLogs.addAll(messageLogsById.values());
        chatLogs.addAll(attachmentMessageLogsById.values());
        chatLogs.addAll(remoteLogs.values());

        //Oldest first, recent last.
        Collections.sort(chatLogs, ChatLog.CREATED_TIMESTAMP_COMPARATOR);

        // Before any remote update the state has no chat id, no agents, no queue position, is not
        // chatting and has the status INITIALIZING.
        if (chatState == null) {
            chatState = new ChatState(
                    null,
                    chatLogs,
                    Collections.<String, Agent>emptyMap(),
                    ChatState.NO_QUEUE_POSITION,
                    false,
                    ChatSessionStatus.INITIALIZING,
                    null,
                    null,
                    null);
        } else {
            // Only the logs are replaced; every other field is taken from the last published
            // state.
            chatState = new ChatState(
                    chatState.getChatId(),
                    chatLogs,
                    chatState.getAgentsByNick(),
                    chatState.getQueuePosition(),
                    chatState.isChatting(),
                    chatState.getChatSessionStatus(),
                    chatState.getChatRating(),
                    chatState.getChatComment(),
                    chatState.getDepartment());
        }

        setData(chatState);
    }

    /**
     * Only a log whose delivery has failed is removed. Otherwise null is returned and no state is
     * published.
     */
    private <T extends ChatLog> T deleteLog(String logId, Map<String, T> logsById) {
        T log = logsById.get(logId);
        if (log != null && DeliveryStatus.hasFailed(log.getDeliveryStatus())) {
            logsById.remove(logId);
            refreshState();
            return log;
        } else {
            return null;
        }
    }

    /**
     * Extend local logs using remote logs with the same identifiers.
     * @param localLogsById local chat logs that this SDK is the authority of
     * @param remoteDnLogsById remote chat logs that will be merged with local chat logs
     * @param merger merges the found remote with the related local.
     * @param <T> some subclass of {@link ChatLog}
     */
    private static <T extends ChatLog> void extendLocalWithRemote(
            Map<String, T> localLogsById,
            Map<String, DnModels.ChatLog> remoteDnLogsById,
            ChatLogMerger<T> merger) {
        //First we extend current local message log state with remote message logs
        Iterator<Map.Entry<String, DnModels.ChatLog>> entryIterator = remoteDnLogsById.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<String, DnModels.ChatLog> entry = entryIterator.next();
            DnModels.ChatLog dnLog = entry.getValue();

            // A remote entry is matched by its messageId when it has one, otherwise by its map
            // key.
            String logId = dnLog.messageId != null ? dnLog.messageId : entry.getKey();

            // If a remote chat log can be merged with a local chat log, then we put the
            // new message on the local_Id, and remove the remote.
            if (localLogsById.containsKey(logId)) {
                localLogsById.put(logId, merger.merge(localLogsById.get(logId), dnLog));
                // The merged entry is removed from the remote map so it is not converted a second
                // time into a separate remote log.
                entryIterator.remove();
            }
        }
    }

    /**
     * Knows how to merge remote and local logs.
     *
     * @param <T> some subclass of {@link ChatLog}
     */
    interface ChatLogMerger<T extends ChatLog> {

        /**
         * Merge local and remote into a single new object representing the chat log.
         * @param localChatLog the local log, typically sent by this instance of the SDK.
         * @param remoteDnLog the remote log.
         * @return the new log, reflecting the authority of local and remote where appropriate.
         */
        T merge(T localChatLog, DnModels.ChatLog remoteDnLog);

        /**
         * Aware of how to merge attachment message logs.
         */
        ChatLogMerger<ChatLog.AttachmentMessage> ATTACHMENT_MESSAGE_CHAT_LOG_MERGER =
                new ChatLogMerger<ChatLog.AttachmentMessage>() {

            // Keeps the local id, creation time, participant and file details. Takes the modified
            // timestamp, nick, display name, metadata and URL from the remote log; the URL is null
            // when the remote log has no attachment. Logs are sorted by creation time, so keeping
            // the local creation time keeps the log where it was first placed.
            @Override
            public ChatLog.AttachmentMessage merge(ChatLog.AttachmentMessage localChatLog, DnModels.ChatLog remoteDnLog) {

                return new ChatLog.AttachmentMessage(
                        localChatLog.getId(),
                        localChatLog.getCreatedTimestamp(),
                        remoteDnLog.timestamp,
                        localChatLog.getChatParticipant(),
                        remoteDnLog.nick,
                        remoteDnLog.displayName,
                        DnConverterUtils.deliveryStatus(localChatLog.getChatParticipant(), remoteDnLog),
                        new Attachment(
                                DnConverterUtils.metadata(remoteDnLog.attachment),
                                localChatLog.getAttachment().getName(),
                                localChatLog.getAttachment().getMimeType(),
                                localChatLog.getAttachment().getSize(),
                                remoteDnLog.attachment != null ? remoteDnLog.attachment.url : null,
                                localChatLog.getAttachment().getFile()));
            }
        };

        /**
         * Aware of how to merge message chat logs.
         */
        ChatLogMerger<ChatLog.Message> MESSAGE_CHAT_LOG_MERGER =
                new ChatLogMerger<ChatLog.Message>() {
            // Same split as for attachments: the text and creation time stay local, and the remote
            // log gives the timestamp, nick, display name and delivery status.
            @Override
            public ChatLog.Message merge(ChatLog.Message localChatLog, DnModels.ChatLog remoteDnLog) {
                return new ChatLog.Message(
                        localChatLog.getId(),
                        localChatLog.getCreatedTimestamp(),
                        remoteDnLog.timestamp,
                        localChatLog.getChatParticipant(),
                        remoteDnLog.nick,
                        remoteDnLog.displayName,
                        DnConverterUtils.deliveryStatus(localChatLog.getChatParticipant(), remoteDnLog),
                        localChatLog.getMessage());
            }
        };
    }
}
