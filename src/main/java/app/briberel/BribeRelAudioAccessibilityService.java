package app.briberel;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service the user turns on for call-audio access. Android lets an app whose
 * accessibility service is on keep the microphone from the background while a call runs; the
 * service reads no screen content. The system binds it again after a restart of the phone, so it
 * brings back automatic recording that the owner left on.
 */
public final class BribeRelAudioAccessibilityService extends AccessibilityService {
    private static final String TAG = "BribeRelAccess";

    @Override protected void onServiceConnected() {
        if (AutoCallRecordingService.isEnabled(this) && !AutoCallRecordingService.isMonitoring()) {
            try {
                AutoCallRecordingService.enable(this);
            } catch (RuntimeException error) {
                Log.w(TAG, "Automatic recording could not be resumed.", error);
            }
        }
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override public void onInterrupt() {
    }
}
