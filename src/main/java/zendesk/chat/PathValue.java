/*
 * Carries one write to the data node: an id, the path segments and a value that may be null, all
 * fixed at construction and read back through getters.
 */
package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.UUID;

/**
 * A value written to a path of the data node. The id names the write, and the server's answer
 * names it back.
 */
class PathValue {

    private final String id;
    private final List<String> path;
    private final Object value;

    PathValue(@NonNull String id, @NonNull List<String> path, @Nullable Object value) {
        this.id = id;
        this.path = path;
        this.value = value;
    }

    /**
     * A write that no caller looks up by id gets a random one, unique among those in flight.
     */
    PathValue(@NonNull List<String> path, @Nullable Object value) {
        // The id is a random UUID string, so two writes built this way will not share an id in
        // practice.
        this(UUID.randomUUID().toString(), path, value);
    }

    @NonNull
    String getId() {
        return id;
    }

    @NonNull
    List<String> getPath() {
        return path;
    }

    @Nullable
    Object getValue() {
        return value;
    }
}
