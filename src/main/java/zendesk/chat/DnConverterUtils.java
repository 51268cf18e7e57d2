/*
 * Converts the live chat data models (DnModels) into the public chat models: log entries, account
 * and department status, agents, settings, visitor info and session status. Most methods take a
 * LiveChat or Channel snapshot and return null, an empty collection or a default when part of it
 * is absent, so partial trees can be passed. chatLogs uses chatParticipant and then deliveryStatus
 * for each entry. convertAccount and currentDepartment both reuse convertDepartments.
 * attachmentMessage and message build local visitor entries keyed by the send timestamp.
 */
package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zendesk.logger.Logger;
import com.zendesk.util.CollectionUtils;
import com.zendesk.util.FileUtils;
import com.zendesk.util.MimeUtils;
import com.zendesk.util.ObjectUtils;
import com.zendesk.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* package */
final class DnConverterUtils {

    private static final String LOG_TAG = "DnConverter";

    /**
     * Returns null when either the attachment or its metadata is missing; otherwise only width and
     * height are copied.
     */
    @Nullable
    /* package */ static Attachment.Metadata metadata(@Nullable DnModels.ChatLog.Attachment attachment) {
        if (attachment == null) return null;
        DnModels.ChatLog.Attachment.Metadata metadata = attachment.metadata;
        if (metadata == null) return null;
        return new Attachment.Metadata(metadata.width, metadata.height);
    }

    /**
     * Builds entries in the map's iteration order. Entries with no type are logged and dropped,
     * and types without a case below are dropped silently, so the list can be shorter than the
     * map.
     */
    @NonNull
    /* package */
    static List<ChatLog> chatLogs(@NonNull Map<String, DnModels.ChatLog> dnLogs) {
        List<ChatLog> chatLogs = new ArrayList<>(dnLogs.size());

        Set<Map.Entry<String, DnModels.ChatLog>> entries = dnLogs.entrySet();
        for (Map.Entry<String, DnModels.ChatLog> entry : entries) {
            DnModels.ChatLog dnLog = entry.getValue();
            if (dnLog.type == null) {
                Logger.e(LOG_TAG, "Unable to convert Dn.ChatLog. No field with key 'type$string'");
                continue;
            }

            // The messageId is preferred as the id; the map key is used only when messageId is
            // null.
            String logId = (dnLog.messageId != null) ? dnLog.messageId : entry.getKey();
            // A numeric messageId is taken as the creation time, otherwise the entry timestamp is
            // used: with messageId "1500" and timestamp 2000, created is 1500 and last modified
            // 2000; with messageId "abc" both are 2000.
            long createdTimestamp = StringUtils.isNumeric(dnLog.messageId) ? Long.parseLong(dnLog.messageId) : dnLog.timestamp;
            long lastModifiedTimestamp = dnLog.timestamp;
            ChatParticipant chatParticipant = chatParticipant(dnLog.nick);
            // The participant must be derived first because deliveryStatus reports every
            // non-visitor entry as delivered.
            DeliveryStatus deliveryStatus = deliveryStatus(chatParticipant, dnLog);

            switch (dnLog.type) {
                case CHAT_RATING:
                    chatLogs.add(new ChatLog.Rating(logId, createdTimestamp, lastModifiedTimestamp,
                            chatParticipant, dnLog.nick, dnLog.displayName, deliveryStatus, dnLog.rating, dnLog.newRating));
                    break;
                case CHAT_COMMENT:
                    chatLogs.add(new ChatLog.Comment(logId, createdTimestamp, lastModifiedTimestamp,
                            chatParticipant, dnLog.nick, dnLog.displayName, deliveryStatus, dnLog.comment, dnLog.newComment));
                    break;
                case CHAT_REQUEST_RATING:
                    chatLogs.add(new ChatLog(logId, createdTimestamp, lastModifiedTimestamp,
                            ChatLog.Type.RATING_REQUEST, chatParticipant, dnLog.nick, dnLog.displayName, deliveryStatus));
                    break;
                case MESSAGE:
                    // The attachment check comes before the options check, so a message with an
                    // attachment never becomes an OptionsMessage; its Attachment has the remote
                    // URL and no local file.
                    if (dnLog.attachment != null) {
                        chatLogs.add(new ChatLog.AttachmentMessage(
                                        logId, createdTimestamp, lastModifiedTimestamp, chatParticipant, dnLog.nick, dnLog.displayName, deliveryStatus,
                                        new Attachment(
                                                metadata(dnLog.attachment),
                                                dnLog.attachment.name,
                                                dnLog.attachment.mimeType,
                                                dnLog.attachment.size,
                                                dnLog.attachment.url,
                                                null
                                        )
                                )
                        );
                    } else {
                        if (StringUtils.hasLength(dnLog.messageOptions)) {
                            // Options are slash-separated: "Yes/No/Maybe" gives three options.
                            // Arrays.asList gives a fixed-size list, so options cannot be added or
                            // removed later.
                            List<String> options = Arrays.asList(dnLog.messageOptions.split("/"));
                            chatLogs.add(new ChatLog.OptionsMessage(logId, createdTimestamp, lastModifiedTimestamp,
                                    chatParticipant, dnLog.nick, dnLog.displayName, deliveryStatus, dnLog.msg, options));
                        } else {
                            chatLogs.add(new ChatLog.Message(logId, createdTimestamp, lastModifiedTimestamp,
                                    chatParticipant, dnLog.nick, dnLog.displayName, deliveryStatus, dnLog.msg));
                        }
                    }

                    break;
                case MEMBER_JOIN:
                    chatLogs.add(new ChatLog(logId, createdTimestamp, lastModifiedTimestamp,
                            ChatLog.Type.MEMBER_JOIN, chatParticipant, dnLog.nick, dnLog.displayName, deliveryStatus));
                    break;
                case MEMBER_LEAVE:
                    chatLogs.add(new ChatLog(logId, createdTimestamp, lastModifiedTimestamp,
                            ChatLog.Type.MEMBER_LEAVE, chatParticipant, dnLog.nick, dnLog.displayName, deliveryStatus));
                    break;
                default:
                    break;
            }
        }

        return chatLogs;
    }

    /**
     * A missing channel or chatting flag gives INIT, true gives ACTIVE and false gives CONFIG.
     */
    @NonNull
    /* package */
    static ChatPhase getChatPhase(@NonNull DnModels.LiveChat liveChat) {
        if (liveChat.getChannel() == null || liveChat.getChannel().isChatting() == null) {
            return ChatPhase.INIT;
        } else {
            if (liveChat.getChannel().isChatting()) {
                return ChatPhase.ACTIVE;
            } else {
                return ChatPhase.CONFIG;
            }
        }
    }

    /* package */
    @Nullable
    static Account convertAccount(@Nullable DnModels.LiveChat liveChat) {
        // Returns null without a live chat, account or status. Departments are converted even for
        // an offline account, and any status other than ONLINE becomes OFFLINE.
        if (liveChat == null) return null;

        if (liveChat.getAccount() == null
                || liveChat.getAccount().getStatus() == null) {
            return null;
        } else {
            DnModels.Account.Status accountStatus = liveChat.getAccount().getStatus();
            List<Department> departments = convertDepartments(liveChat.getDepartments());

            if (accountStatus == DnModels.Account.Status.ONLINE) {
                return new Account(AccountStatus.ONLINE, departments);
            } else {
                return new Account(AccountStatus.OFFLINE, departments);
            }
        }
    }

    /**
     * Converts every department and scans for the channel's department id; null when the channel,
     * its id, the department map or a match is missing.
     */
    @Nullable
    /* package */
    static Department currentDepartment(@NonNull DnModels.LiveChat liveChat) {
        // first, extracts current departmentId
        if (liveChat.getChannel() == null
                || liveChat.getChannel().getDepartmentId() == null) {
            return null;
        }
        long currentDepartmentId = liveChat.getChannel().getDepartmentId();

        if (liveChat.getDepartments() == null) {
            return null;
        }

        // convert all departments from dn models to public api models
        List<Department> departments = convertDepartments(liveChat.getDepartments());

        // iterate over all departments and return the one that we're currently in chat with
        for (Department department : departments) {
            if (department.getId() == currentDepartmentId) return department;
        }

        return null;
    }

    /**
     * The map key is used both as the result key and as the Agent id. With no agents, the returned
     * empty map is immutable.
     */
    @NonNull
    /* package */
    static Map<String, Agent> convertAgents(@NonNull DnModels.LiveChat liveChat) {
        if (liveChat.getAgents() == null || liveChat.getAgents().isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, DnModels.Agent> dnAgents = liveChat.getAgents();
        Map<String, Agent> agents = new HashMap<>(dnAgents.size());
        for (Map.Entry<String, DnModels.Agent> entry : dnAgents.entrySet()) {
            DnModels.Agent dnAgent = entry.getValue();
            String id = entry.getKey();
            String displayName = dnAgent.getDisplayName();

            if (StringUtils.hasLengthMany(id, displayName)) {// ignore all users without id or name
                agents.put(id, new Agent(id, displayName, dnAgent.getAvatarPath(), dnAgent.isTyping()));
            }
        }

        return agents;
    }

    /**
     * A missing chatting flag counts as not chatting.
     */
    static boolean isChatting(@NonNull DnModels.Channel channel) {
        return channel.isChatting() == null ? false : channel.isChatting();
    }

    /**
     * A missing queue position maps to ChatState.NO_QUEUE_POSITION.
     */
    static int queuePosition(@NonNull DnModels.Channel channel) {
        return channel.getQueuePosition() == null ? ChatState.NO_QUEUE_POSITION : channel.getQueuePosition();
    }

    /* package */
    static List<Department> convertDepartments(@Nullable Map<Long, DnModels.Department> dnDepartments) {
        // A null map gives an immutable empty list. Each key becomes the department id, and any
        // status other than ONLINE, null included, becomes OFFLINE.
        if (dnDepartments == null) return Collections.emptyList();

        List<Department> departments = new ArrayList<>(dnDepartments.size());
        for (Map.Entry<Long, DnModels.Department> entry : dnDepartments.entrySet()) {
            DnModels.Department dnDepartment = entry.getValue();
            DepartmentStatus departmentStatus = dnDepartment.getStatus() == DnModels.Department.Status.ONLINE
                    ? DepartmentStatus.ONLINE
                    : DepartmentStatus.OFFLINE;
            departments.add(new Department(entry.getKey(), dnDepartment.getName(), departmentStatus));
        }

        return departments;
    }

    /* package */
    @Nullable
    static ChatSettings chatSettings(@Nullable DnModels.LiveChat liveChat) {
        // Delegates to the Settings overload, so null also results when settings or file sending
        // are missing.
        return liveChat == null ? null : chatSettings(liveChat.getSettings());
    }

    /* package */
    @Nullable
    static ChatSettings chatSettings(@Nullable DnModels.Settings settings) {
        if (settings == null) return null;
        DnModels.FileSending fileSending = settings.getFileSending();
        if (fileSending == null) return null;

        // Allowed extensions arrive comma-separated and go into a set, so "png,jpg,png" yields two
        // entries.
        return new ChatSettings(
                fileSending.isEnabled(),
                new HashSet<>(StringUtils.fromCsv(fileSending.getAllowedExtensions())),
                fileSending.getMaxFileSizeLimit());
    }

    /* package */
    @Nullable
    static VisitorInfo visitorInfo(@Nullable DnModels.LiveChat liveChat) {
        if (liveChat == null) return null;
        DnModels.Profile profile = liveChat.getProfile();
        if (profile == null) return null;

        return VisitorInfo.builder()
                .withName(profile.getDisplayName())
                .withEmail(profile.getEmail())
                .withPhoneNumber(profile.getPhone())
                .build();
    }

    /* package */
    static ChatParticipant chatParticipant(@Nullable String nick) {
        // The exact system and trigger nicks are checked before the contains test, since both
        // contain "agent" and would otherwise be classed as AGENT. Empty nicks, and nicks without
        // "agent" such as "visitor:42", count as the visitor.
        if (StringUtils.isEmpty(nick)) {
            return ChatParticipant.VISITOR;
        } else if (nick.equals("agent:system")) {
            return ChatParticipant.SYSTEM;
        } else if (nick.equals("agent:trigger")) {
            return ChatParticipant.TRIGGER;
        } else if (nick.contains("agent")) {
            return ChatParticipant.AGENT;
        } else {
            return ChatParticipant.VISITOR;
        }
    }

    /* package */
    static DeliveryStatus deliveryStatus(ChatParticipant chatParticipant, DnModels.ChatLog dnMessage) {
        // Only visitor entries can be undelivered; agent, system and trigger entries are always
        // reported as delivered.
        if (chatParticipant != ChatParticipant.VISITOR) {
            return DeliveryStatus.DELIVERED;
        }

        // A chat id is checked before the failed flag, so an entry with a chat id is delivered
        // even if marked failed.
        if (StringUtils.hasLength(dnMessage.chatId)) {
            return DeliveryStatus.DELIVERED;
        }

        if (ObjectUtils.equals(dnMessage.failed, true)) {
            return DeliveryStatus.FAILED_UNKNOWN_REASON;
        }

        // Only an explicit false clears the unverified flag; null or true falls through to
        // PENDING. Messages from DnUpdateModels.createChatMessage start unverified, so they stay
        // pending until a chat id appears or the flag turns false.
        if (ObjectUtils.equals(dnMessage.unverified, false)) {
            return DeliveryStatus.DELIVERED;
        }

        return DeliveryStatus.PENDING;
    }

    /**
     * When chatting is false, the log decides: a non-empty log means a chat happened and has
     * ENDED, an empty or missing log means the session is still CONFIGURING.
     */
    @NonNull
    /* package */
    static ChatSessionStatus chatStatus(@NonNull DnModels.Channel channel) {
        Boolean isChatting = channel.isChatting();

        if (isChatting == null) {
            return ChatSessionStatus.INITIALIZING;
        }

        if (isChatting) {
            return ChatSessionStatus.STARTED;
        }

        Map<String, DnModels.ChatLog> log = channel.getLog();
        if (log != null && !log.isEmpty()) {
            return ChatSessionStatus.ENDED;
        } else {
            return ChatSessionStatus.CONFIGURING;
        }
    }

    /**
     * Returns the first non-empty chatId in the log's iteration order, or null when the channel,
     * log or any such id is missing.
     */
    @Nullable
    /* package */
    static String getChatId(@NonNull DnModels.LiveChat liveChat) {
        if (liveChat.getChannel() == null ||
                liveChat.getChannel().getLog() == null) {
            return null;
        }
        Collection<DnModels.ChatLog> logs = liveChat.getChannel().getLog().values();

        if (CollectionUtils.isEmpty(logs)) {
            return null;
        }

        for (DnModels.ChatLog log : logs) {
            String chatId = log.chatId;
            if (StringUtils.hasLength(chatId)) {
                return chatId;
            }
        }

        return null;
    }

    /* package */
    static ChatLog.AttachmentMessage attachmentMessage(long timestamp, File file, DataStore dataStore, DeliveryStatus deliveryStatus) {
        // Nick and display name come from the stored profile, falling back to empty strings when
        // no profile is stored.
        DnModels.Profile profile = dataStore.getObservableProfile().getData();
        String nick = profile != null ? profile.getNick() : "";
        String displayName = profile != null ? profile.getDisplayName() : "";

        // The timestamp is the id and both times. The attachment has no metadata or URL yet, only
        // the local file, and its MIME type is guessed from the file extension.
        return new ChatLog.AttachmentMessage(
                String.valueOf(timestamp), timestamp, timestamp, ChatParticipant.VISITOR, nick, displayName, deliveryStatus,
                new Attachment(
                        null,
                        file.getName(),
                        MimeUtils.guessMimeTypeFromExtension(FileUtils.getFileExtension(file.getName())),
                        file.length(),
                        null,
                        file
                )
        );
    }

    /* package */
    static ChatLog.Message message(long timestamp, String message, DataStore dataStore, DeliveryStatus deliveryStatus) {
        // The id is the timestamp string, the same key DnUpdateModels.createChatMessage uses for
        // the log entry it writes for that timestamp.
        DnModels.Profile profile = dataStore.getObservableProfile().getData();
        String nick = profile != null ? profile.getNick() : "";
        String displayName = profile != null ? profile.getDisplayName() : "";
        return new ChatLog.Message(String.valueOf(timestamp), timestamp, timestamp,
                ChatParticipant.VISITOR, nick, displayName, deliveryStatus, message);
    }

    /* package */
    static boolean hasChatEnded(ChatState chatState, DnModels.Channel channel) {
        // True only when a prior state exists, chatting is explicitly false (null does not count)
        // and the previous status was STARTED, ENDING or ENDED; any other status gives false.
        if (chatState != null && ObjectUtils.equals(channel.isChatting(), false)) {
            switch (chatState.getChatSessionStatus()) {
                case STARTED:
                case ENDING:
                case ENDED:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
}
