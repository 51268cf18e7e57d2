/*
 * Hands out strictly increasing millisecond ids from the system clock, and as a chat-state
 * observer raises its floor to the newest chat log's timestamp so new ids sort after it; both
 * methods lock the instance.
 */
package zendesk.chat;

import com.zendesk.logger.Logger;

import java.util.List;

class MessageIdGenerator implements Observer<ChatState> {

    private static final String LOG_TAG = "MessageIdGenerator";


    private final Clock clock;
    private long lastMillis;

    MessageIdGenerator() {
        clock = Clock.SYSTEM_CLOCK;
    }

    /**
     * Generates a timestamp & assures collisions are handled correctly
     * @return unique timestamp
     */
    synchronized long newId() {
        long newMillis = clock.nowMillis();
        if (newMillis <= lastMillis) {
            Logger.d(LOG_TAG, "Collision detected, regenerating id...");
            // A clock reading at or behind the last id is bumped past it: last 1000, clock 998
            // gives 1001.
            newMillis = lastMillis + 1L;
        }
        lastMillis = newMillis;

        return newMillis;
    }

    @Override
    public synchronized void update(ChatState chatState) {
        List<ChatLog> chatLogs = chatState.getChatLogs();
        if (chatLogs.isEmpty()) {
            return; //leave timestamp untouched.
        }
        long mostRecentTimestamp = chatLogs.get(chatLogs.size() - 1).getLastModifiedTimestamp();
        if (mostRecentTimestamp > lastMillis) {
            lastMillis = mostRecentTimestamp;
        }
    }

}
