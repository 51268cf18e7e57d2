package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import com.zendesk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The high level chat state of a session.
 */
public class ChatState {

    /**
     * Sentinel that getQueuePosition returns when the chat is not queued; refreshState also uses
     * it for a state built before any remote update.
     */
    public static final int NO_QUEUE_POSITION = -1;

    /**
     * Will be null until Zopim responds with a chat session id.
     */
    private final String chatId;

    /**
     * A list of {@link ChatLog} that show the conversation so far and represents messages and
     * attachments
     */
    private final List<ChatLog> chatLogs;

    /**
     * All agents who have participated in this chat, keyed by nick.
     */
    private final Map<String, Agent> agentsByNick;

    /**
     * Indicates that there are other chats ahead of this one before it can connect.
     */
    private final int queuePosition;

    /**
     * Indicates that the agent has accepted the chat and is now mutually participating in it.
     */
    private final boolean isChatting;

    private final ChatSessionStatus chatSessionStatus;

    private final ChatRating chatRating;

    @Nullable
    private final String chatComment;

    private final Department department;



    /**
     * Retro fit a new state with a different status.
     *
     * @param chatState previous state.
     * @param chatSessionStatus replacement status.
     * @return new chat state.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Nullable
    public static ChatState rebuildWithChatStatus(@Nullable ChatState chatState, @NonNull ChatSessionStatus chatSessionStatus) {
        // A null previous state gives a null result, so a store with no state yet still has none
        // after a status change.
        if (chatState == null) {
            return null;
        } else {
            // Every field except the session status is carried over from the previous state.
            return new ChatState(
                    chatState.getChatId(),
                    chatState.getChatLogs(),
                    chatState.getAgentsByNick(),
                    chatState.getQueuePosition(),
                    chatState.isChatting(),
                    chatSessionStatus,
                    chatState.getChatRating(),
                    chatState.getChatComment(),
                    chatState.getDepartment());
        }
    }

    /**
     * The list and map are stored as given, not copied, so later changes to them by the caller
     * show through this state.
     */
    ChatState(@Nullable String chatId, @NonNull List<ChatLog> chatLogs, @NonNull Map<String, Agent> agentsByNick, int queuePosition, boolean isChatting, @NonNull ChatSessionStatus chatSessionStatus, @Nullable ChatRating chatRating, @Nullable String chatComment, @Nullable Department department) {
        this.chatId = chatId;
        this.chatLogs = chatLogs;
        this.agentsByNick = agentsByNick;
        this.queuePosition = queuePosition;
        this.isChatting = isChatting;
        this.chatSessionStatus = chatSessionStatus;
        this.chatRating = chatRating;
        this.chatComment = chatComment;
        this.department = department;
    }

    /**
     * Will be null until a chat id is established with Zopim.
     * @return may be null if a chat id has not yet been established
     */
    @Nullable
    public String getChatId() {
        return chatId;
    }

    /**
     * Get the chat logs
     * @return list of chat logs
     */
    @NonNull
    public List<ChatLog> getChatLogs() {
        return CollectionUtils.unmodifiableList(chatLogs);
    }

    @NonNull
    public List<Agent> getAgents() {
        // A new list on every call, so changing it never touches the map; its order follows the
        // map's iteration order.
        return new ArrayList<>(agentsByNick.values());
    }

    /**
     * Package-private and returns the map itself, so a rebuilt state can carry the same agents
     * over.
     */
    @NonNull
    Map<String, Agent> getAgentsByNick() {
        return agentsByNick;
    }

    /**
     * Null when no agent with this nick is in the map.
     */
    @Nullable
    public Agent getAgentByNick(@NonNull String nick) {
        return agentsByNick.get(nick);
    }

    /**
     * Indicates that there are other chats ahead of this one before it can connect.
     * @return a positive integer indicating the position in the queue or
     *         {@value ChatState#NO_QUEUE_POSITION} if this chat is not queued.
     */
    public int getQueuePosition() {
        return queuePosition;
    }

    /**
     * Indicates that the agent has accepted the chat and is now connected to the visitor.
     * @return true if the agent is connected, otherwise false.
     */
    public boolean isChatting() {
        return isChatting;
    }

    @NonNull
    public ChatSessionStatus getChatSessionStatus() {
        return chatSessionStatus;
    }

    @Nullable
    public ChatRating getChatRating() {
        return chatRating;
    }

    @Nullable
    public String getChatComment() {
        return chatComment;
    }

    @Nullable
    public Department getDepartment() {
        return department;
    }

    /**
     * Compares all nine fields; chatId, chatComment and department may be null and are compared
     * null-safely.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatState chatState = (ChatState) o;

        if (queuePosition != chatState.queuePosition) return false;
        if (isChatting != chatState.isChatting) return false;
        if (chatId != null ? !chatId.equals(chatState.chatId) : chatState.chatId != null)
            return false;
        if (!chatLogs.equals(chatState.chatLogs)) return false;
        if (!agentsByNick.equals(chatState.agentsByNick)) return false;
        if (chatSessionStatus != chatState.chatSessionStatus) return false;
        if (chatRating != chatState.chatRating) return false;
        if (chatComment != null ? !chatComment.equals(chatState.chatComment) : chatState.chatComment != null)
            return false;
        return department != null ? department.equals(chatState.department) : chatState.department == null;

    }

    /**
     * Must use the same fields as equals so that equal states hash equally. A null field counts as
     * 0, and each field is folded in as 31 * result + hash. For example, with a null chatId the
     * result starts at 0, so the first step gives chatLogs.hashCode().
     */
    @Override
    public int hashCode() {
        int result = chatId != null ? chatId.hashCode() : 0;
        result = 31 * result + chatLogs.hashCode();
        result = 31 * result + agentsByNick.hashCode();
        result = 31 * result + queuePosition;
        result = 31 * result + (isChatting ? 1 : 0);
        result = 31 * result + chatSessionStatus.hashCode();
        result = 31 * result + (chatRating != null ? chatRating.hashCode() : 0);
        result = 31 * result + (chatComment != null ? chatComment.hashCode() : 0);
        result = 31 * result + (department != null ? department.hashCode() : 0);
        return result;
    }

}
