/*
 * Holds the chat data as one in-memory JSON tree that remote path updates and local values are
 * merged into. Readers and observers address it by lists of keys, and each observed path gets one
 * ObservableBranch. After update, after an applied localUpdate, or after a remove that found its
 * key, every branch re-reads its path and publishes a Gson-converted value. Tree reads and writes
 * lock on the DataNode itself, and branch refreshes run while that lock is held.
 */
package zendesk.chat;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.zendesk.logger.Logger;
import com.zendesk.util.CollectionUtils;
import com.zendesk.util.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class DataNode {

    private static final String LOG_TAG = "DataNode";

    private final Gson gson;
    private final JsonObject rootValue;
    /**
     * Branches are keyed by the path joined as CSV, so equal paths share one branch.
     */
    private final Map<String, ObservableBranch<?>> observableBranchMap;

    DataNode(Gson gson) {
        this.gson = gson;
        rootValue = new JsonObject();
        observableBranchMap = new ConcurrentHashMap<>();
    }

    <T> T getValue(List<String> path, Class<T> clazz) {
        // Missing keys along the path are created as empty objects, so this read can change the
        // tree; a path running into a primitive gives a null element, which Gson turns into null.
        synchronized (this) {
            final JsonElement jsonElement = getJsonBranchForPath(rootValue, path);
            return gson.fromJson(jsonElement, clazz);
        }
    }

    /**
     * A read-only walk, unlike getValue: a missing key, a non-object on the way, or a
     * non-primitive at the end all give null. The root is always an object, so an empty path gives
     * null too.
     */
    String getString(List<String> path) {
        synchronized (this) {
            JsonElement branch = rootValue;
            if (CollectionUtils.isEmpty(path)) {
                if (branch.isJsonPrimitive()) {
                    return branch.getAsString();
                } else {
                    return null;
                }
            }

            for (String key : path) {
                if (!branch.isJsonObject()) {
                    return null;
                } else if (!branch.getAsJsonObject().has(key)) {
                    return null;
                } else {
                    branch = branch.getAsJsonObject().get(key);
                }
            }

            if (!branch.isJsonPrimitive()) {
                return null;
            } else {
                return branch.getAsString();
            }
        }
    }

    /**
     * Observers of the same path share one branch, converted with the class from the first observe
     * call; a new branch gets no value until the next change runs updateBranches.
     */
    @SuppressWarnings("unchecked")
    <T> ObservationToken observe(List<String> path, Class<T> clazz, Observer<T> observer) {
        final String pathCsv = StringUtils.toCsvString(path);
        final ObservableBranch<T> observableBranch;
        if (observableBranchMap.containsKey(pathCsv)) {
            observableBranch = (ObservableBranch<T>) observableBranchMap.get(pathCsv);
        } else {
            observableBranch = new ObservableBranch<>(gson, path, clazz);
            observableBranchMap.put(pathCsv, observableBranch);
        }
        return ObservationToken.create(observableBranch, observer, true);
    }

    /**
     * Each update is merged at its path, creating missing objects; an update whose path runs into
     * a primitive is logged and skipped while the rest still apply. Branches are refreshed once
     * after the whole list, even when it is empty.
     */
    void update(List<PathUpdate> pathUpdates) {
        synchronized (this) {

            for (PathUpdate pathUpdate : pathUpdates) {
                JsonElement branch = getJsonBranchForPath(rootValue, pathUpdate.getPath());
                if (branch == null || !branch.isJsonObject()) {
                    Logger.e(LOG_TAG, "Unable to extend JSON primitive with an object");
                } else {
                    // Nulls are first written in, then removed. Example: local {a:{b:1,c:2}} with
                    // update {a:{c:null,d:[3]}} becomes {a:{b:1,d:[3]}}.
                    extendLocalWithRemote(branch.getAsJsonObject(), pathUpdate.getUpdate());
                    removeKeysWithNullValues(branch.getAsJsonObject(), pathUpdate.getUpdate());
                }
            }

            updateBranches();
        }
    }

    /**
     * Unlike update, branches are refreshed only when the value was applied; an empty path is only
     * logged.
     */
    void localUpdate(@NonNull PathValue pathValue) {
        synchronized (this) {
            if (CollectionUtils.isNotEmpty(pathValue.getPath())) {
                List<String> path;

                // a leading "root" segment refers to the root value itself
                if (pathValue.getPath().get(0).toLowerCase(Locale.US).equals("root")) {
                    // The match ignores case, so ["Root","x"] becomes ["x"] and ["root"] alone
                    // becomes the empty path, which is the root.
                    path = pathValue.getPath().subList(1, pathValue.getPath().size());
                } else {
                    path = pathValue.getPath();
                }

                JsonElement update = null;
                try {
                    update = gson.toJsonTree(pathValue.getValue());
                } catch (JsonIOException e) {
                    Logger.w(LOG_TAG, "Unable to deserialize path value.");
                }

                // Only object values can be merged; a null, primitive or array value, or one Gson
                // could not serialize, is dropped here without further logging.
                if (update == null || !update.isJsonObject()) {
                    return;
                } else {
                    final JsonElement branch = getJsonBranchForPath(rootValue, path);
                    if (branch == null || !branch.isJsonObject()) {
                        Logger.w(LOG_TAG, "Unable to extend JSON primitive with an object");
                    } else {
                        extendLocalWithRemote(branch.getAsJsonObject(), update.getAsJsonObject());
                        removeKeysWithNullValues(branch.getAsJsonObject(), update.getAsJsonObject());
                        updateBranches();
                    }
                }
            } else {
                Logger.w(LOG_TAG, "Invalid path value path.");
            }
        }
    }

    /**
     * Publishes the value at one path of the tree, converted to branchClazz, to every observer of
     * that path.
     */
    static class ObservableBranch<T> extends ObservableData<T> {
        private final List<String> branchPath;
        private final Gson gson;
        private final Class<T> branchClazz;

        ObservableBranch(Gson gson, List<String> branchPath, Class<T> branchClazz) {
            this.gson = gson;
            this.branchPath = branchPath;
            this.branchClazz = branchClazz;
        }

        /**
         * Skips a path through a primitive and an empty object, which is also what a path just
         * created by the lookup looks like, so observers never get a value built from nothing. A
         * value Gson cannot convert is logged and setData is not called.
         */
        void updateBranch(JsonObject rootValue) {
            final JsonElement updatedValue = getJsonBranchForPath(rootValue, branchPath);

            if (updatedValue == null) {
                return;
            }

            if (updatedValue.isJsonObject() && updatedValue.getAsJsonObject().size() == 0) {
                return;
            }

            try {
                T branchValue = gson.fromJson(updatedValue, branchClazz);
                setData(branchValue);
            } catch (JsonSyntaxException exception) {
                Logger.e(LOG_TAG, "Failed to update branch", exception);
            }
        }
    }

    /**
     * Walks the path from the given element, creating empty objects for missing segments.
     * Returns null if a primitive is hit along the way.
     */
    private static JsonElement getJsonBranchForPath(JsonElement rootValue, List<String> path) {
        JsonElement branch = rootValue;
        for (String key : path) {
            if (branch.isJsonPrimitive()) {
                return null;
            } else if (!branch.getAsJsonObject().has(key)) {
                JsonObject branchValue = new JsonObject();
                branch.getAsJsonObject().add(key, branchValue);
                branch = branchValue;
            } else {
                branch = branch.getAsJsonObject().get(key);
            }
        }
        return branch;
    }

    /**
     * The path must not be empty. The branch observing exactly this path is cleared even when the
     * key is absent, while other branches are refreshed only if a key was removed. Missing parents
     * are created as empty objects on the way. Example: ["a","b"] looks up ["a"] and removes "b"
     * from it.
     */
    boolean remove(@NonNull List<String> path) {
        synchronized (this) {
            final String lastKey = path.get(path.size() - 1);
            final List<String> subPath = path.subList(0, path.size() - 1);
            final JsonElement branch = getJsonBranchForPath(rootValue, subPath);
            final String csvPath = StringUtils.toCsvString(path);

            if (observableBranchMap.containsKey(csvPath)) {
                observableBranchMap.get(csvPath).clearData();
            }

            if (branch == null || !branch.isJsonObject() || !branch.getAsJsonObject().has(lastKey)) {
                return false;
            } else {
                branch.getAsJsonObject().remove(lastKey);
            }

            updateBranches();
            return true;
        }
    }

    /**
     * Deletes each local key whose remote value is JSON null, descending where both sides are
     * objects; keys absent locally are ignored.
     */
    private static void removeKeysWithNullValues(@NonNull JsonObject local, @NonNull JsonObject remote) {
        for (Map.Entry<String, JsonElement> entry : remote.entrySet()) {

            String remoteKey = entry.getKey();
            JsonElement remoteValue = entry.getValue();

            if (local.has(remoteKey)) {
                if (remoteValue.isJsonNull()) {
                    local.remove(entry.getKey());
                } else {
                    if (local.get(remoteKey).isJsonObject() && remoteValue.isJsonObject()) {
                        removeKeysWithNullValues(local.getAsJsonObject(remoteKey), remoteValue.getAsJsonObject());
                    }
                }
            }
        }
    }

    /**
     * Arrays are appended, objects are merged recursively, and anything else, JSON null included,
     * replaces or adds the key. An added value is a copy, since removeKeysWithNullValues then walks
     * the remote and the local object side by side and deletes from the local one.
     */
    private static void extendLocalWithRemote(JsonObject local, JsonObject remote) {
        for (Map.Entry<String, JsonElement> entry : remote.entrySet()) {

            String remoteKey = entry.getKey();
            JsonElement remoteValue = entry.getValue();

            if (local.has(remoteKey)) {
                JsonElement localValue = local.get(remoteKey);
                // Arrays are concatenated without removing duplicates: [1,2] extended by [2] gives
                // [1,2,2].
                if (localValue.isJsonArray() && remoteValue.isJsonArray()) {
                    final JsonArray localArr = localValue.getAsJsonArray();
                    final JsonArray remoteArr = remoteValue.getAsJsonArray();
                    localArr.addAll(remoteArr);
                } else if (localValue.isJsonObject() && remoteValue.isJsonObject()) {
                    extendLocalWithRemote(localValue.getAsJsonObject(), remoteValue.getAsJsonObject());
                } else {
                    // A type mismatch, such as an object meeting a primitive, replaces the local
                    // value.
                    local.add(remoteKey, remoteValue.deepCopy());
                }
            } else {
                local.add(remoteKey, remoteValue.deepCopy());
            }
        }
    }

    /**
     * Every branch re-reads its path from the whole tree, not only the changed paths; all callers
     * hold the DataNode lock here.
     */
    private void updateBranches() {
        final Collection<ObservableBranch<?>> branches = observableBranchMap.values();
        for (ObservableBranch<?> branch : branches) {
            branch.updateBranch(rootValue);
        }
    }
}
