// Stand-in for Cloud Functions for Firebase (not served here): every region reaches the same
// in-process backend.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    private FirebaseFunctions() {}

    public static FirebaseFunctions getInstance(String region) {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
