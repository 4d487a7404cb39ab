package app.briberel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Records SIM and online calls in the background. Skeleton: the recording issue gives it its work. */
final class AutoCallRecordingService extends Service {
    static void enable(Context context) {
    }

    static void disable(Context context) {
    }

    static boolean isEnabled(Context context) {
        return false;
    }

    static boolean isMonitoring() {
        return false;
    }

    static boolean isRecording() {
        return false;
    }

    static String activeCaptureSource() {
        return "";
    }

    static long activeCaptureSince() {
        return 0;
    }

    static String activeCaptureCaller() {
        return "";
    }

    static String lastStatus() {
        return "";
    }

    static boolean lastStatusIsRinging() {
        return false;
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
