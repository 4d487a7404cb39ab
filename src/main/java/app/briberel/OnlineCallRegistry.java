package app.briberel;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands online calls from the notification listener to the recorder. A messenger shows one
 * notification while a call rings and one (a new one, or the same one updated) while it is in
 * progress; the registry turns them into one start and one end per call, incoming when it rang
 * first. Main thread only.
 */
final class OnlineCallRegistry {
    /** An app's call that goes on within this time after ringing counts as incoming. */
    private static final long RING_MEMORY_MS = 60_000;

    private static volatile boolean listenerConnected;
    /** Notification key to app, for calls in progress. */
    private static final Map<String, String> active = new HashMap<>();
    /** App to when a call of it last rang. */
    private static final Map<String, Long> rangAt = new HashMap<>();

    private OnlineCallRegistry() {}

    static boolean isListenerConnected() {
        return listenerConnected;
    }

    static void setListenerConnected(boolean connected) {
        listenerConnected = connected;
        if (connected) return;
        // An unbound listener hears no removals: end the calls it reported.
        for (String app : active.values()) AutoCallRecordingService.onlineCallEnded(app);
        active.clear();
    }

    static void callRinging(String app) {
        rangAt.put(app, System.currentTimeMillis());
    }

    static void callStarted(String key, String app, String caller, boolean video) {
        // Messengers update the notification of a call in progress (its timer, mute state).
        if (active.put(key, app) != null) return;
        Long rang = rangAt.remove(app);
        boolean incoming = rang != null && System.currentTimeMillis() - rang < RING_MEMORY_MS;
        AutoCallRecordingService.onlineCallStarted(app, caller, incoming, video);
    }

    static void notificationRemoved(String key) {
        String app = active.remove(key);
        if (app != null) AutoCallRecordingService.onlineCallEnded(app);
    }
}
