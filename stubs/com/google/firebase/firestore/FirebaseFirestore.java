// Stand-in for Cloud Firestore (not served here): references into the in-process store
// (StandInStore). Every read and write completes at once.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public DocumentReference document(String path) {
        return new DocumentReference(path);
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }
}
