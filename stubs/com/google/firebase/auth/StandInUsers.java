// Stand-in for Firebase Auth (not served here): the account table of the sign-in service,
// kept in this process. The real service keeps it on its servers; the Functions stand-in (the
// app's backend) reads and changes it through these members as the backend's admin access does.
// setClaim is also the test seam: no start, setting or app code grants a role.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class StandInUsers {
    static final Object LOCK = new Object();
    private static final Map<String, FirebaseUser> BY_UID = new LinkedHashMap<>();
    private static FirebaseUser current;

    private StandInUsers() {}

    static FirebaseUser add(String email, String password, String provider) {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""),
                email.trim().toLowerCase(Locale.ROOT), password, provider,
                System.currentTimeMillis());
        // A fresh account holds the plain "user" role until the backend changes it.
        user.claims.put("role", "user");
        BY_UID.put(user.uid, user);
        return user;
    }

    static boolean validAddress(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static boolean exists(FirebaseUser user) {
        return BY_UID.get(user.uid) == user;
    }

    static void setCurrent(FirebaseUser user) {
        synchronized (LOCK) {
            current = user;
        }
    }

    static FirebaseUser current() {
        synchronized (LOCK) {
            return current;
        }
    }

    public static FirebaseUser byEmail(String email) {
        synchronized (LOCK) {
            String key = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
            for (FirebaseUser user : BY_UID.values()) {
                if (user.email.equals(key)) return user;
            }
            return null;
        }
    }

    public static List<FirebaseUser> all() {
        synchronized (LOCK) {
            return new ArrayList<>(BY_UID.values());
        }
    }

    // The signed-in account as the backend sees it: the caller of a function.
    public static FirebaseUser caller() {
        return current();
    }

    public static String role(FirebaseUser user) {
        synchronized (LOCK) {
            Object role = user.claims.get("role");
            return role instanceof String ? (String) role : "user";
        }
    }

    // Sets the account's custom "role" claim: the backend's setRole, and tests.
    public static void setClaim(String uid, String role) {
        synchronized (LOCK) {
            FirebaseUser user = BY_UID.get(uid);
            if (user != null) user.claims.put("role", role);
        }
    }

    public static long created(FirebaseUser user) {
        return user.created;
    }

    public static long lastSignIn(FirebaseUser user) {
        synchronized (LOCK) {
            return user.lastSignIn;
        }
    }

    // Removes the account; a session of it ends with it.
    public static void remove(String uid) {
        synchronized (LOCK) {
            FirebaseUser user = BY_UID.remove(uid);
            if (user != null && current == user) current = null;
        }
    }

    // Test seam: forget every account and session between tests.
    public static void reset() {
        synchronized (LOCK) {
            BY_UID.clear();
            current = null;
        }
    }
}
