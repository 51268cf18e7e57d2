/*
 * Sends visitor-active updates over the connection while the visitor is marked active and the
 * connection status is CONNECTED. The object observes the connection state machine. Each status
 * change, and each real change of the active flag, reruns performUpdate. performUpdate either
 * schedules the runnable on the executor, once at once and then every minute, or cancels the
 * running schedule and clears it.
 */
package zendesk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Signals the visitor is active at 0 time, and afterwards sends a visitor active signal every minute
 */
class VisitorActiveSignal implements Observer<ConnectionStatus> {

    private static final long INITIAL_DELAY = TimeUnit.MINUTES.toMillis(0);
    private static final long INTERVAL = TimeUnit.MINUTES.toMillis(1);

    private final VisitorActiveRunnable activeRunnable;
    private final ConnectionStateMachine connectionStateMachine;
    private final ScheduledExecutorService scheduledExecutorService;

    private ScheduledFuture scheduledFuture;

    /**
     * The last value passed to setVisitorActive; update combines it with each new connection
     * status.
     */
    private boolean active;

    static VisitorActiveSignal create(@NonNull Connection connection,
                                      @NonNull ConnectionStateMachine connectionStateMachine,
                                      @NonNull ScheduledExecutorService scheduledExecutorService) {
        VisitorActiveRunnable activeRunnable = new VisitorActiveRunnable(connection);
        return new VisitorActiveSignal(connectionStateMachine, scheduledExecutorService, activeRunnable);
    }

    @VisibleForTesting
    VisitorActiveSignal(@NonNull ConnectionStateMachine connectionStateMachine,
                               @NonNull ScheduledExecutorService scheduledExecutorService,
                               @NonNull VisitorActiveRunnable activeRunnable) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.activeRunnable = activeRunnable;
        this.connectionStateMachine = connectionStateMachine;
        ObservationToken.create(connectionStateMachine, this, true);
    }

    @Override
    public void update(ConnectionStatus data) {
        performUpdate(active, data);
    }

    void setVisitorActive(boolean visitorActive) {
        if (active == visitorActive) {
            return;
        }

        // Applies the new flag with the current status. For example, true while CONNECTED starts
        // the schedule at once, and false cancels it.
        performUpdate(visitorActive, connectionStateMachine.getData());
        active = visitorActive;
    }

    private void performUpdate(boolean active, ConnectionStatus connectionStatus) {
        if (active && connectionStatus == ConnectionStatus.CONNECTED) {
            // INITIAL_DELAY is 0 ms and INTERVAL is 60000 ms, so the first update is sent
            // immediately.
            scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(activeRunnable, INITIAL_DELAY, INTERVAL, TimeUnit.MILLISECONDS);
        } else if (scheduledFuture != null) {
            // Passing true interrupts a send already running; clearing the field keeps a later
            // inactive update from cancelling the future again.
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
    }

    private static class VisitorActiveRunnable extends TimerTask {

        private final Connection connection;

        private VisitorActiveRunnable(@NonNull Connection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            // Builds a new visitor-active payload on each run.
            connection.send(DnUpdateModels.createVisitorActive(), null);
        }
    }
}
