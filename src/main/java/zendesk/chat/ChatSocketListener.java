/*
 * Receives one socket connection's updates, state changes and transport failure, one call at a
 * time on the connection's executor.
 */
package zendesk.chat;

import android.support.annotation.NonNull;

import com.zendesk.service.ErrorResponse;

import java.util.List;

/**
 * Hears one socket connection, in the order in which its events arrived.
 */
interface ChatSocketListener {

    void onPathUpdateReceived(@NonNull List<PathUpdate> pathUpdates);

    /**
     * A state can arrive after getState already shows a later one, because states are delivered
     * through the event queue.
     */
    void onStateUpdate(@NonNull ChatSocketConnection.State state);

    /**
     * The transport failed; the connection is closed and reports nothing more.
     */
    void onError(@NonNull ErrorResponse error);
}
