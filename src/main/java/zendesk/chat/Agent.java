/*
 * Immutable value for one agent: nick, display name, optional avatar path and typing flag. The
 * constructor is package-private and checks nothing. equals and hashCode call methods on nick and
 * displayName directly, so a null in either would throw there. The avatar path is the only field
 * compared in a null-safe way.
 */
package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class Agent {

    private final String nick;
    private final String displayName;
    private final String avatarPath;
    private final boolean isTyping;

    Agent(
            @NonNull String nick,
            @NonNull String displayName,
            @Nullable String avatarPath,
            boolean isTyping
    ) {
        this.nick = nick;
        this.displayName = displayName;
        this.avatarPath = avatarPath;
        this.isTyping = isTyping;
    }

    @NonNull
    public String getNick() {
        return nick;
    }

    @NonNull
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getAvatarPath() {
        return avatarPath;
    }

    public boolean isTyping() {
        return isTyping;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Agent agent = (Agent) o;

        if (isTyping != agent.isTyping) return false;
        if (!nick.equals(agent.nick)) return false;
        if (!displayName.equals(agent.displayName)) return false;
        // Null-safe comparison: two agents that both lack an avatar path count as equal on this
        // field.
        return avatarPath != null ? avatarPath.equals(agent.avatarPath) : agent.avatarPath == null;

    }

    @Override
    public int hashCode() {
        // Uses a 31-multiplier hash over the same four fields as equals, so equal agents hash
        // alike. A null avatar adds 0 and typing adds 1 or 0.
        int result = nick.hashCode();
        result = 31 * result + displayName.hashCode();
        result = 31 * result + (avatarPath != null ? avatarPath.hashCode() : 0);
        result = 31 * result + (isTyping ? 1 : 0);
        return result;
    }
}
