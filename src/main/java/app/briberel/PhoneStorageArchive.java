package app.briberel;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a copy of each recording in shared phone storage, in BribeRel/yyyy/MM under the "Recordings"
 * folder on Android 12 and above (falling back to "Music"), the "Music" folder
 * below that.
 *
 * The recorder itself writes into private storage; this copy is a second place
 * to find the file.
 *
 * Every copy carries an ID3v2.3 tag in front of the audio that holds the call's
 * details and a JSON snapshot of the record, so the file stays identifiable on
 * its own and can be imported back.
 */
final class PhoneStorageArchive {

    /**
     * Used in the MediaStore relative path, the legacy folder path and baseFolderLabel, so
     * changing it moves where new copies go.
     */
    static final String FOLDER_NAME = "BribeRel";

    private static final String TAG = "BribeRelStorage";
    /**
     * Description of the TXXX frame that holds the record JSON; readTagJson also accepts
     * OLD_TAG_DESCRIPTION, which is never written.
     */
    private static final String TAG_DESCRIPTION = "BRIBEREL";
    private static final String OLD_TAG_DESCRIPTION = "CALLVAULT";

    /**
     * Private preferences file holding the mirror switch and the time of the last full backup.
     */
    private static final String PREFS = "briberel_storage";
    private static final String KEY_MIRROR = "mirror_enabled";
    private static final String KEY_LAST_BACKUP = "last_full_backup";

    /** Tags bigger than this are not read. */
    private static final int MAX_TAG_BYTES = 4 * 1024 * 1024;

    private PhoneStorageArchive() {}

    // ---- the switch ----

    static boolean isMirrorEnabled(Context context) {
        // With no stored value the mirror counts as on.
        return prefs(context).getBoolean(KEY_MIRROR, true);
    }

    static void setMirrorEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_MIRROR, enabled).apply();
    }

    static long lastFullBackup(Context context) {
        // Returns 0 when no full backup has been marked yet.
        return prefs(context).getLong(KEY_LAST_BACKUP, 0);
    }

    static void markFullBackup(Context context) {
        // Stores the current wall-clock time in milliseconds.
        prefs(context).edit().putLong(KEY_LAST_BACKUP, System.currentTimeMillis()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- where it goes ----

    /** Below Android 10 writing into shared storage needs the old permission. */
    static boolean needsLegacyPermission(Context context) {
        // On Android 10 and up this always returns false, because mirror then writes through
        // MediaStore instead of a file path.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    static String baseFolderLabel() {
        // On Android 12 and up this gives the Recordings-based label, otherwise the Music-based
        // one; it leaves out the year and month subfolders and the Music fallback that
        // mirrorWithMediaStore may use.
        String base = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Environment.DIRECTORY_RECORDINGS : Environment.DIRECTORY_MUSIC;
        return base.concat("/" + FOLDER_NAME);
    }

    /** The app's private recordings folder. */
    static File privateRecordingsFolder(Context context) {
        // The folder is not created here; importFromTree creates it before copying into it.
        return new File(context.getFilesDir(), "recordings");
    }

    // ---- keeping the copy in step with the recorder ----

    /**
     * Mirrors an archived call that has no copy yet, when the mirror setting is
     * on, or when the record is unlocked and the account is not privileged.
     * Failures are only logged.
     */
    static void mirrorQuietly(Context context, CallDatabase db, CallRecord record) {
        // The export check comes before the switch, so a forced mirror still respects
        // Account.mayExport.
        if (record == null) return;
        if (!Account.mayExport(context, record)) return;

        // A forced mirror ignores the switch: it applies when the record is unlocked and the
        // account is not privileged.
        boolean forced = record.unlocked && !Account.isPrivileged(context);
        if (!isMirrorEnabled(context) && !forced) return;

        // Without a private audio path there is nothing to copy.
        if (record.audioPath == null || record.audioPath.isEmpty()) return;
        // A record that already has a copy is skipped, so repeated calls do not make duplicates;
        // refreshQuietly updates an existing copy instead.
        if (record.publicUri != null && !record.publicUri.isEmpty()) return;

        try {
            // publicUri is set in memory and in the database only after mirror returns, so on
            // failure it stays empty and a later call or backfill tries again.
            String uri = mirror(context, record);
            record.publicUri = uri;
            db.setPublicUri(record.id, uri);
        } catch (Exception e) {
            // Catching everything keeps a storage failure from reaching the caller.
            Log.w(TAG, "The phone-storage copy could not be written.", e);
        }
    }

    /**
     * Writes a tagged copy of one record to phone storage and returns where it
     * landed.
     */
    static String mirror(Context context, CallRecord record) throws IOException {
        // Both checks run before anything is written, so a failure here leaves no entry behind.
        File audio = new File(record.audioPath);
        if (!audio.isFile()) {
            throw new IOException(context.getString(R.string.err_recording_missing));
        }
        if (needsLegacyPermission(context)) {
            throw new IOException(context.getString(R.string.toast_storage_permission));
        }

        // An empty array comes back if the tag could not be built; the copy is then plain audio.
        byte[] tag = buildTag(record);
        String displayName = exportFileName(record);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return mirrorWithMediaStore(context, audio, tag, displayName, record);
        }
        return mirrorWithFile(context, audio, tag, displayName, record);
    }

    private static String mirrorWithMediaStore(Context context, File audio, byte[] tag,
                                               String displayName, CallRecord record) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri audios = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        // Order matters: on Android 12 and up Recordings is tried first and Music is the fallback.
        String[] bases = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Environment.DIRECTORY_RECORDINGS, Environment.DIRECTORY_MUSIC}
                : new String[]{Environment.DIRECTORY_MUSIC};

        Uri uri = null;
        IllegalArgumentException lastError = null;
        for (String base : bases) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            // Gives a path such as "Recordings/BribeRel/" followed by the record's year and month
            // from monthFolder.
            values.put(MediaStore.Audio.Media.RELATIVE_PATH,
                    base + "/" + FOLDER_NAME + "/" + monthFolder(record));
            // The entry stays pending, hidden from other apps, until the audio is fully written
            // and the flag is cleared below.
            values.put(MediaStore.Audio.Media.IS_PENDING, 1);
            try {
                // A null result also moves on to the next folder, but without recording an error,
                // so the message may end with just ".".
                uri = resolver.insert(audios, values);
                if (uri != null) break;
            } catch (IllegalArgumentException e) {
                // A refused folder falls through to the next one.
                lastError = e;
            }
        }
        if (uri == null) {
            throw new IOException("Phone storage did not accept the copy"
                    + (lastError == null ? "." : ": " + lastError.getMessage()));
        }

        try {
            // A null stream is turned into an IOException by writeTagged and lands in the catch
            // below, which removes the entry.
            try (OutputStream out = resolver.openOutputStream(uri, "w")) {
                writeTagged(out, tag, audio);
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.Audio.Media.IS_PENDING, 0);
            // Pending is cleared only after the stream has been closed, so no reader sees a
            // partial file.
            resolver.update(uri, done, null, null);
            return uri.toString();
        } catch (IOException | RuntimeException e) {
            // A half-written entry is removed again.
            try {
                // Removal is best effort; a failure here is swallowed so the original error is the
                // one rethrown.
                resolver.delete(uri, null, null);
            } catch (RuntimeException ignored) {
            }
            // Runtime exceptions are wrapped so callers handle only IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }
    }

    private static String mirrorWithFile(Context context, File audio, byte[] tag,
                                         String displayName, CallRecord record) throws IOException {
        // Only reached below Android 10, after mirror checked the legacy permission; copies here
        // always go under Music.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File folder = new File(music, FOLDER_NAME + File.separator + monthFolder(record));
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Phone storage is unavailable.");
        }
        // File names carry only minutes, so two calls in one minute from the same caller would
        // otherwise share a name.
        File out = uniqueFile(folder, displayName);
        try (OutputStream os = new FileOutputStream(out)) {
            writeTagged(os, tag, audio);
        }
        // The scan makes the new file visible to media apps; no completion callback is used.
        MediaScannerConnection.scanFile(context,
                new String[]{out.getAbsolutePath()}, new String[]{"audio/mpeg"}, null);
        // The absolute path is what gets stored as publicUri.
        return out.getAbsolutePath();
    }

    /**
     * Rewrites an existing copy with a freshly built tag in front of the audio,
     * so that details changed after the recording reach the copy too.
     */
    static void refreshQuietly(Context context, CallRecord record) {
        // Only an existing copy is rewritten; creating one is left to mirrorQuietly.
        if (record == null) return;
        if (record.publicUri == null || record.publicUri.isEmpty()) return;
        if (record.audioPath == null || record.audioPath.isEmpty()) return;
        File audio = new File(record.audioPath);
        if (!audio.isFile()) return;

        try {
            byte[] tag = buildTag(record);
            if (record.publicUri.startsWith("content://")) {
                ContentResolver resolver = context.getContentResolver();
                // Mode "wt" truncates, so a shorter new tag leaves no stale bytes at the end;
                // FileOutputStream on a path truncates as well.
                try (OutputStream out = resolver.openOutputStream(
                        Uri.parse(record.publicUri), "wt")) {
                    // The whole audio is written again behind the new tag, because the tag length
                    // can change.
                    writeTagged(out, tag, audio);
                }
            } else {
                try (OutputStream out = new FileOutputStream(record.publicUri)) {
                    writeTagged(out, tag, audio);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "The phone-storage copy could not be updated.", e);
        }
    }

    /** Removes the phone-storage copy of a recording. */
    static boolean deleteCopy(Context context, String publicUri) {
        // Empty or null means no copy is known, reported as nothing deleted.
        if (publicUri == null || publicUri.isEmpty()) return false;
        try {
            if (publicUri.startsWith("content://")) {
                Uri uri = Uri.parse(publicUri);
                // Imported records store a tree document URI as publicUri, which needs
                // DocumentsContract; MediaStore entries are removed through the resolver.
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
                }
                // True only when at least one row was removed.
                return context.getContentResolver().delete(uri, null, null) > 0;
            }
            // A plain path, from the legacy branch, is deleted as a file; a missing file gives
            // false.
            return new File(publicUri).delete();
        } catch (Exception e) {
            Log.w(TAG, "The phone-storage copy could not be deleted.", e);
            return false;
        }
    }

    /** Whether a remembered copy is still out there; a file the user deleted by hand is gone. */
    static boolean copyExists(Context context, String publicUri) {
        if (publicUri == null || publicUri.isEmpty()) return false;
        // Legacy copies are checked as files on disk.
        if (!publicUri.startsWith("content://")) {
            return new File(publicUri).isFile();
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            // One column is enough; an entry deleted by hand yields an empty cursor or an
            // exception, and both count as missing.
            try (android.database.Cursor c = resolver.query(Uri.parse(publicUri),
                    new String[]{MediaStore.Audio.Media.DISPLAY_NAME}, null, null, null)) {
                return c != null && c.moveToFirst();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes a copy of every archived call that does not have one yet.
     * Returns {written, failed}.
     */
    static int[] backfill(Context context) {
        // The method opens its own database and closes it in the finally block even if the query
        // throws.
        CallDatabase db = new CallDatabase(context);
        int written = 0;
        int failed = 0;
        try {
            for (CallRecord r : db.missingPhoneCopies()) {
                // Records whose private audio file is gone are skipped and counted neither way.
                if (!new File(r.audioPath).isFile()) continue;
                // Only Account.mayExport is checked here; the mirror switch is not consulted.
                if (!Account.mayExport(context, r)) continue;
                try {
                    // Each copy is saved as soon as it is written, and one failure does not stop
                    // the loop.
                    db.setPublicUri(r.id, mirror(context, r));
                    written++;
                } catch (Exception e) {
                    failed++;
                    Log.w(TAG, "A recording could not be copied to phone storage.", e);
                }
            }
        } finally {
            db.close();
        }
        // For example three copies written and one failure give {3, 1}.
        return new int[]{written, failed};
    }

    // ---- bringing a whole folder back ----

    static final class ImportResult {
        /**
         * Every file that the import loop finishes adds one to exactly one of these four counters.
         */
        int imported;
        int alreadyInArchive;
        int failed;
        int notBribeRelFiles;
    }

    /**
     * Walks a folder the user picked and brings every file carrying our tag
     * back into the archive.
     */
    static ImportResult importFromTree(Context context, Uri treeUri) throws IOException {
        ContentResolver resolver = context.getContentResolver();

        // Keep access to the picked folder, read-only if read-write is refused.
        try {
            // Read and write are asked for together first; a refusal falls back to read-only.
            resolver.takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            try {
                resolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // The import still runs without a persistable grant.
            }
        }

        List<Uri> mp3s = new ArrayList<>();
        // The tree document ID of the picked root starts the walk.
        String rootId = DocumentsContract.getTreeDocumentId(treeUri);
        // All candidate files are listed before the private folder or database is touched.
        collectMp3s(resolver, treeUri, rootId, 0, mp3s);

        File privateDir = privateRecordingsFolder(context);
        if (!privateDir.isDirectory() && !privateDir.mkdirs()) {
            throw new IOException(context.getString(R.string.svc_storage_unavailable));
        }

        ImportResult result = new ImportResult();
        CallDatabase db = new CallDatabase(context);
        try {
            for (Uri file : mp3s) {
                JSONObject json;
                // This first read looks only at the tag; the whole file is opened again below for
                // copying.
                try (InputStream in = resolver.openInputStream(file)) {
                    json = in == null ? null : readTagJson(new BufferedInputStream(in));
                } catch (Exception e) {
                    result.failed++;
                    continue;
                }
                if (json == null) {
                    result.notBribeRelFiles++;
                    continue;
                }

                CallRecord record = recordFromJson(json);
                // recordFromJson blanks keys that fail its pattern, so such files count as not
                // ours.
                if (record.archiveKey.isEmpty()) {
                    // Without a valid archive key the file cannot be matched
                    // against the archive.
                    result.notBribeRelFiles++;
                    continue;
                }
                // Matching on archive key means a file imported twice, or a copy mirrored from
                // this archive, is counted rather than inserted again.
                if (db.archiveKeyExists(record.archiveKey)) {
                    result.alreadyInArchive++;
                    continue;
                }

                // The whole file, tag included, is copied into private storage.
                File copy = new File(privateDir, "imported_" + UUID.randomUUID() + ".mp3");
                try (InputStream in = resolver.openInputStream(file);
                     OutputStream out = new FileOutputStream(copy)) {
                    if (in == null) throw new IOException("Unreadable file");
                    // The tag is kept, since players skip an ID3 tag before the audio.
                    copy(in, out);
                } catch (Exception e) {
                    //noinspection ResultOfMethodCallIgnored
                    copy.delete();
                    result.failed++;
                    continue;
                }

                record.audioPath = copy.getAbsolutePath();
                // The picked document becomes publicUri, so mirrorQuietly treats the record as
                // already copied and deleteCopy would delete that document.
                record.publicUri = file.toString();
                // A negative insert result counts as failed and the private copy is removed.
                if (db.insert(record) < 0) {
                    //noinspection ResultOfMethodCallIgnored
                    copy.delete();
                    result.failed++;
                } else {
                    result.imported++;
                }
            }
        } finally {
            db.close();
        }
        return result;
    }

    private static void collectMp3s(ContentResolver resolver, Uri treeUri,
                                    String docId, int depth, List<Uri> out) {
        // The root is depth 0, so folders down to five levels below it are searched.
        if (depth > 5) return;
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
        String[] columns = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (android.database.Cursor c = resolver.query(children, columns, null, null, null)) {
            if (c == null) return;
            while (c.moveToNext()) {
                // Columns are read by index, in the order of the columns array above.
                String childId = c.getString(0);
                String name = c.getString(1);
                String mime = c.getString(2);
                if (name == null) name = "";
                if (mime == null) mime = "";
                // Subfolders are searched recursively with the depth raised by one.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    collectMp3s(resolver, treeUri, childId, depth + 1, out);
                } else if (name.toLowerCase(Locale.ROOT).endsWith(".mp3") || "audio/mpeg".equals(mime)) {
                    out.add(DocumentsContract.buildDocumentUriUsingTree(treeUri, childId));
                }
            }
        } catch (RuntimeException e) {
            // A folder that cannot be listed is skipped rather than failing the import.
            Log.w(TAG, "A folder could not be listed.", e);
        }
    }

    // ---- naming ----

    /** The copy's file name: time, source, direction and caller, at most 110 characters before ".mp3". */
    static String exportFileName(CallRecord record) {
        // Minutes in the device's default time zone, as yyyy-MM-dd_HH-mm.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(new Date(record.timestamp));
        String source = record.source == null || record.source.isEmpty() ? "Call" : record.source;
        String direction = record.direction == null || record.direction.isEmpty()
                ? "" : "_" + record.direction;
        String caller = record.displayName();
        // Characters barred in file names and control characters become spaces, then runs of
        // whitespace collapse; source "SIM", direction "Incoming" and caller "A/B" end in
        // "_SIM_Incoming_A B", and an empty source becomes "Call".
        String base = (stamp + "_" + source + direction + "_" + caller)
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        // Cut to 110 characters and trimmed, so the full name is at most 114 characters with
        // ".mp3".
        if (base.length() > 110) base = base.substring(0, 110).trim();
        return base + ".mp3";
    }

    private static String monthFolder(CallRecord record) {
        // The slash in the pattern gives two nested folders, year then month.
        return new SimpleDateFormat("yyyy/MM", Locale.US).format(new Date(record.timestamp));
    }

    private static File uniqueFile(File folder, String name) {
        File candidate = new File(folder, name);
        // The stem drops ".mp3" so numbers go before the extension: "x.mp3", then "x (2).mp3", "x
        // (3).mp3".
        String stem = name.endsWith(".mp3") ? name.substring(0, name.length() - 4) : name;
        int n = 2;
        // Tries numbers 2 to 999; after that the last candidate, "(999)", is returned whether or
        // not it exists.
        while (candidate.exists() && n < 1000) {
            candidate = new File(folder, stem + " (" + n + ").mp3");
            n++;
        }
        return candidate;
    }

    // ---- the tag ----

    /**
     * Builds an ID3v2.3 tag: frames for any music player (TIT2, TPE1, TALB, TYER, TCON, COMM),
     * one TXXX frame of our own with the full record, and 512 bytes of padding.
     */
    static byte[] buildTag(CallRecord record) {
        try {
            ByteArrayOutputStream frames = new ByteArrayOutputStream();

            Date when = new Date(record.timestamp);
            String year = new SimpleDateFormat("yyyy", Locale.US).format(when);
            String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(when);
            String human = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.US).format(when);

            // The title joins caller, direction and readable time with " · " separators.
            textFrame(frames, "TIT2", record.displayName()
                    + " · " + safe(record.direction)
                    + " · " + human);
            textFrame(frames, "TPE1", record.displayName());
            textFrame(frames, "TALB", "BribeRel " + month);
            textFrame(frames, "TYER", year);
            textFrame(frames, "TCON", "Call recording");

            // The comment reads like "SIM · Incoming · <time> · 42 s", then the number if known,
            // then the user note and notes on their own lines.
            StringBuilder comment = new StringBuilder();
            comment.append(safe(record.source)).append(" · ")
                    .append(safe(record.direction)).append(" · ")
                    .append(human).append(" · ")
                    .append(record.durationSeconds).append(" s");
            if (!safe(record.number).isEmpty()) {
                comment.append(" · ").append(record.number);
            }
            if (!safe(record.userNote).isEmpty()) {
                comment.append("\n").append(record.userNote);
            }
            if (!safe(record.notes).isEmpty()) {
                comment.append("\n").append(record.notes);
            }
            commentFrame(frames, comment.toString());

            // Only this frame is read back by readTagJson; the others are for music players.
            userTextFrame(frames, TAG_DESCRIPTION, recordJson(record).toString());

            byte[] body = frames.toByteArray();
            // The tag size covers the frames and the padding behind them.
            int size = body.length + 512;
            // The 10 header bytes plus frames plus 512 padding bytes make body.length + 522, so
            // the buffer never grows.
            ByteArrayOutputStream tag = new ByteArrayOutputStream(body.length + 522);
            tag.write(new byte[]{'I', 'D', '3', 3, 0, 0}); // "ID3", version 2.3.0, no flags
            // Syncsafe size: 7 bits per byte with the top bit clear; 812 is written as 0, 0, 6,
            // 44, which syncSafe turns back into 812.
            tag.write((size >> 21) & 0x7F);
            tag.write((size >> 14) & 0x7F);
            tag.write((size >> 7) & 0x7F);
            tag.write(size & 0x7F);
            tag.write(body);
            // Zero padding; the reader stops at the first zero byte where a frame ID would start.
            tag.write(new byte[512]);
            return tag.toByteArray();
        } catch (IOException | JSONException e) {
            // A copy without its tag is still a recording.
            return new byte[0];
        }
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String value) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Encoding 1 means UTF-16 with a byte-order mark, which utf16 supplies.
        body.write(0x01); // UTF-16 with byte-order mark
        body.write(utf16(value));
        writeFrame(out, id, body.toByteArray());
    }

    private static void commentFrame(ByteArrayOutputStream out, String value) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x01);
        // Language "eng", then an empty description of just a byte-order mark, ended by two zero
        // bytes.
        body.write(new byte[]{'e', 'n', 'g'});
        body.write(utf16(""));
        body.write(new byte[]{0, 0});
        body.write(utf16(value));
        writeFrame(out, "COMM", body.toByteArray());
    }

    private static void userTextFrame(ByteArrayOutputStream out, String description, String value) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x01);
        body.write(utf16(description));
        // Two zero bytes end the description; decodeTwo splits the body there on reading.
        body.write(new byte[]{0, 0});
        body.write(utf16(value));
        writeFrame(out, "TXXX", body.toByteArray());
    }

    private static void writeFrame(ByteArrayOutputStream out, String id, byte[] body) throws IOException {
        // Frame header: four-character ID, a plain big-endian four-byte size as in v2.3, and two
        // flag bytes.
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        int size = body.length;
        out.write((size >>> 24) & 0xFF);
        out.write((size >>> 16) & 0xFF);
        out.write((size >>> 8) & 0xFF);
        out.write(size & 0xFF);
        out.write(0);                     // no frame flags
        out.write(0);
        out.write(body);
    }

    /** UTF-16LE with a byte-order mark in front. */
    private static byte[] utf16(String value) {
        // Null is written as an empty string, giving just the two-byte mark.
        byte[] raw = (value == null ? "" : value).getBytes(StandardCharsets.UTF_16LE);
        byte[] out = new byte[raw.length + 2];
        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xFE;
        System.arraycopy(raw, 0, out, 2, raw.length);
        return out;
    }

    // ---- reading the tag back ----

    /**
     * Reads an ID3v2.3 or v2.4 tag and returns the record stored in our own
     * frame (under the current or the older description), or null when the
     * stream is not a recording of ours. Only the tag is read; the audio behind
     * it is left untouched.
     */
    static JSONObject readTagJson(InputStream raw) throws IOException {
        // The header holds "ID3", major version, revision, flags and four size bytes.
        byte[] header = readFully(raw, 10);
        if (header == null || header[0] != 'I' || header[1] != 'D' || header[2] != '3') return null;

        // Tags written here have major version 3; version 4 is accepted as well.
        int majorVersion = header[3];
        int flags = header[5];
        if (majorVersion != 3 && majorVersion != 4) return null;
        if ((flags & 0x80) != 0) return null; // unsynchronisation is not something we wrote

        // The size excludes the 10 header bytes; our own tags report frames plus 512.
        int size = syncSafe(header, 6);
        // The cap limits how much is allocated for a tag, here 4 MiB.
        if (size <= 0 || size > MAX_TAG_BYTES) return null;

        // Returns null when the stream ends before the declared size.
        byte[] body = readFully(raw, size);
        if (body == null) return null;

        int pos = 0;
        if ((flags & 0x40) != 0 && body.length >= 4) {
            // An extended header: 4 size bytes plus the size in v2.3, a
            // syncsafe size including itself in v2.4.
            int extended = majorVersion == 4 ? syncSafe(body, 0)
                    : (bigEndian(body, 0) + 4);
            pos += extended;
        }

        // Needs room for a whole 10-byte frame header.
        while (pos + 10 <= body.length) {
            if (body[pos] == 0) break; // padding
            String id = new String(body, pos, 4, StandardCharsets.US_ASCII);
            pos += 4;
            // v2.4 frame sizes are syncsafe; v2.3 sizes are plain big-endian.
            int frameSize = majorVersion == 4 ? syncSafe(body, pos) : bigEndian(body, pos);
            pos += 4;
            pos += 2; // frame flags, ignored on purpose
            // A zero-length or overrunning frame ends the scan, and the result is null.
            if (frameSize <= 0 || pos + frameSize > body.length) break;

            if ("TXXX".equals(id)) {
                String[] pair = decodeTwo(body, pos, frameSize);
                if (pair != null && (TAG_DESCRIPTION.equals(pair[0])
                        || OLD_TAG_DESCRIPTION.equals(pair[0]))) {
                    try {
                        // The first matching frame decides: bad JSON returns null without looking
                        // at later frames.
                        return new JSONObject(pair[1]);
                    } catch (JSONException e) {
                        return null;
                    }
                }
            }
            pos += frameSize;
        }
        return null;
    }

    /** Splits a frame body into {description, value}, honouring its text encoding. */
    private static String[] decodeTwo(byte[] f, int off, int len) {
        // Encoding byte: 0 Latin-1, 1 UTF-16 with mark, 2 UTF-16BE, 3 UTF-8.
        int encoding = f[off];
        boolean wide = encoding == 1 || encoding == 2;
        int split = -1;
        if (wide) {
            // Only pairs aligned to the start of the text are tested, so in "...4C 00 00 00" the
            // zero after 'L' is not mistaken for the terminator.
            for (int i = off + 1; i + 1 < off + len; i += 2) {
                if (f[i] == 0 && f[i + 1] == 0) { split = i; break; }
            }
        } else {
            for (int i = off + 1; i < off + len; i++) {
                if (f[i] == 0) { split = i; break; }
            }
        }
        if (split < 0) return null;
        int first = off + 1;
        // The value starts after the terminator: two bytes for wide text, one otherwise.
        int second = split + (wide ? 2 : 1);
        return new String[]{
                decode(f, first, split - first, encoding),
                decode(f, second, off + len - second, encoding)
        };
    }

    private static String decode(byte[] f, int off, int len, int encoding) {
        if (len <= 0) return "";
        String raw;
        switch (encoding) {
            // The UTF_16 charset reads the byte-order mark to choose the byte order.
            case 1: raw = new String(f, off, len, StandardCharsets.UTF_16); break;
            case 2: raw = new String(f, off, len, StandardCharsets.UTF_16BE); break;
            case 3: raw = new String(f, off, len, StandardCharsets.UTF_8); break;
            default: raw = new String(f, off, len, StandardCharsets.ISO_8859_1); break;
        }
        // Anything from the first zero character on is not part of the value.
        int nul = raw.indexOf(0);
        return nul >= 0 ? raw.substring(0, nul) : raw;
    }

    private static int syncSafe(byte[] a, int off) {
        // Each byte gives 7 bits; bytes 0, 0, 6, 44 yield 6 * 128 + 44 = 812.
        return ((a[off] & 0x7F) << 21) | ((a[off + 1] & 0x7F) << 14)
                | ((a[off + 2] & 0x7F) << 7) | (a[off + 3] & 0x7F);
    }

    private static int bigEndian(byte[] a, int off) {
        return ((a[off] & 0xFF) << 24) | ((a[off + 1] & 0xFF) << 16)
                | ((a[off + 2] & 0xFF) << 8) | (a[off + 3] & 0xFF);
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] out = new byte[n];
        int off = 0;
        while (off < n) {
            // A read may return fewer bytes than asked, so the loop continues until n bytes arrive
            // or the stream ends.
            int read = in.read(out, off, n - off);
            if (read < 0) return null;
            off += read;
        }
        return out;
    }

    // ---- the record itself, as JSON ----

    private static JSONObject recordJson(CallRecord r) throws JSONException {
        JSONObject o = new JSONObject();
        // The format and version markers are written but not checked by recordFromJson.
        o.put("format", "BribeRelRecording");
        o.put("version", 1);
        // archive_key is what importFromTree uses to spot records already in the archive.
        o.put("archive_key", safe(r.archiveKey));
        o.put("name", safe(r.name));
        o.put("number", safe(r.number));
        o.put("source", safe(r.source));
        o.put("direction", safe(r.direction));
        o.put("timestamp", r.timestamp);
        o.put("duration_seconds", r.durationSeconds);
        o.put("caller_id", safe(r.callerId));
        o.put("location", safe(r.location));
        o.put("country_iso", safe(r.countryIso));
        o.put("sim_account_id", safe(r.simAccountId));
        o.put("notes", safe(r.notes));
        o.put("user_note", safe(r.userNote));
        o.put("starred", r.starred);
        return o;
    }

    private static CallRecord recordFromJson(JSONObject o) {
        CallRecord r = new CallRecord();
        r.archiveKey = o.optString("archive_key", "");
        // A key must be 1 to 80 letters, digits, underscores or hyphens; anything else becomes
        // empty, which import treats as not ours.
        if (!r.archiveKey.matches("[A-Za-z0-9_-]{1,80}")) r.archiveKey = "";
        r.name = o.optString("name", "");
        r.number = o.optString("number", "");
        // Missing fields default to source "SIM", direction "Unknown" and, below, the current
        // time.
        r.source = o.optString("source", "SIM");
        r.direction = o.optString("direction", "Unknown");
        r.timestamp = o.optLong("timestamp", System.currentTimeMillis());
        // Negative durations are clamped to 0.
        r.durationSeconds = Math.max(0, o.optLong("duration_seconds", 0));
        r.callerId = o.optString("caller_id", "");
        r.location = o.optString("location", "");
        r.countryIso = o.optString("country_iso", "");
        r.simAccountId = o.optString("sim_account_id", "");
        r.notes = o.optString("notes", "");
        r.userNote = o.optString("user_note", "");
        r.starred = o.optBoolean("starred", false);
        return r;
    }

    // ---- io ----

    private static void writeTagged(OutputStream out, byte[] tag, File audio) throws IOException {
        // A null stream from openOutputStream is reported as an IOException.
        if (out == null) throw new IOException("Phone storage could not be opened.");
        try (InputStream in = new FileInputStream(audio)) {
            // The tag goes first so the file starts with the ID3 header readTagJson expects.
            out.write(tag);
            copy(in, out);
            // The output is flushed but left open; callers close it.
            out.flush();
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until end of stream and closes neither stream.
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static String safe(String s) {
        // Keeps null out of the tag text and the JSON.
        return s == null ? "" : s;
    }
}
