/*
 * Connection statuses produced by ConnectionStateMachine and Connection.
 */
package zendesk.chat;

public enum ConnectionStatus {
    CONNECTING,
    RECONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    UNREACHABLE
}
