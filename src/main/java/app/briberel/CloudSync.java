package app.briberel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

// Background sync of recorded calls to Firebase: uploads pending calls, reads which
// calls are unlocked, removes calls that have left the two-week window from the
// device for free accounts, and reminds about calls that are about to be removed.
final class CloudSync {

    private static final String TAG = "BribeRelSync";
    private static final String WORK_NOW = "briberel-sync-now";
    private static final String WORK_PERIODIC = "briberel-sync-periodic";

    private static final String CHANNEL_ID = "briberel_expiry";
    private static final int NOTIFICATION_ID = 2404;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    // Minimum gap between two reminders.
    private static final long RENOTIFY_MS = 20 * 60 * 60 * 1000L;
    private static final String PREFS = "briberel_sync";
    private static final String KEY_NOTIFIED = "expiry_notified_at";

    // Extra on the reminder's tap intent that asks MainActivity to open the call days.
    static final String EXTRA_OPEN_DAYS = "app.briberel.OPEN_CALL_DAYS";

    private CloudSync() {}

    // The two-week limit applies to signed-in accounts that are not privileged.
    static boolean limitApplies(Context context) {
        return Account.signedIn(context) && !Account.isPrivileged(context);
    }

    // Earliest timestamp still visible; 0 means unbounded.
    static long visibleFrom(Context context) {
        // Privileged and signed-out accounts get 0, so nothing is hidden for them.
        return limitApplies(context) ? removalCutoff(context) : 0;
    }

    // --- The removal window, computed in the device's time zone. Weeks start on Monday.

    // 00:00 on the Monday of the given day's week. Uses calendar arithmetic, so days
    // that are not 24 hours long (daylight saving) are handled.
    static long weekStart(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // DAY_OF_WEEK counts Sunday as 1 and Monday as 2. Sunday gives (1 - 2 + 7) % 7 = 6, so it
        // steps back six days to the Monday before, and Monday gives 0.
        int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK)
                - Calendar.MONDAY + 7) % 7;
        calendar.add(Calendar.DAY_OF_YEAR, -daysFromMonday);
        return calendar.getTimeInMillis();
    }

    static long addDays(long timestamp, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTimeInMillis();
    }

    // When something recorded at `timestamp` leaves the device for a free account:
    // 14 days after the Monday of its week.
    static long removalTime(long timestamp) {
        // A call recorded on a Wednesday is removed on the Monday two weeks after that Wednesday's
        // Monday. That is 12 days after recording, and a call recorded on a Sunday goes after 8
        // days.
        return addDays(weekStart(timestamp), 14);
    }

    // Calls recorded before this moment (Monday of last week) are removed from the device.
    static long removalCutoff(Context context) {
        // This is equal to removalTime() of a timestamp only once that timestamp's removal Monday
        // has arrived. So the two methods always agree on which calls are gone.
        return addDays(weekStart(Account.trustedNow(context)), -7);
    }

    // When the next removal happens: Monday of next week.
    static long nextRemoval(Context context) {
        long now = Account.trustedNow(context);
        return addDays(weekStart(now), 7);
    }

    // The reminder is due within two days of the next removal.
    static boolean reminderDue(Context context) {
        // DAY_MS is a fixed 48 hours, not calendar days. Across a daylight-saving change, the
        // reminder can start an hour earlier or later than Saturday 00:00.
        return nextRemoval(context) - Account.trustedNow(context)
                <= 2 * DAY_MS;
    }

    // --- scheduling

    // Syncing runs only while a network is connected.
    static void requestSync(Context context) {
        try {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                    .build();
            // APPEND_OR_REPLACE queues a new request behind one that is still pending or running
            // instead of dropping it. A chain whose earlier work failed or was cancelled is
            // replaced rather than blocked.
            WorkManager.getInstance(context)
                    .enqueueUniqueWork(WORK_NOW, ExistingWorkPolicy.APPEND_OR_REPLACE,
                            request);
        } catch (RuntimeException e) {
            // Scheduling failures are only logged, so callers such as UI code never see an
            // exception.
            Log.w(TAG, "Sync could not be scheduled.", e);
        }
    }

    static void schedulePeriodic(Context context) {
        try {
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    SyncWorker.class, 12, TimeUnit.HOURS).build();
            // KEEP leaves an existing schedule alone, so calling this on every start does not
            // reset the 12-hour timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request);
        } catch (RuntimeException e) {
            Log.w(TAG, "Periodic sync could not be scheduled.", e);
        }
    }

    // --- the sync pass

    // Runs in the background worker. Returns whether every pending call was uploaded;
    // true when there is nothing to do.
    static boolean run(Context context) {
        String uid = Account.uid(context);
        // Nothing to do without a uid, before the role is known, or for privileged accounts.
        if (uid == null) return true;
        if (!Account.roleKnown(context)) return true;
        if (Account.isPrivileged(context)) return true;
        CallDatabase db = new CallDatabase(context);
        try {
            // Upload failures are caught per call inside upload(), so removal and the reminder
            // still run on a pass without network.
            boolean uploaded = upload(context, db, uid);
            try {
                // This runs before sweep(), so unlocks read in this pass are already stored when
                // sweep() picks expired calls. Its failure is only logged and does not change the
                // result.
                pullUnlocks(db, uid);
            } catch (Exception e) {
                Log.w(TAG, "Unlocked calls could not be read.", e);
            }
            sweep(context, db, uid);
            notifyExpiring(context, db, uid);
            // Only the upload result is returned. Errors in the other steps never make the pass
            // count as failed.
            return uploaded;
        } finally {
            db.close();
        }
    }

    // Uploads every pending call: its audio to Storage when the file is still there,
    // then its metadata to Firestore. Returns whether all of them went through.
    private static boolean upload(Context context, CallDatabase db, String uid) {
        List<CallRecord> pending = db.pendingUploads(uid);
        if (pending.isEmpty()) return true;

        boolean allUploaded = true;
        FirebaseStorage storage = FirebaseStorage.getInstance();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        for (CallRecord call : pending) {
            try {
                String uploadedPath = "";
                // A missing or deleted audio file does not block the call. Its metadata is still
                // written, with an empty storagePath and sizeBytes 0.
                File audio = call.audioPath == null || call.audioPath.isEmpty()
                        ? null : new File(call.audioPath);
                long sizeBytes;
                if (audio != null && audio.isFile()) {
                    StorageReference object = storage.getReference()
                            .child(storagePath(uid, call.archiveKey));
                    StorageMetadata meta = new StorageMetadata.Builder()
                            .setContentType("audio/mpeg")
                            .build();
                    // Storage and Firestore use the same archiveKey path, so a retried upload
                    // overwrites the same object and document instead of creating a duplicate.
                    Tasks.await(object.putFile(Uri.fromFile(audio), meta), 15, TimeUnit.MINUTES);
                    uploadedPath = storagePath(uid, call.archiveKey);
                    sizeBytes = audio.length();
                } else {
                    sizeBytes = 0;
                }

                DocumentReference doc = firestore.document(
                        "users/" + uid + "/calls/" + call.archiveKey);
                try {
                    // The upload state changes only after the Firestore write is confirmed. If
                    // this throws, the call stays pending and is sent again on a later pass.
                    Tasks.await(doc.set(entry(context, call, uploadedPath, sizeBytes)),
                            2, TimeUnit.MINUTES);
                } catch (ExecutionException raceCheck) {
                    // The write may have landed even though the call reported a failure.
                    if (!Tasks.await(doc.get(), 1, TimeUnit.MINUTES).exists()) {
                        // A timeout is a TimeoutException, not an ExecutionException, so it skips
                        // this check and lands in the outer catch as a failure.
                        throw raceCheck;
                    }
                }

                db.setUploadState(call.id, CallRecord.UPLOAD_DONE);
            } catch (Exception e) {
                // Most often because there is no network yet — retried next round.
                Log.w(TAG, "A call could not be uploaded yet.", e);
                // One failed call does not stop the loop, and the rest are still tried.
                allUploaded = false;
            }
        }
        return allUploaded;
    }

    // Storage path of a call's audio.
    static String storagePath(String uid, String archiveKey) {
        return "users/" + uid + "/calls/" + archiveKey + "/audio.mp3";
    }

    // The Firestore metadata written for a call.
    private static Map<String, Object> entry(Context context, CallRecord call,
                                             String storagePath, long sizeBytes) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("recordedAt", call.timestamp);
        // Formatted in the device's time zone. Locale.US keeps the digits ASCII whatever the
        // device language is.
        entry.put("day", new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(call.timestamp)));
        entry.put("durationSeconds", call.durationSeconds);
        entry.put("source", safe(call.source));
        entry.put("direction", safe(call.direction));
        entry.put("name", safe(call.name));
        entry.put("number", safe(call.number));
        entry.put("callerId", safe(call.callerId));
        entry.put("notes", safe(call.notes));
        entry.put("sizeBytes", sizeBytes);
        entry.put("storagePath", storagePath);
        entry.put("appVersion", Account.appVersion(context));
        // The server's clock, not the device's, sets uploadedAt.
        entry.put("uploadedAt", FieldValue.serverTimestamp());
        return entry;
    }

    // Reads the ids listed under the user's "unlocked" collection and marks those
    // calls as unlocked locally.
    static void pullUnlocks(CallDatabase db, String uid) throws Exception {
        FirebaseFirestore fs = FirebaseFirestore.getInstance();
        QuerySnapshot unlocked = Tasks.await(
                fs.collection("users/" + uid + "/unlocked").get(),
                1, TimeUnit.MINUTES);

        HashSet<String> mirrors = new HashSet<>();
        for (QueryDocumentSnapshot doc : unlocked) {
            mirrors.add(doc.getId());
        }
        // An empty collection leaves local unlock marks untouched.
        if (!mirrors.isEmpty()) db.markUnlocked(uid, mirrors);
    }

    // Removes from the device every uploaded call that has left the visible window,
    // audio file included. Returns how many were removed.
    static int sweep(Context context, CallDatabase db, String uid) {
        db.clampRetainFrom(uid, Account.trustedNow(context));

        int swept = 0;
        // Only calls in upload state 2 are deleted. An expired call still in state 0 is moved to 1
        // and kept on the device.
        for (CallRecord call : db.expired(uid, removalCutoff(context))) {
            if (call.uploadState == 2) {
                // Uploaded: the local copy is no longer needed.
                if (call.audioPath != null && !call.audioPath.isEmpty()) {
                    // The delete result is ignored, so the row is removed even if the file stays
                    // behind.
                    new File(call.audioPath).delete();
                }
                db.delete(call.id);
                swept++;
            } else if (call.uploadState == 0) {
                db.setUploadState(call.id, 1);
            }
        }
        return swept;
    }

    // --- The reminder.

    static int expiringSoon(Context context, CallDatabase db, String uid) {
        if (!reminderDue(context)) return 0;
        // The range runs from Monday of last week to Monday of this week, which are the calls the
        // coming Monday removes.
        return db.countExpiring(
                uid, removalCutoff(context), weekStart(Account.trustedNow(context)));
    }

    // The longest call among those about to be removed, named in the reminder.
    static CallRecord longestExpiring(Context context, CallDatabase db, String uid) {
        return db.longestExpiring(
                uid, removalCutoff(context), weekStart(Account.trustedNow(context)));
    }

    // Runs after sweep(), so calls already removed are not counted.
    private static void notifyExpiring(Context context, CallDatabase db, String uid) {
        int due = expiringSoon(context, db, uid);
        if (due == 0) return;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        // The gap is measured on System.currentTimeMillis(), not Account.trustedNow(). A missing
        // timestamp reads as 0, so the first reminder always passes this check.
        if (System.currentTimeMillis() - prefs.getLong(KEY_NOTIFIED, 0) < RENOTIFY_MS) {
            return;
        }

        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        Context localized = AppLanguage.wrap(context);
        try {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    localized.getString(R.string.sync_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(localized.getString(R.string.sync_channel_desc));
            // Creating a channel with an existing id does not duplicate it. This only refreshes
            // its name and description in the current app language.
            manager.createNotificationChannel(channel);

            Intent intent = new Intent(context, MainActivity.class)
                    .putExtra(EXTRA_OPEN_DAYS, true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates
            // its extras. FLAG_IMMUTABLE is required on newer Android versions.
            PendingIntent open = PendingIntent.getActivity(context, 25, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The fixed NOTIFICATION_ID replaces an earlier reminder instead of stacking another
            // one.
            manager.notify(NOTIFICATION_ID,
                    new Notification.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_stat_recorder)
                            .setColor(Ui.AMBER)
                            .setContentTitle(localized.getResources().getQuantityString(
                                    R.plurals.expiring_title, due,
                                    due, Ui.weekdayName(localized,
                                            nextRemoval(context))))
                            .setContentText(reminderText(localized,
                                    longestExpiring(context, db, uid)))
                            .setContentIntent(open)
                            .setAutoCancel(true)
                            .build());

            // Saved only after notify() returns, so a reminder that failed to show is tried again
            // on the next pass.
            prefs.edit().putLong(KEY_NOTIFIED, System.currentTimeMillis()).apply();
        } catch (RuntimeException e) {
            Log.w(TAG, "Reminder could not be shown.", e);
        }
    }

    // Names the longest expiring call when it lasted at least a minute; otherwise the
    // generic text.
    static String reminderText(Context context, CallRecord longest) {
        // A null call, or one under 60 seconds, falls back to the generic text.
        if (longest != null && longest.durationSeconds >= 60) {
            return context.getString(R.string.expiring_highlight,
                    longest.displayName(context),
                    Ui.talkTime(context, longest.durationSeconds));
        }
        return context.getString(R.string.expiring_text);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
