/*
 * Gives Gson the shapes to read and write the data node's branches, and the fixed paths used to
 * reach them. A serialized name here takes precedence over the Gson naming policy. Wrapper types
 * such as Boolean and Long stay null when a key is missing, while primitive fields fall back to
 * false or 0. Enum constants map from wire strings, and a string not listed reads as null.
 */
package zendesk.chat;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Gson models of the data node's branches. Objects have plain keys, and leaves carry their type
 * after a dollar sign, such as msg$string or chatting$bool.
 */
final class DnModels {

    /**
     * These are fixed-size lists held statically and shared by every caller, so writing an element
     * changes it for all of them.
     */
    static final List<String> PATH_LIVE_CHAT = Arrays.asList("livechat");
    static final List<String> PATH_CHANNEL = Arrays.asList("livechat", "channel");
    /**
     * The last element is a leaf key, so it carries its type suffix.
     */
    static final List<String> PATH_CONNECTION_STATUS = Arrays.asList("connection", "status$string");

    private DnModels() {
    }

    static class LiveChat {
        @SerializedName("channel")
        private Channel channel;
        @SerializedName("account")
        private Account account;
        @SerializedName("agents")
        private Map<String, Agent> agents;
        @SerializedName("departments")
        private Map<Long, Department> departments;
        @SerializedName("profile")
        private Profile profile;
        @SerializedName("settings")
        private Settings settings;

        Channel getChannel() {
            return channel;
        }

        Account getAccount() {
            return account;
        }

        Map<String, Agent> getAgents() {
            return agents;
        }

        Map<Long, Department> getDepartments() {
            return departments;
        }

        Profile getProfile() {
            return profile;
        }

        Settings getSettings() {
            return settings;
        }
    }

    static class Channel {
        /**
         * Null until the service has said whether a chat runs.
         */
        @SerializedName("chatting$bool")
        private Boolean chatting;
        @SerializedName("log")
        private Map<String, ChatLog> log;
        /**
         * The Integer stays null when no queue position has been sent.
         */
        @SerializedName("queue_position$int")
        private Integer queuePosition;
        @SerializedName("rating$string")
        private ChatRating rating;
        @SerializedName("comment$string")
        private String comment;
        @SerializedName("department_id$int")
        private Long departmentId;

        Boolean isChatting() {
            return chatting;
        }

        Map<String, ChatLog> getLog() {
            return log;
        }

        Integer getQueuePosition() {
            return queuePosition;
        }

        ChatRating getRating() {
            return rating;
        }

        String getComment() {
            return comment;
        }

        Long getDepartmentId() {
            return departmentId;
        }
    }

    /**
     * One entry of the channel's log; the converters read its fields directly.
     */
    static class ChatLog {

        enum Type {
            @SerializedName("chat.msg")
            MESSAGE,
            @SerializedName("chat.memberjoin")
            MEMBER_JOIN,
            @SerializedName("chat.memberleave")
            MEMBER_LEAVE,
            @SerializedName("chat.request.rating")
            CHAT_REQUEST_RATING,
            @SerializedName("chat.rating")
            CHAT_RATING,
            @SerializedName("chat.comment")
            CHAT_COMMENT
        }

        @SerializedName("type$string")
        Type type;
        @SerializedName("message_id$string")
        String messageId;
        /**
         * A log entry with no timestamp reads as 0.
         */
        @SerializedName("timestamp$int")
        long timestamp;
        @SerializedName("nick$string")
        String nick;
        @SerializedName("display_name$string")
        String displayName;
        @SerializedName("msg$string")
        String msg;
        /**
         * Options separated by slashes, such as "Yes/No".
         */
        @SerializedName("options$string")
        String messageOptions;
        @SerializedName("rating$string")
        ChatRating rating;
        @SerializedName("new_rating$string")
        ChatRating newRating;
        @SerializedName("comment$string")
        String comment;
        @SerializedName("new_comment$string")
        String newComment;
        @SerializedName("attachment")
        Attachment attachment;
        @SerializedName("chat_id$string")
        String chatId;
        @SerializedName("failed$bool")
        Boolean failed;
        @SerializedName("unverified$bool")
        Boolean unverified;

        static class Attachment {
            @SerializedName("name$string")
            String name;
            @SerializedName("mime_type$string")
            String mimeType;
            /**
             * A missing size or image dimension reads as 0.
             */
            @SerializedName("size$int")
            long size;
            @SerializedName("url$string")
            String url;
            @SerializedName("metadata")
            Metadata metadata;

            static class Metadata {
                @SerializedName("width$int")
                int width;
                @SerializedName("height$int")
                int height;
            }
        }
    }

    static class Profile {
        @SerializedName("mid$string")
        private String machineId;
        @SerializedName("nick$string")
        private String nick;
        @SerializedName("display_name$string")
        private String displayName;
        @SerializedName("email$string")
        private String email;
        @SerializedName("phone$string")
        private String phone;

        String getMachineId() {
            return machineId;
        }

        String getNick() {
            return nick;
        }

        String getDisplayName() {
            return displayName;
        }

        String getEmail() {
            return email;
        }

        String getPhone() {
            return phone;
        }
    }

    static class Account {

        enum Status {
            @SerializedName("online")
            ONLINE,
            /**
             * Reading "away" gives OFFLINE too, while writing always gives "offline".
             */
            @SerializedName(value = "offline", alternate = {"away"})
            OFFLINE
        }

        @SerializedName("status$string")
        private Status status;

        Status getStatus() {
            return status;
        }
    }

    static class Department {

        enum Status {
            @SerializedName("online")
            ONLINE,
            /**
             * Departments map "away" to OFFLINE in the same way as the account status.
             */
            @SerializedName(value = "offline", alternate = {"away"})
            OFFLINE
        }

        @SerializedName("name$string")
        private String name;
        @SerializedName("status$string")
        private Status status;

        String getName() {
            return name;
        }

        Status getStatus() {
            return status;
        }
    }

    static class Agent {
        @SerializedName("display_name$string")
        private String displayName;
        @SerializedName("avatar_path$string")
        private String avatarPath;
        /**
         * A missing typing flag reads as false.
         */
        @SerializedName("typing$bool")
        private boolean typing;

        String getDisplayName() {
            return displayName;
        }

        String getAvatarPath() {
            return avatarPath;
        }

        boolean isTyping() {
            return typing;
        }
    }

    static class Settings {
        @SerializedName("file_sending")
        private FileSending fileSending;

        FileSending getFileSending() {
            return fileSending;
        }
    }

    static class FileSending {
        /**
         * A missing flag reads as false and a missing size limit reads as 0.
         */
        @SerializedName("enabled$bool")
        private boolean enabled;
        /**
         * Comma separated, such as "png,txt".
         */
        @SerializedName("allowed_extensions$string")
        private String allowedExtensions;
        @SerializedName("max_file_size$int")
        private long maxFileSizeLimit;

        boolean isEnabled() {
            return enabled;
        }

        String getAllowedExtensions() {
            return allowedExtensions;
        }

        long getMaxFileSizeLimit() {
            return maxFileSizeLimit;
        }
    }

    static class Connection {

        /**
         * This is the only status read here, so any other status string reads as null.
         */
        enum Status {
            /**
             * The service has attached the socket to the visitor's data.
             */
            @SerializedName("reattached")
            REATTACHED
        }
    }
}
