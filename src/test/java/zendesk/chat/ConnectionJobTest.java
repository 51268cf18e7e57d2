package zendesk.chat;

import org.junit.Test;

import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ConnectionJobTest extends StandInTest {

    @Test
    public void connectsStoresTheMachineIdAndComesBackAsTheSameVisitor() {
        ChatSession session = session();
        Recorder<ConnectionStatus> statuses = record(session, ConnectionStatus.class);
        session.connect();
        statuses.await(ConnectionStatus.CONNECTING);
        statuses.await(ConnectionStatus.CONNECTED);
        assertEquals(ConnectionStatus.CONNECTED, session.getConnectionStatus());
        Result<ChatLog.Message> sent = new Result<>();
        session.sendMessage("Hello", sent);
        sent.value();
        String machineId = machineIdStorage.loadMachineId();
        assertNotNull(machineId);

        session.disconnect();
        statuses.await(ConnectionStatus.DISCONNECTED);

        ChatSession again = session();
        Recorder<ChatState> chatStates = record(again, ChatState.class);
        again.connect();
        chatStates.await(new Predicate<ChatState>() {
            @Override
            public boolean test(ChatState chatState) {
                return chatState.getChatLogs().size() == 1
                        && ((ChatLog.Message) chatState.getChatLogs().get(0)).getMessage().equals("Hello");
            }
        });
        assertEquals(machineId, machineIdStorage.loadMachineId());
    }
}
