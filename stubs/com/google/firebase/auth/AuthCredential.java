// Stand-in for Firebase Auth (not served here): a credential handed to signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {
    AuthCredential() {}
}
