// Stand-in for Firebase Auth (not served here): one account of the in-process account table.
// The app holds this object while signed in; reload() and the other calls act on the table.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseUser {
    // A sensitive action (delete) needs a sign-in no older than this, as the service asks.
    private static final long RECENT_LOGIN_MS = 5 * 60 * 1000L;

    final String uid;
    final String email;
    String password;
    final String provider;
    String displayName;
    boolean verified;
    // No mail leaves the machine: a sent verification mail counts as followed, and the next
    // reload() shows the address verified.
    boolean verificationSent;
    final long created;
    long lastSignIn;
    final Map<String, Object> claims = new HashMap<>();

    FirebaseUser(String uid, String email, String password, String provider, long now) {
        this.uid = uid;
        this.email = email;
        this.password = password;
        this.provider = provider;
        created = now;
        lastSignIn = now;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        synchronized (StandInUsers.LOCK) {
            return displayName;
        }
    }

    public boolean isEmailVerified() {
        synchronized (StandInUsers.LOCK) {
            return verified;
        }
    }

    public List<? extends UserInfo> getProviderData() {
        UserInfo info = () -> provider;
        return Collections.singletonList(info);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (StandInUsers.LOCK) {
            if (!StandInUsers.exists(this)) return Tasks.forException(gone());
            if (request.displayName != null) displayName = request.displayName;
            return Tasks.forResult(null);
        }
    }

    public Task<Void> sendEmailVerification() {
        synchronized (StandInUsers.LOCK) {
            if (!StandInUsers.exists(this)) return Tasks.forException(gone());
            verificationSent = true;
            return Tasks.forResult(null);
        }
    }

    public Task<Void> reload() {
        synchronized (StandInUsers.LOCK) {
            if (!StandInUsers.exists(this)) return Tasks.forException(gone());
            if (verificationSent) verified = true;
            return Tasks.forResult(null);
        }
    }

    public Task<Void> delete() {
        synchronized (StandInUsers.LOCK) {
            if (!StandInUsers.exists(this)) return Tasks.forException(gone());
            if (System.currentTimeMillis() - lastSignIn > RECENT_LOGIN_MS) {
                return Tasks.forException(new FirebaseAuthRecentLoginRequiredException(
                        "ERROR_REQUIRES_RECENT_LOGIN", "This action needs a recent sign-in."));
            }
            StandInUsers.remove(uid);
            return Tasks.forResult(null);
        }
    }

    // The token is minted now, so it carries the claims as they stand at this moment.
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        synchronized (StandInUsers.LOCK) {
            if (!StandInUsers.exists(this)) return Tasks.forException(gone());
            return Tasks.forResult(new GetTokenResult(new HashMap<>(claims)));
        }
    }

    private static Exception gone() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "This account no longer exists.");
    }
}
