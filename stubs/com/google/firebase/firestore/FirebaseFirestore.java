// Stand-in for Cloud Firestore (not served here): references into the in-process store
// (StandInStore). Every read and write completes at once.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    // A document path has an even number of segments: collection/doc[/collection/doc...].
    public DocumentReference document(String path) {
        if (segments(path) % 2 != 0) {
            throw new IllegalArgumentException("Not a document path: " + path);
        }
        return new DocumentReference(path);
    }

    public CollectionReference collection(String path) {
        if (segments(path) % 2 != 1) {
            throw new IllegalArgumentException("Not a collection path: " + path);
        }
        return new CollectionReference(path);
    }

    private static int segments(String path) {
        return path.split("/", -1).length;
    }
}
