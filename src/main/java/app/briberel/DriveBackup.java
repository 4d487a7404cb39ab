/*
 * Connects the app to Google Drive and uploads backup ZIPs to it. connect asks the Identity
 * authorization client for the drive.file scope: a consent screen's answer comes back through
 * handleResult, and an immediate grant is checked against the about endpoint on a background
 * thread. Both paths store a connected flag in private preferences, which isConnected reads.
 * upload repeats the authorization silently, streams a multipart/related body, and check turns
 * Drive's HTTP answer into a message to show. When upload finds the grant gone, it clears the flag
 * and posts a notice that opens MainActivity.
 */
package app.briberel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Backups to Google Drive: the person grants Drive's file scope once (Google's authorization
 * screen), then each auto backup asks for a fresh access token without UI and uploads the ZIP
 * over Drive's REST API. The file scope only reaches files this app created.
 */
final class DriveBackup {

    private static final String TAG = "BribeRelDrive";
    /**
     * The single scope every authorization call asks for, through request().
     */
    private static final String SCOPE = "https://www.googleapis.com/auth/drive.file";
    /**
     * Only the status of this answer matters: check disconnects on success without reading the
     * body.
     */
    private static final String ABOUT_URL = "https://www.googleapis.com/drive/v3/about?fields=user";
    /**
     * Multipart sends the metadata and the file content in one request; upload builds the body.
     */
    private static final String UPLOAD_URL =
            "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart";
    private static final String PREFS = "briberel_drive";
    /**
     * Set true after a verified token or a consent screen that returned one, false when upload's
     * silent authorization finds the grant gone.
     */
    private static final String KEY_CONNECTED = "connected";
    // MainActivity.onActivityResult hands the consent screen's answer back under this code.
    static final int REQUEST_CONSENT = 113;
    private static final String CHANNEL_ID = "briberel_backup";
    /**
     * A fixed id means a later reconnect notice replaces an earlier one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 2406;

    private DriveBackup() {}

    /**
     * Reads only the stored flag and makes no network call, so it stays true after a withdrawn
     * grant until the next upload notices.
     */
    static boolean isConnected(Context context) {
        return prefs(context).getBoolean(KEY_CONNECTED, false);
    }

    /**
     * Asks for Drive's file scope. The callback gets null once connected, "" when the person
     * backed out, else the message to show. When Google needs the person's consent, its screen
     * opens and the answer arrives in handleResult instead.
     */
    static void connect(MainActivity activity, Consumer<String> callback) {
        // The listener is bound to the activity, so it runs on the main thread, and so does every
        // callback path here.
        Identity.getAuthorizationClient(activity).authorize(request())
                .addOnCompleteListener(activity, task -> {
                    if (!task.isSuccessful()) {
                        Exception error = task.getException();
                        Log.w(TAG, "Drive authorization failed.", error);
                        // A CANCELED ApiException maps to "" so callers can tell backing out from
                        // failure; any other error, including one that is not an ApiException,
                        // gives the generic failure text.
                        callback.accept(error instanceof ApiException
                                && ((ApiException) error).getStatusCode()
                                == CommonStatusCodes.CANCELED
                                ? "" : activity.s(R.string.backup_drive_failed));
                        return;
                    }
                    AuthorizationResult result = task.getResult();
                    // Consent is needed: the callback is not called on this path, and the answer
                    // reaches handleResult through MainActivity.onActivityResult.
                    if (result.hasResolution()) {
                        try {
                            activity.startIntentSenderForResult(
                                    result.getPendingIntent().getIntentSender(),
                                    REQUEST_CONSENT, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            Log.w(TAG, "Drive consent could not be shown.", e);
                            callback.accept(activity.s(R.string.backup_drive_failed));
                        }
                        return;
                    }
                    // Already granted: the flag is set only after Drive answers to the token.
                    verify(activity, result.getAccessToken(), callback);
                });
    }

    /** The consent screen's answer (REQUEST_CONSENT); true when Drive is now connected. */
    static boolean handleResult(MainActivity activity, Intent data) {
        try {
            AuthorizationResult result = Identity.getAuthorizationClient(activity)
                    .getAuthorizationResultFromIntent(data);
            // A consent answer without a token counts as not connected and leaves the stored flag
            // unchanged; unlike connect, no request to Drive is made here.
            if (result.getAccessToken() == null) return false;
            setConnected(activity, true);
            return true;
        } catch (ApiException e) {
            Log.w(TAG, "Drive consent was not given.", e);
            return false;
        }
    }

    // A token is only worth keeping when Drive answers with it: the API may be off for the app.
    private static void verify(MainActivity activity, String token, Consumer<String> callback) {
        new Thread(() -> {
            String error = null;
            try {
                // open does not contact Drive yet; check sends the request and throws an
                // IOException whose message becomes the callback's argument.
                check(activity, open(ABOUT_URL, token));
                setConnected(activity, true);
            } catch (IOException e) {
                Log.w(TAG, "Drive did not answer.", e);
                error = e.getMessage();
            }
            // error is assigned twice, so the lambda needs this final copy.
            String message = error;
            activity.runOnUiThread(() -> callback.accept(message));
        }, "BribeRelDriveConnect").start();
    }

    /** Uploads one backup ZIP; runs in the auto-backup worker, never on the main thread. */
    static void upload(Context context, File zip, String name) throws Exception {
        AuthorizationResult auth;
        try {
            // Tasks.await blocks for up to 60 seconds, which is why this must run off the main
            // thread; an interrupt escapes through the method's throws clause.
            auth = Tasks.await(Identity.getAuthorizationClient(context).authorize(request()),
                    60, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException e) {
            Log.w(TAG, "Drive authorization failed.", e);
            throw new IOException(context.getString(R.string.backup_drive_failed), e);
        }
        // Needing a resolution and getting no token both mean no silent grant is left.
        if (auth.hasResolution() || auth.getAccessToken() == null) {
            // The grant was withdrawn; only the person can give it again, in the app.
            setConnected(context, false);
            notifyReconnect(context);
            throw new IOException(context.getString(R.string.backup_drive_reconnect_text));
        }
        // 8 letters plus 32 hex digits, so the boundary is very unlikely to occur inside the ZIP
        // bytes.
        String boundary = "briberel" + UUID.randomUUID().toString().replace("-", "");
        JSONObject metadata = new JSONObject()
                .put("name", name)
                .put("mimeType", "application/zip");
        // The head opens the JSON metadata part and the ZIP part; the ZIP bytes follow directly,
        // then the tail closes the last part.
        byte[] head = ("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                + metadata + "\r\n--" + boundary + "\r\nContent-Type: application/zip\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        // The tail is always 48 bytes: CRLF and two dashes (4), the 40-character boundary, then
        // two dashes and CRLF (4).
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = open(UPLOAD_URL, auth.getAccessToken());
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
            // A fixed length streams the ZIP instead of holding all of it in memory.
            connection.setFixedLengthStreamingMode(head.length + zip.length() + tail.length);
            try (OutputStream out = connection.getOutputStream();
                 InputStream in = new FileInputStream(zip)) {
                out.write(head);
                PhoneStorageArchive.copy(in, out);
                out.write(tail);
            }
        } catch (IOException e) {
            // A failed write disconnects here; on success check disconnects after reading the
            // status.
            connection.disconnect();
            Log.w(TAG, "Drive upload failed.", e);
            throw new IOException(context.getString(R.string.backup_drive_failed), e);
        }
        // Drive's answer is read only once the whole body has been written.
        check(context, connection);
    }

    private static AuthorizationRequest request() {
        return AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(SCOPE)))
                .build();
    }

    private static HttpURLConnection open(String url, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 30 seconds to connect, 120 seconds for each read.
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(120_000);
        // Only the token is set here; upload adds its own method and content type.
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    /** Throws with the message to show unless Drive answered with success. */
    private static void check(Context context, HttpURLConnection connection) throws IOException {
        int code;
        String body = "";
        try {
            code = connection.getResponseCode();
            // Any 2xx code counts as success, e.g. 200 or 201.
            if (code / 100 == 2) return;
            // The error stream can be null when the answer has no body; the body then stays empty.
            InputStream error = connection.getErrorStream();
            if (error != null) {
                try (InputStream in = error) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    PhoneStorageArchive.copy(in, out);
                    body = out.toString("UTF-8");
                }
            }
        } catch (IOException e) {
            // No answer at all (no network, a timeout): the person sees the plain failure.
            Log.w(TAG, "Drive could not be reached.", e);
            throw new IOException(context.getString(R.string.backup_drive_failed), e);
        } finally {
            // Runs on every path, including the early return on success.
            connection.disconnect();
        }
        Log.w(TAG, "Drive answered " + code + ": " + body);
        // A Cloud project without the Drive API enabled answers 403 with these reasons.
        boolean apiOff = code == 403 && (body.contains("accessNotConfigured")
                || body.contains("SERVICE_DISABLED"));
        // Any other failing code, e.g. 401 or 500, or a 403 without those reasons, gives the
        // generic failure text.
        throw new IOException(context.getString(apiOff
                ? R.string.backup_drive_api_off : R.string.backup_drive_failed));
    }

    private static void notifyReconnect(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Texts come from the wrapped context, while the channel, the PendingIntent and the
        // builder use the given context.
        Context localized = AppLanguage.wrap(context);
        try {
            // Creating a channel whose id already exists keeps the existing one, so doing it on
            // every notice is allowed.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    localized.getString(R.string.autobackup_title),
                    NotificationManager.IMPORTANCE_DEFAULT));
            // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // notices.
            PendingIntent open = PendingIntent.getActivity(context, 26,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_recorder)
                    .setContentTitle(localized.getString(R.string.backup_drive_reconnect_title))
                    .setContentText(localized.getString(R.string.backup_drive_reconnect_text))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        } catch (RuntimeException e) {
            Log.w(TAG, "Reconnect notice could not be shown.", e);
        }
    }

    private static void setConnected(Context context, boolean connected) {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        prefs(context).edit().putBoolean(KEY_CONNECTED, connected).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
