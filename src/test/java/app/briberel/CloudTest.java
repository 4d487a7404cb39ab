/*
 * Exercises the cloud copy of a free account with Firebase Auth, Firestore, Storage and
 * WorkManager all running inside the test process. The first test seeds local calls in different
 * upload states and weeks and shifts the backend clock to a Saturday. It lets the one-shot sync
 * run once the network reports up, then checks the upload, the unlock pull, the removal of an old
 * call, the reminder and the reminder's tap target. The second test seeds Firestore and Storage
 * directly, opens the call days sheet through settings, checks its weeks, days and keep offers,
 * and restores an unlocked call with its audio.
 */
package app.briberel;

import static app.briberel.TestSupport.find;
import static app.briberel.TestSupport.s;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.StandInBackend;
import com.google.firebase.storage.FirebaseStorage;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The cloud copy of a free account's calls: the background sync and the call days sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CloudTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A fixed 24-hour day, used only to step back whole days from a week start.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Creates and signs in an email account, sends the verification and reloads the user so the
     * current user is read back afterwards. Every Firestore path below is built from the returned
     * uid.
     */
    private static String freeAccount() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("lia@example.com", "correct-horse");
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
        FirebaseAuth.getInstance().getCurrentUser().reload();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Stores a 90-second incoming call, sets its upload state in the database, and reads back the
     * archiveKey the database holds, because later Firestore and Storage paths are built from that
     * key.
     */
    private static CallRecord call(String name, long when, int state) throws Exception {
        CallRecord call = TestSupport.record(name, "SIM", "Incoming", when, 90);
        CallDatabase db = new CallDatabase(RuntimeEnvironment.getApplication());
        db.setUploadState(call.id, state);
        call.archiveKey = db.get(call.id).archiveKey;
        db.close();
        return call;
    }

    /**
     * Returns the call's current row, or null once the sync has removed it; each call opens and
     * closes its own database.
     */
    private static CallRecord stored(long id) {
        CallDatabase db = new CallDatabase(RuntimeEnvironment.getApplication());
        try {
            return db.get(id);
        } finally {
            db.close();
        }
    }

    /**
     * Matches any TextView whose text merely contains part, for texts that carry more than the
     * phrase looked for.
     */
    private static boolean shows(View root, String part) {
        for (TextView view : TestSupport.texts(root)) if (view.getText().toString().contains(part)) return true;
        return false;
    }

    /** The host's network is up: Android tells the network callbacks registered so far. */
    private void networkUp() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities must be set on the manager as well as passed to the callbacks, in case
        // the app asks the manager directly.
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    @Test public void syncUploadsPullsUnlocksSweepsAndReminds() throws Exception {
        // The server's clock stands on the coming Saturday, two days before the weekly removal.
        Calendar saturday = Calendar.getInstance();
        // Noon keeps the stepped days clear of midnight. The loop moves forward a day at a time
        // and stops at once if today is already Saturday.
        saturday.set(Calendar.HOUR_OF_DAY, 12);
        while (saturday.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) saturday.add(Calendar.DAY_OF_YEAR, 1);
        // Only the backend's clock moves. The phone's clock stays at the real now, so week starts
        // below come from the Saturday, not from System.currentTimeMillis.
        StandInBackend.setClockOffset(saturday.getTimeInMillis() - System.currentTimeMillis());
        long week = CloudSync.weekStart(saturday.getTimeInMillis());

        String uid = freeAccount();
        // Recorded a minute before the server's now, so it is in this week on any weekday.
        CallRecord fresh = call("Fresh", saturday.getTimeInMillis() - 60_000, CallRecord.UPLOAD_PENDING);
        // Fifteen days before this week's start, already uploaded: the sync is expected to delete
        // both its row and its audio file.
        CallRecord old = call("Old", week - 15 * DAY, CallRecord.UPLOAD_DONE);
        // Older still, but its unlocked document written below is what keeps it from removal and
        // sets its unlocked flag.
        CallRecord granted = call("Granted", week - 16 * DAY, CallRecord.UPLOAD_DONE);
        // Three days before the week start, in the previous week; no assertion names it.
        CallRecord lastWeek = call("LastWeek", week - 3 * DAY, CallRecord.UPLOAD_DONE);
        FirebaseFirestore.getInstance().document("users/" + uid + "/unlocked/" + granted.archiveKey).set(new HashMap<>());

        // The app starts, refreshes the role and asks WorkManager for a sync.
        MainActivity activity = TestSupport.launch();
        // Done when the unique sync work has at least one entry and every entry succeeded. An
        // empty list means the work is not enqueued yet, so the wait goes on.
        TestSupport.await("the sync", () -> {
            networkUp();
            try {
                List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("briberel-sync-now").get();
                return !work.isEmpty() && work.stream().allMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED);
            } catch (Exception e) {
                // A failed lookup of the work ends the test instead of being read as "not yet".
                throw new AssertionError(e);
            }
        });

        // The call's Firestore document must name the same Storage path the app builds, and the
        // file at that path must hold the local audio byte for byte.
        String path = CloudSync.storagePath(uid, fresh.archiveKey);
        assertEquals(path, FirebaseFirestore.getInstance().document("users/" + uid + "/calls/" + fresh.archiveKey)
                .get().getResult().getString("storagePath"));
        File copy = File.createTempFile("cloud", ".mp3");
        FirebaseStorage.getInstance().getReference().child(path).getFile(copy);
        assertArrayEquals(Files.readAllBytes(new File(fresh.audioPath).toPath()), Files.readAllBytes(copy.toPath()));
        // A successful upload moves the pending call to done.
        assertEquals(CallRecord.UPLOAD_DONE, stored(fresh.id).uploadState);
        assertTrue(stored(granted.id).unlocked);
        assertEquals(null, stored(old.id));
        assertFalse(new File(old.audioPath).exists());

        // The reminder names the coming removal; the screen shows the banner and the countdown.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification reminder = shadowOf(manager).getNotification(2404);
        // Quantity 1 with the count 1, and the weekday of week + 7 days, the removal day the
        // reminder names.
        String title = app.getResources().getQuantityString(R.plurals.expiring_title, 1, 1,
                Ui.weekdayName(app, week + 7 * DAY));
        assertEquals(title, reminder.extras.getString(Notification.EXTRA_TITLE));
        // Reloads the open screen so it picks up what the background sync changed.
        activity.refreshAll();
        View screen = activity.getWindow().getDecorView();
        assertNotNull(find(screen, title));
        // Saturday noon to the removal day two days later gives the countdown of 2 days.
        assertTrue(shows(screen, app.getResources().getQuantityString(R.plurals.retention_days, 2, 2)));

        // Tapping the reminder opens the call days.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        TestSupport.idle();
        assertNotNull(find(TestSupport.sheet(), s(R.string.days_title)));
    }

    /** A call uploaded earlier: its metadata in Firestore, its audio (when given) in Storage. */
    private static void uploaded(String uid, String key, long when, byte[] audio) throws Exception {
        Map<String, Object> doc = new HashMap<>();
        doc.put("recordedAt", when);
        doc.put("day", new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(when)));
        doc.put("durationSeconds", 61L);
        doc.put("name", "Caller " + key);
        doc.put("storagePath", audio == null ? "" : CloudSync.storagePath(uid, key));
        if (audio != null) {
            File file = File.createTempFile("call", ".mp3");
            Files.write(file.toPath(), audio);
            FirebaseStorage.getInstance().getReference().child(CloudSync.storagePath(uid, key))
                    .putFile(android.net.Uri.fromFile(file), null);
        }
        FirebaseFirestore.getInstance().document("users/" + uid + "/calls/" + key).set(doc);
    }

    @Test public void callDaysGroupOfferKeepingAndRestore() throws Exception {
        String uid = freeAccount();
        // The week before this one and the week before that, both counted from the real clock's
        // week start.
        long lastWeek = CloudSync.addDays(CloudSync.weekStart(System.currentTimeMillis()), -7);
        long before = CloudSync.addDays(lastWeek, -7);
        // One and three days into last week, and two days into the week before, each at 10:00.
        long tuesday = CloudSync.addDays(lastWeek, 1) + 10 * 3_600_000L;
        long thursday = CloudSync.addDays(lastWeek, 3) + 10 * 3_600_000L;
        long earlier = CloudSync.addDays(before, 2) + 10 * 3_600_000L;
        byte[] audio = {1, 2, 3, 4, 5};
        uploaded(uid, "k1", tuesday, null);
        uploaded(uid, "k2", thursday, null);
        // Only the third key has audio, and only it gets an unlocked document below, so the
        // restore is expected to bring back exactly one call.
        uploaded(uid, "k3", earlier, audio);
        FirebaseFirestore.getInstance().document("users/" + uid + "/unlocked/k3").set(new HashMap<>());

        MainActivity activity = TestSupport.launch();
        TestSupport.tap(activity.getWindow().getDecorView(), s(R.string.settings_title));
        TestSupport.click(TestSupport.sheet(), s(R.string.days_title));
        View days = TestSupport.sheet();
        // The sheet fills in after the Firestore read, so the wait holds until last week's range
        // label shows.
        TestSupport.await("the call days", () -> find(days, Ui.weekRange(activity, lastWeek)) != null);
        for (long when : new long[]{tuesday, thursday, earlier}) assertNotNull(find(days, Ui.dayLabel(activity, when)));
        assertNotNull(find(days, Ui.weekRange(activity, before)));
        // Both keep offers must be shown with the labels Payments builds for a week and for a day.
        assertNotNull(find(days, s(R.string.days_keep_week_price, Payments.label(activity, "week", 399))));
        assertNotNull(find(days, s(R.string.days_keep_price, Payments.label(activity, "day", 99))));

        // The unlocked call comes back to the phone with its audio.
        TestSupport.click(days, s(R.string.days_restore));
        // The count of 1 matches the single unlocked call.
        TestSupport.awaitToast(s(R.string.days_restored, 1));
        CallDatabase db = new CallDatabase(app);
        // Finds the restored call by its document's name; get(0) throws if the restore stored
        // nothing.
        CallRecord restored = db.query("Caller k3", CallDatabase.FILTER_ALL).get(0);
        db.close();
        assertEquals("k3", restored.archiveKey);
        // The restored file must hold the exact bytes put in Storage.
        assertArrayEquals(audio, Files.readAllBytes(new File(restored.audioPath).toPath()));
        assertNotNull(find(activity.getWindow().getDecorView(), "Caller k3"));
    }
}
