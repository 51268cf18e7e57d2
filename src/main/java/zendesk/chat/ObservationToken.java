package zendesk.chat;

import android.support.annotation.RestrictTo;

/**
 * Represents an observation on an ObservableData stream. The token can be used to unsubscribe from
 * updates.
 * @param <T> The type of data which the token observes.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ObservationToken<T> {

    private final ObservableData<T> observableData;

    private final Observer<T> observer;

    public static <T> ObservationToken<T> create(ObservableData<T> observableData, Observer<T> observer, boolean hasPendingUpdate){
        return new ObservationToken<>(observableData, observer, hasPendingUpdate);
    }

    private ObservationToken(ObservableData<T> observableData, Observer<T> observer, boolean hasPendingUpdate) {
        this.observableData = observableData;
        this.observer = observer;
        // addObserver delivers nothing, so the current value is replayed here when
        // hasPendingUpdate is set and the data is non-null.
        observableData.addObserver(observer);
        if(hasPendingUpdate && observableData.getData() !=null){
            observer.update(observableData.getData());
        }
    }

    /**
     * Removes the observer without triggering onInactive.
     */
    public void cancel(){
        observableData.removeObserver(observer);
    }
}
