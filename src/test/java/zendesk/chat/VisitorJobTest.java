package zendesk.chat;

import org.junit.Test;

import java.util.Arrays;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;

public class VisitorJobTest extends StandInTest {

    @Test
    public void setsTheVisitorInfoThatTheServiceHolds() {
        ChatSession session = connected();
        Recorder<VisitorInfo> visitorInfos = record(session, VisitorInfo.class);
        VisitorInfo ada = VisitorInfo.builder().withName("Ada").withEmail("ada@example.com").withPhoneNumber("123").build();
        Result<Void> set = new Result<>();
        session.setVisitorInfo(ada, set);
        set.value();
        // The test passes only if the recorder reports an info equal to the one that was set.
        assertEquals(ada, visitorInfos.await(ada));
    }

    @Test
    public void sendsFormsPathsTagsAndNotesToTheService() throws Exception {
        ChatSession session = connected();
        Result<Void> emptyForm = new Result<>();
        // A form with an empty message is expected to be refused with a reason, before any valid
        // form is sent.
        session.sendOfflineForm(OfflineForm.builder("").build(), emptyForm);
        assertEquals("Empty message", emptyForm.error().getReason());

        Result<Void> form = new Result<>();
        session.sendOfflineForm(OfflineForm.builder("Call me back").withDepartment("Sales").build(), form);
        Result<Void> transcript = new Result<>();
        session.sendEmailTranscript("ada@example.com", transcript);
        Result<Void> pushToken = new Result<>();
        session.sendPushToken("push-1", pushToken);
        Result<Void> path = new Result<>();
        session.sendVisitorPath(VisitorPath.create("Checkout", "https://shop.example/checkout"), path);
        Result<Void> tags = new Result<>();
        session.addVisitorTags(Arrays.asList("vip", "new"), tags);
        Result<Void> untag = new Result<>();
        session.removeVisitorTags(Arrays.asList("new"), untag);
        Result<Void> note = new Result<>();
        session.setVisitorNote("Likes tea", note);
        Result<Void> appended = new Result<>();
        session.appendVisitorNote("and cake", appended);
        // The typing signal takes no callback, so the loop below reads only the other eight
        // results, and typing is checked only in the tree.
        session.sendTyping(true);
        for (Result<Void> result : Arrays.asList(form, transcript, pushToken, path, tags, untag, note, appended)) {
            result.value();
        }

        // Tree fragments use typed keys, a name followed by a suffix such as $string or $bool. The
        // form's message and department go as a list of name/value pairs.
        awaitTree("\"form_submitted\":[{\"name$string\":\"message\",\"value$string\":\"Call me back\"},"
                + "{\"name$string\":\"department_id\",\"value$string\":\"Sales\"}]");
        awaitTree("\"email_transcript$string\":\"ada@example.com\"");
        awaitTree("\"pt$string\":\"push-1\"");
        awaitTree("\"page_path\":{\"title$string\":\"Checkout\",\"url$string\":\"https://shop.example/checkout\"}");
        // Added and removed tags are kept apart, so "new" is expected under both rather than
        // cancelling out.
        awaitTree("\"tags\":{\"added$string\":[\"vip\",\"new\"],\"removed$string\":[\"new\"]}");
        // Setting and appending the note land under separate keys, so the appended text is not
        // expected to be joined into the note.
        awaitTree("\"notes$string\":\"Likes tea\",\"notes_append$string\":\"and cake\"");
        awaitTree("\"typing\":{\"typing$bool\":true}");
    }

    @Test
    public void observesTheAccountAndChatSettings() throws Exception {
        ChatSession session = connected();
        Recorder<Account> accounts = record(session, Account.class);
        // A predicate that accepts anything takes the first account the recorder yields; the
        // settings are read the same way below.
        Account account = accounts.await(new Predicate<Account>() {
            @Override
            public boolean test(Account account) {
                return true;
            }
        });
        assertEquals(AccountStatus.ONLINE, account.getStatus());
        assertEquals(2, account.getDepartments().size());
        ChatSettings settings = record(session, ChatSettings.class).await(new Predicate<ChatSettings>() {
            @Override
            public boolean test(ChatSettings chatSettings) {
                return true;
            }
        });
        assertEquals(1048576, settings.getMaxFileSize());
        assertEquals(4, settings.getAllowedFileTypes().size());

        // The update is applied under the livechat branch: it changes the account status and adds
        // a department keyed 3.
        agent("[\"livechat\"]", "{\"account\": {\"status$string\": \"away\"}, "
                + "\"departments\": {\"3\": {\"name$string\": \"Billing\", \"status$string\": \"offline\"}}}");
        // The update says away, yet the test waits for OFFLINE, so the client is expected to
        // report an away account as offline.
        account = accounts.await(new Predicate<Account>() {
            @Override
            public boolean test(Account account) {
                return account.getStatus() == AccountStatus.OFFLINE;
            }
        });
        // The new department is expected last, at index 2, after the two the account already
        // listed.
        assertEquals(new Department(3, "Billing", DepartmentStatus.OFFLINE), account.getDepartments().get(2));
    }
}
