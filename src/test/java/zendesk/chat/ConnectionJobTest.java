/*
 * Runs whole sessions from the shared test setup to check the connection lifecycle: connecting
 * stores a machine id that a later session reuses to resume as the same visitor, and changes in
 * network state and loss of the service move the connection status through its states.
 */
package zendesk.chat;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ConnectionJobTest extends StandInTest {

    @Test
    public void connectsStoresTheMachineIdAndComesBackAsTheSameVisitor() {
        ChatSession session = session();
        Recorder<ConnectionStatus> statuses = record(session, ConnectionStatus.class);
        session.connect();
        // The status must pass through CONNECTING before CONNECTED, awaited in that order.
        statuses.await(ConnectionStatus.CONNECTING);
        statuses.await(ConnectionStatus.CONNECTED);
        assertEquals(ConnectionStatus.CONNECTED, session.getConnectionStatus());
        Result<ChatLog.Message> sent = new Result<>();
        session.sendMessage("Hello", sent);
        sent.value();
        // After a message is sent the storage must hold a machine id, kept to compare with the id
        // after reconnecting.
        String machineId = machineIdStorage.loadMachineId();
        assertNotNull(machineId);

        session.disconnect();
        statuses.await(ConnectionStatus.DISCONNECTED);

        // A second session uses the same storage, so it comes back as the same visitor and sees
        // the earlier Hello as its only message, and the stored id stays unchanged.
        ChatSession again = session();
        Recorder<ChatState> chatStates = record(again, ChatState.class);
        again.connect();
        chatStates.await(onlyMessage("Hello"));
        assertEquals(machineId, machineIdStorage.loadMachineId());
    }

    @Test
    public void waitsForTheNetworkAndFailsWhenTheServiceIsGone() throws Exception {
        // RECONNECTION_DELAY is static and shared with every other test, so it is shortened to 10
        // for speed and always restored in the finally block.
        long delay = Connection.RECONNECTION_DELAY;
        Connection.RECONNECTION_DELAY = 10;
        try {
            NetworkConnectivity connectivity = new NetworkConnectivity();
            ChatSession session = clientBuilder().withNetworkConnectivity(connectivity).build()
                    .createNewSession("account", null, VisitorPath.create("Tests"));
            Recorder<ConnectionStatus> statuses = record(session, ConnectionStatus.class);
            session.connect();
            statuses.await(ConnectionStatus.CONNECTED);

            // Losing the network moves the status to UNREACHABLE; getting it back reconnects.
            connectivity.setData(NetworkConnectivity.State.DISCONNECTED);
            statuses.await(ConnectionStatus.UNREACHABLE);
            connectivity.setData(NetworkConnectivity.State.CONNECTED);
            statuses.await(ConnectionStatus.CONNECTED);

            // With the service gone, retries are attempted and then run out, ending in FAILED.
            service.shutdown();
            statuses.await(ConnectionStatus.RECONNECTING);
            statuses.await(ConnectionStatus.FAILED);
        } finally {
            Connection.RECONNECTION_DELAY = delay;
        }
    }
}
