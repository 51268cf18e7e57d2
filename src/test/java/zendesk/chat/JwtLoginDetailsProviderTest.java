/*
 * Runs JwtLoginDetailsProvider against a MockWebServer that plays the authentication endpoint and
 * checks which login details it hands out. The outcomes are a fresh stored token, a stored machine
 * id when the token is stale, a newly exchanged token, or anonymous details after any failure.
 * Each loginDetails call builds a new provider over the same storages, so whatever one call saves,
 * the next one reads. The result is serialized with nulls kept, so tests match on the JSON text of
 * a key and its value.
 */
package zendesk.chat;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JwtLoginDetailsProviderTest {

    private static final long HOUR_SECONDS = 3600;

    /**
     * Underscored naming matches the response bodies queued below and the keys the tests search
     * for.
     */
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private final MockWebServer authServer = new MockWebServer();
    private final AuthenticationStorage authenticationStorage = new AuthenticationStorage.InMemory();
    private final MachineIdStorage machineIdStorage = new MachineIdStorage.InMemory();
    private final LoginDetailsFactory factory = new LoginDetailsFactory("account", "app", "agent", "1", null, "url", "title");
    /**
     * How many times the authenticator was asked for a JWT.
     */
    private final AtomicInteger tokenRequests = new AtomicInteger();
    /**
     * Set to null to make the authenticator fail.
     */
    private String jwt = "jwt";

    @After
    public void stopServer() throws IOException {
        authServer.shutdown();
    }

    @Test
    public void usesAFreshStoredTokenThenAStoredMachineId() {
        // Saved now with an hour's lifetime, so the token is fresh and used without any request.
        authenticationStorage.saveAuthenticationWrapper(new AuthenticationWrapper(System.currentTimeMillis(),
                new AuthenticationResponse("id-1", "state", HOUR_SECONDS, true, null)));
        machineIdStorage.saveMachineId("mid-1");
        assertTrue(loginDetails().contains("\"auth_token\":\"id-1\""));

        // Saved at time 0, so the token is long expired, and the stored machine id is used
        // instead.
        authenticationStorage.saveAuthenticationWrapper(new AuthenticationWrapper(0,
                new AuthenticationResponse("id-1", "state", HOUR_SECONDS, true, null)));
        assertTrue(loginDetails().contains("\"machine_id\":\"mid-1\""));
        assertEquals(0, tokenRequests.get());
    }

    @Test
    public void exchangesTheJwtAndReauthenticatesWithTheStoredState() throws InterruptedException {
        // The first answer expires in 30 seconds, the second in an hour.
        authServer.enqueue(new MockResponse().setBody("{\"id_token\": \"id-1\", \"state\": \"s1\", \"expires_in\": 30, \"success\": true}"));
        authServer.enqueue(new MockResponse().setBody("{\"id_token\": \"id-2\", \"state\": \"s2\", \"expires_in\": 3600, \"success\": true}"));

        assertTrue(loginDetails().contains("\"auth_token\":\"id-1\""));
        // The first exchange sends only the account key and the JWT as a form body.
        assertEquals("account_key=account&token=jwt", authServer.takeRequest().getBody().readUtf8());
        // Thirty seconds is within the minute's margin, so the token is not fresh any more.
        assertTrue(loginDetails().contains("\"auth_token\":\"id-2\""));
        // The second exchange adds the stored state s1.
        assertEquals("account_key=account&token=jwt&state=s1", authServer.takeRequest().getBody().readUtf8());
        assertEquals("id-2", authenticationStorage.loadAuthenticationWrapper().getAuthenticationResponse().getIdToken());
        // Both calls asked for a JWT, because neither stored token was fresh.
        assertEquals(2, tokenRequests.get());
    }

    @Test
    public void fallsBackToAnonymousOnEveryFailure() {
        // No stored machine id, and the JWT fails, so the anonymous details carry a null
        // machine_id.
        machineIdStorage.saveMachineId(null);
        jwt = null;
        assertTrue(loginDetails().contains("\"machine_id\":null"));

        jwt = "jwt";
        // A server error falls back to anonymous details.
        authServer.enqueue(new MockResponse().setResponseCode(500));
        assertTrue(loginDetails().contains("\"auth_token\":null"));
        // success false falls back too, and neither failure leaves anything stored.
        authServer.enqueue(new MockResponse().setBody("{\"success\": false, \"error\": \"bad token\"}"));
        assertTrue(loginDetails().contains("\"auth_token\":null"));
        assertEquals(null, authenticationStorage.loadAuthenticationWrapper());
    }

    /**
     * The login details that a new provider hands out, as the socket would send them.
     */
    private String loginDetails() {
        // A new Retrofit service for each call, aimed at the local server's root.
        AuthenticationService service = new Retrofit.Builder()
                .baseUrl(authServer.url("/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(AuthenticationService.class);
        JwtAuthenticator authenticator = new JwtAuthenticator() {
            @Override
            public void getToken(JwtCompletion completion) {
                tokenRequests.incrementAndGet();
                if (jwt == null) {
                    completion.onError();
                } else {
                    completion.onTokenLoaded(jwt);
                }
            }
        };
        // The provider that the JWT provider falls back to, sharing the same machineIdStorage.
        AnonymousLoginDetailsProvider anonymous = new AnonymousLoginDetailsProvider(machineIdStorage,
                new DataStore(new DataNode(gson)), factory);
        final StandInTest.Result<LoginDetails> result = new StandInTest.Result<>();
        // The answer comes through the callback, and result.value() below waits for it for up to
        // WAIT_SECONDS.
        new JwtLoginDetailsProvider(Clock.SYSTEM_CLOCK, authenticator, service, authenticationStorage, machineIdStorage,
                factory, "account", anonymous).getLoginDetails(new CompletionCallback<LoginDetails>() {
                    @Override
                    public void onCompleted(LoginDetails loginDetails) {
                        result.onSuccess(loginDetails);
                    }
                });
        // serializeNulls keeps null fields, which the checks for a null auth_token or machine_id
        // rely on.
        return new GsonBuilder().serializeNulls()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create().toJson(result.value());
    }
}
