// Stand-in for Cloud Firestore (not served here): one document path of the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    // Replaces the whole document, as set() without merge does.
    public Task<Void> set(Map<String, Object> data) {
        Map<String, Object> stored = new HashMap<>();
        Timestamp now = Timestamp.now();
        for (Map.Entry<String, Object> field : data.entrySet()) {
            stored.put(field.getKey(),
                    field.getValue() == FieldValue.serverTimestamp() ? now : field.getValue());
        }
        StandInStore.put(path, stored);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(
                path.substring(path.lastIndexOf('/') + 1), StandInStore.get(path)));
    }
}
