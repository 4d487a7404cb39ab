package app.briberel;

import android.content.Context;
import android.content.SharedPreferences;

/** The owner's name shown while signed out and carried in backups. */
final class OwnerProfile {
    private static final String PREFS = "briberel_profile";
    private static final String KEY_NAME = "name";

    private OwnerProfile() {}

    static String name(Context context) {
        String name = prefs(context).getString(KEY_NAME, "");
        // Nothing stored reads as the default in the current language, not a frozen copy of it.
        return name.isEmpty() ? context.getString(R.string.profile_default) : name;
    }

    /** A restored backup brings its owner's name back, unless this phone already has one. */
    static void restoreNameIfDefault(Context context, String name) {
        if (name == null || name.trim().isEmpty()) return;
        if (!prefs(context).getString(KEY_NAME, "").isEmpty()) return;
        // A backup made while the name was still the default carries only the default text.
        if (name.trim().equals(context.getString(R.string.profile_default))) return;
        prefs(context).edit().putString(KEY_NAME, name.trim()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
