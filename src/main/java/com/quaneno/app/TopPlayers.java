/*
 * Shows a ranked list of players with their winnings. onCreate reads the session username and
 * token from the "tempData" preferences, prepares the RecyclerView and starts TopPlayersList.
 * TopPlayersList passes the session to ServiceHandler.getData and parses the returned JSON array
 * into TopPlayersPojo rows appended to the activity's topPlayers list. It then attaches a
 * CustomList adapter over that same list. Rows are formatted as they are bound: the top three in
 * bold, every amount prefixed with the rupee sign.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopPlayers extends AppCompatActivity {

    String username, token;
    SharedPreferences sharedPreferences;
    RecyclerView recyclerView;
    CustomList customList;
    /**
     * Filled only by TopPlayersList.doInBackground; the adapter is built afterwards in
     * onPostExecute, so the list is not yet displayed while the background thread writes to it.
     */
    List<TopPlayersPojo> topPlayers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_players);

        recyclerView = findViewById(R.id.topPlayersListRecyclerView);

        sharedPreferences = getSharedPreferences("tempData", MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);

        topPlayers = new ArrayList<>();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Top Players");
        toolbar.setTitleTextAppearance(this, R.style.FontLato);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The RecyclerView's own size does not depend on the adapter contents, so item changes
        // need no relayout of the whole view.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Loaded once per activity creation; nothing here reloads the list later.
        new TopPlayersList().execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public class TopPlayersList extends AsyncTask<Void, Void, Void> {

        String url = "https://gamehub.example/8x-head-shot/warzone.php";
        ProgressDialog pd;
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(TopPlayers.this);
            pd.setMessage("Just a sec...");
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler sh = new ServiceHandler();

            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("token", token);

            result = sh.getData(url, params);

            try {
                // Each array element needs "sr", "name" and "amount_won"; a missing key throws at
                // that element, leaving the earlier rows in topPlayers and skipping the rest.
                JSONArray ja = new JSONArray(result);

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jb = ja.getJSONObject(i);
                    TopPlayersPojo obj = new TopPlayersPojo();

                    // All three values are kept as strings; "sr" is the rank shown in the first
                    // column and is compared as text when binding.
                    obj.setPosition(jb.getString("sr"));
                    obj.setPlayerName(jb.getString("name"));
                    obj.setPlayerWinning(jb.getString("amount_won"));

                    topPlayers.add(obj);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (pd.isShowing()) pd.dismiss();

            // Runs even when parsing failed, so an empty or partial list simply shows fewer rows.
            customList = new CustomList(TopPlayers.this, topPlayers);
            recyclerView.setAdapter(customList);
            customList.notifyDataSetChanged();
        }
    }

    public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder> {

        Context cnt;
        List<TopPlayersPojo> topPlayers;

        public CustomList(Context context, List<TopPlayersPojo> topPlayers) {
            this.cnt = context;
            this.topPlayers = topPlayers;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.topplayers_item, parent, false);
            return new ListViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CustomList.ListViewHolder holder, int position) {
            TopPlayersPojo object = topPlayers.get(position);

            // Ranks are compared as strings, so only exactly "1", "2" or "3" count; "01" would be
            // shown in normal weight.
            String pos=object.getPosition();

            // the first three places are shown in bold
            if (pos.equals("1") || pos.equals("2") || pos.equals("3")) {
                holder.position.setText(object.getPosition());
                holder.position.setTypeface(null, Typeface.BOLD);
                holder.name.setText(object.getPlayerName());
                holder.name.setTypeface(null, Typeface.BOLD);
                // The amount is prefixed with the rupee sign (U+20B9) with no space or number
                // formatting, so "500" shows as the sign followed directly by 500.
                holder.winning.setText("\u20B9"+object.getPlayerWinning());
                holder.winning.setTypeface(null, Typeface.BOLD);
            } else {
                // Resetting to NORMAL matters because holders are reused: a holder bound bold for
                // rank "2" may later show rank "9" and would otherwise stay bold.
                holder.position.setText(object.getPosition());
                holder.position.setTypeface(null, Typeface.NORMAL);
                holder.name.setText(object.getPlayerName());
                holder.name.setTypeface(null, Typeface.NORMAL);
                holder.winning.setText("\u20B9"+object.getPlayerWinning());
                holder.winning.setTypeface(null, Typeface.NORMAL);
            }
        }

        @Override
        public int getItemCount() {
            // Logs the size on every call, and RecyclerView calls this often during layout.
            Log.d("List Size", String.valueOf(topPlayers.size()));
            return topPlayers.size();
        }

        /**
         * Caches the three TextViews of one topplayers_item row so binding does not look them up
         * again.
         */
        public class ListViewHolder extends RecyclerView.ViewHolder {

            TextView position, name, winning;

            public ListViewHolder(View itemView) {
                super(itemView);

                this.position = itemView.findViewById(R.id.playerPosition);
                this.name = itemView.findViewById(R.id.playerName);
                this.winning = itemView.findViewById(R.id.playerWinning);
            }
        }
    }
}
