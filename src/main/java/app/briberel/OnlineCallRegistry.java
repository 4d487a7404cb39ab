package app.briberel;

/** Hands online calls from the notification listener to the recorder. Skeleton: the recording issue fills it. */
final class OnlineCallRegistry {
    private OnlineCallRegistry() {}

    static boolean isListenerConnected() {
        return false;
    }
}
