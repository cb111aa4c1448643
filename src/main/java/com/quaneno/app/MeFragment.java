/*
 * Profile tab that shows the signed-in user's name, username, balance and match statistics, first
 * from values cached in preferences and then refreshed from the server. onCreateView binds the
 * views, fills them from the cache and wires each card to a screen or an action. onResume starts a
 * background task that fetches the summary, writes it back to the same preferences and updates the
 * text views. The fragment and the task share the string fields and the preferences object, so the
 * task relies on onCreateView having already run. Logging out clears the whole preferences file
 * and returns to the first screen.
 */
package com.quaneno.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends Fragment {
    TextView myusername, myemail, myname, myBalance, myMatchesNumber,
            myKills, myAmountWon, appVersion;
    CardView referEarn, myProfile, myWallet, myStatistics,
            topPlayers, importantUpdates, aboutUs, rateapp, shareApp, logOut, customerSupport;
    ImageView profileImage;
    LinearLayout matchesPlayedLayout, totalKillsLayout, amountWonLayout;
    SharedPreferences sharedPreferences;
    /**
     * Strings cached in the "tempData" preferences file. Each is null when its key is missing.
     */
    String username, token, email, name, balance, matches_played, total_kills, total_amount_won, versionName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_me, container, false);

        myname = v.findViewById(R.id.name);
        myusername = v.findViewById(R.id.myusername);
        myBalance = v.findViewById(R.id.myBalance);
        myMatchesNumber = v.findViewById(R.id.matchesPlayed);
        myKills = v.findViewById(R.id.myKills);
        myAmountWon = v.findViewById(R.id.amountWon);
        referEarn = v.findViewById(R.id.referCard);
        myProfile = v.findViewById(R.id.profileCard);
        myWallet = v.findViewById(R.id.myWalletCard);
        myStatistics = v.findViewById(R.id.statsCard);
        topPlayers = v.findViewById(R.id.topPlayersCard);
        importantUpdates = v.findViewById(R.id.impUpdates);
        aboutUs = v.findViewById(R.id.aboutUsCard);
        shareApp = v.findViewById(R.id.shareCard);
        logOut = v.findViewById(R.id.logOutCard);
        appVersion = v.findViewById(R.id.appVersion);
        customerSupport = v.findViewById(R.id.customerSupportCard);
        matchesPlayedLayout = v.findViewById(R.id.matchesPlayedLL);
        totalKillsLayout = v.findViewById(R.id.totalKillsLL);
        amountWonLayout = v.findViewById(R.id.amountWonLL);
        profileImage = v.findViewById(R.id.profileImage);

        // Uses the same file and keys as other screens. The null defaults reach setText, which
        // shows an empty view for null.
        sharedPreferences = getActivity().getSharedPreferences("tempData", Context.MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);
        email = sharedPreferences.getString("email", null);
        name = sharedPreferences.getString("name", null);
        balance = sharedPreferences.getString("balance", null);
        matches_played = sharedPreferences.getString("matches_played", null);
        total_kills = sharedPreferences.getString("total_kills", null);
        total_amount_won = sharedPreferences.getString("total_amount_won", null);

        // Cached values are shown at once, so the screen is not blank while the refresh started in
        // onResume runs.
        myname.setText(name);
        myusername.setText(username);
        myBalance.setText(balance);
        myMatchesNumber.setText(matches_played);
        myAmountWon.setText(total_amount_won);
        myKills.setText(total_kills);

        // The matches, kills and amount-won panels all open the same stats screen as the
        // statistics card.
        matchesPlayedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyStats.class);
                startActivity(intent);
            }
        });

        totalKillsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyStats.class);
                startActivity(intent);
            }
        });

        amountWonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyStats.class);
                startActivity(intent);
            }
        });

        referEarn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReferNEarn.class);
                startActivity(intent);
            }
        });

        myProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditProfile.class);
                startActivity(intent);
            }
        });

        myWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyWallet.class);
                startActivity(intent);
            }
        });

        myStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyStats.class);
                startActivity(intent);
            }
        });

        topPlayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TopPlayers.class);
                startActivity(intent);
            }
        });

        importantUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Notifications.class);
                startActivity(intent);
            }
        });

        aboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the about page in a custom tab, not in a new activity of this app.
                CustomTabs.openTab(getActivity(), "https://arena.example/about-us.php");
            }
        });

        customerSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Support opens as a web page in a custom tab, the same way as the about page.
                CustomTabs.openTab(getActivity(), "https://m.me/ExampleArena");
            }
        });

        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain-text share intent. The chooser lists the apps that handle ACTION_SEND, and
                // the subject and body come from string resources.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String shareContent = getString(R.string.shareContent);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareSub));
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                startActivity(Intent.createChooser(shareIntent, "Share using"));
            }
        });

        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every key in the file, not only the token, so the cached name and stats
                // go as well. apply writes the change in the background.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.apply();
                // The host activity is finished before FirstScreen starts, so going back from the
                // first screen does not return here. getActivity can still be used within the same
                // click.
                getActivity().finish();
                android.widget.Toast.makeText(getActivity(), "Logged Out Successfully!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getActivity(), FirstScreen.class);
                startActivity(intent);
            }
        });

        try {
            // Reads the installed package's version name for the label below.
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersion.setText("App Version: v" + versionName);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another screen refreshes the figures. name is
        // not part of the server refresh, so it is read again from preferences here to pick up a
        // value saved elsewhere.
        new ExtractUserSummary().execute();
        name = sharedPreferences.getString("name", null);
        myname.setText(name);
    }

    /*------------------- CLASS TO EXTRACT USER DETAILS ---------------------*/
    public class ExtractUserSummary extends AsyncTask<Void, Void, Void> {
        String result;
        String url = "https://arena.example/8x-head-shot/police-vest.php";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler serviceHandler = new ServiceHandler();
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("username", username);
            hashMap.put("token", token);
            result = serviceHandler.getData(url, hashMap);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Balance and amount won get a leading space, and these spaced strings are what
                // get cached. The first display from preferences therefore matches the refreshed
                // one.
                balance = " " + jsonObject.getString("balance");
                matches_played = jsonObject.getString("matches_played");
                // The server key is "totalkills", but the value is cached under "total_kills", the
                // key onCreateView reads.
                total_kills = jsonObject.getString("totalkills");
                total_amount_won = " " + jsonObject.getString("amount_won");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread. It caches the fetched values first and then updates the
            // views, so the next onCreateView shows the same figures.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("balance", balance);
            editor.putString("matches_played", matches_played);
            editor.putString("total_kills", total_kills);
            editor.putString("total_amount_won", total_amount_won);
            editor.apply();

            myBalance.setText(balance);
            myMatchesNumber.setText(matches_played);
            myAmountWon.setText(total_amount_won);
            myKills.setText(total_kills);
        }
    }
}
