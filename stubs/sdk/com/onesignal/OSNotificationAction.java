// Stand-in for the OneSignal push SDK: how a notification was opened (plain tap or one of its buttons).
package com.onesignal;

public class OSNotificationAction {

    public enum ActionType { Opened, ActionTaken }

    public ActionType type;
    public String actionID;
}
