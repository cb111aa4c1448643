// Stand-in for the OneSignal push SDK: what the notification-opened handler receives.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult {

    public OSNotification notification = new OSNotification();
    public OSNotificationAction action = new OSNotificationAction();

    public static class OSNotification {
        public OSNotificationPayload payload = new OSNotificationPayload();
    }

    public static class OSNotificationPayload {
        public JSONObject additionalData;
    }
}
