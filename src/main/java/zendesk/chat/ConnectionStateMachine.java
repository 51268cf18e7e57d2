/*
 * Turns socket states and data-node statuses into the ConnectionStatus shown to observers,
 * starting at DISCONNECTED; Connection also sets some statuses directly.
 */
package zendesk.chat;

class ConnectionStateMachine extends ObservableData<ConnectionStatus> {

    ConnectionStateMachine() {
        setData(ConnectionStatus.DISCONNECTED);
    }

    /**
     * From FAILED or DISCONNECTED a connecting socket gives CONNECTING, and from CONNECTING or
     * CONNECTED a closed socket gives DISCONNECTED. Every other pair, including all socket states
     * while RECONNECTING or UNREACHABLE, leaves the status unchanged, and a connected socket alone
     * never yields CONNECTED.
     */
    void onWsStateChange(ChatSocketConnection.State wsState) {
        switch (getData()) {
            case FAILED:
            case DISCONNECTED:
                switch (wsState) {
                    case CONNECTING:
                        setData(ConnectionStatus.CONNECTING);
                        return;
                    default:
                        return;
                }
            case CONNECTING:
                switch (wsState) {
                    case CLOSED:
                        setData(ConnectionStatus.DISCONNECTED);
                        return;
                    default:
                        return;
                }
            case CONNECTED:
                switch (wsState) {
                    case CLOSED:
                        setData(ConnectionStatus.DISCONNECTED);
                        return;
                    default:
                }
            default:
                return;
        }
    }

    /**
     * The only transition in this class that yields CONNECTED: a REATTACHED status during
     * CONNECTING or RECONNECTING.
     */
    void onDnStatusChange(DnModels.Connection.Status dnStatus) {
        switch (getData()) {
            case RECONNECTING:
            case CONNECTING:
                switch (dnStatus) {
                    case REATTACHED:
                        setData(ConnectionStatus.CONNECTED);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
