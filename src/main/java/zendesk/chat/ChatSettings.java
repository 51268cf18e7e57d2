/*
 * Holds file-sending settings: whether sending is enabled, the allowed file types and the maximum
 * file size. The constructor keeps the given set as is. Reads of the set return a copy, and
 * equality and hash cover all three fields.
 */
package zendesk.chat;

import java.util.HashSet;
import java.util.Set;

public class ChatSettings {

    private final boolean fileSendingEnabled;
    private final Set<String> allowedFileTypes;
    private final long maxFileSize;

    ChatSettings(boolean fileSendingEnabled, Set<String> allowedFileTypes, long maxFileSize) {
        this.fileSendingEnabled = fileSendingEnabled;
        this.allowedFileTypes = allowedFileTypes;
        this.maxFileSize = maxFileSize;
    }

    public boolean isFileSendingEnabled() {
        return fileSendingEnabled;
    }

    public Set<String> getAllowedFileTypes() {
        // Returns a fresh HashSet on each call, so callers can change the result without affecting
        // these settings. A null stored set would throw here, since HashSet's copy constructor
        // rejects null.
        return new HashSet<>(allowedFileTypes);
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatSettings that = (ChatSettings) o;

        if (fileSendingEnabled != that.fileSendingEnabled) return false;
        if (maxFileSize != that.maxFileSize) return false;
        // Set.equals ignores order and compares contents, so the same types added in any order
        // count as equal.
        return allowedFileTypes != null ? allowedFileTypes.equals(that.allowedFileTypes) : that.allowedFileTypes == null;

    }

    @Override
    public int hashCode() {
        int result = (fileSendingEnabled ? 1 : 0);
        result = 31 * result + (allowedFileTypes != null ? allowedFileTypes.hashCode() : 0);
        // Folds the 64-bit size into 32 bits by XORing its high and low halves. For a size of
        // 1048576 the high half is 0, so the value is unchanged.
        result = 31 * result + (int) (maxFileSize ^ (maxFileSize >>> 32));
        return result;
    }
}
