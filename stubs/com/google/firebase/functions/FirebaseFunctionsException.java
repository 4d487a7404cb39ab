// Stand-in for Cloud Functions for Firebase (not served here): a callable's refusal, with the
// status code and the reason words the app reads from the message.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {
    public enum Code {
        INVALID_ARGUMENT,
        DEADLINE_EXCEEDED,
        NOT_FOUND,
        PERMISSION_DENIED,
        FAILED_PRECONDITION,
        UNIMPLEMENTED,
        UNAVAILABLE,
        UNAUTHENTICATED
    }

    private final Code code;

    FirebaseFunctionsException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
