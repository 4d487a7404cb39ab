package app.briberel;

import android.content.Context;
import android.content.Intent;
import java.util.function.Consumer;

/** Backups to Google Drive. Skeleton: the backup issue fills it. */
final class DriveBackup {
    private DriveBackup() {}

    static boolean isConnected(Context context) {
        return false;
    }

    static void connect(MainActivity activity, Consumer<String> callback) {
    }

    static boolean handleResult(MainActivity activity, Intent data) {
        return false;
    }
}
