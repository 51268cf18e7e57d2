/*
 * Checks how DataNode applies a batch of path updates: objects merge key by key, arrays append,
 * null values delete keys, an update aimed below a primitive is skipped without stopping the
 * batch, and observers and removal work on paths. The updates() helper turns a JSON array into
 * PathUpdate objects with Gson, as the socket does.
 */
package zendesk.chat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DataNodeTest {

    private final Gson gson = new Gson();
    private final DataNode dataNode = new DataNode(gson);

    @Test
    public void mergesObjectsAppendsArraysAndDeletesNulls() {
        // First x becomes {a:1, b:{c:2}, l:[1]}; the second update deletes a, merges d:3 into b
        // and appends 2 to l; the third adds n, and e is dropped because its value is null.
        dataNode.update(updates("[{\"path\": [\"x\"], \"update\": {\"a\": 1, \"b\": {\"c\": 2}, \"l\": [1]}},"
                + "{\"path\": [\"x\"], \"update\": {\"a\": null, \"b\": {\"d\": 3}, \"l\": [2]}},"
                + "{\"path\": [\"x\"], \"update\": {\"n\": {\"e\": null, \"f\": 4, \"g\": 5}}}]"));

        assertEquals(JsonParser.parseString("{\"b\": {\"c\": 2, \"d\": 3}, \"l\": [1, 2], \"n\": {\"f\": 4, \"g\": 5}}"),
                dataNode.getValue(Arrays.asList("x"), JsonObject.class));
    }

    @Test
    public void skipsAnUpdateBelowAPrimitiveAndKeepsTheRestOfTheBatch() {
        final List<JsonObject> seen = new ArrayList<>();
        // The observer on path x receives the object stored at x after each batch that changes it.
        dataNode.observe(Arrays.asList("x"), JsonObject.class, new Observer<JsonObject>() {
            @Override
            public void update(JsonObject value) {
                seen.add(value);
            }
        });
        // The first update sets x.s to text, the second targets the primitive s and is skipped,
        // and the third still adds u:2 to x.
        dataNode.update(updates("[{\"path\": [], \"update\": {\"x\": {\"s\": \"text\"}}},"
                + "{\"path\": [\"x\", \"s\"], \"update\": {\"t\": 1}},"
                + "{\"path\": [\"x\"], \"update\": {\"u\": 2}}]"));

        // One notification for the whole batch, carrying x as it stands after the batch, shows the
        // observer fires once per batch, not once per update.
        assertEquals(1, seen.size());
        assertEquals(JsonParser.parseString("{\"s\": \"text\", \"u\": 2}"), seen.get(0));
        assertEquals("text", dataNode.getString(Arrays.asList("x", "s")));
        // getString returns null both for a path holding an object and for a path that does not
        // exist.
        assertNull(dataNode.getString(Arrays.asList("x")));
        assertNull(dataNode.getString(Arrays.asList("y", "s")));
    }

    @Test
    public void removeDeletesTheKeyAndClearsItsObserver() {
        final List<DnModels.Connection.Status> seen = new ArrayList<>();
        // The status is read from path connection as a Status enum; the text reattached is
        // expected as REATTACHED.
        dataNode.observe(DnModels.PATH_CONNECTION_STATUS, DnModels.Connection.Status.class,
                new Observer<DnModels.Connection.Status>() {
                    @Override
                    public void update(DnModels.Connection.Status status) {
                        seen.add(status);
                    }
                });
        dataNode.update(updates("[{\"path\": [\"connection\"], \"update\": {\"status$string\": \"reattached\"}}]"));

        // Removing an existing key returns true; a missing key returns false.
        assertTrue(dataNode.remove(DnModels.PATH_CONNECTION_STATUS));
        assertFalse(dataNode.remove(Arrays.asList("connection", "missing")));
        // Cleared, the same status counts as new when a later socket reports it.
        dataNode.update(updates("[{\"path\": [\"connection\"], \"update\": {\"status$string\": \"reattached\"}}]"));
        assertEquals(Arrays.asList(DnModels.Connection.Status.REATTACHED, DnModels.Connection.Status.REATTACHED), seen);
    }

    /**
     * Parses a JSON array of path and update pairs into PathUpdate objects, as they come from the
     * socket.
     */
    static List<PathUpdate> updates(String json) {
        return Arrays.asList(new Gson().fromJson(json, PathUpdate[].class));
    }
}
