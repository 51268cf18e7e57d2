/*
 * Connects sessions whose visitor signs in with a JWT. It checks that a token still fresh is
 * reused, that a second device using the same token sees the same transcript, and that a missing
 * or refused token falls back to an anonymous visitor with a machine id of its own.
 */
package zendesk.chat;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

public class JwtJobTest extends StandInTest {

    @Test
    public void signsInAsTheTokensVisitorAndReusesAFreshToken() {
        CountingAuthenticator authenticator = new CountingAuthenticator("ada");
        // Builds with the machineIdStorage shared by StandInTest.
        ChatVisitorClient client = clientBuilder().build();
        ChatSession session = connected(client, authenticator);
        Result<ChatLog.Message> sent = new Result<>();
        session.sendMessage("Signed in", sent);
        // Waits for the message to be accepted before disconnecting.
        sent.value();
        session.disconnect();

        connected(client, authenticator).disconnect();
        // The second connect on the same client reuses the stored token, so the authenticator was
        // asked only once.
        assertEquals(1, authenticator.calls.get());

        // A separate machine id storage makes this a second device; signing in with the same "ada"
        // token brings back the earlier message.
        ChatVisitorClient otherDevice = clientBuilder().withMachineIdStorage(new MachineIdStorage.InMemory()).build();
        ChatSession elsewhere = otherDevice.createNewSession("account", "app", null, VisitorPath.create("Tests"),
                new CountingAuthenticator("ada"));
        Recorder<ChatState> chatStates = record(elsewhere, ChatState.class);
        elsewhere.connect();
        chatStates.await(onlyMessage("Signed in"));
    }

    @Test
    public void fallsBackToAnonymousWhenTheTokenIsMissingOrRefused() {
        MachineIdStorage withoutToken = new MachineIdStorage.InMemory();
        // A null token makes getToken fail. Each client gets its own storage, so the two anonymous
        // ids can be compared.
        roundTrip(connected(clientBuilder().withMachineIdStorage(withoutToken).build(), new CountingAuthenticator(null)));
        MachineIdStorage withRefusedToken = new MachineIdStorage.InMemory();
        // An empty token is handed out but does not sign the visitor in.
        roundTrip(connected(clientBuilder().withMachineIdStorage(withRefusedToken).build(), new CountingAuthenticator("")));

        assertNotNull(withoutToken.loadMachineId());
        assertNotNull(withRefusedToken.loadMachineId());
        // The two anonymous visitors get different machine ids.
        assertNotEquals(withoutToken.loadMachineId(), withRefusedToken.loadMachineId());
    }

    private ChatSession connected(ChatVisitorClient client, JwtAuthenticator authenticator) {
        ChatSession session = client.createNewSession("account", "app", null, VisitorPath.create("Tests"), authenticator);
        Recorder<ConnectionStatus> statuses = record(session, ConnectionStatus.class);
        session.connect();
        // Returns only once CONNECTED, so later sends are not held back.
        statuses.await(ConnectionStatus.CONNECTED);
        return session;
    }

    /**
     * Hands out the token, or fails when it is null.
     */
    private static class CountingAuthenticator implements JwtAuthenticator {

        private final String token;
        private final AtomicInteger calls = new AtomicInteger();

        private CountingAuthenticator(String token) {
            this.token = token;
        }

        @Override
        public void getToken(JwtCompletion completion) {
            // Counted on every request, whether or not a token is handed out.
            calls.incrementAndGet();
            if (token == null) {
                completion.onError();
            } else {
                completion.onTokenLoaded(token);
            }
        }
    }
}
