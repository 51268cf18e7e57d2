/*
 * Holds one server update, a list of path segments and a JSON object, which Gson fills from the
 * frame through its private fields.
 */
package zendesk.chat;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * An update that the server sends: the object to merge into the data node at the path. Gson
 * fills it from the socket's frames.
 */
class PathUpdate {

    /**
     * No setters exist; the fields stay null when a frame omits them.
     */
    private List<String> path;
    private JsonObject update;

    List<String> getPath() {
        return path;
    }

    JsonObject getUpdate() {
        return update;
    }
}
