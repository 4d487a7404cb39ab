package app.briberel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class CallDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "briberel.db";
    private static final int DB_VERSION = 5;

    private String scopeUid;
    private long scopeVisibleFrom;

    CallDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL DEFAULT '',"
                + "number TEXT NOT NULL DEFAULT '',"
                + "source TEXT NOT NULL DEFAULT 'SIM',"
                + "direction TEXT NOT NULL DEFAULT 'Incoming',"
                + "timestamp INTEGER NOT NULL,"
                + "duration_seconds INTEGER NOT NULL DEFAULT 0,"
                + "caller_id TEXT NOT NULL DEFAULT '',"
                + "location TEXT NOT NULL DEFAULT '',"
                + "country_iso TEXT NOT NULL DEFAULT '',"
                + "sim_account_id TEXT NOT NULL DEFAULT '',"
                + "notes TEXT NOT NULL DEFAULT '',"
                + "audio_path TEXT NOT NULL DEFAULT '',"
                + "archive_key TEXT NOT NULL DEFAULT '',"
                + "starred INTEGER NOT NULL DEFAULT 0,"
                + "user_note TEXT NOT NULL DEFAULT '',"
                + "public_uri TEXT NOT NULL DEFAULT '',"
                + "owner_uid TEXT NOT NULL DEFAULT '',"
                + "retain_from INTEGER NOT NULL DEFAULT 0,"
                + "upload_state INTEGER NOT NULL DEFAULT 0,"
                + "unlocked INTEGER NOT NULL DEFAULT 0"
                + ")");
        db.execSQL("CREATE INDEX calls_owner_idx ON calls(owner_uid)");
        db.execSQL("CREATE INDEX calls_archive_key_idx ON calls(archive_key)");
        db.execSQL("CREATE INDEX calls_timestamp_idx ON calls(timestamp)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE calls ADD COLUMN archive_key TEXT NOT NULL DEFAULT ''");
            db.execSQL("CREATE INDEX IF NOT EXISTS calls_archive_key_idx ON calls(archive_key)");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE calls ADD COLUMN country_iso TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE calls ADD COLUMN sim_account_id TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE calls ADD COLUMN starred INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE calls ADD COLUMN user_note TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE calls ADD COLUMN public_uri TEXT NOT NULL DEFAULT ''");
            db.execSQL("CREATE INDEX IF NOT EXISTS calls_timestamp_idx ON calls(timestamp)");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE calls ADD COLUMN owner_uid TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE calls ADD COLUMN retain_from INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE calls ADD COLUMN upload_state INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE calls ADD COLUMN unlocked INTEGER NOT NULL DEFAULT 0");
            // Existing rows start their retention window at the call time.
            db.execSQL("UPDATE calls SET retain_from=timestamp");
            db.execSQL("CREATE INDEX IF NOT EXISTS calls_owner_idx ON calls(owner_uid)");
        }
    }

    // Scope gates the reads and counts below: a null uid matches no owner, and a positive
    // visibleFrom hides locked rows whose retention started before it.
    void setScope(String uid, long visibleFrom) {
        this.scopeUid = uid == null ? "\u0000" : uid;
        this.scopeVisibleFrom = visibleFrom;
    }

    private String scopeClause(java.util.List<String> args) {
        if (scopeUid == null) return null;
        args.add(scopeUid);
        if (scopeVisibleFrom <= 0) return "owner_uid=?";
        args.add(Long.toString(scopeVisibleFrom));
        return "owner_uid=? AND (unlocked=1 OR retain_from>=?)";
    }

    // Sums the sizes of the audio files of the entries in the current scope.
    long audioBytes() {
        java.util.List<String> args = new java.util.ArrayList<>();
        String scope = scopeClause(args);
        SQLiteDatabase db = getReadableDatabase();
        long total = 0;
        try (Cursor cursor = db.query("calls", new String[]{"audio_path"},
                (scope == null ? "" : scope + " AND ") + "audio_path<>''",
                args.isEmpty() ? null : args.toArray(new String[0]), null, null, null)) {
            while (cursor.moveToNext()) total += new File(cursor.getString(0)).length();
        }
        return total;
    }

    // Assigns rows that have no owner yet to the given account.
    int claimLegacy(String uid) {
        ContentValues values = new ContentValues();
        values.put("owner_uid", uid);
        return getWritableDatabase().update("calls", values, "owner_uid=''", null);
    }

    // Calls of this account that are still waiting to be uploaded, oldest first.
    java.util.List<CallRecord> pendingUploads(String uid) {
        return list("owner_uid=? AND upload_state=1", new String[]{uid}, "timestamp ASC");
    }

    void setUploadState(long id, int state) {
        ContentValues values = new ContentValues();
        values.put("upload_state", state);
        getWritableDatabase().update("calls", values, "id=?", new String[]{Long.toString(id)});
    }

    // Locked entries of this account whose retention started before the cutoff.
    java.util.List<CallRecord> expired(String uid, long cutoff) {
        return list("owner_uid=? AND unlocked=0 AND retain_from<?",
                new String[]{uid, Long.toString(cutoff)}, "timestamp ASC");
    }

    // Counts the locked entries of this account whose retention start lies inside [from, to).
    int countExpiring(String uid, long from, long to) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM calls WHERE owner_uid=? AND unlocked=0"
                + " AND retain_from>=? AND retain_from<?", new String[]{uid, Long.toString(from), Long.toString(to)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    CallRecord longestExpiring(String uid, long from, long to) {
        java.util.List<CallRecord> matches = list("owner_uid=? AND unlocked=0"
                        + " AND retain_from>=? AND retain_from<?",
                new String[]{uid, Long.toString(from), Long.toString(to)},
                "duration_seconds DESC LIMIT 1");
        return matches.isEmpty() ? null : matches.get(0);
    }

    long firstExpiring(String uid, long from, long to) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT COALESCE(MIN(timestamp),0) FROM calls WHERE owner_uid=?"
                + " AND unlocked=0 AND retain_from>=? AND retain_from<?",
                new String[]{uid, Long.toString(from), Long.toString(to)})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    // Pulls any entry whose retention start lies more than an hour after `retainFrom` down to it.
    void clampRetainFrom(String uid, long retainFrom) {
        ContentValues values = new ContentValues();
        values.put("retain_from", retainFrom);
        getWritableDatabase().update("calls", values, "owner_uid=? AND retain_from>?",
                new String[]{uid, Long.toString(retainFrom + 3_600_000L)});
    }

    // Marks as unlocked every entry whose stable archive key appears in `keys`.
    int markUnlocked(String uid, java.util.Set<String> keys) {
        SQLiteDatabase db = getWritableDatabase();
        int changed = 0;
        ContentValues values = new ContentValues();
        values.put("unlocked", 1);
        for (String key : keys) {
            changed += db.update("calls", values, "owner_uid=? AND archive_key=? AND unlocked=0",
                    new String[]{uid, key});
        }
        return changed;
    }

    // Archive keys this database already holds for an account.
    Set<String> archiveKeys(String uid) {
        HashSet<String> keys = new HashSet<>();
        try (Cursor cursor = getReadableDatabase().query("calls", new String[]{"archive_key"},
                "owner_uid=?", new String[]{uid}, null, null, null)) {
            while (cursor.moveToNext()) keys.add(cursor.getString(0));
        }
        return keys;
    }

    private java.util.List<CallRecord> list(String selection, String[] args, String orderBy) {
        ArrayList<CallRecord> records = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("calls", null, selection, args, null, null, orderBy)) {
            while (cursor.moveToNext()) records.add(read(cursor));
        }
        return records;
    }

    long insert(CallRecord call) {
        ensureArchiveKey(call);
        return getWritableDatabase().insert("calls", null, values(call));
    }

    void update(CallRecord call) {
        ensureArchiveKey(call);
        getWritableDatabase().update("calls", values(call), "id=?", new String[]{Long.toString(call.id)});
    }

    void setStarred(long id, boolean starred) {
        ContentValues values = new ContentValues();
        values.put("starred", starred ? 1 : 0);
        getWritableDatabase().update("calls", values, "id=?", new String[]{Long.toString(id)});
    }

    // Records where a copy of this call was saved in public storage.
    void setPublicUri(long id, String uri) {
        ContentValues values = new ContentValues();
        values.put("public_uri", safe(uri));
        getWritableDatabase().update("calls", values, "id=?", new String[]{Long.toString(id)});
    }

    void updateDetails(long id, String name, String userNote) {
        ContentValues values = new ContentValues();
        values.put("name", safe(name).trim());
        values.put("user_note", safe(userNote).trim());
        getWritableDatabase().update("calls", values, "id=?", new String[]{Long.toString(id)});
    }

    void ensureArchiveKeys() {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<Long> missing = new ArrayList<>();
        try (Cursor cursor = db.query("calls", new String[]{"id", "archive_key"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(1) == null || cursor.getString(1).isEmpty()) missing.add(cursor.getLong(0));
            }
        }
        for (long id : missing) {
            ContentValues values = new ContentValues();
            values.put("archive_key", UUID.randomUUID().toString());
            db.update("calls", values, "id=?", new String[]{Long.toString(id)});
        }
    }

    Set<String> restoreRecords(List<CallRecord> records) {
        SQLiteDatabase db = getWritableDatabase();
        HashSet<String> inserted = new HashSet<>();
        HashSet<String> archiveKeysInBackup = new HashSet<>();
        db.beginTransaction();
        try {
            for (CallRecord call : records) {
                String key = safe(call.archiveKey);
                if (key.isEmpty() || !archiveKeysInBackup.add(key)) {
                    throw new IllegalArgumentException("The backup contains an invalid or repeated record key.");
                }
                if (!archiveKeyExists(db, key)) {
                    if (db.insert("calls", null, values(call)) < 0) {
                        throw new IllegalStateException("A call entry could not be restored.");
                    }
                    inserted.add(key);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    boolean archiveKeyExists(String key) {
        return archiveKeyExists(getReadableDatabase(), key);
    }

    void delete(long id) {
        getWritableDatabase().delete("calls", "id=?", new String[]{Long.toString(id)});
    }

    CallRecord get(long id) {
        try (Cursor cursor = getReadableDatabase().query("calls", null, "id=?", new String[]{Long.toString(id)}, null, null, null)) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    List<CallRecord> search(String query) {
        return query(query, FILTER_ALL);
    }

    // Search text and one filter compose with AND.
    List<CallRecord> query(String text, String filter) {
        String normalised = text == null ? "" : text.trim();
        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        if (!normalised.isEmpty()) {
            where.append("(name LIKE ? OR number LIKE ? OR source LIKE ? OR caller_id LIKE ?"
                    + " OR location LIKE ? OR country_iso LIKE ? OR sim_account_id LIKE ?"
                    + " OR notes LIKE ? OR user_note LIKE ?)");
            String wildcard = "%" + normalised + "%";
            for (int i = 0; i < 9; i++) args.add(wildcard);
        }
        String filterClause = filterClause(filter, args);
        if (filterClause != null) {
            if (where.length() > 0) where.append(" AND ");
            where.append(filterClause);
        }
        String clause = scopeClause(args);
        if (clause != null) {
            if (where.length() > 0) where.append(" AND ");
            where.append(clause);
        }
        ArrayList<CallRecord> records = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("calls", null,
                where.length() == 0 ? null : where.toString(),
                args.isEmpty() ? null : args.toArray(new String[0]),
                null, null, "timestamp DESC, id DESC")) {
            while (cursor.moveToNext()) records.add(read(cursor));
        }
        return records;
    }

    private static String filterClause(String filter, java.util.List<String> args) {
        if (filter == null || FILTER_ALL.equals(filter)) return null;
        if (FILTER_STARRED.equals(filter)) return "starred=1";
        if (FILTER_SIM.equals(filter)) return "source='SIM' COLLATE NOCASE";
        if (FILTER_ONLINE.equals(filter)) return "source<>'SIM' COLLATE NOCASE";
        if (FILTER_INCOMING.equals(filter)) return "direction='Incoming'";
        if (FILTER_OUTGOING.equals(filter)) return "direction='Outgoing'";
        if (filter.startsWith(FILTER_SOURCE_PREFIX)) {
            args.add(filter.substring(FILTER_SOURCE_PREFIX.length()));
            return "source=? COLLATE NOCASE";
        }
        if (filter.startsWith(FILTER_APP_PREFIX)) {
            args.add("%" + filter.substring(FILTER_APP_PREFIX.length()) + "%");
            return "source LIKE ?";
        }
        return null;
    }

    // Summary figures for the entries in the current scope.
    Stats stats() {
        Stats stats = new Stats();
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> scopeArgs = new ArrayList<>();
        String scope = scopeClause(scopeArgs);
        String where = scope == null ? "" : " WHERE " + scope;
        String and = scope == null ? "" : " AND " + scope;
        String[] scopeParams = scopeArgs.isEmpty() ? null : scopeArgs.toArray(new String[0]);
        String sql = "SELECT COUNT(*), COALESCE(SUM(duration_seconds),0), COALESCE(SUM(starred),0),"
                + " COALESCE(SUM(CASE WHEN source='SIM' COLLATE NOCASE THEN 1 ELSE 0 END),0),"
                + " COALESCE(SUM(CASE WHEN direction='Incoming' THEN 1 ELSE 0 END),0),"
                + " COALESCE(SUM(CASE WHEN direction='Outgoing' THEN 1 ELSE 0 END),0),"
                + " COALESCE(SUM(CASE WHEN audio_path<>'' THEN 1 ELSE 0 END),0),"
                + " COALESCE(SUM(CASE WHEN public_uri<>'' THEN 1 ELSE 0 END),0),"
                + " COALESCE(MAX(timestamp),0) FROM calls" + where;
        try (Cursor cursor = db.rawQuery(sql, scopeParams)) {
            if (cursor.moveToFirst()) {
                stats.count = cursor.getInt(0);
                stats.totalSeconds = cursor.getLong(1);
                stats.starred = cursor.getInt(2);
                stats.sim = cursor.getInt(3);
                stats.online = stats.count - stats.sim;
                stats.incoming = cursor.getInt(4);
                stats.outgoing = cursor.getInt(5);
                stats.withAudio = cursor.getInt(6);
                stats.savedToPhone = cursor.getInt(7);
                stats.lastTimestamp = cursor.getLong(8);
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT source, COUNT(*) AS n FROM calls"
                + " WHERE source<>'SIM' COLLATE NOCASE" + and
                + " GROUP BY source COLLATE NOCASE ORDER BY n DESC", scopeParams)) {
            while (cursor.moveToNext()) stats.onlineSources.put(cursor.getString(0), cursor.getInt(1));
        }
        ArrayList<String> weekArgs = new ArrayList<>();
        weekArgs.add(Long.toString(CloudSync.weekStart(System.currentTimeMillis())));
        weekArgs.addAll(scopeArgs);
        try (Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM calls WHERE timestamp>=?" + and,
                weekArgs.toArray(new String[0]))) {
            if (cursor.moveToFirst()) stats.thisWeek = cursor.getInt(0);
        }
        try (Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM calls WHERE upload_state=1" + and, scopeParams)) {
            if (cursor.moveToFirst()) stats.pendingUpload = cursor.getInt(0);
        }
        return stats;
    }

    // Entries that have audio but no copy saved in public storage, oldest first.
    List<CallRecord> missingPhoneCopies() {
        ArrayList<CallRecord> records = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("calls", null,
                "audio_path<>'' AND public_uri=''", null, null, null, "timestamp ASC")) {
            while (cursor.moveToNext()) records.add(read(cursor));
        }
        return records;
    }

    private ContentValues values(CallRecord call) {
        ContentValues values = new ContentValues();
        values.put("name", safe(call.name));
        values.put("number", safe(call.number));
        values.put("source", safe(call.source));
        values.put("direction", safe(call.direction));
        values.put("timestamp", call.timestamp);
        values.put("duration_seconds", call.durationSeconds);
        values.put("caller_id", safe(call.callerId));
        values.put("location", safe(call.location));
        values.put("country_iso", safe(call.countryIso));
        values.put("sim_account_id", safe(call.simAccountId));
        values.put("notes", safe(call.notes));
        values.put("audio_path", safe(call.audioPath));
        values.put("archive_key", safe(call.archiveKey));
        values.put("starred", call.starred ? 1 : 0);
        values.put("user_note", safe(call.userNote));
        values.put("public_uri", safe(call.publicUri));
        values.put("owner_uid", safe(call.ownerUid));
        values.put("retain_from", call.retainFrom > 0 ? call.retainFrom : call.timestamp);
        values.put("upload_state", call.uploadState);
        values.put("unlocked", call.unlocked ? 1 : 0);
        return values;
    }

    private CallRecord read(Cursor cursor) {
        CallRecord call = new CallRecord();
        call.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        call.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        call.number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
        call.source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
        call.direction = cursor.getString(cursor.getColumnIndexOrThrow("direction"));
        call.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
        call.durationSeconds = cursor.getLong(cursor.getColumnIndexOrThrow("duration_seconds"));
        call.callerId = cursor.getString(cursor.getColumnIndexOrThrow("caller_id"));
        call.location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
        call.countryIso = cursor.getString(cursor.getColumnIndexOrThrow("country_iso"));
        call.simAccountId = cursor.getString(cursor.getColumnIndexOrThrow("sim_account_id"));
        call.notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
        call.audioPath = cursor.getString(cursor.getColumnIndexOrThrow("audio_path"));
        call.archiveKey = cursor.getString(cursor.getColumnIndexOrThrow("archive_key"));
        call.starred = cursor.getInt(cursor.getColumnIndexOrThrow("starred")) != 0;
        call.userNote = cursor.getString(cursor.getColumnIndexOrThrow("user_note"));
        call.publicUri = cursor.getString(cursor.getColumnIndexOrThrow("public_uri"));
        call.ownerUid = cursor.getString(cursor.getColumnIndexOrThrow("owner_uid"));
        call.retainFrom = cursor.getLong(cursor.getColumnIndexOrThrow("retain_from"));
        call.uploadState = cursor.getInt(cursor.getColumnIndexOrThrow("upload_state"));
        call.unlocked = cursor.getInt(cursor.getColumnIndexOrThrow("unlocked")) != 0;
        return call;
    }

    private boolean archiveKeyExists(SQLiteDatabase db, String key) {
        try (Cursor cursor = db.query("calls", new String[]{"id"}, "archive_key=?",
                new String[]{key}, null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    private void ensureArchiveKey(CallRecord call) {
        if (call.archiveKey == null || call.archiveKey.isEmpty()) {
            call.archiveKey = UUID.randomUUID().toString();
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    static final String FILTER_ALL = "all";
    // Prefixes followed by a source or app name.
    static final String FILTER_SOURCE_PREFIX = "source:";
    static final String FILTER_APP_PREFIX = "app:";
    static final String FILTER_STARRED = "starred";
    static final String FILTER_SIM = "sim";
    static final String FILTER_ONLINE = "online";
    static final String FILTER_INCOMING = "incoming";
    static final String FILTER_OUTGOING = "outgoing";

    static final class Stats {
        int count;
        int sim;
        int online;
        int starred;
        int incoming;
        int outgoing;
        int withAudio;
        int savedToPhone;
        int thisWeek;
        int pendingUpload;
        long totalSeconds;
        long lastTimestamp;
        final LinkedHashMap<String, Integer> onlineSources = new LinkedHashMap<>();
    }
}
