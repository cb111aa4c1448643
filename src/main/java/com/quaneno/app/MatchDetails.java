/*
 * Loads a single match through MatchListFragment.loadMatches and shows it with the same holder the
 * list uses, plus the match notes. ExtractMatchDetails shows a progress bar, fetches on a
 * background thread, then switches between the details layout and the no-match layout.
 */
package com.quaneno.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * One match, by the "match_id" extra, with the actions its status allows. Row binding and actions
 * are MatchListFragment's. Reloads in onResume, so a join shows when coming back.
 */
public class MatchDetails extends AppCompatActivity {

    /**
     * matchID and matchStatus come from the launching intent, and matchStatus may be null;
     * username and token come from the tempData preferences.
     */
    String matchID, matchStatus, username, token;
    SharedPreferences sharedPreferences;
    MatchListFragment.ListViewHolder matchViews;
    TextView notesText;
    LinearLayout detailsLL, noMatchLL;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Match Details");
        toolbar.setTitleTextAppearance(this, R.style.FontLato);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        sharedPreferences = getSharedPreferences("tempData", Context.MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);

        matchID = getIntent().getStringExtra("match_id");
        matchStatus = getIntent().getStringExtra("matchStatus");

        // The holder looks up its views under this layout's mainCard, so bind can fill it here
        // just as it fills a list row.
        matchViews = new MatchListFragment.ListViewHolder(findViewById(R.id.mainCard));
        notesText = findViewById(R.id.notesText);
        detailsLL = findViewById(R.id.detailsLL);
        noMatchLL = findViewById(R.id.noMatchLL);
        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new ExtractMatchDetails().execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    public class ExtractMatchDetails extends AsyncTask<Void, Void, List<MatchPojo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<MatchPojo> doInBackground(Void... voids) {
            // Sends match_id in place of the list's game_name and status.
            HashMap<String, String> param = new HashMap<>();
            param.put("username", username);
            param.put("token", token);
            param.put("match_id", matchID);
            return MatchListFragment.loadMatches(param);
        }

        @Override
        protected void onPostExecute(List<MatchPojo> matches) {
            super.onPostExecute(matches);
            progressBar.setVisibility(View.GONE);
            // An empty list also covers a refused or unreadable answer, since loadMatches returns
            // an empty list then.
            if (matches.size() == 0) {
                detailsLL.setVisibility(View.GONE);
                noMatchLL.setVisibility(View.VISIBLE);
                return;
            }
            // Only the first match is used if the answer holds more than one.
            MatchPojo m = matches.get(0);
            // A notification may carry no status; the match's own one is used then.
            String status = matchStatus != null ? matchStatus : m.getMatchStatus();
            // bind also sets the button listeners, so the actions here are the list's own.
            matchViews.bind(MatchDetails.this, m, status, username, token);
            notesText.setText(m.getNotes());
            noMatchLL.setVisibility(View.GONE);
            detailsLL.setVisibility(View.VISIBLE);
        }
    }
}
