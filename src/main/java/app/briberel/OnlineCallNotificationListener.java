package app.briberel;

import android.app.Notification;
import android.app.Person;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads messenger apps' call notifications as they are posted and removed and reports their
 * calls to OnlineCallRegistry. Other apps' notifications are not looked at.
 */
public final class OnlineCallNotificationListener extends NotificationListenerService {
    /** Package to the source name the call list shows. */
    private static final Map<String, String> APPS = new HashMap<>();

    static {
        APPS.put("com.viber.voip", "Viber");
        APPS.put("com.whatsapp", "WhatsApp");
        APPS.put("com.whatsapp.w4b", "WhatsApp");
        APPS.put("org.telegram.messenger", "Telegram");
        APPS.put("org.telegram.messenger.web", "Telegram");
        APPS.put("com.facebook.orca", "Messenger");
        APPS.put("com.facebook.mlite", "Messenger");
        APPS.put("org.thoughtcrime.securesms", "Signal");
        APPS.put("com.skype.raider", "Skype");
        APPS.put("com.google.android.apps.tachyon", "Google Meet");
        APPS.put("com.discord", "Discord");
        APPS.put("jp.naver.line.android", "LINE");
    }

    @Override public void onListenerConnected() {
        OnlineCallRegistry.setListenerConnected(true);
    }

    @Override public void onListenerDisconnected() {
        OnlineCallRegistry.setListenerConnected(false);
    }

    @Override public void onNotificationPosted(StatusBarNotification posted) {
        String app = APPS.get(posted.getPackageName());
        Notification notification = posted.getNotification();
        if (app == null || notification == null) return;
        Bundle extras = notification.extras;
        int callType = extras.getInt(Notification.EXTRA_CALL_TYPE, Notification.CallStyle.CALL_TYPE_UNKNOWN);
        // A call shows an ongoing notification of the call category (or the call style);
        // missed-call notifications are not ongoing.
        boolean call = Notification.CATEGORY_CALL.equals(notification.category)
                || callType != Notification.CallStyle.CALL_TYPE_UNKNOWN;
        if (!call || (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) return;
        // A ringing call has the incoming call type, or a full-screen screen to answer it on.
        if (callType == Notification.CallStyle.CALL_TYPE_INCOMING
                || (callType == Notification.CallStyle.CALL_TYPE_UNKNOWN && notification.fullScreenIntent != null)) {
            OnlineCallRegistry.callRinging(app);
            return;
        }
        String words = (text(extras, Notification.EXTRA_TITLE) + " "
                + text(extras, Notification.EXTRA_TEXT)).toLowerCase(Locale.ROOT);
        boolean video = extras.getBoolean(Notification.EXTRA_CALL_IS_VIDEO)
                || words.contains("video");
        OnlineCallRegistry.callStarted(posted.getKey(), app, caller(extras), video);
    }

    @Override public void onNotificationRemoved(StatusBarNotification removed) {
        if (APPS.containsKey(removed.getPackageName())) {
            OnlineCallRegistry.notificationRemoved(removed.getKey());
        }
    }

    /** The call style's person, else the title, which messengers set to the contact's name. */
    private static String caller(Bundle extras) {
        Object person = extras.get(Notification.EXTRA_CALL_PERSON);
        if (person instanceof Person && ((Person) person).getName() != null) {
            return ((Person) person).getName().toString().trim();
        }
        return text(extras, Notification.EXTRA_TITLE).trim();
    }

    private static String text(Bundle extras, String key) {
        CharSequence value = extras.getCharSequence(key);
        return value == null ? "" : value.toString();
    }
}
