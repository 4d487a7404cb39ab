package app.briberel;

import android.service.notification.NotificationListenerService;

/** Reads messenger apps' call notifications. Skeleton: the recording issue fills it. */
public final class OnlineCallNotificationListener extends NotificationListenerService {
}
