// Stand-in for Firebase Auth (not served here): sign-in against the in-process account table
// kept by StandInUsers. Results come back as completed tasks, so listeners run as the real
// library runs them (on the main thread, or on the executor given).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    // The service refuses passwords shorter than this.
    private static final int MIN_PASSWORD = 6;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return StandInUsers.current();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (StandInUsers.LOCK) {
            if (!StandInUsers.validAddress(email)) return Tasks.forException(badAddress());
            if (password == null || password.length() < MIN_PASSWORD) {
                return Tasks.forException(new FirebaseAuthWeakPasswordException(
                        "ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more."));
            }
            if (StandInUsers.byEmail(email) != null) {
                return Tasks.forException(new FirebaseAuthUserCollisionException(
                        "ERROR_EMAIL_ALREADY_IN_USE", "The address is used by another account."));
            }
            return signedIn(StandInUsers.add(email, password, EmailAuthProvider.PROVIDER_ID));
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (StandInUsers.LOCK) {
            if (!StandInUsers.validAddress(email)) return Tasks.forException(badAddress());
            FirebaseUser user = StandInUsers.byEmail(email);
            if (user == null) {
                return Tasks.forException(noAccount());
            }
            if (user.password == null || !user.password.equals(password)) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                        "ERROR_WRONG_PASSWORD", "The password is wrong."));
            }
            user.lastSignIn = System.currentTimeMillis();
            return signedIn(user);
        }
    }

    // A Google ID token can only be checked by Google's servers, which this machine has none
    // of, so such a credential is refused.
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_CREDENTIAL", "The credential cannot be checked here."));
    }

    // Mail text is localised by the service; no mail leaves the machine here.
    public void setLanguageCode(String languageCode) {
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (StandInUsers.LOCK) {
            if (!StandInUsers.validAddress(email)) return Tasks.forException(badAddress());
            if (StandInUsers.byEmail(email) == null) {
                return Tasks.forException(noAccount());
            }
            return Tasks.forResult(null);
        }
    }

    public void signOut() {
        StandInUsers.setCurrent(null);
    }

    private static Task<AuthResult> signedIn(FirebaseUser user) {
        StandInUsers.setCurrent(user);
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }

    private static Exception noAccount() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no account with this address.");
    }

    private static Exception badAddress() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                "The address is badly formatted.");
    }
}
