package app.briberel;

import static app.briberel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Share, save audio, phone copies (backfill, refresh, delete) and the folder import. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp") // the opened card shows below the header without scrolling
public class SharingTest {
    static final String TREE = "com.android.externalstorage.documents";

    /**
     * Shared phone storage as the phone offers it: MediaStore's audio table and the document tree
     * of the same folder that the folder picker hands out. Files live in one directory by id.
     */
    public static final class FakeStorage extends ContentProvider {
        static File dir;
        static final Map<String, String> names = new HashMap<>();
        static final Map<String, ContentValues> inserted = new HashMap<>();

        static String add(String name, byte[] bytes) throws IOException {
            String id = String.valueOf(names.size() + 1);
            Files.write(new File(dir, id).toPath(), bytes);
            names.put(id, name);
            return id;
        }

        /** Registered for MediaStore and the document tree, empty. */
        static void install() {
            dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared");
            dir.mkdirs();
            names.clear();
            inserted.clear();
            Robolectric.setupContentProvider(FakeStorage.class, MediaStore.AUTHORITY);
            Robolectric.setupContentProvider(FakeStorage.class, TREE);
        }

        static File file(Uri uri) {
            return new File(dir, uri.getLastPathSegment());
        }

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            try {
                String id = add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), new byte[0]);
                inserted.put(id, values);
                return Uri.withAppendedPath(uri, id);
            } catch (IOException e) {
                return null;
            }
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"document_id", "_display_name", "mime_type"});
            boolean children = uri.getPath().endsWith("/children");
            for (Map.Entry<String, String> e : names.entrySet()) {
                if ((children || e.getKey().equals(uri.getLastPathSegment())) && new File(dir, e.getKey()).exists()) {
                    cursor.addRow(new Object[]{e.getKey(), e.getValue(), "audio/mpeg"});
                }
            }
            return cursor;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }

        @Override public int delete(Uri uri, String selection, String[] args) { return file(uri).delete() ? 1 : 0; }

        @Override public String getType(Uri uri) { return "audio/mpeg"; }
    }

    private final CallDatabase db = new CallDatabase(RuntimeEnvironment.getApplication());

    @Before public void storage() {
        FakeStorage.install();
    }

    @After public void close() {
        db.close();
    }

    /** An archived call of the signed-in account with a few KB of audio. */
    private CallRecord call(String uid, String name, boolean unlocked) throws IOException {
        File folder = PhoneStorageArchive.privateRecordingsFolder(RuntimeEnvironment.getApplication());
        folder.mkdirs();
        byte[] audio = new byte[4000];
        new Random(name.hashCode()).nextBytes(audio);
        CallRecord r = new CallRecord();
        r.name = name;
        r.number = "+359888123456";
        r.ownerUid = uid;
        r.unlocked = unlocked;
        r.audioPath = new File(folder, name + ".mp3").getAbsolutePath();
        Files.write(new File(r.audioPath).toPath(), audio);
        r.id = db.insert(r);
        return r;
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static JSONObject tagOf(String publicUri) {
        try (InputStream in = new FileInputStream(FakeStorage.file(Uri.parse(publicUri)))) {
            return PhoneStorageArchive.readTagJson(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the call's card and taps one of its actions. */
    private static void tapAction(Activity activity, CallRecord r, int action) {
        View screen = activity.getWindow().getDecorView();
        click(screen, r.name);
        tap(screen, s(action));
    }

    @Test public void shareAndSaveAudioOfAnUnlockedCall() throws Exception {
        CallRecord r = call(signIn("user"), "Maria", true);
        MainActivity activity = launch();
        tapAction(activity, r, R.string.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // What the receiving app sees through the provider: name, size, type and the audio itself.
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(PhoneStorageArchive.exportFileName(r), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4000, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("audio/mpeg", resolver.getType(uri));
        byte[] audio = Files.readAllBytes(new File(r.audioPath).toPath());
        assertArrayEquals(audio, read(resolver.openInputStream(uri)));
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri, "w"));

        tap(activity.getWindow().getDecorView(), s(R.string.action_save)); // the card is still open
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivity().getAction());
        File target = new File(activity.getCacheDir(), "saved.mp3");
        answerPicker(activity, Uri.fromFile(target));
        assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
        assertEquals(s(R.string.audio_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test public void freeAccountGetsTheLockedSheetInsteadOfSharing() throws Exception {
        CallRecord r = call(signIn("user"), "Petar", false);
        MainActivity activity = launch();
        tapAction(activity, r, R.string.action_share);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(find(sheet(), s(R.string.locked_sheet_title)));
    }

    @Test public void turningCopiesOnBackfillsTaggedCopies() throws Exception {
        String uid = signIn("vip");
        CallRecord a = call(uid, "Ana", false);
        call(uid, "Boris", false);
        MainActivity activity = launch();
        View screen = activity.getWindow().getDecorView();
        tap(screen, s(R.string.settings_title));
        click(sheet(), s(R.string.settings_mirror));   // off (copies are on by default)
        click(sheet(), s(R.string.settings_mirror));   // on again: offers the backfill
        click(sheet(), s(R.string.backfill_copy_now));
        String tile = s(R.string.stat_phone_copies, 2, 2);
        await("the copies tile", () -> find(screen, tile) != null);

        CallRecord copied = db.get(a.id);
        assertEquals(a.archiveKey, tagOf(copied.publicUri).getString("archive_key"));
        ContentValues values = FakeStorage.inserted.get(Uri.parse(copied.publicUri).getLastPathSegment());
        assertTrue(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).matches("Recordings/BribeRel/\\d{4}/\\d{2}"));
        assertEquals(PhoneStorageArchive.exportFileName(a), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test public void editingACallRefreshesTheTagOfItsCopy() throws Exception {
        CallRecord r = call(signIn("vip"), "Georgi", false);
        PhoneStorageArchive.backfill(RuntimeEnvironment.getApplication());
        String copy = db.get(r.id).publicUri;
        MainActivity activity = launch();
        tapAction(activity, r, R.string.action_edit);
        type(sheet(), s(R.string.online_b3_title), "Georgi Ivanov");
        type(sheet(), s(R.string.edit_note_hint), "Asked about the invoice");
        click(sheet(), s(R.string.action_save));
        await("the refreshed tag", () -> "Asked about the invoice".equals(tagOf(copy).optString("user_note")));
        assertEquals("Georgi Ivanov", tagOf(copy).getString("name"));
    }

    @Test public void deletingWithTheBoxTickedRemovesTheCopy() throws Exception {
        CallRecord r = call(signIn("vip"), "Elena", false);
        PhoneStorageArchive.backfill(RuntimeEnvironment.getApplication());
        File copy = FakeStorage.file(Uri.parse(db.get(r.id).publicUri));
        assertTrue(copy.isFile());
        MainActivity activity = launch();
        tapAction(activity, r, R.string.action_delete);
        CheckBox box = (CheckBox) find(sheet(), s(R.string.delete_also_copy, PhoneStorageArchive.baseFolderLabel()));
        assertTrue(box.isChecked());
        click(sheet(), s(R.string.action_delete));
        assertFalse(copy.exists());
        assertFalse(new File(r.audioPath).exists());
        assertNull(db.get(r.id));
    }

    @Test public void importingAFolderBringsBackMissingCallsAndCountsTheRest() throws Exception {
        String uid = signIn("vip");
        call(uid, "Kept", false);
        CallRecord gone = call(uid, "Gone", false);
        PhoneStorageArchive.backfill(RuntimeEnvironment.getApplication());
        db.delete(gone.id);
        FakeStorage.add("song.mp3", "no tag here".getBytes());

        MainActivity activity = launch();
        tap(activity.getWindow().getDecorView(), s(R.string.settings_title));
        click(sheet(), s(R.string.settings_import));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).peekNextStartedActivity().getAction());
        answerPicker(activity, DocumentsContract.buildTreeDocumentUri(TREE, "primary:Recordings/BribeRel"));
        awaitToast(s(R.string.import_imported, 1) + " · " + s(R.string.import_already, 1)
                + " · " + s(R.string.import_other, 1));

        assertTrue(db.archiveKeyExists(gone.archiveKey));
        assertNotNull(find(activity.getWindow().getDecorView(), "Gone"));
    }

    @Test public void theTagCarriesTheRecordAndOnlyOurTagIsRead() throws Exception {
        CallRecord r = new CallRecord();
        r.name = "Иван \"Boss\" / Office";
        r.userNote = "line one\nline two";
        r.starred = true;
        r.archiveKey = "a1b2-c3_d4";
        r.durationSeconds = 75;
        byte[] tag = PhoneStorageArchive.buildTag(r);
        assertEquals("ID3\u0003", new String(tag, 0, 4, "ISO-8859-1"));
        byte[] file = new byte[tag.length + 3];
        System.arraycopy(tag, 0, file, 0, tag.length);

        JSONObject json = PhoneStorageArchive.readTagJson(new ByteArrayInputStream(file));
        assertEquals(r.name, json.getString("name"));
        assertEquals(r.userNote, json.getString("user_note"));
        assertEquals(r.archiveKey, json.getString("archive_key"));
        assertEquals(75, json.getLong("duration_seconds"));
        assertTrue(json.getBoolean("starred"));
        assertNull(PhoneStorageArchive.readTagJson(new ByteArrayInputStream("ID3 not really".getBytes())));
        assertFalse(PhoneStorageArchive.exportFileName(r).contains("/"));
    }
}
