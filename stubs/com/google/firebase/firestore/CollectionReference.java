// Stand-in for Cloud Firestore (not served here): a collection, read as a query of all its
// documents.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path, null, Query.Direction.ASCENDING, 0);
    }
}
