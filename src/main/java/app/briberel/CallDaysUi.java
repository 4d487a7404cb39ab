/*
 * Builds a sheet that lists the signed-in account's cloud call archive, grouped into weeks and
 * then days, with a restore or keep button on each group. show builds the views and records the
 * dialog plus a reload closure, and load does the Firestore and local database reads on a
 * background thread, then renders Group rows on the UI thread. weekHeader and dayRow both leave
 * the button choice to actionFor, which offers a restore button, a keep-purchase button or
 * nothing. restore downloads recordings on another thread, inserts them locally, and then reruns
 * the same load. weekPaid is replaced on each successful load and read when a week is priced.
 */
package app.briberel;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** "My days": the account's archived calls from the cloud, grouped by week and by day,
 *  with an offer to keep each group or to restore its recordings to this phone.
 *  The local database is only consulted to tell which calls are already on the phone. */
final class CallDaysUi {
    /**
     * Supplies strings, sizes, toasts, the sheet and purchaseUi; background threads reach the
     * screen only through its runOnUiThread.
     */
    private final MainActivity activity;

    /** Cents already paid per kept week, by week key. */
    private Map<String, Integer> weekPaid = new java.util.HashMap<>();

    /**
     * Holds only the activity; nothing is loaded until show or refreshOrShow runs.
     */
    CallDaysUi(MainActivity activity) { this.activity = activity; }

    /**
     * Without a signed-in uid it shows a toast and builds nothing; otherwise the reload closure
     * captures the same status and days views, so later reloads refill this sheet in place.
     */
    void show() {
        String uid = Account.uid(activity);
        if (uid == null) { activity.toast(activity.s(R.string.account_sign_in_title)); return; }

        LinearLayout body = Ui.column(activity);
        TextView intro = Ui.text(activity,
                activity.s(Account.isPrivileged(activity) ? R.string.days_intro_free_use : R.string.days_intro),
                13.5f, Ui.INK_2, Ui.REGULAR);
        intro.setLineSpacing(activity.dp(2), 1.0f);
        body.addView(intro, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, activity.dp(10)));
        TextView status = Ui.text(activity, activity.s(R.string.days_loading), 13, Ui.MUTED, Ui.REGULAR);
        body.addView(status);
        LinearLayout days = Ui.column(activity);
        body.addView(days);

        Dialog dialog = activity.sheet(activity.s(R.string.days_title), body);
        openSheet = dialog;
        openReload = () -> load(uid, status, days);
        dialog.show();
        load(uid, status, days);
    }

    /** The sheet currently on screen and the way to reload it. */
    private Dialog openSheet;
    private Runnable openReload;

    /**
     * The dialog reference is kept after dismissal, so isShowing decides between reloading the
     * visible sheet and building a new one.
     */
    void refreshOrShow() {
        if (openSheet != null && openSheet.isShowing() && openReload != null) openReload.run();
        else show();
    }

    /**
     * The rows are cleared and the loading text is shown on the calling thread first, because
     * Tasks.await blocks and all network and database work must run on the named thread.
     */
    private void load(String uid, TextView status, LinearLayout days) {
        days.removeAllViews();
        status.setVisibility(View.VISIBLE);
        status.setText(activity.s(R.string.days_loading));
        new Thread(() -> {
            try {
                FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                // Newest calls come first, capped at 2000 documents; each await waits up to one
                // minute, and a timeout or failure lands in the outer catch, which shows the
                // error.
                QuerySnapshot ownCalls = Tasks.await(firestore.collection("users/" + uid + "/calls")
                        .orderBy("recordedAt", Query.Direction.DESCENDING).limit(2000).get(),
                        1, TimeUnit.MINUTES);
                // The document ids in the unlocked collection are taken as call ids, matched
                // against call document ids below.
                Set<String> unlocked = new HashSet<>();
                for (QueryDocumentSnapshot grants : Tasks
                        .await(firestore.collection("users/" + uid + "/unlocked").get(), 1, TimeUnit.MINUTES)) {
                    unlocked.add(grants.getId());
                }
                // What was already paid for each kept week.
                Map<String, Integer> paid = new java.util.HashMap<>();
                // A failed keptWeeks read is swallowed, so the sheet still loads with no payments
                // and weeks are priced in full.
                try {
                    for (QueryDocumentSnapshot weekDoc : Tasks
                            .await(firestore.collection("users/" + uid + "/keptWeeks").get(), 1, TimeUnit.MINUTES)) {
                        Long cents = weekDoc.getLong("paidCents");
                        paid.put(weekDoc.getId(), cents == null ? 0 : cents.intValue());
                    }
                } catch (Exception ignored) { }

                // The US locale keeps the yyyy-MM-dd week key in ASCII digits whatever the device
                // locale is.
                SimpleDateFormat fileDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                CallDatabase database = new CallDatabase(activity);
                Set<String> onPhone;
                try {
                    // The grants are written locally before the archive keys are read, and the
                    // finally block closes the database even if either call throws.
                    if (!unlocked.isEmpty()) database.markUnlocked(uid, unlocked);
                    onPhone = database.archiveKeys(uid);
                } finally { database.close(); }

                // The insertion order follows the descending query, so weeks, and days within each
                // week, render newest first.
                Map<Long, Group> weeks = new LinkedHashMap<>();
                for (QueryDocumentSnapshot doc : ownCalls) {
                    // A call without recordedAt counts as time 0 and is grouped under whatever
                    // week CloudSync.weekStart gives for 0.
                    long when = doc.getLong("recordedAt") == null ? 0L : doc.getLong("recordedAt");
                    long start = CloudSync.weekStart(when);
                    Group week = weeks.get(start);
                    if (week == null) { week = new Group(); week.timestamp = start; week.key = fileDay.format(new Date(start)); weeks.put(start, week); }
                    // Calls without a day field share one "" day group in their week; a day's
                    // timestamp is that of its first, newest, call.
                    String dayKey = doc.getString("day") == null ? "" : doc.getString("day");
                    Group day = week.days.get(dayKey);
                    if (day == null) { day = new Group(); day.timestamp = when; day.key = dayKey; week.days.put(dayKey, day); }
                    boolean local = onPhone.contains(doc.getId());
                    boolean isUnlocked = unlocked.contains(doc.getId());
                    // Each call is added to both its week and its day, so a week's counts and
                    // seconds equal the sums over its days.
                    week.add(doc, local, isUnlocked);
                    day.add(doc, local, isUnlocked);
                }
                activity.runOnUiThread(() -> {
                    // The assignment happens on the UI thread before any row is built, so
                    // actionFor prices weeks from this load's payments.
                    weekPaid = paid;
                    days.removeAllViews();
                    // With no calls, the status line stays visible and shows the empty message
                    // instead of rows.
                    if (weeks.isEmpty()) { status.setText(activity.s(R.string.days_empty)); return; }
                    status.setVisibility(View.GONE);
                    Runnable reload = () -> load(uid, status, days);
                    for (Group week : weeks.values()) {
                        days.addView(weekHeader(uid, week, unlocked, reload));
                        for (Group day : week.days.values()) days.addView(dayRow(uid, week, day, unlocked, reload));
                    }
                });
            } catch (Exception e) {
                // Tasks.await wraps task failures in ExecutionException, so its cause is unwrapped
                // to give Account.message the real error.
                Exception real = e instanceof java.util.concurrent.ExecutionException
                        && e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                activity.runOnUiThread(() -> status.setText(Account.message(activity, real)));
            }
        }, "BribeRelDays").start();
    }

    /**
     * For example, three calls lasting 600 seconds in total read as the plural call count, a
     * middle dot, and Ui.talkTime of 600.
     */
    private String summary(Group group) {
        return activity.getResources().getQuantityString(R.plurals.calls_count, group.calls.size(), group.calls.size())
                + " · " + Ui.talkTime(activity, group.seconds);
    }

    private View weekHeader(String uid, Group week, Set<String> unlocked, Runnable reload) {
        // Privileged accounts see every week as kept, whatever has been unlocked.
        boolean privileged = Account.isPrivileged(activity);
        boolean kept = privileged || week.unlocked == week.calls.size();
        // This is the count of calls not in the local archive: for 5 calls with 2 local, it is 3.
        int stillOnPhone = week.calls.size() - week.onPhone;

        LinearLayout row = Ui.row(activity);
        row.setPadding(activity.dp(4), activity.dp(14), activity.dp(2), activity.dp(6));
        LinearLayout text = Ui.column(activity);
        text.addView(Ui.singleLine(Ui.text(activity, Ui.weekRange(activity, week.timestamp), 15.5f, Ui.INK, Ui.BOLD)));
        text.addView(Ui.singleLine(Ui.text(activity, summary(week), 12.5f, Ui.MUTED, Ui.REGULAR)));

        String state;
        int stateColor;
        // When the week is not kept and all of its calls are local, the label shows the day before
        // CloudSync.removalTime of the week start; otherwise it shows the removed label in amber.
        if (kept) {
            state = activity.s(R.string.days_state_kept); stateColor = Ui.ACCENT;
        } else if (stillOnPhone == 0) {
            long removal = CloudSync.addDays(CloudSync.removalTime(week.timestamp), -1);
            state = activity.s(R.string.days_state_until, Ui.shortDate(activity, removal));
            stateColor = Ui.MUTED;
        } else {
            state = activity.s(R.string.days_state_removed);
            stateColor = Ui.AMBER;
        }
        text.addView(Ui.singleLine(Ui.text(activity, state, 12.5f, stateColor, Ui.MEDIUM)));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        // The week header is both the effect and the governing week, so its keep price is the week
        // price less what was paid.
        View action = actionFor(uid, week, week, unlocked, reload, true);
        if (action != null) row.addView(action, Ui.lp(-2, activity.dp(36)));
        return row;
    }

    private View dayRow(String uid, Group week, Group day, Set<String> unlocked, Runnable reload) {
        LinearLayout row = Ui.row(activity);
        row.setPadding(activity.dp(12), activity.dp(9), activity.dp(8), activity.dp(9));
        row.setBackground(Ui.rect(Ui.SURFACE_2, activity.dp(16)));
        LinearLayout text = Ui.column(activity);
        text.addView(Ui.singleLine(Ui.text(activity, Ui.dayLabel(activity, day.timestamp), 14f, Ui.INK, Ui.MEDIUM)));
        text.addView(Ui.singleLine(Ui.text(activity, summary(day), 12f, Ui.MUTED, Ui.REGULAR)));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // A day row uses its own counts for the choice, and passes the week for pricing and
        // labels.
        View action = actionFor(uid, day, week, unlocked, reload, false);
        if (action != null) row.addView(action, Ui.lp(-2, activity.dp(34)));
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
        lp.bottomMargin = activity.dp(6);
        row.setLayoutParams(lp);
        return row;
    }

    /** What to offer for one effect — the day being bought, or the week that governs it. */
    private View actionFor(String uid, Group effect, Group week, Set<String> unlocked, Runnable reload, boolean isWeek) {
        boolean privileged = Account.isPrivileged(activity);
        boolean kept = privileged || effect.unlocked == effect.calls.size();
        int stillOnPhone = effect.calls.size() - effect.onPhone;

        // Restore is offered once some call is missing locally and the account is privileged or at
        // least one call is unlocked; restore itself then skips calls that are not unlocked for
        // non-privileged accounts.
        if (stillOnPhone > 0 && (privileged || effect.unlocked > 0)) {
            LinearLayout button = Ui.pill(activity, R.drawable.ic_download, activity.s(R.string.days_restore),
                    Ui.ACCENT_INK, Ui.ACCENT, 17f);
            button.setPadding(activity.dp(12), 0, activity.dp(12), 0);
            ((TextView) button.getTag()).setTextSize(12.5f);
            button.setOnClickListener(v -> {
                // Disabling and fading the button blocks repeat taps; it is not enabled again
                // here, since the reload after restoring rebuilds every row.
                button.setEnabled(false); button.setAlpha(0.6f);
                restore(uid, effect.calls, unlocked, privileged, reload);
            });
            return button;
        }
        // A kept group with nothing to restore gets no button.
        if (kept) return null;

        // What was already paid toward the week; a week's price is reduced by it.
        Integer paidSoFar = weekPaid.get(week.key);
        int already = paidSoFar == null ? 0 : paidSoFar;
        // Only the week price is reduced: with a week price of 399 and 150 already paid, the
        // button shows 249, and Math.max stops overpayment from going below 0.
        int cents = isWeek ? Math.max(0, Account.price(activity, "week", 399) - already) : Account.price(activity, "day", 99);

        LinearLayout button = Ui.pill(activity, R.drawable.ic_lock,
                activity.s(isWeek ? R.string.days_keep_week_price : R.string.days_keep_price,
                        Payments.label(activity, isWeek ? "week" : "day", cents)),
                Ui.ACCENT_INK, Ui.AMBER, 17f);
        button.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        ((TextView) button.getTag()).setTextSize(12.5f);
        // A day key is passed only for day rows whose key has ten characters, the length of the
        // yyyy-MM-dd form; the "" group and week headers pass null.
        final String day = isWeek || effect.key.length() != 10 ? null : effect.key;
        final String dayLabel = Ui.dayLabel(activity, effect.timestamp);
        final String weekRange = Ui.weekRange(activity, week.timestamp);
        final String weekKey = week.key;
        // These finals are captured so the click handler uses the values from the time the row was
        // built.
        final int paidCents = already;
        button.setOnClickListener(v ->
                activity.purchaseUi.showKeep(dayLabel, day, weekRange, weekKey, paidCents));
        return button;
    }

    /** Downloads the given archived calls that are not yet on this phone and adds them
     *  to the local database. */
    private void restore(String uid, List<DocumentSnapshot> calls, Set<String> unlocked, boolean privileged, Runnable reload) {
        activity.toast(activity.s(R.string.days_restoring));
        new Thread(() -> {
            int restored = 0, failed = 0;
            CallDatabase database = new CallDatabase(activity);
            try {
                Set<String> onPhone = database.archiveKeys(uid);
                java.io.File folder = PhoneStorageArchive.privateRecordingsFolder(activity);
                if (!folder.isDirectory()) folder.mkdirs();

                for (DocumentSnapshot doc : calls) {
                    if (onPhone.contains(doc.getId())) continue;
                    if (!privileged && !unlocked.contains(doc.getId())) continue;
                    // Each call has its own try, so one failed download or insert only raises the
                    // failed count and the loop goes on.
                    try {
                        CallRecord c = recordFrom(uid, doc);
                        String storage = doc.getString("storagePath");
                        if (storage != null && !storage.isEmpty()) {
                            // A random UUID name keeps restored files from overwriting each other
                            // in the shared folder.
                            java.io.File file = new java.io.File(folder,
                                    "restored_" + java.util.UUID.randomUUID() + ".mp3");
                            // Each download may take up to ten minutes before a timeout counts it
                            // as failed.
                            Tasks.await(FirebaseStorage.getInstance().getReference().child(storage).getFile(file),
                                    10, TimeUnit.MINUTES);
                            // A call without a storagePath is still inserted, just without an
                            // audio path.
                            c.audioPath = file.getAbsolutePath();
                        }
                        // The id returned by insert is set on the record before mirroring, so
                        // PhoneStorageArchive gets the stored row.
                        c.id = database.insert(c);
                        PhoneStorageArchive.mirrorQuietly(activity, database, c);
                        restored++;
                    } catch (Exception e) { failed++; }
                }
            } finally { database.close(); }
            // The counters are copied into finals so the UI-thread lambda can read them.
            final int ok = restored, bad = failed;
            activity.runOnUiThread(() -> {
                activity.toast(bad > 0 ? activity.s(R.string.days_restored_failed, ok, bad) : activity.s(R.string.days_restored, ok));
                // The activity is refreshed first, then the sheet reloads, which also replaces the
                // disabled button.
                activity.refreshAll();
                reload.run();
            });
        }, "BribeRelRestore").start();
    }

    /**
     * It returns a record that is owned by uid, unlocked and marked uploaded, with retention
     * counted from Account.trustedNow rather than from the call time.
     */
    private CallRecord recordFrom(String uid, DocumentSnapshot doc) {
        CallRecord c = new CallRecord();
        c.archiveKey = doc.getId();
        // A missing recordedAt becomes the current time here, while load groups that call under
        // time 0.
        c.timestamp = doc.getLong("recordedAt") == null ? System.currentTimeMillis() : doc.getLong("recordedAt");
        c.durationSeconds = doc.getLong("durationSeconds") == null ? 0L : doc.getLong("durationSeconds");
        c.source = text(doc, "source", "SIM");
        c.direction = text(doc, "direction", "Incoming");
        c.name = text(doc, "name", "");
        c.number = text(doc, "number", "");
        c.callerId = text(doc, "callerId", "");
        c.notes = text(doc, "notes", "");
        c.ownerUid = uid; c.unlocked = true; c.uploadState = CallRecord.UPLOAD_DONE;
        c.retainFrom = Account.trustedNow(activity);
        return c;
    }

    /**
     * An empty string counts as missing: a source of "" becomes "SIM".
     */
    private static String text(DocumentSnapshot doc, String key, String fallback) {
        String value = doc.getString(key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * One Group shape serves as a week or a day; only week groups fill days, and key is the
     * yyyy-MM-dd week start for weeks or the day field for days.
     */
    private static final class Group {
        final List<DocumentSnapshot> calls = new ArrayList<>();
        final LinkedHashMap<String, Group> days = new LinkedHashMap<>();
        /**
         * seconds sums durationSeconds, with missing values counted as 0; unlocked counts the
         * calls whose ids appear among the grants.
         */
        long timestamp, seconds;
        String key = "";
        /** How many of this group's calls are still in the vault on this phone. */
        int onPhone, unlocked;

        /**
         * Keeps the counts in step with calls, so unlocked == calls.size() means every call in the
         * group is unlocked.
         */
        void add(DocumentSnapshot doc, boolean local, boolean isUnlocked) {
            calls.add(doc);
            seconds += doc.getLong("durationSeconds") == null ? 0L : doc.getLong("durationSeconds");
            if (local) onPhone++;
            if (isUnlocked) unlocked++;
        }
    }
}
