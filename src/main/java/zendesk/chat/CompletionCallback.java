package zendesk.chat;

/**
 * A callback to be fired when an async operation has been completed.
 * @param <T> the type of response object from async operation.
 */
public interface CompletionCallback<T> {
    /**
     * Called when the async operation has finished, with its result.
     */
    void onCompleted(T result);
}
