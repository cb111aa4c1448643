// Stand-in for the OneSignal push SDK: keeps the notification-opened handler, hands it a tapped notification, and gives this install's id.
package com.onesignal;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {

    /**
     * A new id each process start, unlike OneSignal, which keeps one player id per install and
     * gives null until registered.
     */
    private static final String USER_ID = UUID.randomUUID().toString();
    private static NotificationOpenedHandler openedHandler;

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static void setNotificationOpenedHandler(NotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    // What the push service does when the user taps a notification (actionId null) or one of its buttons.
    public static void openNotification(JSONObject additionalData, String actionId) {
        if (openedHandler == null) {
            return;
        }
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification.payload.additionalData = additionalData;
        result.action.type = actionId == null ? OSNotificationAction.ActionType.Opened : OSNotificationAction.ActionType.ActionTaken;
        result.action.actionID = actionId;
        openedHandler.notificationOpened(result);
    }

    public static PermissionSubscriptionState getPermissionSubscriptionState() {
        return new PermissionSubscriptionState();
    }

    public static class PermissionSubscriptionState {
        public SubscriptionStatus getSubscriptionStatus() {
            return new SubscriptionStatus();
        }
    }

    public static class SubscriptionStatus {
        public String getUserId() {
            return USER_ID;
        }
    }
}
