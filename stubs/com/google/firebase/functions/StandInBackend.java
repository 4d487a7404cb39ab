// Stand-in for the app's Cloud Functions backend (not served here), written from the app's
// callers: it answers each callable for the signed-in account, using the in-process sign-in,
// document and blob stores as the real backend uses Firebase's admin access. Payments are not
// configured on this backend, so every payment callable answers unpaid.
package com.google.firebase.functions;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.StandInUsers;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.StandInStore;
import com.google.firebase.storage.StandInBlobs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class StandInBackend {
    // How many devices one account may be used on at once.
    static final int DEVICE_LIMIT = 2;
    private static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000;
    private static final Map<String, LinkedHashSet<String>> DEVICES = new HashMap<>();
    private static final Map<String, Long> LAST_SYNC = new HashMap<>();
    private static long clockOffset;

    private StandInBackend() {}

    // Test seam: sets the server's clock ahead of (or behind) the device's by `ms`, so that
    // rules bound to a weekday can be run on a chosen day. Nothing in the app calls it.
    public static synchronized void setClockOffset(long ms) {
        clockOffset = ms;
    }

    static synchronized Object handle(String name, Object data) throws FirebaseFunctionsException {
        Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : new HashMap<>();
        switch (name) {
            case "syncAccount": return syncAccount(caller(), args);
            case "listUsers": return listUsers(caller());
            case "setRole": return setRole(caller(), args);
            case "deleteUser": return deleteUser(caller(), args);
            case "unlockCalls": return unlockCalls(caller(), args);
            case "deleteMyAccount": return deleteMyAccount(caller());
            case "setupPayments": {
                requireRole(caller(), "superadmin");
                Map<String, Object> answer = new HashMap<>();
                answer.put("configured", false);
                return answer;
            }
            case "createCheckout":
            case "confirmCheckout":
            case "billingPortal":
            case "verifyPlayPurchase":
                caller();
                throw refused("payments-not-configured");
            default:
                throw new FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND);
        }
    }

    private static FirebaseUser caller() throws FirebaseFunctionsException {
        FirebaseUser user = StandInUsers.caller();
        if (user == null) {
            throw new FirebaseFunctionsException("signed-out",
                    FirebaseFunctionsException.Code.UNAUTHENTICATED);
        }
        return user;
    }

    private static void requireRole(FirebaseUser user, String... roles) throws FirebaseFunctionsException {
        String role = StandInUsers.role(user);
        for (String allowed : roles) {
            if (allowed.equals(role)) return;
        }
        throw new FirebaseFunctionsException("not-allowed",
                FirebaseFunctionsException.Code.PERMISSION_DENIED);
    }

    private static FirebaseFunctionsException refused(String reason) {
        return new FirebaseFunctionsException(reason,
                FirebaseFunctionsException.Code.FAILED_PRECONDITION);
    }

    // Registers the device against the account's limit and answers with the server's clock,
    // the store prices and the account's payment and VIP state.
    private static Object syncAccount(FirebaseUser user, Map<?, ?> args) throws FirebaseFunctionsException {
        Object device = args.get("deviceId");
        if (!(device instanceof String) || ((String) device).isEmpty()) {
            throw new FirebaseFunctionsException("device-required",
                    FirebaseFunctionsException.Code.INVALID_ARGUMENT);
        }
        LinkedHashSet<String> devices = DEVICES.computeIfAbsent(user.getUid(), k -> new LinkedHashSet<>());
        if (!devices.contains(device) && devices.size() >= DEVICE_LIMIT) {
            throw refused("device-limit");
        }
        devices.add((String) device);
        LAST_SYNC.put(user.getUid(), System.currentTimeMillis());

        // Prices in cents: the figures the app shows before its first sync.
        Map<String, Object> prices = new HashMap<>();
        prices.put("day", 99);
        prices.put("week", 399);
        prices.put("vipMonth", 999);
        prices.put("vipYear", 7999);
        Map<String, Object> vip = new HashMap<>();
        vip.put("active", false);
        vip.put("paidRole", false);
        Map<String, Object> answer = new HashMap<>();
        answer.put("serverTime", System.currentTimeMillis() + clockOffset);
        answer.put("prices", prices);
        answer.put("payments", false);
        answer.put("paymentsMode", "");
        answer.put("vip", vip);
        return answer;
    }

    private static Object listUsers(FirebaseUser caller) throws FirebaseFunctionsException {
        requireRole(caller, "admin", "superadmin");
        long weekAgo = System.currentTimeMillis() - WEEK_MS;
        // A count nobody bumped is left out; the app reads a missing count as 0.
        Map<String, Object> counts = new HashMap<>();
        List<Map<String, Object>> users = new ArrayList<>();
        for (FirebaseUser user : StandInUsers.all()) {
            String role = StandInUsers.role(user);
            long created = StandInUsers.created(user);
            Long synced = LAST_SYNC.get(user.getUid());
            long active = Math.max(StandInUsers.lastSignIn(user), synced == null ? 0L : synced);
            bump(counts, "total");
            bump(counts, role);
            if (created >= weekAgo) bump(counts, "newThisWeek");
            if (active >= weekAgo) bump(counts, "activeThisWeek");
            Map<String, Object> row = new HashMap<>();
            row.put("uid", user.getUid());
            row.put("email", user.getEmail());
            row.put("displayName", user.getDisplayName());
            row.put("role", role);
            row.put("verified", user.isEmailVerified());
            // Nobody pays while payments are not configured.
            row.put("paid", false);
            row.put("lastSignIn", active);
            row.put("created", created);
            users.add(row);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("counts", counts);
        answer.put("users", users);
        return answer;
    }

    private static void bump(Map<String, Object> counts, String key) {
        Object value = counts.get(key);
        counts.put(key, (value instanceof Integer ? (Integer) value : 0) + 1);
    }

    // The target of an admin action, by address; a super admin's account is never changed.
    private static FirebaseUser target(Map<?, ?> args) throws FirebaseFunctionsException {
        Object email = args.get("email");
        FirebaseUser user = email instanceof String ? StandInUsers.byEmail((String) email) : null;
        if (user == null) throw refused("no-such-user");
        if ("superadmin".equals(StandInUsers.role(user))) throw refused("super-admin-fixed");
        return user;
    }

    private static Object setRole(FirebaseUser caller, Map<?, ?> args) throws FirebaseFunctionsException {
        requireRole(caller, "superadmin");
        Object role = args.get("role");
        // Only these roles may be handed out; super admin is never granted by a call.
        if (!"user".equals(role) && !"vip".equals(role) && !"admin".equals(role)) {
            throw new FirebaseFunctionsException("invalid-role",
                    FirebaseFunctionsException.Code.INVALID_ARGUMENT);
        }
        FirebaseUser user = target(args);
        StandInUsers.setClaim(user.getUid(), (String) role);
        return null;
    }

    private static Object deleteUser(FirebaseUser caller, Map<?, ?> args) throws FirebaseFunctionsException {
        requireRole(caller, "superadmin");
        purge(target(args).getUid());
        return null;
    }

    // Grants every call the account has in the cloud: one document per call under
    // users/<uid>/unlocked, which the app's sync and call days read.
    private static Object unlockCalls(FirebaseUser caller, Map<?, ?> args) throws FirebaseFunctionsException {
        requireRole(caller, "superadmin");
        String uid = target(args).getUid();
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        int count = 0;
        for (QueryDocumentSnapshot call : store.collection("users/" + uid + "/calls").get().getResult()) {
            Map<String, Object> grant = new HashMap<>();
            grant.put("by", caller.getUid());
            grant.put("unlockedAt", FieldValue.serverTimestamp());
            store.document("users/" + uid + "/unlocked/" + call.getId()).set(grant);
            count++;
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("unlocked", count);
        return answer;
    }

    private static Object deleteMyAccount(FirebaseUser caller) {
        purge(caller.getUid());
        return null;
    }

    // Removes the account's documents, files, devices and sign-in.
    private static void purge(String uid) {
        StandInStore.deleteUnder("users/" + uid);
        StandInBlobs.deleteUnder("users/" + uid);
        DEVICES.remove(uid);
        LAST_SYNC.remove(uid);
        StandInUsers.remove(uid);
    }
}
