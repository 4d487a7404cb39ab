// Stand-in for Cloud Firestore (not served here): one document as read, or its absence.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    // Whole numbers come back as Long, as the store keeps every integer as 64 bits.
    public Long getLong(String field) {
        Object value = data == null ? null : data.get(field);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public String getString(String field) {
        Object value = data == null ? null : data.get(field);
        return value instanceof String ? (String) value : null;
    }
}
