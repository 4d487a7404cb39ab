package app.briberel;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves a recording's audio to the app it is shared with. Read-only: the receiving app gets the
 * file under the copy's name, never a way to change or add recordings.
 */
public final class RecordingProvider extends ContentProvider {
    /** Must match android:authorities of the provider in AndroidManifest.xml. */
    static final String AUTHORITY = "app.briberel.recordings";

    static Uri uriFor(CallRecord record) {
        return Uri.parse("content://" + AUTHORITY + "/" + record.id);
    }

    @Override public boolean onCreate() {
        return true;
    }

    /** The name and size a receiving app shows before it reads the audio. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        CallRecord record = record(uri);
        if (record == null) return null;
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Columns other than these two stay null.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = PhoneStorageArchive.exportFileName(record);
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = new File(record.audioPath).length();
            }
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Recordings are shared read-only.");
        CallRecord record = record(uri);
        if (record == null || record.audioPath.isEmpty()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(record.audioPath), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "audio/mpeg";
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    /** The record the URI names, or null once it was deleted. */
    private CallRecord record(Uri uri) {
        CallDatabase db = new CallDatabase(getContext());
        try {
            return db.get(ContentUris.parseId(uri));
        } finally {
            db.close();
        }
    }
}
