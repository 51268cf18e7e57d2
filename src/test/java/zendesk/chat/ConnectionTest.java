package zendesk.chat;

import com.zendesk.service.ErrorResponseAdapter;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zendesk.chat.DataNodeTest.updates;

public class ConnectionTest {

    /**
     * Notes each delay that the connection asks for, and runs the task soon instead; not at once,
     * since the connection notes the pending task only after scheduling it.
     */
    private final List<Long> delays = new CopyOnWriteArrayList<>();
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2) {
        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            delays.add(unit.toMillis(delay));
            return super.schedule(command, 20, TimeUnit.MILLISECONDS);
        }
    };
    private final ScheduledThreadPoolExecutor socketExecutor = new ScheduledThreadPoolExecutor(1);
    private final ConnectionStateMachine stateMachine = new ConnectionStateMachine();
    private final NetworkConnectivity connectivity = new NetworkConnectivity();
    private final StandInTest.Recorder<ConnectionStatus> statuses = new StandInTest.Recorder<>();

    @Test
    public void retriesWithGrowingDelaysAndThenFails() throws IOException {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Connection connection = connection("ws://127.0.0.1:" + closedPort + "/s/W");

        connection.open();
        statuses.await(ConnectionStatus.CONNECTING);
        statuses.await(ConnectionStatus.RECONNECTING);
        statuses.await(ConnectionStatus.FAILED);

        long step = Connection.RECONNECTION_DELAY;
        assertEquals(Arrays.asList(0L, step, 2 * step, 3 * step, 4 * step), delays);
    }

    @Test
    public void waitsForTheNetworkWithoutSpendingRetries() {
        Connection connection = connection("ws://127.0.0.1:9/s/W");
        connectivity.setData(NetworkConnectivity.State.DISCONNECTED);

        connection.onError(new ErrorResponseAdapter("gone"));

        assertEquals(ConnectionStatus.UNREACHABLE, stateMachine.getData());
        assertTrue(delays.isEmpty());
    }

    @Test
    public void statesMoveOnlyAlongTheirTransitions() {
        stateMachine.onDnStatusChange(DnModels.Connection.Status.REATTACHED);
        assertEquals(ConnectionStatus.DISCONNECTED, stateMachine.getData());
        stateMachine.onWsStateChange(ChatSocketConnection.State.CONNECTING);
        assertEquals(ConnectionStatus.CONNECTING, stateMachine.getData());
        stateMachine.onWsStateChange(ChatSocketConnection.State.CONNECTED);
        assertEquals(ConnectionStatus.CONNECTING, stateMachine.getData());
        stateMachine.onDnStatusChange(DnModels.Connection.Status.REATTACHED);
        assertEquals(ConnectionStatus.CONNECTED, stateMachine.getData());
        stateMachine.onWsStateChange(ChatSocketConnection.State.CLOSED);
        assertEquals(ConnectionStatus.DISCONNECTED, stateMachine.getData());
        stateMachine.setData(ConnectionStatus.RECONNECTING);
        stateMachine.onWsStateChange(ChatSocketConnection.State.CLOSED);
        assertEquals(ConnectionStatus.RECONNECTING, stateMachine.getData());
    }

    @Test
    public void aReattachedStatusFromTheServiceConnects() {
        DataNode dataNode = new DataNode(new com.google.gson.Gson());
        new Connection(dataNode, null, null, connectivity, executor, stateMachine,
                Collections.<Observer<ChatSocketConnection.State>>emptySet());
        stateMachine.setData(ConnectionStatus.RECONNECTING);

        dataNode.update(updates("[{\"path\": [\"connection\"], \"update\": {\"status$string\": \"reattached\"}}]"));

        assertEquals(ConnectionStatus.CONNECTED, stateMachine.getData());
    }

    private Connection connection(String url) {
        ChatSocketClient socketClient = new ChatSocketClient.Builder(new MediatorEndpoint(url, Clock.SYSTEM_CLOCK))
                .withScheduledExecutorService(socketExecutor)
                .withExecutor(socketExecutor)
                .withOkHttpClient(new OkHttpClient())
                .build();
        final LoginDetailsFactory factory = new LoginDetailsFactory("account", "", "agent", "1", null, "url", "title");
        LoginDetailsProvider provider = new LoginDetailsProvider() {
            @Override
            public void getLoginDetails(CompletionCallback<LoginDetails> callback) {
                callback.onCompleted(factory.buildAnonymousLoginDetails(null));
            }
        };
        stateMachine.addObserver(statuses);
        return new Connection(new DataNode(new com.google.gson.Gson()), socketClient, provider, connectivity, executor,
                stateMachine, Collections.<Observer<ChatSocketConnection.State>>emptySet());
    }
}
