// Stand-in for Firebase Auth (not served here): password too short.
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    public FirebaseAuthWeakPasswordException(String code, String message) {
        super(code, message);
    }
}
