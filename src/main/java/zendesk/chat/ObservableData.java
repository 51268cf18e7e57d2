package zendesk.chat;

import android.support.annotation.RestrictTo;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * ObservableData is a variation of the Observable pattern
 * which supports the following:-
 * - Maintaining a single variable called data.
 * - Ability to observe for changes to the data variable.
 * - Acts as a hot Stream. i.e. even if no observers exist it will continue to emit new data if set.
 * - Observers receive the last state of the data when they start observing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ObservableData<T> {

    private T data;
    /**
     * Changed under two locks, this object's and the set's own, so the set itself lets
     * notifyObservers copy it while another thread changes it.
     */
    private final Set<Observer<T>> observers = new CopyOnWriteArraySet<>();

    public synchronized void observe(ObservationScope observationScope, final Observer<T> observer) {
        this.observers.add(observer);
        // Remove the observer again once the scope is cancelled
        observationScope.invokeOnCancellation(new Runnable() {
            @Override
            public void run() {
                synchronized (observers) {
                    observers.remove(observer);
                    if (observers.isEmpty()) {
                        onInactive();
                    }
                }
            }
        });
        // Fires only when this call added the first observer. Re-adding an existing observer
        // leaves the set size unchanged.
        if (observers.size() == 1) {
            onActive();
        }
        // Only the new observer gets the current value at once; the others have it already.
        if (data == null) {
            return;
        }
        observer.update(data);
    }

    /**
     * Add an observer
     *
     * @param observer the observer.
     */
    public void addObserver(Observer<T> observer) {
        // Null observers are ignored. Unlike observe, this neither calls onActive nor delivers the
        // current value.
        if (observer == null) {
            return;
        }

        synchronized (observers) {
            observers.add(observer);
        }
    }

    /**
     * Remove an observer
     *
     * @param observer the observer.
     */
    public synchronized void removeObserver(Observer<T> observer) {
        observers.remove(observer);
    }

    public synchronized T getData() {
        return data;
    }

    public synchronized void clearData() {
        data = null;
    }

    /**
     * Sets data and notify only if it has changed.
     *
     * @param data the data.
     */
    public synchronized void setData(T data) {
        T oldData = this.data;
        this.data = data;
        // Equal values send nothing. Replacing a value with null does notify, with null.
        if (shouldNotifyObservers(oldData, data)) {
            notifyObservers(data);
        }
    }

    /**
     * Notify all observers regardless, silencing notifications will break the 'hot' nature and therefore contract of this class.
     * @param data the data
     */
    public synchronized void notifyObservers(T data) {
        // The copy lets observers add or remove observers during update without a
        // ConcurrentModificationException.
        Set<Observer<T>> localObservers = new HashSet<>(observers);
        for (Observer<T> observer : localObservers) {
            observer.update(data);
        }
    }

    protected boolean shouldNotifyObservers(T oldFeature, T newFeature) {
        // A change from null to null is not reported.
        return oldFeature == null ? newFeature != null : !oldFeature.equals(newFeature);
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
