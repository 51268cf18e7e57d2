/*
 * Collects cancellation actions, such as the observer removals registered by
 * ObservableData.observe, and runs them when cancel is called.
 */
package zendesk.chat;

import java.util.HashSet;
import java.util.Set;

public class ObservationScope {

    private final Set<Runnable> cancellations = new HashSet<>();
    private boolean cancelled = false;

    public synchronized void cancel() {
        // The set is copied and cleared before running, so each action runs once and a later
        // cancel repeats nothing.
        Set<Runnable> cancellations = new HashSet<>(this.cancellations);
        this.cancellations.clear();
        for (Runnable cancellation : cancellations) {
            cancellation.run();
        }

        cancelled = true;
    }


    public synchronized boolean isCancelled() {
        return cancelled;
    }

    synchronized void invokeOnCancellation(Runnable cancellation) {
        this.cancellations.add(cancellation);
    }
}
