/*
 * As the Application subclass, its onCreate runs before any activity of the process, so the
 * OneSignal opened-notification handler is in place whichever screen launches first.
 */
package com.quaneno.app;

import android.app.Application;

import com.onesignal.OneSignal;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Taps on push notifications are routed by MyNotificationHandler.
        OneSignal.setNotificationOpenedHandler(new MyNotificationHandler(this));
    }
}
