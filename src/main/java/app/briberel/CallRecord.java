/*
 * Mutable data for one call and its recording, with defaults that keep every string non-null until
 * assigned and helpers that classify the call and choose a display title.
 */
package app.briberel;

import android.content.Context;

final class CallRecord {
    /**
     * Values for uploadState.
     */
    static final int UPLOAD_NONE = 0;
    static final int UPLOAD_PENDING = 1;
    static final int UPLOAD_DONE = 2;

    long id;
    String name = "";
    String number = "";
    /**
     * Any source other than "SIM", ignoring case, counts as online.
     */
    String source = "SIM";
    String direction = "Incoming";
    long timestamp = System.currentTimeMillis();
    long durationSeconds = 0;
    String callerId = "";
    String location = "";
    String countryIso = "";
    String simAccountId = "";
    String notes = "";
    String audioPath = "";
    String archiveKey = "";
    boolean starred = false;
    String userNote = "";
    String publicUri = "";
    String ownerUid = "";
    /**
     * Set from timestamp at construction because timestamp's initializer runs first; later changes
     * to timestamp do not update it.
     */
    long retainFrom = timestamp;
    int uploadState = UPLOAD_NONE;
    boolean unlocked = false;

    boolean isOnline() {
        return source != null && !"SIM".equalsIgnoreCase(source);
    }

    /**
     * Falls back from trimmed name to trimmed number, then to a source-based or unknown label; the
     * Context overload follows the same order with localized fallbacks.
     */
    String displayName() {
        if (name != null && !name.trim().isEmpty()) return name.trim();
        if (number != null && !number.trim().isEmpty()) return number.trim();
        return isOnline() ? source + " call" : "Unknown caller";
    }

    String displayName(Context context) {
        if (name != null && !name.trim().isEmpty()) return name.trim();
        if (number != null && !number.trim().isEmpty()) return number.trim();
        return isOnline()
                ? Ui.callTitle(context, source)
                : context.getString(R.string.unknown_caller);
    }
}
