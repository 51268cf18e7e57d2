/*
 * Stand-in for the chat service, which is the maker's and can't be had: a small server on
 * 127.0.0.1 that speaks the socket protocol of zendesk.chat.ChatSocketConnection and does the
 * visitor side's share of a chat service's work. Each visitor has one JSON tree in the data
 * node's keys, seeded from seed.json beside this file. On the same port it serves the agent's
 * side (POST /agent/{machine id} with {"path": [...], "update": {...}}, and GET for the tree),
 * file uploads, the uploaded files, and a sign-in stand-in that takes any non-empty token as
 * the visitor's identity without checking a signature.
 *
 * Start: mvn exec:java -Dexec.classpathScope=test -Dexec.mainClass=zendesk.chat.standin.StandInChatService -Dexec.args=PORT
 */
package zendesk.chat.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class StandInChatService {

    private static final List<String> PATH_CHANNEL = Arrays.asList("livechat", "channel");
    private static final List<String> PATH_CHAT_BUTTON = Arrays.asList("livechat", "ui", "chat_button");
    private static final String HOST = "127.0.0.1";
    /**
     * An upload's log entry goes out this long after the upload is answered, since the client
     * listens for it only once it has the answer.
     */
    private static final long UPLOAD_ENTRY_DELAY_MILLIS = 200;

    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final JsonObject seed;

    private final Map<String, Visitor> visitorsByMachineId = new HashMap<>();
    private final Map<String, Visitor> visitorsBySocketId = new HashMap<>();
    private final Map<String, String> identitiesByIdToken = new HashMap<>();
    private final Map<String, String> identitiesByState = new HashMap<>();
    private final Map<String, String> machineIdsByIdentity = new HashMap<>();
    private final Map<String, MockResponse> files = new HashMap<>();
    private int counter;

    public StandInChatService() {
        seed = JsonParser.parseReader(new InputStreamReader(
                StandInChatService.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws Exception {
        StandInChatService service = new StandInChatService();
        service.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in chat service on http://" + HOST + ":" + service.getPort());
        Thread.currentThread().join();
    }

    public void start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return StandInChatService.this.dispatch(request);
            }
        });
        server.start(InetAddress.getByName(HOST), port);
    }

    public int getPort() {
        return server.getPort();
    }

    public void shutdown() throws IOException {
        scheduler.shutdownNow();
        server.shutdown();
    }

    private MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String method = request.getMethod();
        if (path.equals("/s/W")) {
            return new MockResponse().withWebSocketUpgrade(new SocketHandler());
        } else if (method.equals("POST") && path.startsWith("/agent/")) {
            return agent(path.substring("/agent/".length()), request.getBody().readUtf8());
        } else if (method.equals("GET") && path.startsWith("/agent/")) {
            return tree(path.substring("/agent/".length()));
        } else if (method.equals("POST") && path.equals("/client/widget/upload")) {
            return upload(request);
        } else if (method.equals("POST") && path.equals("/authenticated/web/jwt")) {
            return signIn(request.getBody().readUtf8());
        } else if (method.equals("GET") && files.containsKey(path)) {
            return files.get(path);
        }
        return new MockResponse().setResponseCode(404);
    }

    /**
     * Applies the agent's update to the visitor's tree and sends it on.
     */
    private synchronized MockResponse agent(String machineId, String body) {
        Visitor visitor = visitorsByMachineId.get(machineId);
        if (visitor == null) {
            return new MockResponse().setResponseCode(404);
        }
        JsonObject pathUpdate = JsonParser.parseString(body).getAsJsonObject();
        List<String> path = strings(pathUpdate.getAsJsonArray("path"));
        JsonObject target = branch(visitor.root, path);
        if (target == null) {
            return new MockResponse().setResponseCode(400);
        }
        merge(target, pathUpdate.getAsJsonObject("update"));
        visitor.send(updatesFrame(Arrays.asList(pathUpdate)));
        return new MockResponse();
    }

    /**
     * What the agent sees of the visitor: the whole tree.
     */
    private synchronized MockResponse tree(String machineId) {
        Visitor visitor = visitorsByMachineId.get(machineId);
        return visitor == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(visitor.root.toString());
    }

    private synchronized MockResponse upload(RecordedRequest request) {
        final Visitor visitor = visitorsBySocketId.get(request.getRequestUrl().queryParameter("__socketID"));
        String messageId = request.getRequestUrl().queryParameter("__messageID");
        String timestamp = request.getRequestUrl().queryParameter("ts");
        if (visitor == null || messageId == null || timestamp == null) {
            return new MockResponse().setResponseCode(400);
        }

        // The body is one multipart part: headers, a blank line, the file, then the boundary.
        String contentType = request.getHeader("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        byte[] body = request.getBody().readByteArray();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int headersStart = text.indexOf(boundary) + boundary.length() + 2;
        int headersEnd = text.indexOf("\r\n\r\n", headersStart);
        int dataEnd = text.indexOf("\r\n" + boundary, headersEnd);
        if (headersStart < boundary.length() || headersEnd < 0 || dataEnd < 0) {
            return new MockResponse().setResponseCode(400);
        }
        String headers = new String(text.substring(headersStart, headersEnd).getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8);
        String name = headerValue(headers, "filename=\"", "\"");
        String mimeType = headerValue(headers, "Content-Type: ", "\r\n");
        byte[] data = Arrays.copyOfRange(body, headersEnd + 4, dataEnd);

        String filePath = "/files/" + (++counter) + "/" + name;
        files.put(filePath, new MockResponse().setHeader("Content-Type", mimeType).setBody(new Buffer().write(data)));
        System.out.println("upload " + visitor.machineId + " " + name + " (" + data.length + " bytes)");

        JsonObject attachment = new JsonObject();
        attachment.addProperty("name$string", name);
        attachment.addProperty("mime_type$string", mimeType);
        attachment.addProperty("size$int", data.length);
        attachment.addProperty("url$string", server.url(filePath).toString());
        JsonObject entry = new JsonObject();
        entry.addProperty("type$string", "chat.msg");
        entry.addProperty("message_id$string", messageId);
        entry.addProperty("timestamp$int", Long.parseLong(timestamp));
        entry.add("attachment", attachment);

        final List<JsonObject> updates = new ArrayList<>();
        entry = chatMessage(visitor, entry, updates);
        JsonObject log = new JsonObject();
        log.add(messageId, entry);
        JsonObject update = pathUpdate(PATH_CHANNEL, "log", log);
        merge(branch(visitor.root, PATH_CHANNEL), update.getAsJsonObject("update"));
        updates.add(update);
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (StandInChatService.this) {
                    visitor.send(updatesFrame(updates));
                }
            }
        }, UPLOAD_ENTRY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        return new MockResponse();
    }

    /**
     * Issues an id token, a state and an expiry for the token's identity; a known state keeps the
     * identity it was issued for.
     */
    private synchronized MockResponse signIn(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(decode(pair[0]), pair.length > 1 ? decode(pair[1]) : "");
        }
        String token = fields.get("token");
        JsonObject response = new JsonObject();
        if (token == null || token.isEmpty()) {
            response.addProperty("success", false);
            response.addProperty("error", "empty token");
            return new MockResponse().setBody(response.toString());
        }
        String identity = identitiesByState.containsKey(fields.get("state"))
                ? identitiesByState.get(fields.get("state"))
                : token;
        String idToken = "id-" + UUID.randomUUID();
        String state = "state-" + UUID.randomUUID();
        identitiesByIdToken.put(idToken, identity);
        identitiesByState.put(state, identity);
        response.addProperty("id_token", idToken);
        response.addProperty("state", state);
        response.addProperty("expires_in", TimeUnit.HOURS.toSeconds(1));
        response.addProperty("success", true);
        return new MockResponse().setBody(response.toString());
    }

    private synchronized void login(WebSocket webSocket, SocketHandler handler, JsonObject details) {
        String identity = identitiesByIdToken.get(string(details, "auth_token"));
        String machineId = identity != null ? machineIdsByIdentity.get(identity) : string(details, "machine_id");
        Visitor visitor = machineId != null ? visitorsByMachineId.get(machineId) : null;
        if (visitor == null) {
            visitor = newVisitor(machineId != null ? machineId : "mid-" + UUID.randomUUID());
        }
        if (identity != null) {
            machineIdsByIdentity.put(identity, visitor.machineId);
        }
        handler.visitor = visitor;
        String socketId = "socket-" + (++counter);
        visitorsBySocketId.put(socketId, visitor);
        visitor.sockets.add(webSocket);
        System.out.println("login " + visitor.machineId + " on " + socketId);

        JsonObject socketFrame = new JsonObject();
        socketFrame.addProperty("socket_id", socketId);
        webSocket.send(socketFrame.toString());

        JsonObject connection = new JsonObject();
        connection.addProperty("status$string", "reattached");
        connection.addProperty("server$string", HOST);
        webSocket.send(updatesFrame(Arrays.asList(
                pathUpdate(new ArrayList<String>(), "connection", connection),
                pathUpdate(new ArrayList<String>(), "livechat", visitor.root.get("livechat")))).toString());
    }

    private Visitor newVisitor(String machineId) {
        int number = ++counter;
        JsonObject profile = new JsonObject();
        profile.addProperty("mid$string", machineId);
        profile.addProperty("uid$string", "uid-" + number);
        profile.addProperty("nick$string", "visitor:" + number);
        profile.addProperty("display_name$string", "Visitor " + number);
        JsonObject channel = new JsonObject();
        channel.addProperty("chatting$bool", false);
        JsonObject liveChat = seed.deepCopy();
        liveChat.add("profile", profile);
        liveChat.add("channel", channel);

        Visitor visitor = new Visitor(machineId);
        visitor.root.add("livechat", liveChat);
        visitorsByMachineId.put(machineId, visitor);
        return visitor;
    }

    /**
     * Merges the visitor's write into the tree, sends it back, and only then acks it.
     */
    private synchronized void write(WebSocket webSocket, Visitor visitor, JsonObject frame) {
        String id = frame.get("id").getAsString();
        List<String> path = strings(frame.getAsJsonArray("path"));
        JsonElement value = frame.get("value");
        System.out.println("write " + visitor.machineId + " " + path + " " + value);
        if (!path.isEmpty() && path.get(0).equals("root")) {
            path = path.subList(1, path.size());
        }
        JsonObject parent = path.isEmpty() ? null : branch(visitor.root, path.subList(0, path.size() - 1));
        if (parent == null || value == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", id);
            error.addProperty("reason", "unusable write to " + path);
            webSocket.send(error.toString());
            return;
        }

        List<String> parentPath = path.subList(0, path.size() - 1);
        String key = path.get(path.size() - 1);
        List<JsonObject> updates = new ArrayList<>();
        if (parentPath.size() == 3 && parentPath.subList(0, 2).equals(PATH_CHANNEL) && parentPath.get(2).equals("log")
                && value.isJsonObject() && "chat.msg".equals(string(value.getAsJsonObject(), "type$string"))) {
            value = chatMessage(visitor, value.getAsJsonObject(), updates);
        }
        JsonObject update = pathUpdate(parentPath, key, value);
        // Looked up again, since starting a chat replaces the log.
        merge(branch(visitor.root, parentPath), update.getAsJsonObject("update"));
        updates.add(update);
        if (path.equals(PATH_CHAT_BUTTON) && isOnline(visitor) && !isChatting(visitor)) {
            startChat(visitor, updates);
        }
        visitor.send(updatesFrame(updates));

        JsonObject ack = new JsonObject();
        ack.addProperty("ack", id);
        webSocket.send(ack.toString());
    }

    /**
     * A visitor's message carries the visitor's nick and display name. While the account is
     * online it starts the chat if none runs and is verified; else it is marked failed.
     */
    private JsonObject chatMessage(Visitor visitor, JsonObject entry, List<JsonObject> updates) {
        JsonObject profile = branch(visitor.root, Arrays.asList("livechat", "profile"));
        JsonObject message = entry.deepCopy();
        message.add("nick$string", profile.get("nick$string"));
        message.add("display_name$string", profile.get("display_name$string"));
        if (isOnline(visitor)) {
            if (!isChatting(visitor)) {
                startChat(visitor, updates);
            }
            message.addProperty("chat_id$string", visitor.chatId);
            message.addProperty("unverified$bool", false);
        } else {
            message.addProperty("failed$bool", true);
        }
        return message;
    }

    /**
     * A new chat starts from an empty log, in the department the visitor prefers.
     */
    private void startChat(Visitor visitor, List<JsonObject> updates) {
        JsonObject channel = branch(visitor.root, PATH_CHANNEL);
        JsonObject start = new JsonObject();
        start.add("log", JsonNull.INSTANCE);
        start.addProperty("chatting$bool", true);
        JsonElement department = branch(visitor.root, Arrays.asList("livechat", "profile")).get("department_id$int");
        if (department != null) {
            start.add("department_id$int", department);
        }
        visitor.chatId = "chat-" + (++counter);
        merge(channel, start);
        updates.add(pathUpdate(Arrays.asList("livechat"), "channel", start));
    }

    private boolean isOnline(Visitor visitor) {
        JsonObject account = branch(visitor.root, Arrays.asList("livechat", "account"));
        return "online".equals(string(account, "status$string"));
    }

    private boolean isChatting(Visitor visitor) {
        JsonElement chatting = branch(visitor.root, PATH_CHANNEL).get("chatting$bool");
        return chatting != null && chatting.isJsonPrimitive() && chatting.getAsBoolean();
    }

    /**
     * Merges as the client's data node does: objects recursively, arrays appended, a null
     * deletes, anything else replaces.
     */
    private static void merge(JsonObject local, JsonObject remote) {
        for (Map.Entry<String, JsonElement> entry : remote.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            JsonElement current = local.get(key);
            if (value.isJsonNull()) {
                local.remove(key);
            } else if (value.isJsonObject()) {
                if (current == null || !current.isJsonObject()) {
                    current = new JsonObject();
                    local.add(key, current);
                }
                merge(current.getAsJsonObject(), value.getAsJsonObject());
            } else if (value.isJsonArray() && current != null && current.isJsonArray()) {
                current.getAsJsonArray().addAll(value.getAsJsonArray().deepCopy());
            } else {
                local.add(key, value.deepCopy());
            }
        }
    }

    /**
     * The object at the path, made where missing; null where the path crosses a value.
     */
    private static JsonObject branch(JsonObject root, List<String> path) {
        JsonObject branch = root;
        for (String key : path) {
            JsonElement next = branch.get(key);
            if (next == null) {
                next = new JsonObject();
                branch.add(key, next);
            } else if (!next.isJsonObject()) {
                return null;
            }
            branch = next.getAsJsonObject();
        }
        return branch;
    }

    private static JsonObject pathUpdate(List<String> path, String key, JsonElement value) {
        JsonObject update = new JsonObject();
        update.add(key, value.deepCopy());
        JsonObject pathUpdate = new JsonObject();
        JsonArray pathArray = new JsonArray();
        for (String segment : path) {
            pathArray.add(segment);
        }
        pathUpdate.add("path", pathArray);
        pathUpdate.add("update", update);
        return pathUpdate;
    }

    private static JsonObject updatesFrame(List<JsonObject> pathUpdates) {
        JsonArray updates = new JsonArray();
        for (JsonObject pathUpdate : pathUpdates) {
            updates.add(pathUpdate);
        }
        JsonObject frame = new JsonObject();
        frame.add("updates", updates);
        return frame;
    }

    private static List<String> strings(JsonArray array) {
        List<String> strings = new ArrayList<>();
        for (JsonElement element : array) {
            strings.add(element.getAsString());
        }
        return strings;
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String headerValue(String headers, String start, String end) {
        int from = headers.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        int to = headers.indexOf(end, from);
        return to < 0 ? headers.substring(from) : headers.substring(from, to);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Visitor {

        private final String machineId;
        private final JsonObject root = new JsonObject();
        private final Set<WebSocket> sockets = new HashSet<>();
        private String chatId;

        private Visitor(String machineId) {
            this.machineId = machineId;
        }

        private void send(JsonObject frame) {
            for (WebSocket socket : sockets) {
                socket.send(frame.toString());
            }
        }
    }

    private class SocketHandler extends WebSocketListener {

        private Visitor visitor;

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            if (frame.has("login")) {
                login(webSocket, this, frame.getAsJsonObject("login"));
            } else if (visitor != null && frame.has("id")) {
                write(webSocket, visitor, frame);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
            forget(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            forget(webSocket);
        }

        private void forget(WebSocket webSocket) {
            synchronized (StandInChatService.this) {
                if (visitor != null) {
                    visitor.sockets.remove(webSocket);
                }
            }
        }
    }
}
