// Stand-in for Cloud Firestore (not served here): the document store, kept in this process by
// full document path. The backend stand-in (Functions) deletes an account's data through
// deleteUnder, as the backend's admin access does; reset is the test seam.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class StandInStore {
    private static final TreeMap<String, Map<String, Object>> DOCS = new TreeMap<>();

    private StandInStore() {}

    static synchronized void put(String path, Map<String, Object> data) {
        DOCS.put(path, data);
    }

    static synchronized Map<String, Object> get(String path) {
        Map<String, Object> data = DOCS.get(path);
        return data == null ? null : new HashMap<>(data);
    }

    // Documents directly in the collection at `path`, by id.
    static synchronized Map<String, Map<String, Object>> children(String path) {
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        String prefix = path + "/";
        for (Map.Entry<String, Map<String, Object>> doc : DOCS.tailMap(prefix).entrySet()) {
            if (!doc.getKey().startsWith(prefix)) break;
            String id = doc.getKey().substring(prefix.length());
            if (!id.contains("/")) found.put(id, new HashMap<>(doc.getValue()));
        }
        return found;
    }

    // Deletes the document at `path` and everything beneath it.
    public static synchronized void deleteUnder(String path) {
        DOCS.remove(path);
        DOCS.subMap(path + "/", path + "0").clear();
    }

    public static synchronized void reset() {
        DOCS.clear();
    }
}
