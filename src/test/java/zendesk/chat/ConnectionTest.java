/*
 * Tests Connection and ConnectionStateMachine directly, with no session. Each test builds a
 * Connection through connection(), which wires a socket client, a login details provider, the
 * shared network connectivity and a scheduler into one state machine whose statuses a Recorder
 * collects. Replacement schedulers record every retry delay that is asked for, then run the task a
 * few milliseconds later, or run it inline, to reproduce races between scheduling a retry and
 * noting it. Pointing the socket at a closed local port makes every attempt fail, so the retry
 * count and the ending in FAILED can be checked.
 */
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
    /**
     * Two threads let a scheduled retry run while another task is still in progress.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2) {
        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            delays.add(unit.toMillis(delay));
            return super.schedule(command, 20, TimeUnit.MILLISECONDS);
        }
    };
    /**
     * Builds the anonymous login details handed back by both providers below.
     */
    private static final LoginDetailsFactory FACTORY =
            new LoginDetailsFactory("account", "", "agent", "1", null, "url", "title");
    /**
     * One thread does both scheduling and running for the socket client, and also delivers the
     * delayed login callback.
     */
    private final ScheduledThreadPoolExecutor socketExecutor = new ScheduledThreadPoolExecutor(1);
    private final ConnectionStateMachine stateMachine = new ConnectionStateMachine();
    private final NetworkConnectivity connectivity = new NetworkConnectivity();
    private final StandInTest.Recorder<ConnectionStatus> statuses = new StandInTest.Recorder<>();

    @Test
    public void retriesWithGrowingDelaysAndThenFails() throws IOException {
        Connection connection = connection("ws://127.0.0.1:" + closedPort() + "/s/W");

        connection.open();
        statuses.await(ConnectionStatus.CONNECTING);
        statuses.await(ConnectionStatus.RECONNECTING);
        statuses.await(ConnectionStatus.FAILED);

        long step = Connection.RECONNECTION_DELAY;
        // The first attempt asks for delay 0 and each retry adds one step; with a step of 1000 the
        // list is [0, 1000, 2000, 3000, 4000], and four retries are made before FAILED.
        assertEquals(Arrays.asList(0L, step, 2 * step, 3 * step, 4 * step), delays);
    }

    @Test
    public void waitsForTheNetworkWithoutSpendingRetries() {
        Connection connection = connection("ws://127.0.0.1:9/s/W");
        connectivity.setData(NetworkConnectivity.State.DISCONNECTED);

        // With the network down, an error goes straight to UNREACHABLE and schedules nothing, so
        // no retry is used up.
        connection.onError(new ErrorResponseAdapter("gone"));

        assertEquals(ConnectionStatus.UNREACHABLE, stateMachine.getData());
        assertTrue(delays.isEmpty());
    }

    @Test
    public void statesMoveOnlyAlongTheirTransitions() {
        // REATTACHED while DISCONNECTED changes nothing; the status follows the socket to
        // CONNECTING, and a connected socket alone still leaves it there.
        stateMachine.onDnStatusChange(DnModels.Connection.Status.REATTACHED);
        assertEquals(ConnectionStatus.DISCONNECTED, stateMachine.getData());
        stateMachine.onWsStateChange(ChatSocketConnection.State.CONNECTING);
        assertEquals(ConnectionStatus.CONNECTING, stateMachine.getData());
        stateMachine.onWsStateChange(ChatSocketConnection.State.CONNECTED);
        assertEquals(ConnectionStatus.CONNECTING, stateMachine.getData());
        // Only the service's REATTACHED status completes the move to CONNECTED; a closed socket
        // then gives DISCONNECTED.
        stateMachine.onDnStatusChange(DnModels.Connection.Status.REATTACHED);
        assertEquals(ConnectionStatus.CONNECTED, stateMachine.getData());
        stateMachine.onWsStateChange(ChatSocketConnection.State.CLOSED);
        assertEquals(ConnectionStatus.DISCONNECTED, stateMachine.getData());
        // While RECONNECTING, a closed socket is expected and the status stays as it is.
        stateMachine.setData(ConnectionStatus.RECONNECTING);
        stateMachine.onWsStateChange(ChatSocketConnection.State.CLOSED);
        assertEquals(ConnectionStatus.RECONNECTING, stateMachine.getData());
    }

    @Test
    public void aReattachedStatusFromTheServiceConnects() {
        DataNode dataNode = new DataNode(new com.google.gson.Gson());
        // Neither a socket client nor a provider is given, and the instance is not kept; only the
        // constructor's subscription to the data node's connection status is tested.
        new Connection(dataNode, null, null, connectivity, executor, stateMachine,
                Collections.<Observer<ChatSocketConnection.State>>emptySet());
        stateMachine.setData(ConnectionStatus.RECONNECTING);

        // A data-node update setting connection status to reattached moves RECONNECTING to
        // CONNECTED.
        dataNode.update(updates("[{\"path\": [\"connection\"], \"update\": {\"status$string\": \"reattached\"}}]"));

        assertEquals(ConnectionStatus.CONNECTED, stateMachine.getData());
    }

    @Test
    public void anImmediateRetryWaitingForLoginDetailsStillOpensASocket() throws IOException {
        // A pool may run a task without delay before schedule() returns; here the first one always
        // does. Login details come later, as they do when a token is exchanged first.
        ScheduledThreadPoolExecutor atOnce = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                delays.add(unit.toMillis(delay));
                if (delays.size() == 1) {
                    command.run();
                }
                return super.schedule(delays.size() == 1 ? new Runnable() {
                    @Override
                    public void run() {
                    }
                } : command, 20, TimeUnit.MILLISECONDS);
            }
        };
        // Login details arrive 50 ms later on the socket thread, after the inline first attempt
        // has already asked for them.
        LoginDetailsProvider later = new LoginDetailsProvider() {
            @Override
            public void getLoginDetails(final CompletionCallback<LoginDetails> callback) {
                socketExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(FACTORY.buildAnonymousLoginDetails(null));
                    }
                }, 50, TimeUnit.MILLISECONDS);
            }
        };
        Connection connection = connection("ws://127.0.0.1:" + closedPort() + "/s/W", atOnce, later);

        // Reporting the network as connected starts the first attempt through the scheduler.
        connection.update(NetworkConnectivity.State.CONNECTED);

        // Only a socket that was opened and failed leads on to the next retries and to FAILED.
        statuses.await(ConnectionStatus.FAILED);
    }

    @Test
    public void aRetryThatEndsBeforeItIsRecordedCountsOnce() throws IOException {
        // A pool thread may run a task without delay to its end before schedule() returns; here the
        // first one gets up to 300 ms to do so.
        final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);
        ScheduledThreadPoolExecutor endsFirst = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                delays.add(unit.toMillis(delay));
                // The first task runs at once and schedule() waits up to 300 ms for it to finish;
                // later tasks wait 20 ms, and a wait of 0 simply times out.
                ScheduledFuture<?> future = pool.schedule(command, delays.size() == 1 ? 0 : 20, TimeUnit.MILLISECONDS);
                try {
                    future.get(delays.size() == 1 ? 300 : 0, TimeUnit.MILLISECONDS);
                } catch (Exception notYet) {
                    // still waiting, or running
                }
                return future;
            }
        };
        Connection connection = connection("ws://127.0.0.1:" + closedPort() + "/s/W", endsFirst, provider());

        connection.update(NetworkConnectivity.State.CONNECTED);

        statuses.await(ConnectionStatus.FAILED);
        long step = Connection.RECONNECTION_DELAY;
        // Exactly five delays show that the retry which finished before it was noted was counted
        // once, not twice.
        assertEquals(Arrays.asList(0L, step, 2 * step, 3 * step, 4 * step), delays);
    }

    @Test
    public void takesObserversWhileTheNetworkChanges() throws InterruptedException {
        // A connection adds itself on its socket's thread while the network state changes.
        for (int i = 0; i < 20; i++) {
            // Twenty observers are already registered, so each notification below goes over a
            // non-empty list while the other thread changes it.
            connectivity.addObserver(new StandInTest.Recorder<NetworkConnectivity.State>());
        }
        Thread adding = new Thread(new Runnable() {
            @Override
            public void run() {
                // The other thread adds and removes an observer 200000 times while this thread
                // keeps setting the state.
                for (int i = 0; i < 200000; i++) {
                    Observer<NetworkConnectivity.State> observer = new Observer<NetworkConnectivity.State>() {
                        @Override
                        public void update(NetworkConnectivity.State state) {
                        }
                    };
                    connectivity.addObserver(observer);
                    connectivity.removeObserver(observer);
                }
            }
        });
        adding.start();
        for (int i = 0; adding.isAlive(); i++) {
            // The state alternates between the first two constants until the other thread ends;
            // the test fails only if setData throws here.
            connectivity.setData(NetworkConnectivity.State.values()[i % 2]);
        }
        adding.join();
    }

    /**
     * A port that was free a moment ago, so nothing answers there.
     */
    private static int closedPort() throws IOException {
        // Port 0 lets the system choose a free port on loopback; the socket closes when the try
        // block ends, before the port is used.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private Connection connection(String url) {
        return connection(url, executor, provider());
    }

    private static LoginDetailsProvider provider() {
        return new LoginDetailsProvider() {
            @Override
            public void getLoginDetails(CompletionCallback<LoginDetails> callback) {
                callback.onCompleted(FACTORY.buildAnonymousLoginDetails(null));
            }
        };
    }

    /**
     * Every call adds the recorder to the shared state machine; each test calls this once on its
     * own fresh instance.
     */
    private Connection connection(String url, ScheduledThreadPoolExecutor scheduler, LoginDetailsProvider provider) {
        // MediatorEndpoint with the system clock gives each socket attempt a URL carrying the
        // current time.
        ChatSocketClient socketClient = new ChatSocketClient.Builder(new MediatorEndpoint(url, Clock.SYSTEM_CLOCK))
                .withScheduledExecutorService(socketExecutor)
                .withExecutor(socketExecutor)
                .withOkHttpClient(new OkHttpClient())
                .build();
        stateMachine.addObserver(statuses);
        return new Connection(new DataNode(new com.google.gson.Gson()), socketClient, provider, connectivity, scheduler,
                stateMachine, Collections.<Observer<ChatSocketConnection.State>>emptySet());
    }
}
