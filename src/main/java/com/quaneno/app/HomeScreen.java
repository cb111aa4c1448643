/*
 * Hosts the main bottom-navigation screen and swaps one fragment into main_container for each tab.
 * onCreate reads the username, payment gateway and list_games values from the tempData
 * preferences. It opens a custom tab when the launching intent asks for one, then places the
 * initial play-tab fragment. list_games decides whether the play tab shows ListGamesFragment or a
 * PlayFragment fixed to "pubgmobile". A NoInternetDialog is built in onCreate and torn down in
 * onDestroy, and back presses send the task to the background instead of closing the screen.
 */
package com.quaneno.app;

import am.appwise.components.ni.NoInternetDialog;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

public class HomeScreen extends AppCompatActivity {
    BottomNavigationView bottomNavigationView;
    private FirebaseAnalytics mFirebaseAnalytics;

    SharedPreferences sp;
    String username;
    boolean networkAvailable;

    NoInternetDialog noInternetDialog;

    /**
     * listGames is read in onCreate from the list_games pref that AppUpdater saves before
     * routing ("true" when absent); "true" makes the play tab ListGamesFragment, else PlayFragment.
     */
    String paymentGateway = "";
    String listGames = "true";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        sp = getSharedPreferences("tempData", MODE_PRIVATE);
        // The greeting text stands in when no username has been stored.
        username = sp.getString("username", "Hello there!");

        paymentGateway = sp.getString("paymentGateway", "xyz");
        listGames = sp.getString("list_games", "true");

        KonfettiView konfettiView = findViewById(R.id.viewKonfetti);
        konfettiView
                .build()
                .addColors(Color.parseColor("#9400D3"), Color.parseColor("#4B0082"), Color.parseColor("#0000FF"), Color.parseColor("#00FF00"), Color.parseColor("#FFFF00"), Color.parseColor("#FF7F00"), Color.parseColor("#FF0000"))
                .setDirection(0.0, 359.0)
                .setSpeed(10f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(new Size(12, 5f))
                .setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f)
                .streamFor(150, 5000L);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Launching intents may carry openWebView=true plus a url, and that page opens in a custom
        // tab on top of this screen before the tabs are set up.
        if(getIntent().getBooleanExtra("openWebView", false)){
            String url = getIntent().getStringExtra("url");
            CustomTabs.openTab(HomeScreen.this, url);
        }


        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        // The listener is not attached yet, so this selection creates no fragment; the initial
        // fragment is placed separately at the end of onCreate.
        bottomNavigationView.setSelectedItemId(R.id.play_id);// for main screen - play - all
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment selectedFragment= null;
                // The play, ongoing and result tabs all pass the fixed game key "pubgmobile"; only
                // the play tab varies, following listGames.
                switch(item.getItemId()){
                    case R.id.play_id:

                        if(listGames.equals("true")) {
                            selectedFragment = new ListGamesFragment();
                        }else{
                            selectedFragment = new PlayFragment("pubgmobile");
                        }
                        break;
                    case R.id.ongoing_id:
                        selectedFragment = new OngoingFragment("pubgmobile");
                        break;
                    case R.id.result_id:
                        selectedFragment = new ResultFragment("pubgmobile");
                        break;
                    case R.id.me_id:
                        selectedFragment = new MeFragment();
                        break;
                    case R.id.earn_id:
                        selectedFragment = new EarnFragment();
                        break;
                }
                // Every tap builds a fresh fragment instance and replaces the current one without
                // adding to the back stack, so tab switches never add back-stack entries.
                getSupportFragmentManager().beginTransaction().replace(R.id.main_container, selectedFragment).commit();
                // Returning true lets the navigation view mark the tapped item as selected.
                return true;
            }
        });

        // Mirrors the play-tab choice in the listener, so the first screen matches what tapping
        // Play would show.
        if(listGames.equals("true")){
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new ListGamesFragment()).commit();
        }
        else{
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new PlayFragment("pubgmobile")).commit();
        }
        // Built last in onCreate; onDestroy relies on this field being set.
        noInternetDialog = new NoInternetDialog.Builder(this).build();
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down the dialog built at the end of onCreate.
        noInternetDialog.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Without a fragment to pop, the parent call would finish the home screen.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        }
        // The task goes behind other apps rather than finishing, so this activity stays alive for
        // the next return.
        moveTaskToBack(true);
    }
}
