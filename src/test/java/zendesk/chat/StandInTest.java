/*
 * Base for the end-to-end tests: each test starts a StandInChatService on a free port and points
 * FileUploader and the client builder at it. All sessions share one machine id storage, which
 * agent() and awaitTree() use to reach the visitor's tree. Observers added through record() live
 * in one ObservationScope, which is cancelled after each test before the service shuts down.
 * Recorder and Result turn observer updates and callbacks into blocking waits bounded by
 * WAIT_SECONDS, failing the test instead of hanging.
 */
package zendesk.chat;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import zendesk.chat.standin.StandInChatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the jobs end to end: each test's sessions talk to a fresh stand-in chat service.
 */
abstract class StandInTest {

    /**
     * Upper bound in seconds for every wait here.
     */
    static final long WAIT_SECONDS = 10;

    StandInChatService service;
    final ObservationScope scope = new ObservationScope();
    final MachineIdStorage machineIdStorage = new MachineIdStorage.InMemory();
    /**
     * http carries the agent-side and download calls, and sessionHttp only the sessions' traffic,
     * so its connection pool reflects the sessions alone.
     */
    final OkHttpClient http = new OkHttpClient();
    final OkHttpClient sessionHttp = new OkHttpClient();

    @Before
    public void startService() throws IOException {
        service = new StandInChatService();
        // Port 0 lets the service choose a free port, which getPort then reports.
        service.start(0);
        // These are static, so they are set again before every test, which undoes a test that
        // changed PORT.
        FileUploader.SCHEME = "http";
        FileUploader.PORT = service.getPort();
    }

    @After
    public void stopService() throws IOException {
        // Stops the observers first, so no update arrives while the service shuts down.
        scope.cancel();
        service.shutdown();
    }

    ChatVisitorClient.Builder clientBuilder() {
        return new ChatVisitorClient.Builder()
                .withBaseUrl("ws://127.0.0.1:" + service.getPort())
                .withBaseAuthUrl("http://127.0.0.1:" + service.getPort())
                .withAppInfo("Tests", "1.0")
                .withOkHttpClient(sessionHttp)
                .withMachineIdStorage(machineIdStorage);
    }

    ChatSession session() {
        return clientBuilder().build().createNewSession("account", null, VisitorPath.create("Tests"));
    }

    <T> Recorder<T> record(ChatSession session, Class<T> type) {
        Recorder<T> recorder = new Recorder<>();
        // Picks the observe method by the class passed in; any class other than the first four
        // falls to visitor info.
        if (type == ConnectionStatus.class) {
            session.observeConnectionStatus(scope, (Observer<ConnectionStatus>) recorder);
        } else if (type == ChatState.class) {
            session.observeChatState(scope, (Observer<ChatState>) recorder);
        } else if (type == Account.class) {
            session.observeAccount(scope, (Observer<Account>) recorder);
        } else if (type == ChatSettings.class) {
            session.observeChatSettings(scope, (Observer<ChatSettings>) recorder);
        } else {
            session.observeVisitorInfo(scope, (Observer<VisitorInfo>) recorder);
        }
        return recorder;
    }

    /**
     * Connects and waits until the session may send.
     */
    ChatSession connected() {
        ChatSession session = session();
        Recorder<ConnectionStatus> statuses = record(session, ConnectionStatus.class);
        session.connect();
        // Updates that arrive before this await are recorded too, and await scans all of them.
        statuses.await(ConnectionStatus.CONNECTED);
        return session;
    }

    /**
     * Returns once the session has handled all that the service sent before this write's answer.
     */
    static void roundTrip(ChatSession session) {
        Result<Void> answered = new Result<>();
        // Any visitor path works; only the arrival of the answer matters.
        session.sendVisitorPath(VisitorPath.create("Round trip"), answered);
        answered.value();
    }

    /**
     * The agent's side: a path update applied to the visitor's tree and sent on.
     */
    void agent(String path, String update) throws IOException {
        // Pastes both raw JSON pieces into the body, so each must already be valid JSON.
        String body = "{\"path\": " + path + ", \"update\": " + update + "}";
        Request request = new Request.Builder()
                .url("http://127.0.0.1:" + service.getPort() + "/agent/" + machineIdStorage.loadMachineId())
                .post(RequestBody.create(MediaType.parse("application/json"), body))
                .build();
        try (Response response = http.newCall(request).execute()) {
            // Any other response code fails the test.
            assertEquals(200, response.code());
        }
    }

    /**
     * A transcript of just this message, as a second session of the same visitor sees it.
     */
    static Predicate<ChatState> onlyMessage(final String message) {
        return new Predicate<ChatState>() {
            @Override
            public boolean test(ChatState chatState) {
                return chatState.getChatLogs().size() == 1
                        && ((ChatLog.Message) chatState.getChatLogs().get(0)).getMessage().equals(message);
            }
        };
    }

    /**
     * Waits until the visitor's tree at the service holds the text.
     */
    void awaitTree(String text) throws IOException, InterruptedException {
        // Polls every 20 ms until the text shows up or WAIT_SECONDS pass, then fails, showing the
        // last tree read.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        Request request = new Request.Builder()
                .url("http://127.0.0.1:" + service.getPort() + "/agent/" + machineIdStorage.loadMachineId())
                .build();
        String tree = "";
        while (System.nanoTime() < end) {
            try (Response response = http.newCall(request).execute()) {
                tree = response.body().string();
            }
            if (tree.contains(text)) {
                return;
            }
            Thread.sleep(20);
        }
        fail(text + " not in " + tree);
    }

    static class Recorder<T> implements Observer<T> {

        /**
         * Every value seen so far; next marks how far await has read, so each await sees only
         * values after the last one it returned.
         */
        private final List<T> values = new ArrayList<>();
        private int next = 0;

        @Override
        public synchronized void update(T value) {
            values.add(value);
            // Wakes await, which waits on the same monitor.
            notifyAll();
        }

        T await(final T expected) {
            return await(new Predicate<T>() {
                @Override
                public boolean test(T value) {
                    // Calls equals on expected, so expected must not be null.
                    return expected.equals(value);
                }
            });
        }

        /**
         * The first value after the last one awaited that meets the condition.
         */
        synchronized T await(Predicate<T> condition) {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
            while (true) {
                while (next < values.size()) {
                    T value = values.get(next++);
                    // Null values are skipped, never handed to the condition.
                    if (value != null && condition.test(value)) {
                        return value;
                    }
                }
                long left = end - System.nanoTime();
                if (left <= 0) {
                    // fail throws, so the loop ends here on a timeout.
                    fail("Not seen; values so far: " + values);
                }
                try {
                    // timedWait releases the monitor so update can add values, and each wake-up
                    // rescans from next.
                    TimeUnit.NANOSECONDS.timedWait(this, left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    static class Result<T> extends ZendeskCallback<T> {

        /**
         * Counted down once, by whichever callback runs first.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private T value;
        private ErrorResponse error;

        @Override
        public void onSuccess(T result) {
            value = result;
            done.countDown();
        }

        @Override
        public void onError(ErrorResponse errorResponse) {
            error = errorResponse;
            done.countDown();
        }

        T value() {
            await();
            // Fails with the error's reason if the call failed.
            assertTrue("failed: " + (error == null ? null : error.getReason()), error == null);
            return value;
        }

        ErrorResponse error() {
            await();
            // Fails if the call succeeded instead.
            assertNotNull("succeeded", error);
            return error;
        }

        private void await() {
            try {
                // Fails with "no answer" if neither callback runs within WAIT_SECONDS.
                assertTrue("no answer", done.await(WAIT_SECONDS, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
