/*
 * Reports delivery status for outgoing sends by matching their timestamp ids against the live chat
 * log. install creates a monitor and subscribes it to the live chat path of a DataNode, skipping
 * updates that lack a channel or log. Each log update is scanned, and every entry whose id has a
 * registered listener is mapped to a DeliveryStatus and passed to that listener. Listeners are
 * kept in a ConcurrentHashMap.
 */
package zendesk.chat;

import android.support.annotation.NonNull;

import com.zendesk.util.ObjectUtils;
import com.zendesk.util.StringUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the timestamp ids of sends in flight to listeners, fed by the live chat channel log. A
 * listener unregisters itself once it has a final status.
 */
class DeliveryStatusMonitor implements Observer<Map<String, DnModels.ChatLog>> {

    @NonNull
    static DeliveryStatusMonitor install(@NonNull DataNode dataNode) {
        final DeliveryStatusMonitor deliveryStatusMonitor = new DeliveryStatusMonitor();

        dataNode.observe(DnModels.PATH_LIVE_CHAT, DnModels.LiveChat.class, new Observer<DnModels.LiveChat>() {
            @Override
            public void update(DnModels.LiveChat data) {
                if (data == null || data.getChannel() == null || data.getChannel().getLog() == null) {
                    return;
                }
                deliveryStatusMonitor.update(data.getChannel().getLog());
            }
        });

        return deliveryStatusMonitor;
    }

    /**
     * Keys are the decimal string form of the timestamp id, which is the form logId is compared
     * against.
     */
    private final Map<String, Listener> listenerByTimestampId = new ConcurrentHashMap<>();

    @Override
    public void update(@NonNull Map<String, DnModels.ChatLog> data) {
        final Set<Map.Entry<String, DnModels.ChatLog>> entries = data.entrySet();
        for (Map.Entry<String, DnModels.ChatLog> entry : entries) {
            final String logId = logId(entry);
            // A listener is kept on a PENDING entry, so that it still hears the final status.
            if (listenerByTimestampId.containsKey(logId)) {
                listenerByTimestampId.get(logId).onDeliveryStatusChanged(deliveryStatus(entry.getValue()));
            }
        }
    }

    /**
     * Registering again for the same id replaces the earlier listener.
     */
    void registerListener(long timestampId, @NonNull Listener listener) {
        listenerByTimestampId.put(String.valueOf(timestampId), listener);
    }

    void unregisterListener(long timestampId) {
        listenerByTimestampId.remove(String.valueOf(timestampId));
    }

    @NonNull
    private static String logId(@NonNull Map.Entry<String, DnModels.ChatLog> logEntry) {
        DnModels.ChatLog log = logEntry.getValue();
        // An entry's own messageId takes precedence over its map key; for example, an entry keyed
        // "k" with messageId "42" is matched to a listener registered under 42.
        return log.messageId != null ? log.messageId : logEntry.getKey();
    }

    @NonNull
    private static DeliveryStatus deliveryStatus(@NonNull DnModels.ChatLog chatLog) {
        // The order of checks matters: a non-empty chatId means DELIVERED even if failed is set,
        // and failed == true wins over unverified. Only an explicit unverified == false counts as
        // delivered; null flags leave the status PENDING.
        if (StringUtils.hasLength(chatLog.chatId)) {
            return DeliveryStatus.DELIVERED;
        }

        if (ObjectUtils.equals(chatLog.failed, true)) {
            return DeliveryStatus.FAILED_UNKNOWN_REASON;
        }

        if (ObjectUtils.equals(chatLog.unverified, false)) {
            return DeliveryStatus.DELIVERED;
        }

        return DeliveryStatus.PENDING;
    }


    interface Listener {

        void onDeliveryStatusChanged(@NonNull DeliveryStatus status);
    }
}
