// Stand-in for Firebase Auth (not served here): the email-and-password sign-in method.
package com.google.firebase.auth;

public final class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";

    private EmailAuthProvider() {}
}
