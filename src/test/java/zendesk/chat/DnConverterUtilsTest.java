/*
 * Parses JSON with Gson into DnModels.LiveChat and checks how DnConverterUtils turns that tree
 * into chat logs, agents, account and departments, file settings, visitor info, chat phase,
 * session status and a message's delivery status. Keys carry a type suffix such as "$string",
 * "$int" or "$bool", as the tree's JSON writes them. Each test builds only the branches it reads,
 * so every other branch is absent and its null path gets exercised.
 */
package zendesk.chat;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DnConverterUtilsTest {

    /**
     * Shared parser: a plain Gson turns the test JSON into the model tree that DnConverterUtils
     * reads.
     */
    static DnModels.LiveChat liveChat(String json) {
        return new Gson().fromJson(json, DnModels.LiveChat.class);
    }

    @Test
    public void convertsEachTypeOfLogAndSkipsOnesWithoutAType() {
        // Nine entries covering eight log types, plus one with no type. The assertions index the
        // results in the order the keys are written.
        DnModels.LiveChat liveChat = liveChat("{\"channel\": {\"log\": {"
                + "\"1\": {\"type$string\": \"chat.memberjoin\", \"nick$string\": \"agent:ann\", \"timestamp$int\": 1},"
                + "\"2\": {\"type$string\": \"chat.msg\", \"nick$string\": \"agent:ann\", \"msg$string\": \"Hi\", \"timestamp$int\": 2},"
                + "\"3\": {\"type$string\": \"chat.msg\", \"nick$string\": \"agent:ann\", \"msg$string\": \"Ok?\", \"options$string\": \"Yes/No\", \"timestamp$int\": 3},"
                + "\"4\": {\"type$string\": \"chat.msg\", \"nick$string\": \"visitor:1\", \"message_id$string\": \"40\", \"timestamp$int\": 4, "
                + "\"attachment\": {\"name$string\": \"a.png\", \"size$int\": 5, \"url$string\": \"u\", \"metadata\": {\"width$int\": 2, \"height$int\": 3}}},"
                + "\"5\": {\"type$string\": \"chat.request.rating\", \"nick$string\": \"agent:system\", \"timestamp$int\": 5},"
                + "\"6\": {\"type$string\": \"chat.rating\", \"nick$string\": \"visitor:1\", \"new_rating$string\": \"good\", \"timestamp$int\": 6},"
                + "\"7\": {\"type$string\": \"chat.comment\", \"nick$string\": \"visitor:1\", \"new_comment$string\": \"Thanks\", \"timestamp$int\": 7},"
                + "\"8\": {\"type$string\": \"chat.memberleave\", \"nick$string\": \"agent:trigger\", \"timestamp$int\": 8},"
                + "\"9\": {\"msg$string\": \"no type\"}}}}");

        List<ChatLog> logs = DnConverterUtils.chatLogs(liveChat.getChannel().getLog());

        // Nine entries minus the untyped "9" leaves eight.
        assertEquals(8, logs.size());
        assertEquals(ChatLog.Type.MEMBER_JOIN, logs.get(0).getType());
        // The "agent:" prefix of the nick makes this AGENT, but "agent:system" and "agent:trigger"
        // below come out as SYSTEM and TRIGGER.
        assertEquals(ChatParticipant.AGENT, logs.get(0).getChatParticipant());
        assertEquals("Hi", ((ChatLog.Message) logs.get(1)).getMessage());
        // "Yes/No" is split on the slash into two options, and having options makes entry 3 an
        // OptionsMessage rather than a plain Message.
        assertEquals(Arrays.asList("Yes", "No"), ((ChatLog.OptionsMessage) logs.get(2)).getMessageOptions());
        ChatLog.AttachmentMessage attachmentMessage = (ChatLog.AttachmentMessage) logs.get(3);
        assertEquals("40", attachmentMessage.getId());
        // The message_id "40" serves as the id and, read as a number, as the created timestamp, in
        // place of timestamp$int 4.
        assertEquals(40, attachmentMessage.getCreatedTimestamp());
        assertEquals(new Attachment(new Attachment.Metadata(2, 3), "a.png", null, 5, "u", null), attachmentMessage.getAttachment());
        // A visitor message with neither an unverified nor a failed flag stays PENDING.
        assertEquals(DeliveryStatus.PENDING, attachmentMessage.getDeliveryStatus());
        assertEquals(ChatParticipant.SYSTEM, logs.get(4).getChatParticipant());
        assertEquals(ChatRating.GOOD, ((ChatLog.Rating) logs.get(5)).getNewChatRating());
        assertEquals("Thanks", ((ChatLog.Comment) logs.get(6)).getNewChatComment());
        assertEquals(ChatParticipant.TRIGGER, logs.get(7).getChatParticipant());
    }

    @Test
    public void readsAgentsDepartmentsAccountAndSettings() {
        // Two agents, one with no fields at all, and two departments with different statuses.
        DnModels.LiveChat liveChat = liveChat("{"
                + "\"agents\": {\"agent:ann\": {\"display_name$string\": \"Ann\", \"typing$bool\": true}, \"agent:nameless\": {}},"
                + "\"departments\": {\"1\": {\"name$string\": \"Sales\", \"status$string\": \"online\"}, \"2\": {\"name$string\": \"Support\", \"status$string\": \"away\"}},"
                + "\"account\": {\"status$string\": \"away\"},"
                + "\"channel\": {\"department_id$int\": 2},"
                + "\"settings\": {\"file_sending\": {\"enabled$bool\": true, \"allowed_extensions$string\": \"png, txt\", \"max_file_size$int\": 9}},"
                + "\"profile\": {\"display_name$string\": \"Ada\", \"email$string\": \"a@b.c\"}}");

        Map<String, Agent> agents = DnConverterUtils.convertAgents(liveChat);
        // The agent entry with no fields is left out, so only agent:ann remains.
        assertEquals(1, agents.size());
        assertEquals(new Agent("agent:ann", "Ann", null, true), agents.get("agent:ann"));
        // "away" reads as OFFLINE for a department and for the account alike, while "online" stays
        // ONLINE.
        Department support = new Department(2, "Support", DepartmentStatus.OFFLINE);
        assertEquals(new Account(AccountStatus.OFFLINE, Arrays.asList(new Department(1, "Sales", DepartmentStatus.ONLINE), support)),
                DnConverterUtils.convertAccount(liveChat));
        // The channel's department_id 2 selects Support from the departments.
        assertEquals(support, DnConverterUtils.currentDepartment(liveChat));
        // "png, txt" is split on the comma and trimmed into the set {png, txt}, and max_file_size
        // 9 passes through unchanged.
        assertEquals(new ChatSettings(true, new HashSet<>(Arrays.asList("png", "txt")), 9), DnConverterUtils.chatSettings(liveChat));
        assertEquals(VisitorInfo.builder().withName("Ada").withEmail("a@b.c").build(), DnConverterUtils.visitorInfo(liveChat));
        // An account with no status converts to null rather than to an Account.
        assertNull(DnConverterUtils.convertAccount(liveChat("{\"account\": {}}")));
    }

    @Test
    public void derivesPhaseAndStatusFromTheChannel() {
        // Four channels: no chatting flag, chatting false with no log, chatting false with a log,
        // and chatting true.
        DnModels.LiveChat unknown = liveChat("{\"channel\": {}}");
        DnModels.LiveChat configuring = liveChat("{\"channel\": {\"chatting$bool\": false}}");
        DnModels.LiveChat ended = liveChat("{\"channel\": {\"chatting$bool\": false, \"log\": {\"1\": {}}}}");
        DnModels.LiveChat chatting = liveChat("{\"channel\": {\"chatting$bool\": true}}");

        assertEquals(ChatPhase.INIT, DnConverterUtils.getChatPhase(unknown));
        // Not chatting but with a log gives the CONFIG phase; only the session status below tells
        // this case apart as ENDED.
        assertEquals(ChatPhase.CONFIG, DnConverterUtils.getChatPhase(ended));
        assertEquals(ChatPhase.ACTIVE, DnConverterUtils.getChatPhase(chatting));
        assertEquals(ChatSessionStatus.INITIALIZING, DnConverterUtils.chatStatus(unknown.getChannel()));
        // Not chatting and with no log yet means CONFIGURING.
        assertEquals(ChatSessionStatus.CONFIGURING, DnConverterUtils.chatStatus(configuring.getChannel()));
        assertEquals(ChatSessionStatus.ENDED, DnConverterUtils.chatStatus(ended.getChannel()));
        assertEquals(ChatSessionStatus.STARTED, DnConverterUtils.chatStatus(chatting.getChannel()));
    }

    @Test
    public void decidesAVisitorsDeliveryStatusInOrder() {
        // One entry per rule, checked in order: a chat_id outranks failed, failed outranks
        // unverified false, and otherwise the unverified flag decides.
        Map<String, DnModels.ChatLog> logs = liveChat("{\"channel\": {\"log\": {"
                + "\"chat\": {\"chat_id$string\": \"c\", \"failed$bool\": true},"
                + "\"failed\": {\"failed$bool\": true, \"unverified$bool\": false},"
                + "\"verified\": {\"unverified$bool\": false},"
                + "\"unverified\": {\"unverified$bool\": true}}}}").getChannel().getLog();

        // The chat_id is present, so the result is DELIVERED even though failed is true.
        assertEquals(DeliveryStatus.DELIVERED, DnConverterUtils.deliveryStatus(ChatParticipant.VISITOR, logs.get("chat")));
        // failed true wins over unverified false.
        assertEquals(DeliveryStatus.FAILED_UNKNOWN_REASON, DnConverterUtils.deliveryStatus(ChatParticipant.VISITOR, logs.get("failed")));
        assertEquals(DeliveryStatus.DELIVERED, DnConverterUtils.deliveryStatus(ChatParticipant.VISITOR, logs.get("verified")));
        assertEquals(DeliveryStatus.PENDING, DnConverterUtils.deliveryStatus(ChatParticipant.VISITOR, logs.get("unverified")));
        // For an agent the same unverified log is DELIVERED, so the flags only count for the
        // visitor.
        assertEquals(DeliveryStatus.DELIVERED, DnConverterUtils.deliveryStatus(ChatParticipant.AGENT, logs.get("unverified")));
    }
}
