package zendesk.chat;

/**
 * Interface of requests that are queued and dispatched in {@link RequestSender}
 */
interface Request {

    /**
     * Executes the actions that the request needs to do
     */
    void execute();

    /**
     * Cancels request execution (if it is being processed). Do any cleaning clean-up tasks
     */
    void cancel();
}
