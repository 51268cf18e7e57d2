/*
 * Checks how DeliveryStatus maps HTTP codes to failure statuses and back, which statuses count as
 * failed, and that MessageIdGenerator never hands out an id at or below the newest log timestamp
 * it has been shown.
 */
package zendesk.chat;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * DeliveryStatus and MessageIdGenerator.
 */
public class DeliveryStatusTest {

    @Test
    public void mapsStatusCodesAndTellsFailures() {
        assertEquals(DeliveryStatus.FAILED_FILE_SIZE_TOO_LARGE, DeliveryStatus.fromHttpStatusCode(413));
        assertEquals(DeliveryStatus.FAILED_UNKNOWN_REASON, DeliveryStatus.fromHttpStatusCode(404));
        assertEquals(598, DeliveryStatus.toErrorResponse(DeliveryStatus.FAILED_RESPONSE_TIMEOUT).getStatus());
        assertFalse(DeliveryStatus.hasFailed(DeliveryStatus.PENDING));
        assertFalse(DeliveryStatus.hasFailed(DeliveryStatus.DELIVERED));
        assertTrue(DeliveryStatus.hasFailed(DeliveryStatus.CANCELLED));
    }

    @Test
    public void messageIdsKeepRisingPastTheLatestLog() {
        MessageIdGenerator generator = new MessageIdGenerator();
        long first = generator.newId();
        // One minute past the first id, so the log's timestamp is ahead of the generator's last
        // id.
        long ahead = first + 60000;
        generator.update(new ChatState(null, Arrays.<ChatLog>asList(
                new ChatLog.Message("x", ahead, ahead, ChatParticipant.AGENT, "agent:a", "A", DeliveryStatus.DELIVERED, "hi")),
                Collections.<String, Agent>emptyMap(), ChatState.NO_QUEUE_POSITION, true, ChatSessionStatus.STARTED,
                null, null, null));

        // Once update has seen a log at ahead, ids continue from there one by one: with ahead =
        // first + 60000 the next calls give first + 60001 and then first + 60002.
        assertEquals(ahead + 1, generator.newId());
        assertEquals(ahead + 2, generator.newId());
    }
}
