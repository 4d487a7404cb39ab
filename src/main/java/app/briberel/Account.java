/*
 * Wraps Firebase Auth, Credential Manager and Cloud Functions in static helpers that sign the user
 * in and out, run admin and account calls on the server, and cache server data in
 * SharedPreferences. Sign-in methods and server calls report through Callback: null means success,
 * otherwise the text is a user-facing message built by functionsMessage or message. refreshRole is
 * the only method that fills the role, server-time and payment cache. It tags role and payment
 * data with the uid that fetched them, so role, paymentsMode and paidVip serve them only to that
 * same account. Device-level flags live in a separate preferences file that signOut leaves
 * untouched.
 */
package app.briberel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;

import java.security.MessageDigest;
import java.util.Locale;

final class Account {

    /**
     * Region passed to FirebaseFunctions.getInstance; every callable in this class goes through
     * functions() and so is called in this region.
     */
    private static final String FUNCTIONS_REGION = "europe-west3";
    /**
     * Per-account preferences file holding role, role uid, server time and payment keys; the
     * sign-in prompt time and device block use the separate "briberel_account_device" file.
     */
    private static final String PREFS = "briberel_account";
    private static final String KEY_ROLE = "role";
    private static final String KEY_ROLE_UID = "role_uid";
    /**
     * Wall-clock millis of the last successful syncAccount call; roleCheckDue measures freshness
     * from it.
     */
    private static final String KEY_ROLE_CHECKED = "role_checked_at";
    /**
     * Server epoch millis from the last sync, paired with KEY_SERVER_ELAPSED, the
     * SystemClock.elapsedRealtime reading taken when it was stored; trustedNow needs both.
     */
    private static final String KEY_SERVER_TIME = "server_time";
    private static final String KEY_SERVER_ELAPSED = "server_elapsed";
    /**
     * Stored in the device file, not in PREFS, so it is kept across sign-outs.
     */
    private static final String KEY_SIGN_IN_PROMPT = "sign_in_prompt_at";
    /**
     * Set by refreshRole when the server reply mentions "device-limit", and reset to false by the
     * next successful sync.
     */
    private static final String KEY_DEVICE_BLOCKED = "device_blocked";

    private static final String TAG = "BribeRelAccount";
    // Account roles, as named by the server's role claim.
    static final String ROLE_ADMIN = "admin";
    static final String ROLE_SUPERADMIN = "superadmin";
    static final String ROLE_USER = "user";
    static final String ROLE_VIP = "vip";

    /**
     * Static-only holder; never instantiated.
     */
    private Account() {}

    /**
     * Firebase counts as configured when the google_app_id string resource exists and is
     * non-empty; auth() refuses to initialize without it.
     */
    static boolean isConfigured(Context context) {
        return !configValue(context, "google_app_id").isEmpty();
    }

    // Google sign-in needs the Web Client ID and available Play services.
    static boolean googleConfigured(Context context) {
        return !configValue(context, "default_web_client_id").isEmpty()
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    /**
     * Looks up a string resource by name at runtime, so a build without the resource still
     * compiles and reads as unconfigured; getIdentifier returns 0 for a missing name, which maps
     * to an empty string here.
     */
    private static String configValue(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * Returns null instead of throwing whenever Firebase cannot be used, and every caller in this
     * class checks for null. The default FirebaseApp is initialized lazily on first use.
     */
    private static FirebaseAuth auth(Context context) {
        if (!isConfigured(context)) {
            return null;
        }
        try {
            // Initializes only once per process, because getApps is non-empty after the first
            // successful initializeApp.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context.getApplicationContext());
            }
            return FirebaseAuth.getInstance();
        } catch (RuntimeException e) {
            // No valid Firebase config on this build — stay signed out instead of crashing.
            Log.w(TAG, "Firebase is not available.", e);
            return null;
        }
    }

    /**
     * Null when Firebase is unavailable or nobody is signed in; most checks below are built on
     * this.
     */
    static FirebaseUser user(Context context) {
        FirebaseAuth firebaseAuth = auth(context);
        return firebaseAuth == null ? null : firebaseAuth.getCurrentUser();
    }

    static boolean signedIn(Context context) {
        return user(context) != null;
    }

    /**
     * Fallback chain: the display name if it is non-empty, else the email, else the owner name
     * from OwnerProfile. OwnerProfile is also used when no one is signed in.
     */
    static String displayLabel(Context context) {
        FirebaseUser user = user(context);
        if (user == null) {
            return OwnerProfile.name(context);
        }
        if (!TextUtils.isEmpty(user.getDisplayName())) {
            return user.getDisplayName();
        }
        return user.getEmail() == null ? OwnerProfile.name(context) : user.getEmail();
    }

    /**
     * Scans every linked provider, so an account linked to both email and Google returns true here
     * and also from usesGoogle.
     */
    static boolean usesPassword(FirebaseUser user) {
        if (user == null) {
            return false;
        }
        for (UserInfo info : user.getProviderData()) {
            if (EmailAuthProvider.PROVIDER_ID.equals(info.getProviderId())) {
                return true;
            }
        }
        return false;
    }

    static boolean usesGoogle(FirebaseUser user) {
        if (user == null) {
            return false;
        }
        for (UserInfo info : user.getProviderData()) {
            if (GoogleAuthProvider.PROVIDER_ID.equals(info.getProviderId())) {
                return true;
            }
        }
        return false;
    }

    // Recording needs a signed-in account that uses Google or has a verified email address.
    static boolean canRecord(Context context) {
        FirebaseUser user = user(context);
        // Google accounts skip the isEmailVerified check. The flag is read from the cached
        // FirebaseUser, so after the user verifies by email, reload must run before this becomes
        // true.
        return user != null && (usesGoogle(user) || user.isEmailVerified());
    }

    // The account role, as last fetched from the server (cached).
    // A cached role is only shown for the SAME account that fetched it — otherwise a user who
    // signs out and signs into a different account would briefly inherit the previous
    // account's cached superadmin/admin rights. A fresh sign-in shows plain "user" until the
    // server confirms its role.
    static String role(Context context) {
        FirebaseUser user = user(context);
        if (user == null) {
            return ROLE_USER;
        }
        SharedPreferences prefs = prefs(context);
        // A missing KEY_ROLE_UID reads as an empty string, which never equals a Firebase uid, so
        // an install that has never synced falls to ROLE_USER.
        if (!user.getUid().equals(prefs.getString(KEY_ROLE_UID, ""))) {
            return ROLE_USER;
        }
        // Even when the uid matches, a missing KEY_ROLE yields ROLE_USER. The stored string is
        // returned as is, so a role name this class does not know fails every isAdmin,
        // isPrivileged and isSuperAdmin check.
        return prefs.getString(KEY_ROLE, ROLE_USER);
    }

    // Whether the cached role (if any) belongs to the CURRENT account, i.e. the server has
    // confirmed this exact account's role — never a stale cache from a previous sign-in.
    static boolean roleKnown(Context context) {
        FirebaseUser user = user(context);
        return user != null && user.getUid().equals(prefs(context).getString(KEY_ROLE_UID, ""));
    }

    /**
     * Super admins count as admins here; isSuperAdmin tests for the higher role alone.
     */
    static boolean isAdmin(Context context) {
        String role = role(context);
        return ROLE_ADMIN.equals(role) || ROLE_SUPERADMIN.equals(role);
    }

    // Admin, super admin, or vip. Reads the cached server-fetched role.
    static boolean isPrivileged(Context context) {
        String role = role(context);
        return ROLE_SUPERADMIN.equals(role) || ROLE_ADMIN.equals(role) || ROLE_VIP.equals(role);
    }

    // Firebase uid of the signed-in account, or null if signed out.
    static String uid(Context context) {
        FirebaseUser user = user(context);
        return user == null ? null : user.getUid();
    }

    // A call may be manually exported by a privileged account, or when that call is unlocked.
    static boolean mayExport(Context context, CallRecord record) {
        // A null record is allowed, and then only a privileged role can export.
        return isPrivileged(context) || (record != null && record.unlocked);
    }

    // True at most once per 3 days; marks itself as shown the moment it's asked, so a user
    // who simply doesn't sign in waits another few days, not the next launch.
    static boolean signInPromptDue(Context context) {
        android.content.SharedPreferences device = context.getSharedPreferences(
                "briberel_account_device", Context.MODE_PRIVATE);
        // Reads 0 on first use, so the first call on a device returns true.
        long last = device.getLong(KEY_SIGN_IN_PROMPT, 0L);
        long now = System.currentTimeMillis();
        // The limit is 3 days, 259,200,000 ms. Example: last prompt at 1,000,000,000 and now
        // 1,200,000,000 gives 200,000,000, under the limit, so the result is false and the stored
        // time is left alone.
        if (now - last < 3 * 24 * 60 * 60 * 1000L) {
            return false;
        }
        // Writes the timestamp before returning true, so two calls in a row yield true, then
        // false.
        device.edit().putLong(KEY_SIGN_IN_PROMPT, now).apply();
        return true;
    }

    // True when the server declined this device at its account-count limit; cleared by the
    // next successful sync.
    static boolean deviceBlocked(Context context) {
        // Read from the device-wide file, so the block survives signOut, which only clears keys in
        // the per-account file.
        return context.getSharedPreferences("briberel_account_device", Context.MODE_PRIVATE)
                .getBoolean(KEY_DEVICE_BLOCKED, false);
    }

    // A trusted "now": the server time captured at the last role refresh, advanced by how much
    // the device's monotonic clock moved since — so changing the phone clock doesn't move it.
    // Falls back to the device clock when no server time has been seen yet.
    static long trustedNow(Context context) {
        SharedPreferences p = prefs(context);
        long serverTime = p.getLong(KEY_SERVER_TIME, 0L);
        long serverElapsed = p.getLong(KEY_SERVER_ELAPSED, -1L);
        long deviceNow = System.currentTimeMillis();
        // A stored server time of 0 (the default) means no sync has stored one yet, so the device
        // clock is returned unchanged.
        if (serverTime <= 0L) {
            return deviceNow;
        }
        long elapsed = SystemClock.elapsedRealtime();
        // Example: server time 1,700,000 was stored at elapsed 50,000, and elapsed is now 80,000,
        // so the result is 1,730,000 whatever the wall clock says. An elapsed reading below the
        // stored one means the device has rebooted since the sync, because elapsedRealtime
        // restarts at boot.
        if (serverElapsed >= 0L && elapsed >= serverElapsed) {
            return serverTime + (elapsed - serverElapsed);
        }
        // After a reboot the monotonic offset is lost. Taking the larger of the device clock and
        // the server time keeps the result from falling behind the last server reading.
        return Math.max(deviceNow, serverTime);
    }

    // Hashed device id derived from the Android id, so the raw id is not sent.
    // Empty if hashing fails.
    static String deviceId(Context context) {
        try {
            String androidId = android.provider.Settings.Secure.getString(
                    context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                androidId = "";
            }
            // SHA-256 over a fixed prefix plus the Android id gives 32 bytes, written below as 64
            // lowercase hex characters. A null Android id hashes the prefix alone, so every such
            // device gets the same id.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(("briberel-device:" + androidId)
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // %02x pads each byte to two digits, and Formatter prints a negative byte as its
                // unsigned value, so each byte gives exactly two characters.
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    static boolean isSuperAdmin(Context context) {
        // True only for the top role, unlike isAdmin, which also accepts it.
        return ROLE_SUPERADMIN.equals(role(context));
    }

    // How long a fetched role counts as fresh before it should be checked again.
    private static final long ADMIN_DATA_MAX_AGE_MS = 10 * 60 * 1000L;

    /**
     * A never-checked install reads 0, so the check is due at once. Otherwise it is due once more
     * than 600,000 ms (10 minutes) have passed since the last successful sync, measured on the
     * device wall clock rather than through trustedNow.
     */
    static boolean roleCheckDue(Context context) {
        return System.currentTimeMillis() - prefs(context).getLong(KEY_ROLE_CHECKED, 0L)
                > ADMIN_DATA_MAX_AGE_MS;
    }

    /**
     * Credential Manager shows the Google account picker, the returned Google ID token becomes a
     * Firebase credential, and signInWithCredential completes the sign-in. Each branch below calls
     * the callback once, with null only on a successful Firebase sign-in.
     */
    static void signInWithGoogle(Activity activity, Callback callback) {
        FirebaseAuth firebaseAuth = auth(activity);
        // Both checks are needed: auth needs the Firebase config, and the option below needs the
        // Web Client ID and Play services.
        if (firebaseAuth == null || !googleConfigured(activity)) {
            callback.done(activity.getString(R.string.account_google_not_ready));
            return;
        }
        // The Web Client ID is passed as the server client id, so the issued ID token is meant for
        // the Firebase project.
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(
                configValue(activity, "default_web_client_id")).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();
        // Results are posted to the main thread through mainExecutor, so the callback may touch
        // UI. The CancellationSignal is not kept, so the request cannot be cancelled from here.
        CredentialManager.create(activity).getCredentialAsync(activity, request,
                new CancellationSignal(), mainExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        Credential credential = result.getCredential();
                        // Any credential that is not a Google ID token custom credential is
                        // rejected with the generic error.
                        if (!(credential instanceof CustomCredential)
                                || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                .equals(credential.getType())) {
                            callback.done(activity.getString(R.string.account_error_generic));
                            return;
                        }
                        try {
                            GoogleIdTokenCredential googleCredential =
                                    GoogleIdTokenCredential.createFrom(credential.getData());
                            AuthCredential authCredential = GoogleAuthProvider.getCredential(
                                    googleCredential.getIdToken(), null);
                            // A null access token is passed, so Firebase signs in with the ID
                            // token alone. The listener is bound to the activity, so Tasks drops
                            // it if the activity stops before completion.
                            firebaseAuth.signInWithCredential(authCredential)
                                    .addOnCompleteListener(activity,
                                            task -> callback.done(task.isSuccessful() ? null
                                                    : message(activity, task.getException())));
                        } catch (RuntimeException e) {
                            // createFrom can throw on malformed credential data; that ends up here
                            // as a user-facing message.
                            callback.done(message(activity, e));
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        if (e instanceof GetCredentialCancellationException) {
                            // The user dismissed the picker; an empty string, neither null nor an
                            // error text, marks that case.
                            callback.done("");
                            return;
                        }
                        // A device with no Google account gets its own hint. Other failures are
                        // logged and reported with one generic text.
                        if (e instanceof NoCredentialException) {
                            callback.done(activity.getString(R.string.account_no_google_account));
                            return;
                        }
                        Log.w(TAG, "Google sign-in failed.", e);
                        callback.done(activity.getString(R.string.account_google_failed));
                    }
                });
    }

    /**
     * Only the email is trimmed; the password is sent exactly as typed, including any leading or
     * trailing spaces.
     */
    static void signInWithEmail(Activity activity, String email, String password, Callback callback) {
        FirebaseAuth firebaseAuth = auth(activity);
        if (firebaseAuth == null) {
            callback.done(activity.getString(R.string.account_not_configured));
            return;
        }
        firebaseAuth.signInWithEmailAndPassword(email.trim(), password)
                .addOnCompleteListener(activity,
                        task -> callback.done(task.isSuccessful() ? null
                                : message(activity, task.getException())));
    }

    /**
     * Creates the account, sets the display name if one was given, then sends the verification
     * email, and reports only after the email send completes. Once the account exists, the
     * callback always gets null, even if the name update or the email send fails, because those
     * listeners ignore their task results.
     */
    static void register(Activity activity, String name, String email, String password, Callback callback) {
        FirebaseAuth firebaseAuth = auth(activity);
        if (firebaseAuth == null) {
            callback.done(activity.getString(R.string.account_not_configured));
            return;
        }
        firebaseAuth.createUserWithEmailAndPassword(email.trim(), password)
                .addOnCompleteListener(activity, task -> {
                    // A failure, or a success without a user, goes through message(); a null
                    // exception there gives the generic text.
                    if (!task.isSuccessful() || task.getResult() == null
                            || task.getResult().getUser() == null) {
                        callback.done(message(activity, task.getException()));
                        return;
                    }
                    FirebaseUser user = task.getResult().getUser();
                    Runnable sendVerification = () -> {
                        // The verification email language follows the app's UI locale from
                        // Ui.locale.
                        firebaseAuth.setLanguageCode(Ui.locale(activity).getLanguage());
                        user.sendEmailVerification()
                                .addOnCompleteListener(activity, t -> callback.done(null));
                    };
                    // A blank or whitespace-only name skips updateProfile entirely.
                    if (name.trim().isEmpty()) {
                        sendVerification.run();
                        return;
                    }
                    // Verification runs after the profile update completes, whether or not the
                    // update succeeded.
                    user.updateProfile(new UserProfileChangeRequest.Builder()
                                    .setDisplayName(name.trim()).build())
                            .addOnCompleteListener(activity, t -> sendVerification.run());
                });
    }

    static void sendPasswordReset(Activity activity, String email, Callback callback) {
        FirebaseAuth firebaseAuth = auth(activity);
        if (firebaseAuth == null) {
            callback.done(activity.getString(R.string.account_not_configured));
            return;
        }
        // Sets the language before sending, so the reset email matches the app locale.
        firebaseAuth.setLanguageCode(Ui.locale(activity).getLanguage());
        firebaseAuth.sendPasswordResetEmail(email.trim())
                .addOnCompleteListener(activity,
                        task -> callback.done(task.isSuccessful() ? null
                                : message(activity, task.getException())));
    }

    static void resendVerification(Activity activity, Callback callback) {
        FirebaseAuth firebaseAuth = auth(activity);
        // Keeps the firebaseAuth reference so the same instance's language can be set below; a
        // null auth and no current user both give the generic error.
        FirebaseUser user = firebaseAuth == null ? null : firebaseAuth.getCurrentUser();
        if (user == null) {
            callback.done(activity.getString(R.string.account_error_generic));
            return;
        }
        firebaseAuth.setLanguageCode(Ui.locale(activity).getLanguage());
        user.sendEmailVerification()
                .addOnCompleteListener(activity,
                        task -> callback.done(task.isSuccessful() ? null
                                : message(activity, task.getException())));
    }

    /**
     * Refreshes the cached user from the server; this is how a newly verified email becomes
     * visible to canRecord.
     */
    static void reload(Activity activity, Callback callback) {
        FirebaseUser user = user(activity);
        if (user == null) {
            callback.done(activity.getString(R.string.account_error_generic));
            return;
        }
        user.reload().addOnCompleteListener(activity,
                task -> callback.done(task.isSuccessful() ? null
                        : message(activity, task.getException())));
    }

    /**
     * Signs out of Firebase, removes the cached role, role uid and role check time, and asks
     * Credential Manager to clear its credential state. Payment keys and the device-wide file
     * stay; paymentInfoIsMine keeps the payment data from reaching another account.
     */
    static void signOut(Context context) {
        FirebaseAuth firebaseAuth = auth(context);
        if (firebaseAuth != null) {
            firebaseAuth.signOut();
        }
        prefs(context).edit().remove(KEY_ROLE).remove(KEY_ROLE_UID).remove(KEY_ROLE_CHECKED).apply();
        // Clearing credential state is best effort: both callbacks are empty, and a
        // RuntimeException from create or the call is swallowed, so signOut does not throw from
        // this step.
        try {
            CredentialManager.create(context).clearCredentialStateAsync(
                    new ClearCredentialStateRequest(), new CancellationSignal(), mainExecutor(),
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override
                        public void onResult(Void result) {}

                        @Override
                        public void onError(ClearCredentialException e) {}
                    });
        } catch (RuntimeException ignored) {
        }
    }

    // Asks the server to delete the account. Only when the function is not reachable
    // (not found or not implemented) does it fall back to removing the bare sign-in account.
    static void deleteAccount(Activity activity, Callback callback) {
        // Needs a signed-in user; the captured user object is also the one deleteSignInOnly
        // deletes if the fallback runs.
        FirebaseUser user = user(activity);
        if (user == null) {
            callback.done(activity.getString(R.string.account_error_generic));
            return;
        }
        functions().getHttpsCallable("deleteMyAccount").call()
                .addOnCompleteListener(activity, task -> {
                    if (task.isSuccessful()) {
                        signOut(activity);
                        callback.done(null);
                        return;
                    }
                    Exception error = task.getException();
                    // The condition reads as (error is NOT_FOUND) or (error is UNIMPLEMENTED),
                    // each checked on a FirebaseFunctionsException code.
                    if (error instanceof FirebaseFunctionsException
                            && ((FirebaseFunctionsException) error).getCode()
                            == FirebaseFunctionsException.Code.NOT_FOUND
                            || error instanceof FirebaseFunctionsException
                            && ((FirebaseFunctionsException) error).getCode()
                            == FirebaseFunctionsException.Code.UNIMPLEMENTED) {
                        // Server function missing entirely — delete just the sign-in account.
                        deleteSignInOnly(activity, user, callback);
                        return;
                    }
                    // Any other failure (purge error, network, auth) — never silently delete
                    // the sign-in and orphan the server record. Surface it; the account stays.
                    callback.done(functionsMessage(activity, error));
                });
    }

    /**
     * Deletes only the Firebase Auth account; on success signOut also clears the cached role. A
     * recent-login error from Firebase maps to account_recent_login through message().
     */
    private static void deleteSignInOnly(Activity activity, FirebaseUser user, Callback callback) {
        user.delete().addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                signOut(activity);
                callback.done(null);
                return;
            }
            callback.done(message(activity, task.getException()));
        });
    }

    /**
     * Each callable name used with this instance is looked up in FUNCTIONS_REGION.
     */
    static FirebaseFunctions functions() {
        return FirebaseFunctions.getInstance(FUNCTIONS_REGION);
    }

    // Keeps the cached role fresh and registers this install (by device id) against the
    // account's device limit. A limit-hit comes back as an error, marks the device blocked
    // and signs out; a successful sync clears the block, stores server time and payment info
    // and re-fetches the role. callback receives an error message or null.
    static void refreshRole(Context context, Callback callback) {
        // Being signed out is not an error: the callback gets null and nothing is sent.
        FirebaseUser user = user(context);
        if (user == null) {
            callback.done(null);
            return;
        }
        // Bind the result to the account that requested it, so the cached role and payment
        // data are only served to that account.
        String uid = user.getUid();
        // The payload carries deviceId and appVersion; either may be an empty string when its
        // lookup fails.
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        data.put("deviceId", deviceId(context));
        data.put("appVersion", appVersion(context));
        functions().getHttpsCallable("syncAccount").call(data)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Only a successful sync restarts the 10-minute freshness window, so after
                        // a failure roleCheckDue stays true.
                        prefs(context).edit().putLong(KEY_ROLE_CHECKED, System.currentTimeMillis())
                                .apply();
                    }
                    if (!task.isSuccessful()) {
                        Exception error = task.getException();
                        Log.w(TAG, "Role check failed.", error);
                        // The device limit is detected by a substring in the message, whatever the
                        // error code.
                        if (error instanceof FirebaseFunctionsException
                                && error.getMessage() != null
                                && error.getMessage().contains("device-limit")) {
                            context.getSharedPreferences("briberel_account_device",
                                            Context.MODE_PRIVATE).edit()
                                    .putBoolean(KEY_DEVICE_BLOCKED, true).apply();
                            // Clear THIS device's account state immediately, dropping the
                            // sign-in too.
                            signOut(context);
                        }
                        // Every failure, including the device limit, reaches the caller as a
                        // message from functionsMessage.
                        callback.done(functionsMessage(context, error));
                        return;
                    }
                    Object result = task.getResult() == null ? null : task.getResult().getData();
                    if (result instanceof java.util.Map) {
                        Object serverTime = ((java.util.Map<?, ?>) result).get("serverTime");
                        // Server time and the elapsed reading are written in one edit, so
                        // trustedNow never pairs a new time with an old offset.
                        if (serverTime instanceof Number) {
                            prefs(context).edit()
                                    .putLong(KEY_SERVER_TIME, ((Number) serverTime).longValue())
                                    .putLong(KEY_SERVER_ELAPSED, SystemClock.elapsedRealtime())
                                    .apply();
                        }
                    }
                    // Payment info is stored under the uid captured before the call, so if the
                    // account changed while the call was running, paymentInfoIsMine will not serve
                    // it to the new account.
                    if (result instanceof java.util.Map) {
                        storePaymentInfo(context, uid, (java.util.Map<?, ?>) result);
                    }
                    // A successful sync lifts any earlier device block.
                    context.getSharedPreferences("briberel_account_device",
                                    Context.MODE_PRIVATE).edit()
                            .putBoolean(KEY_DEVICE_BLOCKED, false).apply();
                    // The role comes from the ID token's "role" custom claim.
                    user.getIdToken(true).addOnCompleteListener(claims -> {
                        String role = ROLE_USER;
                        if (claims.isSuccessful() && claims.getResult() != null) {
                            Object claim = claims.getResult().getClaims().get("role");
                            if (claim instanceof String) {
                                role = (String) claim;
                            }
                        }
                        // Role and uid are written in one edit, with the uid captured before the
                        // call, so role() serves this role only to that account.
                        prefs(context).edit().putString(KEY_ROLE, role).putString(KEY_ROLE_UID, uid).apply();
                        callback.done(null);
                    });
                });
    }

    // --- Admin panel: read the account list and its aggregate stats. ---

    static final class UserRow {
        /**
         * Fields start as empty strings and ROLE_USER; listUsers overwrites each from the server
         * row.
         */
        String uid = "";
        String email = "";
        String name = "";
        String role = ROLE_USER;
        boolean verified;
        boolean paid;
        /**
         * Epoch millis as sent by the server; 0 when the value is missing or not a number.
         */
        long lastSignIn;
        long created;
    }

    static final class UserStats {
        /**
         * Filled from the server's counts map, and any missing key stays 0; free is read from the
         * "user" count.
         */
        int total, superAdmins, admins, vips, free, newThisWeek, activeThisWeek, paying;
    }

    /**
     * Receives a non-null list and stats on every path; error is null on success.
     */
    interface UsersCallback {
        void done(java.util.List<UserRow> users, UserStats stats, String error);
    }

    static void listUsers(Context context, UsersCallback callback) {
        functions().getHttpsCallable("listUsers").call()
                .addOnCompleteListener(task -> {
                    // On failure the callback still gets an empty list and zeroed stats, so
                    // callers can render without null checks.
                    if (!task.isSuccessful() || task.getResult() == null) {
                        callback.done(new java.util.ArrayList<>(), new UserStats(),
                                functionsMessage(context, task.getException()));
                        return;
                    }
                    java.util.ArrayList<UserRow> users = new java.util.ArrayList<>();
                    Object data = task.getResult().getData();
                    UserStats stats = new UserStats();
                    // A reply that is not a map gives null here, which leaves all counts at their
                    // defaults.
                    Object rawCounts = data instanceof java.util.Map
                            ? ((java.util.Map<?, ?>) data).get("counts") : null;
                    if (rawCounts instanceof java.util.Map) {
                        java.util.Map<?, ?> c = (java.util.Map<?, ?>) rawCounts;
                        stats.total = number(c.get("total"));
                        stats.superAdmins = number(c.get("superadmin"));
                        stats.admins = number(c.get("admin"));
                        stats.vips = number(c.get("vip"));
                        stats.free = number(c.get("user"));
                        stats.newThisWeek = number(c.get("newThisWeek"));
                        stats.activeThisWeek = number(c.get("activeThisWeek"));
                        stats.paying = number(c.get("paying"));
                    }
                    Object raw = data instanceof java.util.Map
                            ? ((java.util.Map<?, ?>) data).get("users") : null;
                    if (raw instanceof java.util.List) {
                        for (Object entry : (java.util.List<?>) raw) {
                            // Entries that are not maps are skipped silently.
                            if (!(entry instanceof java.util.Map)) {
                                continue;
                            }
                            java.util.Map<?, ?> map = (java.util.Map<?, ?>) entry;
                            UserRow row = new UserRow();
                            row.uid = text(map.get("uid"));
                            row.email = text(map.get("email"));
                            row.name = text(map.get("displayName"));
                            String role = text(map.get("role"));
                            // text() turns a missing role into an empty string, which then shows
                            // as ROLE_USER.
                            row.role = role.isEmpty() ? ROLE_USER : role;
                            // Only a real Boolean true counts; a string "true" or a number gives
                            // false.
                            row.verified = Boolean.TRUE.equals(map.get("verified"));
                            row.paid = Boolean.TRUE.equals(map.get("paid"));
                            Object last = map.get("lastSignIn");
                            row.lastSignIn = last instanceof Number ? ((Number) last).longValue() : 0L;
                            Object created = map.get("created");
                            row.created = created instanceof Number ? ((Number) created).longValue() : 0L;
                            users.add(row);
                        }
                    }
                    callback.done(users, stats, null);
                });
    }

    // --- Owner's store prices and payment state (fetched with the role). ---
    // Stored together with the uid of the account that fetched them; readers that check
    // paymentInfoIsMine only serve them to that account.
    private static final String KEY_PAY_UID = "pay_uid";

    /**
     * Always overwrites the payments and vip flags, writing false, an empty string or 0 for
     * anything missing. A price is written only when the server sent a number for it, so an absent
     * price keeps its earlier stored value.
     */
    private static void storePaymentInfo(Context context, String uid, java.util.Map<?, ?> data) {
        android.content.SharedPreferences.Editor edit = prefs(context).edit()
                .putString(KEY_PAY_UID, uid);
        Object prices = data.get("prices");
        if (prices instanceof java.util.Map) {
            for (String key : new String[]{"day", "week", "vipMonth", "vipYear"}) {
                Object value = ((java.util.Map<?, ?>) prices).get(key);
                if (value instanceof Number) {
                    // Keys become price_day, price_week, price_vipMonth and price_vipYear;
                    // intValue truncates fractions, so 4.99 is stored as 4.
                    edit.putInt("price_" + key, ((Number) value).intValue());
                }
            }
        }
        edit.putBoolean("payments_ready", Boolean.TRUE.equals(data.get("payments")));
        edit.putString("payments_mode", text(data.get("paymentsMode")));
        Object vip = data.get("vip");
        java.util.Map<?, ?> vipMap = vip instanceof java.util.Map ? (java.util.Map<?, ?>) vip : null;
        edit.putBoolean("vip_active", vipMap != null && Boolean.TRUE.equals(vipMap.get("active")));
        edit.putBoolean("vip_paid_role",
                vipMap != null && Boolean.TRUE.equals(vipMap.get("paidRole")));
        // Only the exact string "year" marks a yearly plan; anything else reads as false.
        edit.putBoolean("vip_yearly", vipMap != null && "year".equals(vipMap.get("plan")));
        edit.putBoolean("vip_cancels", vipMap != null
                && Boolean.TRUE.equals(vipMap.get("cancelAtPeriodEnd")));
        Object periodEnd = vipMap == null ? null : vipMap.get("periodEnd");
        edit.putLong("vip_period_end", periodEnd instanceof Number ? ((Number) periodEnd).longValue() : 0L);
        edit.apply();
    }

    // True only if the cached payment data belongs to the CURRENT account.
    private static boolean paymentInfoIsMine(Context context) {
        FirebaseUser user = user(context);
        // A missing KEY_PAY_UID compares as an empty string and never matches.
        return user != null && user.getUid().equals(prefs(context).getString(KEY_PAY_UID, ""));
    }

    /**
     * Reads the stored price without an account check and returns the caller's fallback until a
     * sync has stored one. Example: price(ctx, "week", 300) returns 300 until a sync stores a
     * numeric prices.week.
     */
    static int price(Context context, String key, int fallback) {
        return prefs(context).getInt("price_" + key, fallback);
    }

    /**
     * An empty string when the stored data belongs to another account or none is stored.
     */
    static String paymentsMode(Context context) {
        return paymentInfoIsMine(context)
                ? prefs(context).getString("payments_mode", "") : "";
    }

    // True when this account pays right now and still holds the "vip" role.
    static boolean paidVip(Context context) {
        // All of these must hold: the data belongs to this account, the server marked the
        // subscription active and the role as paid, and the cached role, itself checked by uid, is
        // vip.
        return paymentInfoIsMine(context)
                && prefs(context).getBoolean("vip_active", false)
                && prefs(context).getBoolean("vip_paid_role", false)
                && ROLE_VIP.equals(role(context));
    }

    // Subscription state, mirrored by the server (fresh only after an online refresh):
    // yearly vs monthly, end-of-period cancellation, and when the current period ends.
    // These return only the stored facts, without an account check.
    static boolean vipYearly(Context context) {
        return prefs(context).getBoolean("vip_yearly", false);
    }

    static boolean vipCancels(Context context) {
        return prefs(context).getBoolean("vip_cancels", false);
    }

    static long vipPeriodEnd(Context context) {
        return prefs(context).getLong("vip_period_end", 0L);
    }

    /**
     * Non-numbers, null included, give 0; intValue truncates fractions and narrows larger values.
     */
    private static int number(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    // --- Admin actions, executed by Cloud Functions. ---

    static void setRole(Context context, String email, String role, Callback callback) {
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        data.put("email", email.trim().toLowerCase(java.util.Locale.ROOT));
        data.put("role", role);
        functions().getHttpsCallable("setRole").call(data)
                .addOnCompleteListener(task -> callback.done(task.isSuccessful() ? null
                        : functionsMessage(context, task.getException())));
    }

    /**
     * Same email normalization as setRole; a reply containing "no-such-user" under
     * FAILED_PRECONDITION or INVALID_ARGUMENT maps to admin_no_such_user.
     */
    static void deleteUser(Context context, String email, Callback callback) {
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        data.put("email", email.trim().toLowerCase(java.util.Locale.ROOT));
        functions().getHttpsCallable("deleteUser").call(data)
                .addOnCompleteListener(task -> callback.done(task.isSuccessful() ? null
                        : functionsMessage(context, task.getException())));
    }

    /**
     * Same pattern as setRole: a normalized email goes in, and null or a message comes out.
     */
    static void unlockCalls(Context context, String email, Callback callback) {
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        data.put("email", email.trim().toLowerCase(java.util.Locale.ROOT));
        functions().getHttpsCallable("unlockCalls").call(data)
                .addOnCompleteListener(task -> callback.done(task.isSuccessful() ? null
                        : functionsMessage(context, task.getException())));
    }

    /**
     * Any failure of the package lookup gives an empty string.
     */
    static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Null-safe toString used for every server string field.
     */
    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Each call builds a new main-looper Handler, and the returned executor posts every task to
     * the main thread.
     */
    private static java.util.concurrent.Executor mainExecutor() {
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        return handler::post;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Maps Cloud Functions error codes, and for some codes marker substrings in the message, to
     * user strings. Errors of other types and unlisted codes fall through to message().
     */
    static String functionsMessage(Context context, Exception error) {
        if (error instanceof FirebaseFunctionsException) {
            FirebaseFunctionsException functionError = (FirebaseFunctionsException) error;
            switch (functionError.getCode()) {
                // Unavailable and timed out both read as no internet.
                case UNAVAILABLE:
                case DEADLINE_EXCEEDED:
                    return context.getString(R.string.account_no_internet);
                case PERMISSION_DENIED:
                    // Payment functions refuse someone else's purchase with this code —
                    // say so plainly instead of the generic permission line.
                    if (functionError.getMessage() != null
                            && functionError.getMessage().contains("not-your-purchase")) {
                        return context.getString(R.string.pay_not_your_purchase);
                    }
                    return context.getString(R.string.account_permission_denied);
                case UNIMPLEMENTED:
                    return context.getString(R.string.account_server_missing);
                case NOT_FOUND:
                    // A named "purchase-not-found" reply is a failed purchase, not a
                    // missing server feature.
                    if (functionError.getMessage() != null
                            && functionError.getMessage().contains("purchase-not-found")) {
                        return context.getString(R.string.pay_play_failed);
                    }
                    return context.getString(R.string.account_server_missing);
                // The markers are checked in this order and the first one contained in the message
                // wins; a message that matches none still gives the generic error.
                case FAILED_PRECONDITION:
                case INVALID_ARGUMENT:
                    String reason = functionError.getMessage() == null ? "" : functionError.getMessage();
                    if (reason.contains("no-such-user")) {
                        return context.getString(R.string.admin_no_such_user);
                    }
                    if (reason.contains("super-admin-fixed")) {
                        return context.getString(R.string.admin_cannot_change_super);
                    }
                    if (reason.contains("invalid-email")) {
                        return context.getString(R.string.account_email_invalid);
                    }
                    if (reason.contains("device-limit")) {
                        return context.getString(R.string.account_device_limit);
                    }
                    if (reason.contains("device-required")) {
                        return context.getString(R.string.account_error_generic);
                    }
                    // Payments not set up on the server.
                    if (reason.contains("payments-not-configured")
                            || reason.contains("play-api-no-access")) {
                        return context.getString(R.string.pay_not_ready);
                    }
                    if (reason.contains("already-subscribed")) {
                        return context.getString(R.string.pay_already_vip);
                    }
                    if (reason.contains("already-free-use")) {
                        return context.getString(R.string.pay_already_free_use);
                    }
                    if (reason.contains("already-kept")) {
                        return context.getString(R.string.pay_already_kept);
                    }
                    if (reason.contains("no-subscription")) {
                        return context.getString(R.string.pay_no_subscription);
                    }
                    if (reason.contains("email-not-verified")) {
                        return context.getString(R.string.pay_verify_email);
                    }
                    if (reason.contains("invalid-day") || reason.contains("nothing-selected")) {
                        return context.getString(R.string.account_error_generic);
                    }
                    return context.getString(R.string.account_error_generic);
                default:
                    return message(context, error);
            }
        }
        return message(context, error);
    }

    /**
     * Maps Firebase Auth and network exceptions to user strings; an invalid user and invalid
     * credentials share one "wrong login" text.
     */
    static String message(Context context, Exception error) {
        if (error instanceof FirebaseNetworkException) {
            return context.getString(R.string.account_no_internet);
        }
        if (error instanceof FirebaseTooManyRequestsException) {
            return context.getString(R.string.account_too_many);
        }
        if (error instanceof FirebaseAuthWeakPasswordException) {
            return context.getString(R.string.account_weak_password);
        }
        if (error instanceof FirebaseAuthUserCollisionException) {
            return context.getString(R.string.account_email_taken);
        }
        if (error instanceof FirebaseAuthInvalidUserException) {
            return context.getString(R.string.account_wrong_login);
        }
        if (error instanceof FirebaseAuthInvalidCredentialsException) {
            return context.getString(R.string.account_wrong_login);
        }
        if (error instanceof FirebaseAuthRecentLoginRequiredException) {
            return context.getString(R.string.account_recent_login);
        }
        // Only errors not matched above are logged; a null error returns the generic text without
        // logging.
        if (error != null) {
            Log.w(TAG, "Account action failed.", error);
        }
        return context.getString(R.string.account_error_generic);
    }

    /**
     * error is null on success; otherwise it is a user-facing message, or an empty string when the
     * Google picker was cancelled.
     */
    interface Callback {
        void done(String error);
    }
}
