/*
 * Keeps one chat websocket open and reconnects it with a growing delay after errors. open()
 * fetches login details and, if the status is still CONNECTING, creates a socket with this object
 * as listener and starts watching the network. Socket callbacks and data-node status updates drive
 * the ConnectionStateMachine, and its CONNECTED status resets the retry count. Errors and network
 * changes go through considerReconnect, which schedules a task that calls open() again. close()
 * cancels any pending attempt, drops the socket and sets DISCONNECTED.
 */
package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.zendesk.logger.Logger;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides an Observable for the WS connection state,
 * and maintains and monitors ({@link #open()} and {@link #close()}) the websocket connection
 */
class Connection implements ChatSocketListener, Observer<NetworkConnectivity.State> {

    private static final String LOG_TAG = "Connection";

    /**
     * Number of attempts allowed before the status becomes FAILED.
     */
    @VisibleForTesting
    static final int RECONNECTION_ATTEMPTS = 5;
    /**
     * Step of the linear back-off: each delay is this value times the attempts already made, so 0,
     * 2, 4, 6 and 8 seconds for attempts one to five.
     */
    @VisibleForTesting
    static long RECONNECTION_DELAY = TimeUnit.SECONDS.toMillis(2);

    private final DataNode dataNode;
    private final ConnectionStateMachine connectionStateMachine;

    private final ChatSocketClient chatSocketClient;
    private final LoginDetailsProvider loginDetailsProvider;
    private final NetworkConnectivity connectivity;
    private final ScheduledExecutorService scheduledExecutorService;
    private final Set<Observer<ChatSocketConnection.State>> wsStateObservers;

    /**
     * Current socket or null; it is swapped atomically so only one caller of nukeSocket
     * disconnects the old one.
     */
    private final AtomicReference<ChatSocketConnection> socketRef;
    private final AtomicInteger retryCount;
    /**
     * Pending attempt or null; the AtomicReference object itself is also the lock shared by the
     * reconnection task and considerReconnect.
     */
    private final AtomicReference<ScheduledFuture<?>> scheduledReconnection;
    private final Runnable reconnection;

    Connection(DataNode dataNode,
            ChatSocketClient chatSocketClient,
            LoginDetailsProvider loginDetailsProvider,
            NetworkConnectivity networkConnectivity,
            ScheduledExecutorService scheduledExecutorService,
            ConnectionStateMachine connectionStateMachine,
            Set<Observer<ChatSocketConnection.State>> wsStateObservers) {
        this.dataNode = dataNode;
        this.chatSocketClient = chatSocketClient;
        this.loginDetailsProvider = loginDetailsProvider;
        this.connectivity = networkConnectivity;
        this.scheduledExecutorService = scheduledExecutorService;
        this.connectionStateMachine = connectionStateMachine;
        this.wsStateObservers = wsStateObservers;

        socketRef = new AtomicReference<>();
        retryCount = new AtomicInteger(0);
        scheduledReconnection = new AtomicReference<>(null);

        // A REATTACHED status from the data node is what moves CONNECTING or RECONNECTING to
        // CONNECTED; null values are ignored.
        dataNode.observe(DnModels.PATH_CONNECTION_STATUS, DnModels.Connection.Status.class,
                new Observer<DnModels.Connection.Status>() {
                    @Override
                    public void update(@Nullable DnModels.Connection.Status dnStatus) {
                        Logger.d(LOG_TAG, "update: dnStatus: %s", dnStatus);
                        if (dnStatus == null) {
                            return;
                        }
                        connectionStateMachine.onDnStatusChange(dnStatus);
                    }
                });

        this.connectionStateMachine.addObserver(
                new Observer<ConnectionStatus>() {
                    @Override
                    public void update(ConnectionStatus connectionStatus) {
                        Logger.d(LOG_TAG, "update: connectionStatus=%s", connectionStatus);
                        if (connectionStatus != ConnectionStatus.CONNECTED) {
                            return;
                        }
                        retryCount.set(0);
                    }
                }
        );

        reconnection = new Runnable() {
            @Override
            public void run() {
                // Cleared before open() so that open's cancelScheduledReconnect finds nothing.
                // Otherwise it would cancel this running task and decrement retryCount, and the
                // attempt limit could never be reached. The lock waits for considerReconnect to
                // record this task first, or the finished task would stay recorded as pending.
                synchronized (scheduledReconnection) {
                    scheduledReconnection.set(null);
                }
                Logger.d(LOG_TAG, "Reconnecting now...");
                open();
            }
        };
    }

    /**
     * Does nothing while a socket is connecting or connected; login details arrive through a
     * callback, so the socket is created there.
     */
    void open() {
        if (isConnectionOpen()) {
            return;
        }

        connectionStateMachine.setData(ConnectionStatus.CONNECTING);
        cancelScheduledReconnect();

        loginDetailsProvider.getLoginDetails(new CompletionCallback<LoginDetails>() {
            @Override
            public void onCompleted(LoginDetails details) {
                // If the status left CONNECTING while details were fetched, for example through
                // close(), no socket is created, so a closed connection stays closed.
                if (connectionStateMachine.getData() == ConnectionStatus.CONNECTING) {
                    socketRef.set(
                            chatSocketClient.newConnection(
                                    details, Connection.this));
                    connectivity.addObserver(Connection.this);
                }
            }
        });
    }

    private boolean isConnectionOpen() {
        final ChatSocketConnection connection = socketRef.get();
        if (connection != null) {
            switch (connection.getState()) {
                case CONNECTED:
                case CONNECTING:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Unregistering from the network stops later network changes from scheduling attempts, and the
     * retry count starts over for the next open().
     */
    void close() {
        Logger.d(LOG_TAG, "Closing ws connection now...");
        cancelScheduledReconnect();
        connectivity.removeObserver(this);
        nukeSocket();
        retryCount.set(0);
        connectionStateMachine.setData(ConnectionStatus.DISCONNECTED);
    }

    /**
     * Returns false without calling the callback unless the socket is CONNECTED.
     */
    boolean send(@NonNull PathValue pathValue,
                 @Nullable final ZendeskCallback<PathValue> callback) {
        final ChatSocketConnection connection = socketRef.get();
        if (connection != null && connection.getState() == ChatSocketConnection.State.CONNECTED) {
            connection.send(pathValue, callback);
            return true;
        }

        Logger.e(LOG_TAG, "Failed to send, connection is not ready yet.");
        return false;
    }

    /**
     * Null before open() has created a socket and again after the socket is dropped.
     */
    @Nullable
    String getSocketId() {
        final ChatSocketConnection connection = socketRef.get();
        if (connection == null) {
            Logger.e(LOG_TAG, "Socket id not available yet, open connection first");
            return null;
        }
        return connection.getSocketId();
    }

    @VisibleForTesting
    public void onPathUpdateReceived(@NonNull List<PathUpdate> pathUpdates) {
        dataNode.update(pathUpdates);
    }

    /**
     * On CLOSED the socket is dropped before the observers run, so send() already returns false
     * for them. A CLOSED state alone schedules no reconnection; only onError and network changes
     * call considerReconnect.
     */
    @VisibleForTesting
    public void onStateUpdate(@NonNull ChatSocketConnection.State wsState) {
        Logger.d(LOG_TAG, "onStateUpdate: wsStatus=%s", wsState);
        connectionStateMachine.onWsStateChange(wsState);

        if (wsState == ChatSocketConnection.State.CLOSED) {
            nukeSocket();
        }

        for (Observer<ChatSocketConnection.State> observer : wsStateObservers) {
            observer.update(wsState);
        }
    }

    /**
     * Cancelling gives back the pending attempt's retry, so considerReconnect schedules a fresh
     * attempt at the current delay instead of keeping the old one.
     */
    @VisibleForTesting
    public void onError(@NonNull final ErrorResponse error) {
        Logger.d(LOG_TAG, "onError: %s", error.getReason());
        nukeSocket();
        cancelScheduledReconnect();
        considerReconnect();
    }

    @Override
    public void update(NetworkConnectivity.State networkState) {
        Logger.d(LOG_TAG, "update: network status=%s", networkState);
        considerReconnect();
    }

    /**
     * Checks run in order: no network gives UNREACHABLE and drops the socket, a pending attempt is
     * kept, a count at the limit gives FAILED, and otherwise an attempt is scheduled. Example:
     * with a count of 3 the next attempt waits 6000 ms and the count becomes 4; at 5 the status
     * becomes FAILED until close(), a cancelled attempt or CONNECTED lowers the count.
     */
    private void considerReconnect() {
        if (connectivity.getData() == NetworkConnectivity.State.DISCONNECTED) {
            Logger.w(LOG_TAG, "considerReconnect: Waiting for active network connection...");
            cancelScheduledReconnect();
            nukeSocket();
            connectionStateMachine.setData(ConnectionStatus.UNREACHABLE);
            return;
        }

        if (scheduledReconnection.get() != null) {
            Logger.d(LOG_TAG, "considerReconnect: Reconnection attempt already pending");
            return;
        }

        if (retryCount.get() >= RECONNECTION_ATTEMPTS) {
            Logger.w(LOG_TAG,
                    "considerReconnect: Tried to connect for %d times. Giving up now.",
                    RECONNECTION_ATTEMPTS);
            connectionStateMachine.setData(ConnectionStatus.FAILED);
            return;
        }

        Logger.d(LOG_TAG, "considerReconnect: Reconnection scheduled in %d millis",
                RECONNECTION_DELAY * retryCount.get());
        // Set before scheduling: an attempt without delay sets CONNECTING at once, and a later
        // RECONNECTING would make its open() skip creating the socket.
        connectionStateMachine.setData(ConnectionStatus.RECONNECTING);
        synchronized (scheduledReconnection) {
            scheduledReconnection.set(
                    scheduledExecutorService.schedule(
                            reconnection,
                            RECONNECTION_DELAY * retryCount.getAndIncrement(),
                            TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Takes the pending attempt atomically, so two callers cannot both cancel it and lower the
     * count twice; with none pending the count is unchanged. cancel(true) also interrupts a task
     * that has already started.
     */
    private void cancelScheduledReconnect() {
        final ScheduledFuture<?> scheduledReconnect = scheduledReconnection.getAndSet(null);
        if (scheduledReconnect == null) {
            return;
        }
        Logger.d(LOG_TAG, "Cancelling scheduled reconnect");
        scheduledReconnect.cancel(true);

        // we haven't tried to reconnect just yet
        retryCount.decrementAndGet();
    }

    /**
     * Also clears the connection status and channel in the data node, so no status from the old
     * socket remains for the next one; with no socket only these removals happen.
     */
    private void nukeSocket() {
        ChatSocketConnection connection = socketRef.getAndSet(null);
        dataNode.remove(DnModels.PATH_CONNECTION_STATUS);
        dataNode.remove(DnModels.PATH_CHANNEL);

        if (connection != null) {
            connection.disconnect();
        }
    }

}
