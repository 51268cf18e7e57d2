/*
 * Runs a short visitor chat from the command line against a chat service on the local machine, at
 * the port given as the first argument. Observers push connection statuses into a blocking queue
 * and the latest chat state into an atomic reference. The main thread reads those to decide when
 * to go on. The order is fixed: connect and wait for CONNECTED, set visitor info, send two
 * messages and wait for both answers, print the message logs, then end the chat and wait for
 * DISCONNECTED.
 */
package zendesk.chat.example;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import zendesk.chat.ChatLog;
import zendesk.chat.ChatSession;
import zendesk.chat.ChatState;
import zendesk.chat.ChatVisitorClient;
import zendesk.chat.ConnectionStatus;
import zendesk.chat.ObservationScope;
import zendesk.chat.Observer;
import zendesk.chat.VisitorInfo;
import zendesk.chat.VisitorPath;

/**
 * The caller's part of a short chat against the stand-in chat service on 127.0.0.1 at the port
 * given: connect, say who the visitor is, send two messages, print the delivered transcript and
 * end the chat.
 */
public class ChatExample {

    public static void main(String[] args) throws InterruptedException {
        // The first argument is only the port, such as "8080". The same host and port serve both
        // the socket URL and the auth URL.
        String host = "127.0.0.1:" + args[0];
        ChatVisitorClient client = new ChatVisitorClient.Builder()
                .withBaseUrl("ws://" + host)
                .withBaseAuthUrl("http://" + host)
                .withAppInfo("Chat Example", "1.0")
                .build();
        ChatSession session = client.createNewSession("example-account", null, VisitorPath.create("Example"));

        ObservationScope scope = new ObservationScope();
        // Observer calls arrive on another thread, so the blocking queue hands each status to the
        // main thread in arrival order, where await can wait on it.
        final BlockingQueue<ConnectionStatus> statuses = new LinkedBlockingQueue<>();
        session.observeConnectionStatus(scope, new Observer<ConnectionStatus>() {
            @Override
            public void update(ConnectionStatus connectionStatus) {
                System.out.println("Connection: " + connectionStatus);
                statuses.add(connectionStatus);
            }
        });
        // Holds the newest chat state, written by the observer thread and read by the main thread
        // when it prints the transcript.
        final AtomicReference<ChatState> chatState = new AtomicReference<>();
        session.observeChatState(scope, new Observer<ChatState>() {
            @Override
            public void update(ChatState state) {
                // Prints only when the session status changes, and always on the first state. The
                // state itself is stored every time, so the transcript sees new logs.
                if (chatState.get() == null || chatState.get().getChatSessionStatus() != state.getChatSessionStatus()) {
                    System.out.println("Chat: " + state.getChatSessionStatus());
                }
                chatState.set(state);
            }
        });

        session.connect();
        // Visitor info and messages are sent only once the connection has reported CONNECTED.
        await(statuses, ConnectionStatus.CONNECTED);
        session.setVisitorInfo(VisitorInfo.builder().withName("Ada").withEmail("ada@example.com").build(), null);

        // The count of 2 matches the two sendMessage calls below. A success and a failure both
        // count down, so each message counts once it has any answer.
        final CountDownLatch answered = new CountDownLatch(2);
        ZendeskCallback<ChatLog.Message> callback = new ZendeskCallback<ChatLog.Message>() {
            @Override
            public void onSuccess(ChatLog.Message message) {
                answered.countDown();
            }

            @Override
            public void onError(ErrorResponse error) {
                System.out.println("Not delivered: " + error.getStatus());
                answered.countDown();
            }
        };
        session.sendMessage("Hello!", callback);
        session.sendMessage("Is anyone there?", callback);
        // After at most 10 seconds the transcript is printed, whether or not both answers have
        // come.
        answered.await(10, TimeUnit.SECONDS);

        System.out.println("Transcript:");
        // Reads the last state the observer stored and prints only message entries, each with its
        // delivery status.
        for (ChatLog chatLog : chatState.get().getChatLogs()) {
            if (chatLog instanceof ChatLog.Message) {
                System.out.println("  " + chatLog.getDisplayName() + ": " + ((ChatLog.Message) chatLog).getMessage()
                        + " [" + chatLog.getDeliveryStatus() + "]");
            }
        }

        session.endChat(null);
        // Statuses that come before DISCONNECTED are taken off the queue and ignored.
        await(statuses, ConnectionStatus.DISCONNECTED);
        // Stops both observers before the process exits.
        scope.cancel();
        // The client's executor keeps the process alive otherwise.
        System.exit(0);
    }

    /**
     * Each poll waits up to 10 seconds, and the wait starts again after every status. For example,
     * with CONNECTING then CONNECTED queued, the first pass takes CONNECTING and loops, and the
     * second returns on CONNECTED.
     */
    private static void await(BlockingQueue<ConnectionStatus> statuses, ConnectionStatus expected)
            throws InterruptedException {
        ConnectionStatus status;
        do {
            status = statuses.poll(10, TimeUnit.SECONDS);
            if (status == null) {
                throw new IllegalStateException("No " + expected + " within 10 seconds");
            }
        } while (status != expected);
    }
}
