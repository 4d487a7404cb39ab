/*
 * Writes and reads a zip backup of call records and their recordings. Export first makes sure each
 * record has an archive key. It takes every record returned by search(""), writes a JSON manifest
 * as the first zip entry, and then adds one audio entry per record that has a recording. Restore
 * requires that manifest first, checks its format, version and keys, and streams the matching
 * audio entries into a staging folder under recordings. Staged files are then renamed to unique
 * names and the records go to the database. Recordings of records the database did not import are
 * deleted, and on any failure the moved files and staging folder are removed before the exception
 * is rethrown.
 */
package app.briberel;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ArchiveTransfer {

    /**
     * Counts returned by restoreBackup: the records the database reported as imported and the
     * recordings kept for them.
     */
    static final class RestoreResult {
        final int importedRecords;
        final int importedAudioFiles;

        RestoreResult(int records, int audioFiles) {
            importedRecords = records;
            importedAudioFiles = audioFiles;
        }
    }

    /**
     * Restore rejects any archive whose first entry has a different name.
     */
    private static final String MANIFEST_ENTRY = "call-vault-backup.json";
    private static final String FORMAT_NAME = "BribeRelBackup";
    /**
     * Restore accepts this format name as well as FORMAT_NAME, but export only ever writes
     * FORMAT_NAME.
     */
    private static final String OLD_FORMAT_NAME = "CallVaultBackup";
    private static final int FORMAT_VERSION = 1;
    /**
     * A 64 MiB cap on the manifest bytes, which readLimited enforces while reading.
     */
    private static final long MAX_MANIFEST_BYTES = 64L * 1024L * 1024L;

    private ArchiveTransfer() {
    }

    /** The name of a new backup, manual or automatic: BribeRel_backup_yyyyMMdd_HHmm.zip. Locale.US
     *  keeps ASCII digits in it whatever the UI language. */
    static String backupFileName() {
        return "BribeRel_backup_" + new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date()) + ".zip";
    }

    /**
     * Returns the number of records written. The database is closed before any JSON or file work
     * begins.
     */
    static int exportBackup(Context context, Uri destination) throws Exception {
        ArrayList<CallRecord> records;
        CallDatabase database = new CallDatabase(context);
        try {
            // Runs before search so that every exported record has a key for its manifest entry
            // and its zip entry name.
            database.ensureArchiveKeys();
            records = new ArrayList<>(database.search(""));
        } finally {
            database.close();
        }
        JSONArray array = new JSONArray();
        for (CallRecord record : records) {
            JSONObject item = new JSONObject();
            item.put("archive_key", record.archiveKey);
            item.put("name", record.name);
            item.put("number", record.number);
            item.put("source", record.source);
            item.put("direction", record.direction);
            item.put("timestamp", record.timestamp);
            item.put("duration_seconds", record.durationSeconds);
            item.put("caller_id", record.callerId);
            item.put("location", record.location);
            item.put("country_iso", record.countryIso);
            item.put("sim_account_id", record.simAccountId);
            item.put("notes", record.notes);
            item.put("starred", record.starred);
            item.put("user_note", record.userNote);
            // Records without audio get an empty audio_entry, which restore treats as having no
            // recording.
            item.put("audio_entry", record.audioPath.isEmpty() ? "" : audioEntry(record.archiveKey));
            // A record whose file is gone aborts the export before the destination is opened, so
            // nothing is written in that case.
            if (!record.audioPath.isEmpty()
                    && !new File(record.audioPath).isFile()) {
                throw new IOException(context.getString(R.string.err_backup_missing_recording));
            }
            array.put(item);
        }

        JSONObject manifest = new JSONObject();
        manifest.put("format", FORMAT_NAME);
        manifest.put("version", FORMAT_VERSION);
        manifest.put("created_at", System.currentTimeMillis());
        manifest.put("profile_name", OwnerProfile.name(context));
        manifest.put("records", array);

        // The "w" mode opens the destination for writing, and the inner zip stream closes before
        // this raw stream.
        try (OutputStream raw = context.getContentResolver()
                .openOutputStream(destination, "w")) {
            if (raw == null) throw new IOException(context.getString(R.string.err_backup_open));
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(raw),
                    StandardCharsets.UTF_8)) {
                zip.putNextEntry(new ZipEntry(MANIFEST_ENTRY));
                zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();

                byte[] buffer = new byte[64 * 1024];
                for (CallRecord record : records) {
                    // Uses the same test as the manifest loop, so each non-empty audio_entry has
                    // exactly one matching zip entry.
                    if (record.audioPath.isEmpty()) continue;
                    zip.putNextEntry(new ZipEntry(audioEntry(record.archiveKey)));
                    try (InputStream input = new BufferedInputStream(
                            new FileInputStream(record.audioPath))) {
                        int length;
                        while ((length = input.read(buffer)) != -1) {
                            zip.write(buffer, 0, length);
                        }
                    }
                    zip.closeEntry();
                }
            }
        }
        return records.size();
    }

    static RestoreResult restoreBackup(Context context, Uri source) throws Exception {
        File recordingsDir = new File(context.getFilesDir(), "recordings");
        if (!recordingsDir.exists() && !recordingsDir.mkdirs()) {
            throw new IOException(context.getString(R.string.svc_storage_unavailable));
        }
        // Uses a random name inside recordingsDir, so the later renameTo only moves files within
        // that folder.
        File staging = new File(recordingsDir, ".restore_" + UUID.randomUUID());
        if (!staging.mkdirs()) throw new IOException("Temporary restore storage is unavailable.");

        ArrayList<CallRecord> records = new ArrayList<>();
        // Maps the exact expected zip entry name to its record, so only declared recordings get
        // written to disk.
        HashMap<String, CallRecord> byAudioEntry = new HashMap<>();
        // Holds the archive keys whose staged file must exist before anything is committed.
        HashSet<String> needsAudio = new HashSet<>();
        // Lists the files already moved into recordingsDir, so the catch block can delete them.
        ArrayList<File> staged = new ArrayList<>();
        try {
            String ownerName = "";
            try (InputStream raw = context.getContentResolver().openInputStream(source)) {
                if (raw == null) throw new IOException(context.getString(R.string.err_backup_open));
                try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(raw),
                        StandardCharsets.UTF_8)) {
                    ZipEntry entry = zip.getNextEntry();
                    if (entry == null || !MANIFEST_ENTRY.equals(entry.getName())) {
                        throw new IOException(context.getString(R.string.err_not_backup));
                    }
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // only the manifest is read here.
                    JSONObject manifest = new JSONObject(new String(
                            readLimited(zip, MAX_MANIFEST_BYTES), StandardCharsets.UTF_8));
                    zip.closeEntry();
                    String format = manifest.optString("format");
                    // Because && binds tighter than ||, this reads as "neither name matches, or
                    // the version is not 1". For example, CallVaultBackup at version 1 passes, and
                    // BribeRelBackup at version 2 fails.
                    if (!FORMAT_NAME.equals(format) && !OLD_FORMAT_NAME.equals(format)
                            || manifest.optInt("version", -1) != FORMAT_VERSION) {
                        throw new IOException(context.getString(R.string.err_backup_version));
                    }
                    ownerName = manifest.optString("profile_name", "");

                    JSONArray array = manifest.getJSONArray("records");
                    HashSet<String> manifestKeys = new HashSet<>();
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject item = array.getJSONObject(index);
                        CallRecord record = readRecord(item);
                        // Each key must match validKey and appear only once in the manifest. Keys
                        // become file and entry names, so a key such as "../x" is refused.
                        if (!validKey(record.archiveKey) || !manifestKeys.add(record.archiveKey)) {
                            throw new IOException(context.getString(R.string.err_backup_invalid));
                        }
                        String audioEntry = item.optString("audio_entry", "");
                        if (!audioEntry.isEmpty()) {
                            // The entry name must equal what export builds from the key: key "abc"
                            // must name "recordings/abc.audio".
                            if (!audioEntry(record.archiveKey).equals(audioEntry)) {
                                throw new IOException("The backup contains an invalid recording path.");
                            }
                            byAudioEntry.put(audioEntry, record);
                            needsAudio.add(record.archiveKey);
                        }
                        records.add(record);
                    }

                    byte[] buffer = new byte[64 * 1024];
                    // Entries not in byAudioEntry, and directory entries, are not read; closeEntry
                    // skips past their data.
                    while ((entry = zip.getNextEntry()) != null) {
                        CallRecord record = byAudioEntry.get(entry.getName());
                        if (record != null && !entry.isDirectory()) {
                            // A repeated entry name truncates and overwrites the file staged
                            // earlier for that key.
                            File output = new File(staging, record.archiveKey + ".mp3");
                            try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(output))) {
                                int length;
                                while ((length = zip.read(buffer)) != -1) {
                                    stream.write(buffer, 0, length);
                                }
                            }
                        }
                        zip.closeEntry();
                    }
                }
            }

            // Every record that declared audio must have its staged file at this point, or the
            // whole restore fails before the database is touched.
            HashMap<String, File> committedForKey = new HashMap<>();
            for (CallRecord record : records) {
                if (!needsAudio.contains(record.archiveKey)) continue;
                File temporary = new File(staging, record.archiveKey + ".mp3");
                if (!temporary.isFile()) {
                    throw new IOException(context.getString(R.string.err_backup_missing_audio));
                }
                // A random final name keeps a restored file from replacing an existing recording.
                File destination = new File(recordingsDir, "restored_" + UUID.randomUUID() + ".mp3");
                if (!temporary.renameTo(destination)) {
                    throw new IOException("A recording could not be copied into BribeRel.");
                }
                // From here on, the record points at the final location that goes to the database.
                record.audioPath = destination.getAbsolutePath();
                committedForKey.put(record.archiveKey, destination);
                staged.add(destination);
            }

            CallDatabase database = new CallDatabase(context);
            Set<String> imported;
            try {
                // The returned set is compared with archive keys below, and any record missing
                // from it counts as not imported.
                imported = database.restoreRecords(records);
            } finally {
                database.close();
            }

            int importedAudio = 0;
            // Recordings of records that were not imported are deleted. For example, with 3
            // recordings moved and 2 of their keys in imported, importedAudio is 2 and one file is
            // removed.
            for (String key : committedForKey.keySet()) {
                if (imported.contains(key)) {
                    importedAudio++;
                } else {
                    committedForKey.get(key).delete();
                }
            }
            OwnerProfile.restoreNameIfDefault(context, ownerName);
            // Each staged file was renamed away above, so this removes the staging folder and
            // anything left in it.
            deleteTree(staging);
            return new RestoreResult(imported.size(), importedAudio);
        } catch (Exception e) {
            // Remove moved recordings and the staging folder when the restore fails.
            for (File file : staged) {
                if (file.exists()) {
                    file.delete();
                }
            }
            deleteTree(staging);
            // The original exception is rethrown unchanged after cleanup.
            throw e;
        }
    }

    /**
     * Missing optional fields get defaults: a missing timestamp becomes the current time, and a
     * negative duration is clamped to 0. A missing archive_key makes getString throw
     * JSONException.
     */
    private static CallRecord readRecord(JSONObject item) throws JSONException, IOException {
        CallRecord record = new CallRecord();
        record.archiveKey = item.getString("archive_key");
        record.name = item.optString("name", "");
        record.number = item.optString("number", "");
        record.source = item.optString("source", "Unknown");
        record.direction = item.optString("direction", "Unknown");
        record.timestamp = item.optLong("timestamp", System.currentTimeMillis());
        record.durationSeconds = Math.max(0, item.optLong("duration_seconds", 0));
        record.callerId = item.optString("caller_id", "");
        record.location = item.optString("location", "");
        record.countryIso = item.optString("country_iso", "");
        record.simAccountId = item.optString("sim_account_id", "");
        record.notes = item.optString("notes", "");
        record.starred = item.optBoolean("starred", false);
        record.userNote = item.optString("user_note", "");
        // Restore also refuses empty keys through the 1 to 80 length in validKey.
        if (record.archiveKey.isEmpty()) {
            throw new IOException("A backup entry is missing its archive key.");
        }
        return record;
    }

    /**
     * Counts bytes chunk by chunk and throws as soon as the running total passes the limit. The
     * oversized chunk is never added to the output.
     */
    private static byte[] readLimited(InputStream input, long limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        long read = 0;
        for (int length; (length = input.read(buffer)) != -1; ) {
            read += length;
            if (read > limit) throw new IOException("The backup index is too large to open.");
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }

    /**
     * Export and restore both build entry names here, so the names written and the names expected
     * always agree.
     */
    private static String audioEntry(String archiveKey) {
        return "recordings/" + archiveKey + ".audio";
    }

    private static boolean validKey(String value) {
        // Allows 1 to 80 letters, digits, underscores or hyphens, with no dots or slashes, which
        // keeps keys usable as plain file names.
        return value != null && value.matches("[A-Za-z0-9_-]{1,80}");
    }

    /**
     * Deletes depth-first, because File.delete does not remove a non-empty directory. Any failed
     * deletes are ignored.
     */
    private static void deleteTree(File path) {
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        path.delete();
    }
}
