/*
 * Runs at startup to fetch a remote JSON config and decide where the app goes next. The background
 * step copies every config field into instance fields. onPostExecute stores the payment gateway
 * and games list in the "tempData" preferences that other screens read. It then compares the
 * server's latest version with the built-in currentVersion to open the update screen, the home
 * screen or an error screen. checkAppUpdate is the entry point, and its Context must be an
 * Activity for the home branch, which finishes it.
 */
package com.quaneno.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class AppUpdater {

    private String everythingFine, forceUpdate, updateURL, latestVersion, updateInfo, updatedOn, latestVersionName, paymentGateway, gamesList, playstore;

    SharedPreferences sp;

    /**
     * Version number of this build. The server's "latest_version" is parsed as an int and compared
     * against it.
     */
    int currentVersion = 15;

    public void checkAppUpdate(Context context) {
        new AppUpdateDetails(context).execute();
    }

    /**
     * Stays 1 when latest_version is empty, so the home branch is taken unless currentVersion is
     * below 1.
     */
    int latestVersionInt = 1;

    @SuppressLint("StaticFieldLeak")
    public class AppUpdateDetails extends AsyncTask<Void, Void, Void> {

        String result;
        /**
         * The config request sends no parameters.
         */
        String url = "https://app-backend.example/app_update.json";

        Context context;

        public AppUpdateDetails(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> param = new HashMap<>();
            result = sh.getData(url, param);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // All ten keys are required. Fields read before a missing key keep their values,
                // and the ones after it stay null.
                everythingFine = jsonObject.getString("everything_fine");
                forceUpdate = jsonObject.getString("force_update");
                updateURL = jsonObject.getString("update_url");
                latestVersion = jsonObject.getString("latest_version");
                updateInfo = jsonObject.getString("update_info");
                updatedOn = jsonObject.getString("update_date");
                latestVersionName = jsonObject.getString("latest_version_name");
                paymentGateway = jsonObject.getString("payment_gateway");
                playstore = jsonObject.getString("playstore");
                gamesList = jsonObject.getString("list_games");

            } catch (JSONException e) {
                e.printStackTrace();
                // A config that cannot be read routes to SomethingWentWrong below.
                everythingFine = "0";
                latestVersion = "";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Example: "16" parses to 16, which beats 15, so the update screen opens. "15", or the
            // empty string set by the catch block, leads home or to the error screen.
            if (!latestVersion.isEmpty()) {
                latestVersionInt = Integer.parseInt(latestVersion);
            }

            sp = context.getSharedPreferences("tempData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // These are written before any branching, even after a failed parse. If parsing
            // stopped before "payment_gateway", a null is written here, which clears the key, so
            // AddMoneyTab1 falls back to "paytm".
            editor.putString("paymentGateway", paymentGateway);
            editor.putString("list_games", gamesList);
            editor.apply();

            if (everythingFine.equals("1")) {
                if (latestVersionInt > currentVersion) {
                    // A forced update clears the task so the user cannot return to the app. A
                    // normal update keeps the back stack and the current activity. Any
                    // force_update value other than "true" or "false" opens nothing.
                    if (forceUpdate.equals("true")) {
                        Intent forceUpdateIntent = new Intent(context, UpdateApp.class);
                        forceUpdateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        forceUpdateIntent.putExtra("forceUpdate", forceUpdate);
                        forceUpdateIntent.putExtra("whatsNew", updateInfo);
                        forceUpdateIntent.putExtra("updateDate", updatedOn);
                        forceUpdateIntent.putExtra("latestVersionName", latestVersionName);
                        forceUpdateIntent.putExtra("updateURL", updateURL);
                        forceUpdateIntent.putExtra("playstore", playstore);
                        context.startActivity(forceUpdateIntent);
                    } else if (forceUpdate.equals("false")) {
                        Intent normalUpdate = new Intent(context, UpdateApp.class);
                        normalUpdate.putExtra("forceUpdate", "false");
                        normalUpdate.putExtra("whatsNew", updateInfo);
                        normalUpdate.putExtra("updateDate", updatedOn);
                        normalUpdate.putExtra("latestVersionName", latestVersionName);
                        normalUpdate.putExtra("updateURL", updateURL);
                        normalUpdate.putExtra("playstore", playstore);
                        context.startActivity(normalUpdate);
                    }
                } else {
                    // Only this branch finishes the launching activity, which is why context is
                    // cast to Activity here.
                    Intent home = new Intent(context, HomeScreen.class);
                    home.putExtra("list_games", gamesList);
                    context.startActivity(home);
                    ((Activity) context).finish();
                }
            } else if (everythingFine.equals("0")) {
                // The error screen replaces the whole task. An everything_fine value other than
                // "1" or "0" leaves the current screen as it is.
                Intent sww = new Intent(context, SomethingWentWrong.class);
                sww.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(sww);
            }
        }
    }
}
