/*
 * Models one entry in a chat transcript. The base record holds id, creation and modification
 * timestamps, entry type, sender role, optional sender names and delivery status. Subclasses for
 * text messages, attachments, option prompts, ratings and comments each add their payload and pass
 * a fixed Type to the base. MEMBER_JOIN, MEMBER_LEAVE and RATING_REQUEST have no dedicated
 * subclass among these. Equality is value-based and class-exact, and CREATED_TIMESTAMP_COMPARATOR
 * orders logs by creation time.
 */
package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Comparator;
import java.util.List;

public class ChatLog {

    /**
     * Sorts ascending by creation time: logs created at 1000 and 2000 give a negative result, so
     * the 1000 log comes first. Long.compare avoids the overflow that subtracting two longs could
     * cause. Equal creation times compare as 0, so their order then depends on the sort being
     * stable.
     */
    public static Comparator<ChatLog> CREATED_TIMESTAMP_COMPARATOR = new Comparator<ChatLog>() {
        @Override
        public int compare(ChatLog firstLog, ChatLog secondLog) {
            return Long.compare(firstLog.getCreatedTimestamp(), secondLog.getCreatedTimestamp());
        }
    };

    /**
     * Kind of entry. Each subclass below hard-codes its constant in its super call, so a subclass
     * instance's type always matches its class.
     */
    public enum Type {
        MESSAGE,
        ATTACHMENT_MESSAGE,
        OPTIONS_MESSAGE,
        MEMBER_JOIN,
        MEMBER_LEAVE,
        RATING_REQUEST,
        RATING,
        COMMENT
    }

    private final String id;
    private final long createdTimestamp;
    private final long lastModifiedTimestamp;

    /**
     * The getters declare type, participant and delivery status non-null and the two names
     * nullable, but the constructor enforces none of this.
     */
    private final Type type;
    private final ChatParticipant chatParticipant;
    private final String nick;
    private final String displayName;
    private final DeliveryStatus deliveryStatus;

    ChatLog(String id,
            long createdTimestamp,
            long lastModifiedTimestamp,
            Type type,
            ChatParticipant chatParticipant,
            String nick,
            String displayName,
            DeliveryStatus deliveryStatus) {
        this.id = id;
        this.createdTimestamp = createdTimestamp;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.type = type;
        this.chatParticipant = chatParticipant;
        this.nick = nick;
        this.displayName = displayName;
        this.deliveryStatus = deliveryStatus;
    }

    public String getId() {
        return id;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }


    @NonNull
    public Type getType() {
        return type;
    }

    @NonNull
    public ChatParticipant getChatParticipant() {
        return chatParticipant;
    }

    @Nullable
    public String getNick() {
        return nick;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    @NonNull
    public DeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    /**
     * Uses getClass() rather than instanceof, so a plain ChatLog never equals a subclass instance
     * with identical base fields. The subclasses keep this symmetric by calling this method first.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ChatLog chatLog = (ChatLog) o;

        // Primitive timestamps are compared first as a cheap early exit, before the string checks.
        if (createdTimestamp != chatLog.createdTimestamp) return false;
        if (lastModifiedTimestamp != chatLog.lastModifiedTimestamp) return false;
        if (id != null ? !id.equals(chatLog.id) : chatLog.id != null) return false;
        if (type != chatLog.type) return false;
        // Enum fields are compared by identity, which is exact for enum constants and also handles
        // null on either side.
        if (chatParticipant != chatLog.chatParticipant) return false;
        if (nick != null ? !nick.equals(chatLog.nick) : chatLog.nick != null) return false;
        if (displayName != null ? !displayName.equals(chatLog.displayName) : chatLog.displayName != null)
            return false;
        return deliveryStatus == chatLog.deliveryStatus;

    }

    @Override
    public int hashCode() {
        // Every field is null-guarded here, matching the null-tolerant comparisons in equals, so
        // hashing never throws even if the constructor received nulls.
        int result = id != null ? id.hashCode() : 0;
        // Folds each 64-bit timestamp into 32 bits by XORing its high and low halves, as
        // Long.hashCode does. For example, 0x100000001 gives 0x100000000, which casts to 0.
        result = 31 * result + (int) (createdTimestamp ^ (createdTimestamp >>> 32));
        result = 31 * result + (int) (lastModifiedTimestamp ^ (lastModifiedTimestamp >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (chatParticipant != null ? chatParticipant.hashCode() : 0);
        result = 31 * result + (nick != null ? nick.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (deliveryStatus != null ? deliveryStatus.hashCode() : 0);
        return result;
    }

    /**
     * Plain text entry. The message body is added to equality and hash on top of the base fields.
     */
    public static class Message extends ChatLog {

        private final String message;

        Message(String id,
                long createdTimestamp,
                long lastModifiedTimestamp,
                ChatParticipant chatParticipant,
                String nick,
                String displayName,
                DeliveryStatus deliveryStatus,
                String message) {
            // Type is fixed to MESSAGE, so callers cannot build a Message with another type.
            super(id, createdTimestamp, lastModifiedTimestamp, Type.MESSAGE, chatParticipant, nick, displayName, deliveryStatus);
            this.message = message;
        }

        @NonNull
        public String getMessage() {
            return message;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // super.equals compares all base fields, type included, before the subclass compares
            // its own payload.
            if (!super.equals(o)) return false;

            ChatLog.Message that = (ChatLog.Message) o;

            return message != null ? message.equals(that.message) : that.message == null;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (message != null ? message.hashCode() : 0);
            return result;
        }
    }

    /**
     * Entry carrying a file attachment. Equality and hash defer to Attachment's own equals and
     * hashCode.
     */
    public static class AttachmentMessage extends ChatLog {

        private final Attachment attachment;

        AttachmentMessage(String id,
                          long createdTimestamp,
                          long lastModifiedTimestamp,
                          ChatParticipant chatParticipant,
                          String nick,
                          String displayName,
                          DeliveryStatus deliveryStatus,
                          Attachment attachment) {
            // Type is fixed to ATTACHMENT_MESSAGE.
            super(id, createdTimestamp, lastModifiedTimestamp, Type.ATTACHMENT_MESSAGE, chatParticipant,
                    nick, displayName, deliveryStatus);
            this.attachment = attachment;
        }

        @NonNull
        public Attachment getAttachment() {
            return attachment;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            final AttachmentMessage that = (AttachmentMessage) o;

            return attachment != null ? attachment.equals(that.attachment) : that.attachment == null;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (attachment != null ? attachment.hashCode() : 0);
            return result;
        }
    }

    /**
     * Entry holding a question text and an ordered list of option strings. Neither is marked
     * nullable or non-null, and both are compared null-safely.
     */
    public static class OptionsMessage extends ChatLog {

        private final String messageQuestion;
        private final List<String> messageOptions;

        OptionsMessage(String id,
                       long createdTimestamp,
                       long lastModifiedTimestamp,
                       ChatParticipant chatParticipant,
                       String nick,
                       String displayName,
                       DeliveryStatus deliveryStatus,
                       String messageQuestion,
                       List<String> messageOptions) {
            super(id, createdTimestamp, lastModifiedTimestamp, Type.OPTIONS_MESSAGE, chatParticipant,
                    nick, displayName, deliveryStatus);
            this.messageQuestion = messageQuestion;
            // The list is stored as passed, and getMessageOptions returns that same reference. A
            // change made through either reference shows up in this log's equality and hash.
            this.messageOptions = messageOptions;
        }

        public String getMessageQuestion() {
            return messageQuestion;
        }

        public List<String> getMessageOptions() {
            return messageOptions;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            ChatLog.OptionsMessage that = (ChatLog.OptionsMessage) o;

            if (messageQuestion != null ? !messageQuestion.equals(that.messageQuestion) : that.messageQuestion != null)
                return false;
            // List.equals compares elements pairwise in order, so ["a","b"] and ["b","a"] make two
            // otherwise identical logs unequal.
            return messageOptions != null ? messageOptions.equals(that.messageOptions) : that.messageOptions == null;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (messageQuestion != null ? messageQuestion.hashCode() : 0);
            result = 31 * result + (messageOptions != null ? messageOptions.hashCode() : 0);
            return result;
        }
    }

    /**
     * Rating entry holding two ChatRating values. chatRating is marked nullable and newChatRating
     * non-null, and both enter equality and hash.
     */
    public static class Rating extends ChatLog {

        private final ChatRating chatRating;
        private final ChatRating newChatRating;

        Rating(String id,
               long createdTimestamp,
               long lastModifiedTimestamp,
               ChatParticipant chatParticipant,
               String nick,
               String displayName,
               DeliveryStatus deliveryStatus,
               ChatRating chatRating,
               ChatRating newChatRating) {
            super(id, createdTimestamp, lastModifiedTimestamp, Type.RATING, chatParticipant, nick, displayName, deliveryStatus);
            this.chatRating = chatRating;
            this.newChatRating = newChatRating;
        }

        @Nullable
        public ChatRating getChatRating() {
            return chatRating;
        }

        @NonNull
        public ChatRating getNewChatRating() {
            return newChatRating;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            ChatLog.Rating rating = (ChatLog.Rating) o;

            // ChatRating is an enum, so identity comparison is exact and handles null chatRating
            // on either side.
            if (chatRating != rating.chatRating) return false;
            return newChatRating == rating.newChatRating;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (chatRating != null ? chatRating.hashCode() : 0);
            result = 31 * result + (newChatRating != null ? newChatRating.hashCode() : 0);
            return result;
        }
    }

    /**
     * Comment entry holding two comment strings. chatComment is marked nullable and newChatComment
     * non-null.
     */
    public static class Comment extends ChatLog {

        private final String chatComment;
        private final String newChatComment;

        Comment(String id,
                long createdTimestamp,
                long lastModifiedTimestamp,
                ChatParticipant chatParticipant,
                String nick,
                String displayName,
                DeliveryStatus deliveryStatus,
                String chatComment,
                String newChatComment) {
            super(id, createdTimestamp, lastModifiedTimestamp, Type.COMMENT, chatParticipant, nick,
                    displayName, deliveryStatus);
            this.chatComment = chatComment;
            this.newChatComment = newChatComment;
        }

        @Nullable
        public String getChatComment() {
            return chatComment;
        }

        @NonNull
        public String getNewChatComment() {
            return newChatComment;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            ChatLog.Comment comment = (ChatLog.Comment) o;

            // Null-safe string comparison, so two comments that both lack chatComment still count
            // as equal on this field.
            if (chatComment != null ? !chatComment.equals(comment.chatComment) : comment.chatComment != null)
                return false;
            return newChatComment != null ? newChatComment.equals(comment.newChatComment) : comment.newChatComment == null;

        }

        @Override
        public int hashCode() {
            // Extends the base hash with both comment strings, each contributing 0 when null, so
            // equal comments hash alike.
            int result = super.hashCode();
            result = 31 * result + (chatComment != null ? chatComment.hashCode() : 0);
            result = 31 * result + (newChatComment != null ? newChatComment.hashCode() : 0);
            return result;
        }
    }
}
