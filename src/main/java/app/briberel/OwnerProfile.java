package app.briberel;

import android.content.Context;

/** The owner's name shown while signed out and carried in backups. Skeleton: the backup issue fills it. */
final class OwnerProfile {
    private OwnerProfile() {}

    static String name(Context context) {
        return context.getString(R.string.profile_default);
    }

    static void restoreNameIfDefault(Context context, String name) {
    }
}
