package app.briberel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** Serves a recording's audio to the app it is shared with. Skeleton: the sharing issue fills it. */
public final class RecordingProvider extends ContentProvider {
    static Uri uriFor(CallRecord record) {
        return Uri.parse("content://app.briberel.recordings/" + record.id);
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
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
}
