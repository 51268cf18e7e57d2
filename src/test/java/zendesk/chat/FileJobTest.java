/*
 * Sends files through a connected session against StandInChatService and checks the upload, the
 * progress callback, the log the chat then shows, and the refusals that the file_sending settings
 * cause. Each agent-side settings change is awaited on the ChatSettings recorder before the next
 * send, so every send runs against settings the session has already received. The last test points
 * FileUploader at a local MockWebServer to see a refused upload fail and give its connection back.
 */
package zendesk.chat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FileJobTest extends StandInTest {

    /**
     * Path of the settings node that agent() writes, as a JSON array of keys.
     */
    private static final String FILE_SENDING = "[\"livechat\", \"settings\", \"file_sending\"]";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadsAFileThatTheChatThenShows() throws Exception {
        ChatSession session = connected();
        Recorder<ChatState> chatStates = record(session, ChatState.class);
        // 20000 bytes of repeating a to z.
        File file = file("notes.txt", 20000);
        final AtomicLong uploaded = new AtomicLong();
        Result<ChatLog.AttachmentMessage> sent = new Result<>();
        // sendFile returns the pending log at once, and the final outcome arrives later through
        // sent.
        final ChatLog.AttachmentMessage pending = session.sendFile(file, sent, new FileUploadListener() {
            @Override
            public void onProgress(String uploadedFileId, long uploadedBytes, long totalBytes) {
                // Keeps only the latest report, which must be the full file length by the time the
                // send has finished.
                uploaded.set(uploadedBytes);
            }
        });

        assertEquals(DeliveryStatus.DELIVERED, sent.value().getDeliveryStatus());
        assertEquals(file.length(), uploaded.get());
        // An earlier state may show the log before its url is set, so wait for one that has it.
        ChatState chatState = chatStates.await(new Predicate<ChatState>() {
            @Override
            public boolean test(ChatState chatState) {
                return chatState.getChatLogs().size() == 1
                        && ((ChatLog.AttachmentMessage) chatState.getChatLogs().get(0)).getAttachment().getUrl() != null;
            }
        });
        ChatLog.AttachmentMessage shown = (ChatLog.AttachmentMessage) chatState.getChatLogs().get(0);
        // The shown log keeps the id that sendFile returned, so the pending log was updated rather
        // than a second one added.
        assertEquals(pending.getId(), shown.getId());
        assertEquals("text/plain", shown.getAttachment().getMimeType());
        // Downloads from the attachment's url and compares the bytes with the file on disk.
        try (Response response = http.newCall(new Request.Builder().url(shown.getAttachment().getUrl()).build()).execute()) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), response.body().bytes());
        }
    }

    @Test
    public void refusesFilesThatTheSettingsForbidUntilTheyChange() throws Exception {
        ChatSession session = connected();
        Recorder<ChatState> chatStates = record(session, ChatState.class);
        Recorder<ChatSettings> settings = record(session, ChatSettings.class);
        // Turns file sending off from the agent's side.
        agent(FILE_SENDING, "{\"enabled$bool\": false}");
        settings.await(new Predicate<ChatSettings>() {
            @Override
            public boolean test(ChatSettings chatSettings) {
                return !chatSettings.isFileSendingEnabled();
            }
        });
        Result<ChatLog.AttachmentMessage> disabled = new Result<>();
        ChatLog.AttachmentMessage refused = session.sendFile(file("a.txt", 10), disabled, null);
        // With sending off, the callback fails with 403, and the log is then marked
        // FAILED_FILE_SENDING_DISABLED.
        assertEquals(403, disabled.error().getStatus());
        chatStates.await(ChatJobTest.logWithStatus(refused.getId(), DeliveryStatus.FAILED_FILE_SENDING_DISABLED));

        // Allows only png of at most 10 bytes; the max_file_size of 10 is what the wait below uses
        // to tell that this update has arrived.
        agent(FILE_SENDING, "{\"enabled$bool\": true, \"allowed_extensions$string\": \"png\", \"max_file_size$int\": 10}");
        settings.await(new Predicate<ChatSettings>() {
            @Override
            public boolean test(ChatSettings chatSettings) {
                return chatSettings.getMaxFileSize() == 10;
            }
        });
        Result<ChatLog.AttachmentMessage> wrongType = new Result<>();
        ChatLog.AttachmentMessage toResend = session.sendFile(file("b.txt", 10), wrongType, null);
        // A .txt file is not in the allowed types, so it fails with 415.
        assertEquals(415, wrongType.error().getStatus());
        Result<ChatLog.AttachmentMessage> tooLarge = new Result<>();
        // 11 bytes is one over the 10-byte limit, so this fails with 413 and
        // FAILED_FILE_SIZE_TOO_LARGE.
        ChatLog.AttachmentMessage toDelete = session.sendFile(file("c.png", 11), tooLarge, null);
        assertEquals(413, tooLarge.error().getStatus());
        chatStates.await(ChatJobTest.logWithStatus(toDelete.getId(), DeliveryStatus.FAILED_FILE_SIZE_TOO_LARGE));

        // Writes only allowed_extensions; once txt is allowed, the refused b.txt can go out again.
        agent(FILE_SENDING, "{\"allowed_extensions$string\": \"png,txt\"}");
        settings.await(new Predicate<ChatSettings>() {
            @Override
            public boolean test(ChatSettings chatSettings) {
                return chatSettings.getAllowedFileTypes().contains("txt");
            }
        });
        Result<ChatLog.AttachmentMessage> resent = new Result<>();
        // Resends by the failed log's id, and the new send carries the same file name.
        session.resendFailedFile(toResend.getId(), resent, null);
        assertEquals("b.txt", resent.value().getAttachment().getName());
        // The too-large log is failed, so it can be deleted.
        assertTrue(session.deleteFailedChatLog(toDelete.getId()));
    }

    @Test
    public void failsAnUploadThatTheHostRefusesAndFreesItsConnection() throws Exception {
        ChatSession session = connected();
        MockWebServer host = new MockWebServer();
        // The only answer queued: a 413 for the upload.
        host.enqueue(new MockResponse().setResponseCode(413).setBody("Too large"));
        host.start(InetAddress.getByName("127.0.0.1"), 0);
        // Sends uploads to this server instead of the service; startService sets PORT again before
        // each test.
        FileUploader.PORT = host.getPort();

        Result<ChatLog.AttachmentMessage> sent = new Result<>();
        session.sendFile(file("a.txt", 10), sent, null);

        assertEquals(413, sent.error().getStatus());
        // The upload's connection is back in the pool; the socket keeps its own.
        assertEquals(1, sessionHttp.connectionPool().idleConnectionCount());
        host.shutdown();
    }

    /**
     * Writes size bytes cycling through a to z, e.g. size 28 gives "a" through "z" and then "ab".
     */
    private File file(String name, int size) throws IOException {
        File file = folder.newFile(name);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) ('a' + i % 26);
        }
        Files.write(file.toPath(), bytes);
        return file;
    }
}
