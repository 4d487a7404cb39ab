/*
 * Robolectric tests for backup and restore, run as a signed-in VIP with one recorded call. One
 * test runs as a free account instead. open() launches MainActivity once per test, then opens
 * settings and taps the named row. A document picker is answered through TestSupport.answerPicker,
 * and results are read from toasts. The cases are a backup to a picked file restored into an
 * emptied archive, a non-backup file, the reminder banner, a daily backup to phone storage via
 * SharingTest.FakeStorage, and a failing Drive connection.
 */
package app.briberel;

import static app.briberel.TestSupport.s;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipInputStream;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private MainActivity activity;

    /**
     * Runs before every test, so each one starts with exactly one call, hence the count 1 in the
     * toasts.
     */
    @Before public void privilegedWithOneCall() throws Exception {
        TestSupport.signIn(Account.ROLE_VIP);
        TestSupport.record("Maria", "SIM", "Incoming", System.currentTimeMillis(), 1);
    }

    /**
     * Reuses the launched activity, so two opens in one test act on the same screen.
     */
    private void open(int row) {
        activity = activity == null ? TestSupport.launch() : activity;
        TestSupport.tap(activity.getWindow().getDecorView(), s(R.string.settings_title));
        TestSupport.click(TestSupport.sheet(), s(row));
    }

    @Test public void backupToDocumentThenRestoreIntoEmptyArchive() throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.zip");
        open(R.string.settings_backup);
        TestSupport.answerPicker(activity, Uri.fromFile(zip));
        TestSupport.awaitToast(s(R.string.backup_created, 1));

        CallDatabase database = new CallDatabase(activity);
        CallRecord call = database.search("").get(0);
        // The audio is read before deleting the call so the restored file can be compared byte for
        // byte.
        byte[] audio = Files.readAllBytes(new File(call.audioPath).toPath());
        database.delete(call.id);
        // Both the database row and its audio file are removed, so the restore must bring back
        // both.
        new File(call.audioPath).delete();
        open(R.string.settings_restore);
        TestSupport.answerPicker(activity, Uri.fromFile(zip));
        TestSupport.click(TestSupport.sheet(), s(R.string.restore_action));
        TestSupport.awaitToast(s(R.string.restore_done, 1, 1));
        List<CallRecord> back = database.search("");
        assertEquals("Maria", back.get(0).name);
        assertArrayEquals(audio, Files.readAllBytes(new File(back.get(0).audioPath).toPath()));
    }

    @Test public void aFileThatIsNoBackupIsRefused() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.zip");
        // The file has a .zip name but plain text content, so the refusal depends on the content
        // rather than the name.
        Files.write(text.toPath(), "not a zip".getBytes());
        open(R.string.settings_restore);
        TestSupport.answerPicker(activity, Uri.fromFile(text));
        TestSupport.click(TestSupport.sheet(), s(R.string.restore_action));
        TestSupport.awaitToast(s(R.string.err_not_backup));
    }

    /**
     * The activity is launched here directly, without open(), because the banner sits on the main
     * screen.
     */
    @Test public void reminderBannerLeavesOnceAFullBackupIsMade() {
        activity = TestSupport.launch();
        View screen = activity.getWindow().getDecorView();
        assertNotNull(TestSupport.find(screen, s(R.string.backup_strip_never)));
        TestSupport.click(screen, s(R.string.backup_strip_action));
        TestSupport.answerPicker(activity,
                Uri.fromFile(new File(activity.getCacheDir(), "banner.zip")));
        TestSupport.awaitToast(s(R.string.backup_created, 1));
        assertNull(TestSupport.find(screen, s(R.string.backup_strip_never)));
    }

    @Test public void dailyAutoBackupToPhoneRunsNowAndShowsItsResult() throws Exception {
        // Phone storage is replaced by the fake so the written file can be inspected.
        SharingTest.FakeStorage.install();
        open(R.string.autobackup_title);
        TestSupport.click(TestSupport.sheet(), s(R.string.autobackup_daily));
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(activity)
                .getWorkInfosForUniqueWork("briberel-autobackup-periodic").get().get(0).getState());
        TestSupport.click(TestSupport.sheet(), s(R.string.autobackup_now));
        // An empty last result means the run has not finished yet.
        TestSupport.await("the auto backup", () -> !AutoBackup.lastResult(activity).isEmpty());

        assertEquals(1, SharingTest.FakeStorage.names.size());
        // "1" is the key of the first and only file inserted into the fake storage.
        assertEquals("Download/BribeRel", SharingTest.FakeStorage.inserted.get("1")
                .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(SharingTest.FakeStorage.dir, "1")))) {
            // The first zip entry must be the JSON manifest.
            assertEquals("call-vault-backup.json", zip.getNextEntry().getName());
        }
        // Reopening the sheet shows the stored result, dated today.
        open(R.string.autobackup_title);
        assertNotNull(TestSupport.find(TestSupport.sheet(),
                s(R.string.autobackup_result_ok, s(R.string.age_today))));
    }

    @Test public void driveConnectReportsItsFailureHere() {
        open(R.string.autobackup_title);
        TestSupport.click(TestSupport.sheet(), s(R.string.autobackup_drive));
        TestSupport.awaitToast(s(R.string.backup_drive_failed));
        // A failed connect must leave neither the Drive target nor the connection set.
        assertFalse(AutoBackup.toDrive(activity) || DriveBackup.isConnected(activity));
    }

    @Test public void freeAccountsGetTheLockedSheet() {
        // Signs in again as a plain user, replacing the VIP from the @Before step, so settings
        // show the locked storage row.
        TestSupport.signIn(Account.ROLE_USER);
        open(R.string.locked_storage_title);
        assertNotNull(TestSupport.find(TestSupport.sheet(), s(R.string.locked_backup_title)));
    }
}
