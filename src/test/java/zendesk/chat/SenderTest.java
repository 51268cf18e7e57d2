/*
 * Drives both senders through a Connection whose send is overridden. The sent list and the
 * accepting flag are shared between that override and the tests, so a test can make the socket
 * refuse writes and see which ids went out. Connection status reaches the senders through the
 * DataStore's state machine, directly or through update. The last two tests run SendFileRequest
 * and SendMessageRequest with a DeliveryStatusMonitor installed on the same DataNode and record
 * what their callbacks receive.
 */
package zendesk.chat;

import com.google.gson.Gson;
import com.zendesk.service.ZendeskCallback;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.junit.Assert.assertEquals;
import static zendesk.chat.DataNodeTest.updates;

/**
 * PathValueSender and RequestSender: order, refusal, failing and cancelling what waits.
 */
public class SenderTest {

    private final DataNode dataNode = new DataNode(new Gson());
    private final DataStore dataStore = new DataStore(dataNode);
    /**
     * Both the senders and the session read the connection status from this state machine.
     */
    private final ConnectionStateMachine stateMachine = dataStore.getConnectionStateMachine();
    private final List<String> sent = new ArrayList<>();
    private boolean accepting = true;
    private final List<DeliveryStatus> statuses = new ArrayList<>();
    /**
     * Records every status; the request tests pass it in both callback places, so each call shows
     * up.
     */
    private final CompletionCallback<DeliveryStatus> completion = new CompletionCallback<DeliveryStatus>() {
        @Override
        public void onCompleted(DeliveryStatus status) {
            statuses.add(status);
        }
    };

    /**
     * A connection whose socket takes writes while accepting is set.
     */
    private final Connection connection = new Connection(dataNode, null, null, new NetworkConnectivity(), null,
            stateMachine, Collections.<Observer<ChatSocketConnection.State>>emptySet()) {
        @Override
        boolean send(PathValue pathValue, ZendeskCallback<PathValue> callback) {
            // Records the id only when accepted, and returns false to report a refusal.
            if (accepting) {
                sent.add(pathValue.getId());
            }
            return accepting;
        }
    };

    @Test
    public void holdsWritesUntilConnectedAndKeepsARefusedOneFirst() {
        PathValueSender sender = new PathValueSender(connection);
        sender.enqueue(new PathValue("1", Arrays.asList("root"), null), null);
        sender.enqueue(new PathValue("2", Arrays.asList("root"), null), null);
        // Nothing goes out before the status is CONNECTED.
        assertEquals(0, sent.size());

        // The first CONNECTED meets a refusing socket, so "1" stays at the head; the second
        // CONNECTED sends both, in order.
        accepting = false;
        sender.update(ConnectionStatus.CONNECTED);
        accepting = true;
        sender.update(ConnectionStatus.CONNECTED);
        assertEquals(Arrays.asList("1", "2"), sent);
    }

    @Test
    public void failsWaitingWritesWhenTheConnectionFails() {
        PathValueSender sender = new PathValueSender(connection);
        StandInTest.Result<PathValue> waiting = new StandInTest.Result<>();
        sender.enqueue(new PathValue("1", Arrays.asList("root"), null), waiting);

        sender.update(ConnectionStatus.FAILED);

        // The waiting callback fails with this reason, and the write is dropped, so a later
        // CONNECTED sends nothing.
        assertEquals("connectionStatus == FAILED", waiting.error().getReason());
        sender.update(ConnectionStatus.CONNECTED);
        assertEquals(0, sent.size());
    }

    @Test
    public void runsOneRequestAtATimeAndCancelsTheRestOnAFailure() {
        RequestSender sender = requestSender();
        FakeRequest first = new FakeRequest();
        FakeRequest second = new FakeRequest();
        FakeRequest third = new FakeRequest();
        sender.enqueue(first);
        sender.enqueue(second);
        sender.enqueue(third);
        // Only the first request executes, and the other two wait.
        assertEquals(Arrays.asList("executed", "", ""), Arrays.asList(first.events, second.events, third.events));

        // A DELIVERED completion starts the next request.
        sender.onCompleted(DeliveryStatus.DELIVERED);
        assertEquals("executed", second.events);
        // A failed completion cancels every request still waiting.
        sender.onCompleted(DeliveryStatus.FAILED_RESPONSE_TIMEOUT);
        assertEquals("cancelled", third.events);

        // The queue is then empty, so a new request runs at once.
        FakeRequest fourth = new FakeRequest();
        sender.enqueue(fourth);
        assertEquals("executed", fourth.events);
    }

    @Test
    public void runsARequestQueuedWhileTheLastOneCompletes() throws Exception {
        final RequestSender sender = requestSender();
        final FakeRequest late = new FakeRequest();
        // The queue lets another thread's enqueue in right after the completion finds it empty.
        Field queue = RequestSender.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        // Swaps the private queue for one whose isEmpty enqueues late the first time it reports
        // empty, which makes that race happen every time.
        queue.set(sender, new ConcurrentLinkedQueue<Request>() {
            @Override
            public boolean isEmpty() {
                boolean empty = super.isEmpty();
                if (empty && late.events.isEmpty()) {
                    late.events = "queued";
                    sender.enqueue(late);
                }
                return empty;
            }
        });
        // This request executes at once and is completed below.
        sender.enqueue(new FakeRequest());

        sender.onCompleted(DeliveryStatus.DELIVERED);

        // "queued" followed by "executed" shows that late ran instead of being stranded in the
        // queue.
        assertEquals("queuedexecuted", late.events);
    }

    @Test
    public void cancelsRequestsWhileTheConnectionIsLost() {
        PathValueSender pathValueSender = new PathValueSender(connection);
        RequestSender sender = new RequestSender(dataNode, pathValueSender, null, stateMachine);
        // The session registers the sender for the connection's status.
        new DefaultChatSession(dataStore, connection, new LinkedList<Runnable>(), pathValueSender, sender,
                new MessageIdGenerator());
        FakeRequest running = new FakeRequest();
        FakeRequest waiting = new FakeRequest();
        sender.enqueue(running);
        sender.enqueue(waiting);

        // Losing the connection cancels the waiting request, while the running one has already
        // executed and is left alone.
        stateMachine.setData(ConnectionStatus.UNREACHABLE);
        assertEquals("executed", running.events);
        assertEquals("cancelled", waiting.events);

        // After the running one completes, a new request is still cancelled, because the status
        // stays UNREACHABLE.
        sender.onCompleted(DeliveryStatus.CANCELLED);
        FakeRequest late = new FakeRequest();
        sender.enqueue(late);
        assertEquals("cancelled", late.events);
    }

    @Test
    public void cancelsAFileWithoutSettings() {
        // The DataNode holds no chat settings, so executing cancels the request and both callbacks
        // get CANCELLED.
        SendFileRequest request = new SendFileRequest(1, new File("a.txt"), null, completion, completion, null, dataNode,
                DeliveryStatusMonitor.install(dataNode));

        request.execute();

        assertEquals(Arrays.asList(DeliveryStatus.CANCELLED, DeliveryStatus.CANCELLED), statuses);
    }

    @Test
    public void aMessageWaitsPastAPendingLogForItsFinalStatus() {
        // Message id 7 matches the log key in the updates below.
        new SendMessageRequest(7, "hi", new PathValueSender(connection), completion, completion,
                DeliveryStatusMonitor.install(dataNode)).execute();

        // An unverified log is still pending, so no status is reported yet.
        dataNode.update(updates("[{\"path\": [\"livechat\", \"channel\", \"log\"], \"update\": {\"7\": {\"unverified$bool\": true}}}]"));
        assertEquals(0, statuses.size());
        // Once verified, the log resolves to DELIVERED, and both callbacks get it.
        dataNode.update(updates("[{\"path\": [\"livechat\", \"channel\", \"log\"], \"update\": {\"7\": {\"unverified$bool\": false}}}]"));

        assertEquals(Arrays.asList(DeliveryStatus.DELIVERED, DeliveryStatus.DELIVERED), statuses);
    }

    private RequestSender requestSender() {
        return new RequestSender(dataNode, new PathValueSender(connection), null, stateMachine);
    }

    private static class FakeRequest implements Request {

        /**
         * Each call appends, so a request both executed and cancelled would read
         * "executedcancelled".
         */
        private String events = "";

        @Override
        public void execute() {
            events += "executed";
        }

        @Override
        public void cancel() {
            events += "cancelled";
        }
    }
}
