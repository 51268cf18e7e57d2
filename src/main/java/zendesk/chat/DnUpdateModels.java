/*
 * Builds the updates the chat client writes to the live chat data tree, each a PathValue pairing a
 * path under root/livechat with a small value object. The value classes exist only to be
 * serialized by Gson: their keys carry a type suffix such as $string, $bool or $int, and each
 * holds just the fields one update sets. Profile changes share PATH_PROFILE and channel changes
 * PATH_CHANNEL, so several distinct objects target the same node.
 */
package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.zendesk.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* package */
final class DnUpdateModels {

    /**
     * Fixed-size lists from Arrays.asList, shared by every PathValue built from them.
     */
    private static final List<String> PATH_PAGE_PATH = Arrays.asList("root", "livechat", "session", "page_path");
    private static final List<String> PATH_CHAT_BUTTON = Arrays.asList("root", "livechat", "ui", "chat_button");

    private static final List<String> PATH_CHANNEL = Arrays.asList("root", "livechat", "channel");
    private static final List<String> PATH_TYPING = Arrays.asList("root", "livechat", "channel", "typing");
    private static final List<String> PATH_PROFILE = Arrays.asList("root", "livechat", "profile");
    private static final List<String> PATH_TAGS = Arrays.asList("root", "livechat", "channel", "tags");

    /**
     * A visitor message as written into the channel log, with its type fixed to chat.msg.
     */
    private static class ChatMessage {
        @SerializedName("msg$string")
        private final String msg;
        @SerializedName("type$string")
        private final String type = "chat.msg";
        @SerializedName("unverified$bool")
        private final boolean unverified;
        @SerializedName("timestamp$int")
        private final long timestamp;

        /* package */ ChatMessage(@NonNull String msg, long timestamp) {
            this.msg = msg;
            this.timestamp = timestamp;
            // New messages are always unverified; DnConverterUtils.deliveryStatus reports such
            // entries as PENDING until a chat id appears or the flag becomes false.
            this.unverified = true;
        }
    }

    /* package */
    static PathValue createChatMessage(
            long timestamp,
            @NonNull String message
    ) {
        // The timestamp string is both the first argument and the last path element: a message
        // sent at 1700 goes to root/livechat/channel/log/1700, the id DnConverterUtils.message
        // gives its local entry.
        return new PathValue(
                String.valueOf(timestamp),
                Arrays.asList("root", "livechat", "channel", "log", String.valueOf(timestamp)),
                new ChatMessage(message, timestamp)
        );
    }

    private static class VisitorActive {
        @SerializedName("active$int")
        private final long timestamp;

        private VisitorActive(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    @NonNull
    /* package */
    static PathValue createVisitorActive() {
        // The activity time is read from the system clock at call time, not passed in.
        long timestamp = Clock.SYSTEM_CLOCK.nowMillis();
        VisitorActive value = new VisitorActive(timestamp);

        return new PathValue(PATH_PROFILE, value);
    }

    private static class VisitorTypingStatus {
        @SerializedName("typing$bool")
        private boolean typing;

        private VisitorTypingStatus(boolean typingStatus) {
            this.typing = typingStatus;
        }
    }

    @NonNull
    /* package */
    static PathValue createVisitorTypingStatus(boolean value) {
        VisitorTypingStatus visitorTypingStatus = new VisitorTypingStatus(value);
        return new PathValue(PATH_TYPING, visitorTypingStatus);
    }

    private static class DepartmentPref {
        @SerializedName("department_id$int")
        private final Long departmentId;

        /**
         * A null id is kept as is; the value object is built either way.
         */
        private DepartmentPref(@Nullable Long departmentId) {
            this.departmentId = departmentId;
        }
    }

    @NonNull
    /* package */
    static PathValue createDepartmentPref(@Nullable Long departmentId) {
        DepartmentPref departmentPref = new DepartmentPref(departmentId);
        return new PathValue(PATH_PROFILE, departmentPref);
    }

    private static class Chatting {
        @SerializedName("chatting$bool")
        private final boolean chatting;

        private Chatting(boolean chatting) {
            this.chatting = chatting;
        }
    }

    @NonNull
    /* package */
    static PathValue createEndChatFlag() {
        // Ending a chat is expressed by writing chatting as false on the channel node.
        Chatting chatting = new Chatting(false);
        return new PathValue(PATH_CHANNEL, chatting);
    }

    private static class VisitorInfoUpdate {
        @SerializedName("display_name$string")
        private final String displayName;
        @SerializedName("email$string")
        private final String email;
        @SerializedName("phone$string")
        private final String phone;

        private VisitorInfoUpdate(@NonNull String displayName,
                                  @NonNull String email,
                                  @NonNull String phoneNumber) {
            this.displayName = displayName;
            this.email = email;
            this.phone = phoneNumber;
        }
    }

    @NonNull
    /* package */
    static PathValue createVisitorInfoUpdate(@NonNull VisitorInfo visitorInfo) {
        // All three fields are sent together, so the update carries each one even when only one
        // changed.
        VisitorInfoUpdate profileUpdate = new VisitorInfoUpdate(
                visitorInfo.getName(), visitorInfo.getEmail(), visitorInfo.getPhoneNumber());
        return new PathValue(PATH_PROFILE, profileUpdate);
    }

    private static class RequestChat {
        /**
         * Always true; the request is just this flag under the chat button path.
         */
        @SerializedName("button_clicked$bool")
        private final boolean buttonClicked = true;
    }

    /* package */
    static PathValue createRequestChat() {
        RequestChat requestChat = new RequestChat();
        return new PathValue(PATH_CHAT_BUTTON, requestChat);
    }

    private static class PushToken {
        @SerializedName("pt$string")
        private final String pushToken;

        private PushToken(String pushToken) {
            this.pushToken = pushToken;
        }
    }

    /* package */
    static PathValue createPushTokenUpdate(String token) {
        return new PathValue(PATH_PROFILE, new PushToken(token));
    }

    private static class VisitorPathUpdate {
        @SerializedName("title$string")
        private final String title;
        @SerializedName("url$string")
        private final String url;

        private VisitorPathUpdate(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    /* package */
    static PathValue createVisitorPathUpdate(VisitorPath visitorPath) {
        return new PathValue(PATH_PAGE_PATH, new VisitorPathUpdate(visitorPath.getTitle(), visitorPath.getUrl()));
    }

    /* package */
    static PathValue createVisitorTags(List<String> tags) {
        return new PathValue(PATH_TAGS, new Tags.NewTags(tags));
    }

    /* package */
    static PathValue removeVisitorTags(List<String> tags) {
        return new PathValue(PATH_TAGS, new Tags.RemoveTags(tags));
    }

    /**
     * Tag updates go to the channel's tags node; the subclass picks whether the list is sent under
     * added or removed. The empty base only groups them.
     */
    private static class Tags {
        private static class NewTags extends Tags {
            @SerializedName("added$string")
            private final List<String> tags;

            NewTags(List<String> tags) {
                this.tags = tags;
            }
        }

        private static class RemoveTags extends Tags {
            @SerializedName("removed$string")
            private final List<String> tags;

            RemoveTags(List<String> tags) {
                this.tags = tags;
            }
        }
    }

    /* package */
    static PathValue setNotes(String notes) {
        return new PathValue(PATH_PROFILE, new Notes.SetNotes(notes));
    }

    /* package */
    static PathValue appendNotes(String notes) {
        return new PathValue(PATH_PROFILE, new Notes.AppendNotes(notes));
    }

    /**
     * Same pattern for profile notes: SetNotes writes the notes key, AppendNotes the notes_append
     * key.
     */
    private static class Notes {
        private static class SetNotes extends Notes {
            @SerializedName("notes$string")
            private final String notes;

            SetNotes(String notes) {
                this.notes = notes;
            }
        }

        private static class AppendNotes extends Notes {
            @SerializedName("notes_append$string")
            private final String notes;

            AppendNotes(String notes) {
                this.notes = notes;
            }
        }
    }

    private static class Field {
        @SerializedName("name$string")
        private final String name;
        @SerializedName("value$string")
        private final String value;

        private Field(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /* package */
    static PathValue offlineForm(OfflineForm offlineForm) {
        VisitorInfo visitorInfo = offlineForm.getVisitorInfo();
        String message = offlineForm.getMessage();
        Long departmentId = offlineForm.getDepartmentId();
        String departmentName = offlineForm.getDepartmentName();

        // The message is always the first field; name, email and phone follow only when non-empty,
        // so a message plus an email yields two fields.
        List<Field> formFields = new ArrayList<>();
        formFields.add(new Field("message", message));
        if (visitorInfo != null) {
            if (StringUtils.hasLength(visitorInfo.getName())) {
                formFields.add(new Field("name", visitorInfo.getName()));
            }

            if (StringUtils.hasLength(visitorInfo.getEmail())) {
                formFields.add(new Field("email", visitorInfo.getEmail()));
            }

            if (StringUtils.hasLength(visitorInfo.getPhoneNumber())) {
                formFields.add(new Field("phone", visitorInfo.getPhoneNumber()));
            }
        }
        // An id takes precedence over a name, and both go under department_id: with id null and
        // name Sales the value is Sales; with id 7 it is "7" and the name is ignored.
        if (departmentId != null) {
            formFields.add(new Field("department_id", String.valueOf(departmentId)));
        } else if (StringUtils.hasLength(departmentName)) {
            formFields.add(new Field("department_id", departmentName));
        }

        // Unlike the other updates, the value here is a list of name and value fields, not a
        // single object.
        return new PathValue(Arrays.asList("root", "livechat", "settings", "forms", "offline_form", "form_submitted"), formFields);
    }

    private static class ChatRatingValue {
        @SerializedName("rating$string")
        private final ChatRating chatRating;

        private ChatRatingValue(ChatRating chatRating) {
            this.chatRating = chatRating;
        }
    }

    /* package */
    static PathValue chatRating(ChatRating chatRating) {
        // Rating, comment and transcript email are separate writes to the channel node, one key
        // each.
        return new PathValue(PATH_CHANNEL, new ChatRatingValue(chatRating));
    }

    private static class ChatCommentValue {
        @SerializedName("comment$string")
        private final String chatComment;

        private ChatCommentValue(String chatComment) {
            this.chatComment = chatComment;
        }
    }

    /* package */
    static PathValue chatComment(String chatComment) {
        return new PathValue(PATH_CHANNEL, new ChatCommentValue(chatComment));
    }

    private static class ChatTranscriptValue {
        @SerializedName("email_transcript$string")
        private final String transcriptEmail;

        public ChatTranscriptValue(String transcriptEmail) {
            this.transcriptEmail = transcriptEmail;
        }
    }

    /* package */
    static PathValue chatTranscript(String transcriptEmail) {
        return new PathValue(PATH_CHANNEL, new ChatTranscriptValue(transcriptEmail));
    }
}
