/*
 * Decides which screen opens when the user taps a OneSignal push notification. notificationOpened
 * reads whether the app holds user data and copies the type, URL, match ID and match status from
 * the notification's extra data into fields. startApp then picks an activity from those fields and
 * starts it from the Application context. Users without stored data go to FirstScreen whatever the
 * type. Everyone else goes to the screen named by type, with HomeScreen for a missing, "normal" or
 * unknown type.
 */
package com.quaneno.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class MyNotificationHandler implements OneSignal.NotificationOpenedHandler {
    /**
     * Shared by notificationOpened and startApp, which must run in that order; they hold the
     * values of the most recently opened notification.
     */
    String type = null, url = null, matchID = null, matchStatus = null;
    SharedPreferences sharedPreferences;
    /**
     * Comes from getBoolean, so it is never null; it is false when the key was never written.
     */
    Boolean userTempData;
    private Application application;


    public MyNotificationHandler(Application application) {
        this.application = application;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {

        sharedPreferences = application.getSharedPreferences("tempData", Context.MODE_PRIVATE);
        userTempData = sharedPreferences.getBoolean("isDataAvailable", false);

        // Reset first, so a notification without data is a "normal" one whatever came before.
        type = url = matchID = matchStatus = null;
        JSONObject data = result.notification.payload.additionalData;

        if (data != null) {

            // optString with a null fallback gives null for a missing key, so a payload without
            // "type" is treated as a normal notification.
            type = data.optString("type", null);
            url = data.optString("webview_url", null);
            matchID = data.optString("match_id", null);
            matchStatus = data.optString("match_status", null);

        }

        // A tapped action button is only logged; the route chosen below is the same as for a tap
        // on the notification body.
        if (result.action.type == OSNotificationAction.ActionType.ActionTaken) {
            Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);
        }

        startApp();
    }

    // Opens the screen that matches the notification's "type" value
    private void startApp() {

        // Checked before type, so a user without stored data lands on FirstScreen, and CLEAR_TASK
        // drops any screens already open.
        if (userTempData.equals(false)) {
            Intent intent = new Intent(application, FirstScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            application.startActivity(intent);
        } else if (type == null || type.equals("normal")) {
            // NEW_TASK is needed to start an activity from a non-activity context.
            // REORDER_TO_FRONT brings an existing instance of the screen forward instead of
            // stacking another.
            Intent intent = new Intent(application, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            application.startActivity(intent);
        } else if (type.equals("webview")) {
            Intent intent = new Intent(application, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("openWebView", true);
            // url is null when the data has no webview_url.
            intent.putExtra("url", url);
            application.startActivity(intent);
        } else if (type.equals("wallet_txn")) {
            Intent intent = new Intent(application, Transactions.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            application.startActivity(intent);
        } else if (type.equals("match_details")) {
            Intent intent = new Intent(application, MatchDetails.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Extra names differ by screen: match_id and matchStatus here, matchID for the result
            // screen and bid_id for bid details, all filled from the same match_id value.
            intent.putExtra("match_id", matchID);
            intent.putExtra("matchStatus", matchStatus);
            application.startActivity(intent);
        } else if (type.equals("match_result")) {
            Intent intent = new Intent(application, MatchResult.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("matchID", matchID);
            application.startActivity(intent);
        } else if (type.equals("pubgmobile")) {
            Intent intent = new Intent(application, IndividualGameMatches.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The type string itself is passed as the game name, paired with a fixed display
            // title.
            intent.putExtra("game_name", type);
            intent.putExtra("game_title", "PUBG Mobile");
            application.startActivity(intent);
        } else if (type.equals("bid2win")) {
            //bid2win
            Intent intent = new Intent(application, IndividualGameMatches.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("game_name", type);
            intent.putExtra("game_title", "Bid & Win");
            application.startActivity(intent);
        } else if (type.equals("bid2win_details")) {
            Intent intent = new Intent(application, BidDetails.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("bid_id", matchID);
            application.startActivity(intent);
        } else if (type.equals("bid2win_result")) {
            Intent intent = new Intent(application, IndividualGameMatches.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Opens the same list as "bid2win", with result_screen set to "yes".
            intent.putExtra("game_name", "bid2win");
            intent.putExtra("game_title", "Bid & Win");
            intent.putExtra("result_screen", "yes");
            application.startActivity(intent);
        } else {
            // Any type not matched above falls back to the home screen, the same as a normal
            // notification.
            Intent intent = new Intent(application, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            application.startActivity(intent);
        }
    }
}
