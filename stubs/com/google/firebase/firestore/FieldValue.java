// Stand-in for Cloud Firestore (not served here): a value the store fills in when it writes.
package com.google.firebase.firestore;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {}

    // Marks a field that the store sets to its own clock at the moment of the write.
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
