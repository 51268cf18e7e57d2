/*
 * Drives a connected chat session end to end against the test service: sending, resending and
 * deleting messages, choosing a department, ending the chat, rating it and watching agent
 * activity. Each test starts from connected(), records the session's state types with record(),
 * and pushes server-side changes with agent() as a path and a JSON update. Results arrive through
 * Result objects read with value() or error(), while Recorder.await blocks until a recorded state
 * matches a predicate.
 */
package zendesk.chat;

import org.junit.Test;

import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChatJobTest extends StandInTest {

    /**
     * Paths are written as JSON arrays of segments, all under livechat, and passed as text to
     * agent().
     */
    private static final String ACCOUNT = "[\"livechat\", \"account\"]";
    private static final String CHANNEL = "[\"livechat\", \"channel\"]";
    private static final String AGENTS = "[\"livechat\", \"agents\"]";
    private static final String LOG = "[\"livechat\", \"channel\", \"log\"]";

    @Test
    public void sendsMessagesAndResendsOrDeletesFailedOnes() throws Exception {
        ChatSession session = connected();
        Recorder<ChatState> chatStates = record(session, ChatState.class);
        Result<ChatLog.Message> delivered = new Result<>();
        // sendMessage returns the local log at once; its id is used below to find the same entry
        // in later chat states.
        final ChatLog.Message sent = session.sendMessage("Hello", delivered);
        // The callback result and the chat state are checked separately: the first must report
        // DELIVERED, and then the state must show the log with that id as DELIVERED too.
        assertEquals(DeliveryStatus.DELIVERED, delivered.value().getDeliveryStatus());
        chatStates.await(logWithStatus(sent.getId(), DeliveryStatus.DELIVERED));

        // The account is set offline and the test waits until the session sees it, so the next
        // send is made against an offline account and fails.
        agent(ACCOUNT, "{\"status$string\": \"offline\"}");
        record(session, Account.class).await(new Predicate<Account>() {
            @Override
            public boolean test(Account account) {
                return account.getStatus() == AccountStatus.OFFLINE;
            }
        });
        Result<ChatLog.Message> failed = new Result<>();
        ChatLog.Message toResend = session.sendMessage("Anyone?", failed);
        // The error carries an HTTP status, which fromHttpStatusCode turns into the delivery
        // status expected here.
        assertEquals(DeliveryStatus.FAILED_UNKNOWN_REASON, failedStatus(failed));
        chatStates.await(logWithStatus(toResend.getId(), DeliveryStatus.FAILED_UNKNOWN_REASON));
        Result<ChatLog.Message> failedAgain = new Result<>();
        ChatLog.Message toDelete = session.sendMessage("Hello?", failedAgain);
        // Only the failure is awaited; the message stays in the log as failed, which is what
        // deleteFailedChatLog needs below.
        failedAgain.error();

        // Back online, the resend of the first failed message must succeed and keep its original
        // text.
        agent(ACCOUNT, "{\"status$string\": \"online\"}");
        Result<ChatLog.Message> resent = new Result<>();
        session.resendFailedMessage(toResend.getId(), resent);
        assertEquals("Anyone?", resent.value().getMessage());
        // Deleting a failed log reports true; an id that names no log reports false.
        assertTrue(session.deleteFailedChatLog(toDelete.getId()));
        assertFalse(session.deleteFailedChatLog("unknown"));
    }

    @Test
    public void requestsAChatInTheChosenDepartment() {
        ChatSession session = connected();
        Recorder<ChatState> chatStates = record(session, ChatState.class);
        Result<Void> byName = new Result<>();
        // A department can be chosen by name or by id; an unknown name fails with the reason
        // "unknown department".
        session.setDepartment("Sales", byName);
        byName.value();
        Result<Void> unknown = new Result<>();
        session.setDepartment("Nobody", unknown);
        assertEquals("unknown department", unknown.error().getReason());
        Result<Void> byId = new Result<>();
        // The id set last is the one in force when the chat starts, so department 2 is expected
        // below under the name "Support".
        session.setDepartment(2L, byId);
        byId.value();

        // Once the state is STARTED, it must also report chatting and carry the chosen department.
        session.requestChat();
        ChatState started = chatStates.await(new Predicate<ChatState>() {
            @Override
            public boolean test(ChatState chatState) {
                return chatState.getChatSessionStatus() == ChatSessionStatus.STARTED;
            }
        });
        assertTrue(started.isChatting());
        assertEquals("Support", started.getDepartment().getName());
        // The chat phase follows the chat state within the same update.
        roundTrip(session);
        // With the chat active, a change of department is refused with the reason "active chat".
        Result<Void> whileActive = new Result<>();
        session.setDepartment(1L, whileActive);
        assertEquals("active chat", whileActive.error().getReason());
    }

    @Test
    public void endsTheChatAndDisconnects() {
        ChatSession session = connected();
        Recorder<ConnectionStatus> statuses = record(session, ConnectionStatus.class);
        Recorder<ChatState> chatStates = record(session, ChatState.class);
        Result<ChatLog.Message> sent = new Result<>();
        // A message is sent first so that there is a chat to end.
        session.sendMessage("Bye", sent);
        sent.value();

        Result<Void> ended = new Result<>();
        session.endChat(ended);
        // The states must pass through ENDING before ENDED, awaited in that order, and only then
        // are the callback and the DISCONNECTED connection status checked.
        chatStates.await(status(ChatSessionStatus.ENDING));
        chatStates.await(status(ChatSessionStatus.ENDED));
        ended.value();
        statuses.await(ConnectionStatus.DISCONNECTED);
    }

    @Test
    public void ratesAndCommentsTheChat() {
        ChatSession session = connected();
        Recorder<ChatState> chatStates = record(session, ChatState.class);
        Result<Void> rated = new Result<>();
        // Rating and comment are sent as separate calls, each with its own result; the state must
        // then show both together.
        session.sendChatRating(ChatRating.GOOD, rated);
        rated.value();
        Result<Void> commented = new Result<>();
        session.sendChatComment("Quick and kind", commented);
        commented.value();

        chatStates.await(new Predicate<ChatState>() {
            @Override
            public boolean test(ChatState chatState) {
                return chatState.getChatRating() == ChatRating.GOOD
                        && "Quick and kind".equals(chatState.getChatComment());
            }
        });
    }

    @Test
    public void showsWhatTheAgentDoes() throws Exception {
        ChatSession session = connected();
        Recorder<ChatState> chatStates = record(session, ChatState.class);
        session.requestChat();
        chatStates.await(status(ChatSessionStatus.STARTED));
        // The agent's nick agent:alice keys both its entry under agents and the nick of each log
        // entry, and getAgentByNick looks it up by that full nick.
        agent(AGENTS, "{\"agent:alice\": {\"display_name$string\": \"Alice\"}}");
        // Log entries are keyed a1 to a4 with timestamps 1 to 4, and the checks below expect the
        // logs in that same order, from index 0 to 3.
        agent(LOG, "{\"a1\": {\"type$string\": \"chat.memberjoin\", \"nick$string\": \"agent:alice\", \"timestamp$int\": 1}}");
        agent(AGENTS, "{\"agent:alice\": {\"typing$bool\": true}}");
        // The join, display name and typing flag come from three separate updates; the predicate
        // waits until one state shows all of them.
        chatStates.await(new Predicate<ChatState>() {
            @Override
            public boolean test(ChatState chatState) {
                Agent alice = chatState.getAgentByNick("agent:alice");
                return alice != null && alice.isTyping() && alice.getDisplayName().equals("Alice");
            }
        });
        agent(LOG, "{\"a2\": {\"type$string\": \"chat.msg\", \"nick$string\": \"agent:alice\", \"msg$string\": \"Hi\", \"timestamp$int\": 2}}");
        // The options text Yes/No is expected back as the list ["Yes", "No"] on an OptionsMessage.
        agent(LOG, "{\"a3\": {\"type$string\": \"chat.msg\", \"nick$string\": \"agent:alice\", \"msg$string\": \"Which?\", "
                + "\"options$string\": \"Yes/No\", \"timestamp$int\": 3}}");
        agent(LOG, "{\"a4\": {\"type$string\": \"chat.request.rating\", \"nick$string\": \"agent:alice\", \"timestamp$int\": 4}}");
        agent(CHANNEL, "{\"queue_position$int\": 2}");

        // Queue position and log count are awaited in one predicate, so the checks below read a
        // single state in which all four entries are present.
        ChatState chatState = chatStates.await(new Predicate<ChatState>() {
            @Override
            public boolean test(ChatState chatState) {
                return chatState.getQueuePosition() == 2 && chatState.getChatLogs().size() == 4;
            }
        });
        assertEquals(ChatLog.Type.MEMBER_JOIN, chatState.getChatLogs().get(0).getType());
        // The member-join entry from agent:alice is attributed to the agent participant.
        assertEquals(ChatParticipant.AGENT, chatState.getChatLogs().get(0).getChatParticipant());
        assertEquals("Hi", ((ChatLog.Message) chatState.getChatLogs().get(1)).getMessage());
        assertEquals(java.util.Arrays.asList("Yes", "No"),
                ((ChatLog.OptionsMessage) chatState.getChatLogs().get(2)).getMessageOptions());
        assertEquals(ChatLog.Type.RATING_REQUEST, chatState.getChatLogs().get(3).getType());
    }

    /**
     * Reads the error's status code and maps it to a delivery status, so tests can compare the
     * failure with an enum value.
     */
    private static DeliveryStatus failedStatus(Result<?> result) {
        return DeliveryStatus.fromHttpStatusCode(result.error().getStatus());
    }

    /**
     * Makes a predicate that matches any chat state whose session status equals the given one.
     */
    static Predicate<ChatState> status(final ChatSessionStatus status) {
        return new Predicate<ChatState>() {
            @Override
            public boolean test(ChatState chatState) {
                return chatState.getChatSessionStatus() == status;
            }
        };
    }

    /**
     * The first log with a matching id decides the answer; if no log has the id yet, false keeps
     * the recorder waiting.
     */
    static Predicate<ChatState> logWithStatus(final String id, final DeliveryStatus status) {
        return new Predicate<ChatState>() {
            @Override
            public boolean test(ChatState chatState) {
                for (ChatLog chatLog : chatState.getChatLogs()) {
                    if (chatLog.getId().equals(id)) {
                        return chatLog.getDeliveryStatus() == status;
                    }
                }
                return false;
            }
        };
    }
}
