/*
 * Feeds data-node JSON built by liveChat into a ChatStateStore and checks the resulting ChatState:
 * how a locally inserted message merges with its server echo, how ending one chat and starting
 * another affects the logs, and which local logs may be deleted.
 */
package zendesk.chat;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static zendesk.chat.DnConverterUtilsTest.liveChat;

public class ChatStateStoreTest {

    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * store.
     */
    private final ChatStateStore store = new ChatStateStore();

    @Test
    public void mergesTheEchoOfALocalMessageAndAddsRemoteLogsInOrder() {
        // The local message has id 20 and 20 in both number fields; the server entry keyed 20 is
        // its echo.
        store.insertLocalMessageLog(new ChatLog.Message("20", 20, 20, ChatParticipant.VISITOR, "", "", DeliveryStatus.PENDING, "Hi"));
        // chatting true sets the session to STARTED and chat_id c1 becomes the chat id; entry a is
        // from the agent with timestamp 10.
        store.update(liveChat("{\"channel\": {\"chatting$bool\": true, \"log\": {"
                + "\"20\": {\"type$string\": \"chat.msg\", \"nick$string\": \"visitor:1\", \"display_name$string\": \"Ada\", "
                + "\"msg$string\": \"Hi\", \"chat_id$string\": \"c1\", \"timestamp$int\": 25},"
                + "\"a\": {\"type$string\": \"chat.msg\", \"nick$string\": \"agent:ann\", \"msg$string\": \"Hello\", \"timestamp$int\": 10}}}}"));

        ChatState chatState = store.getData();
        assertEquals("c1", chatState.getChatId());
        assertEquals(ChatSessionStatus.STARTED, chatState.getChatSessionStatus());
        List<ChatLog> logs = chatState.getChatLogs();
        assertEquals(2, logs.size());
        assertEquals("Hello", ((ChatLog.Message) logs.get(0)).getMessage());
        // Merged, the echo keeps the local first number 20 but takes the server's 25, its nick and
        // display name, and becomes DELIVERED; the agent's earlier entry at 10 sorts first,
        // leaving two logs, not three.
        assertEquals(new ChatLog.Message("20", 20, 25, ChatParticipant.VISITOR, "visitor:1", "Ada", DeliveryStatus.DELIVERED, "Hi"),
                logs.get(1));
    }

    @Test
    public void endsTheChatAndStartsTheNextOneWithoutTheOldLogs() {
        store.update(liveChat("{\"channel\": {\"chatting$bool\": true, \"log\": {"
                + "\"1\": {\"type$string\": \"chat.msg\", \"msg$string\": \"old\", \"chat_id$string\": \"c1\", \"timestamp$int\": 1}}}}"));
        store.insertLocalMessageLog(new ChatLog.Message("2", 2, 2, ChatParticipant.VISITOR, "", "", DeliveryStatus.FAILED_UNKNOWN_REASON, "x"));
        // The same log with chatting false ends the chat while keeping both the remote log and the
        // failed local one.
        store.update(liveChat("{\"channel\": {\"chatting$bool\": false, \"log\": {"
                + "\"1\": {\"type$string\": \"chat.msg\", \"msg$string\": \"old\", \"chat_id$string\": \"c1\", \"timestamp$int\": 1}}}}"));

        assertEquals(ChatSessionStatus.ENDED, store.getData().getChatSessionStatus());
        assertEquals(2, store.getData().getChatLogs().size());
        // Once the chat has ended, the failed local log can no longer be deleted, so null comes
        // back.
        assertNull(store.deleteLocalMessageLog("2"));

        // A new chat id c2 with chatting true starts the next chat, and only its log remains.
        store.update(liveChat("{\"channel\": {\"chatting$bool\": true, \"log\": {"
                + "\"3\": {\"type$string\": \"chat.msg\", \"msg$string\": \"new\", \"chat_id$string\": \"c2\", \"timestamp$int\": 3}}}}"));
        assertEquals(ChatSessionStatus.STARTED, store.getData().getChatSessionStatus());
        assertEquals(1, store.getData().getChatLogs().size());
        assertEquals("new", ((ChatLog.Message) store.getData().getChatLogs().get(0)).getMessage());
    }

    @Test
    public void deletesOnlyFailedLocalLogs() {
        store.insertLocalMessageLog(new ChatLog.Message("1", 1, 1, ChatParticipant.VISITOR, "", "", DeliveryStatus.PENDING, "x"));
        // A pending message is not deletable, so null comes back.
        assertNull(store.deleteLocalMessageLog("1"));
        // A second insert with the same id 1 replaces the first: after deleting it, the message
        // text x comes back and no logs are left.
        store.insertLocalMessageLog(new ChatLog.Message("1", 1, 1, ChatParticipant.VISITOR, "", "", DeliveryStatus.CANCELLED, "x"));
        assertEquals("x", store.deleteLocalMessageLog("1").getMessage());
        assertEquals(0, store.getData().getChatLogs().size());
    }
}
