/*
 * Shows one game's matches as swipeable tabs, driven by the game_name and game_title intent
 * extras. The bid2win game gets Live and Results tabs. Every other name gets Ongoing, Upcoming and
 * Results tabs, each built with that game name, and opens on Upcoming. An optional result_screen
 * extra of "yes" opens the bid2win screen on Results.
 */
package com.quaneno.app;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class IndividualGameMatches extends AppCompatActivity {

    String gameName;
    String gameTitle;
    String showResult = "no";
    private TabAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_game_matches);

        // game_name must be present, because it is compared with equals below.
        gameName = getIntent().getStringExtra("game_name");
        gameTitle = getIntent().getStringExtra("game_title");
        // Without the extra, showResult keeps "no" and bid2win opens on its first tab.
        if (getIntent().hasExtra("result_screen")){
            showResult = getIntent().getStringExtra("result_screen");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(gameTitle);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextAppearance(IndividualGameMatches.this, R.style.FontLato);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        adapter = new TabAdapter(getSupportFragmentManager());

        if (gameName.equals("bid2win")) {
            adapter.addFragment(new Bid2WinFragment(), "Live");

            adapter.addFragment(new BidResultList(), "Results");

            viewPager.setAdapter(adapter);
            // setupWithViewPager creates the tabs from the adapter's titles, so getTabAt can only
            // be used after this call.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.getTabAt(0).setIcon(R.drawable.game_remote);
            tabLayout.getTabAt(1).setIcon(R.drawable.ic_result);
            if(showResult.equals("yes")) {
                tabLayout.getTabAt(1).select();
            }
        }
        else {

            adapter.addFragment(new OngoingFragment(gameName), "Ongoing");

            adapter.addFragment(new PlayFragment(gameName), "Upcoming");

            adapter.addFragment(new ResultFragment(gameName), "Results");

            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.getTabAt(0).setIcon(R.drawable.ongoing_white);
            tabLayout.getTabAt(1).setIcon(R.drawable.game_remote);
            tabLayout.getTabAt(2).setIcon(R.drawable.ic_result);
            // Index 1 is Upcoming, so other games always start there, whatever result_screen says.
            tabLayout.getTabAt(1).select();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {

        // The toolbar up arrow acts exactly like the back button.
        onBackPressed();
        return true;
    }
}
