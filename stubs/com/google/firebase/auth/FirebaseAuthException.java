// Stand-in for Firebase Auth (not served here): any refused sign-in action.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    // The code names the refusal as the service's error codes do (ERROR_WRONG_PASSWORD...).
    public FirebaseAuthException(String code, String message) {
        super(code + ": " + message);
    }
}
