package zendesk.chat;

/**
 * Observing object listening for updates.
 * @param <T> data type
 */
public interface Observer<T> {
    /**
     * This method will be called on data updates.
     * @param t Latest update of type T.
     */
    void update(T t);
}
