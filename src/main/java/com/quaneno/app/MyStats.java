/*
 * Lists the matches the signed-in user has played, each with a serial number, title, date, entry
 * fee and winnings. onCreate reads username and token from the "tempData" preferences, prepares an
 * empty list and a vertical RecyclerView, and starts FetchMatchList. That task shows a blocking
 * progress dialog and posts the credentials from a worker thread. It parses the reply into the
 * shared matches list, then on the main thread shows a toast, the no-stats panel, or the list
 * through CustomList. Unlike the dialog in the referrals screen, this one belongs to the task.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStats extends AppCompatActivity {

    RecyclerView recyclerView;

    CustomList customList;

    /**
     * Filled by FetchMatchList on the worker thread and shared with CustomList as the same
     * instance.
     */
    List<Pojo> matches;

    SharedPreferences sharedPreferences;

    String username, token;

    LinearLayout stats, noStats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_stats);
        sharedPreferences = getSharedPreferences("tempData", Context.MODE_PRIVATE);
        // Both values are null when their keys are absent, and they are posted as they are.
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("My Statistics");
        toolbar.setTitleTextAppearance(this, R.style.FontLato);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        recyclerView = findViewById(R.id.matchListRecyclerView);
        stats = findViewById(R.id.statsLL);
        noStats = findViewById(R.id.noStatsLL);

        // Created before the task starts, because doInBackground appends to it.
        matches = new ArrayList<>();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each onCreate starts a new fetch, so a recreated screen loads the list again.
        new FetchMatchList().execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Passes data between its phases through fields, with result doubling as the failure flag that
     * onPostExecute reads.
     */
    public class FetchMatchList extends AsyncTask<Void, Void, Void> {
        /**
         * Held by the task itself, so onPostExecute is the only place that dismisses it.
         */
        ProgressDialog pd;
        private String result;
        private String response;
        private String url = "https://quaneno.com/8x-head-shot/level-3-backpack.php";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MyStats.this);
            pd.setMessage("Just a sec...");
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("username", username);
            postDataParams.put("token", token);
            // The raw reply is kept so that onPostExecute can tell a parse failure from an empty
            // list.
            result = sh.getData(url, postDataParams);
            try {
                // This endpoint returns a bare JSON array of matches rather than an object. A
                // non-array or malformed response throws JSONException, and result is then null.
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObj = jsonArray.getJSONObject(i);
                    Pojo pojo = new Pojo();
                    // Serial numbers are 1-based positions in the reply, so the third entry gets
                    // 3.
                    pojo.setSerialNo(i + 1);
                    pojo.setTitle(jObj.getString("match_title"));
                    pojo.setTimeDate(jObj.getString("match_date"));
                    pojo.setAmountPaid(jObj.getString("amount_paid"));
                    pojo.setAmountWon(jObj.getString("amount_won"));
                    // If an entry is missing a key, earlier entries stay in matches, but nothing
                    // is listed because result becomes null.
                    matches.add(pojo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pd.isShowing()){
                pd.dismiss();
            }
            // A reply that could not be parsed shows "Something went wrong." instead of the
            // no-stats panel, which stays for an empty array.
            if (result == null) {
                Toast.makeText(MyStats.this, "Something went wrong.", Toast.LENGTH_SHORT).show();
            } else if (matches.size() == 0){
                noStats.setVisibility(View.VISIBLE);
                stats.setVisibility(View.GONE);
            }else if (matches.size() > 0) {
                // Both panels are set explicitly, so the list shows whatever visibility the layout
                // starts with.
                customList = new CustomList(MyStats.this, matches);
                recyclerView.setAdapter(customList);
                customList.notifyDataSetChanged();
                noStats.setVisibility(View.GONE);
                stats.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds each Pojo to a mystats_item row.
     */
    public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder> {

        Context cnt;
        List<Pojo> matches;

        public CustomList(Context cnt, List<Pojo> matches) {
            this.cnt = cnt;
            this.matches = matches;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mystats_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            Pojo pojo = matches.get(position);
            // Appending "" turns the int into text; setText with a bare int would be read as a
            // string resource id.
            holder.sNo.setText(pojo.getSerialNo() + "");
            holder.matchTitle.setText(pojo.getTitle());
            holder.matchDate.setText("Played on " + pojo.getTimeDate());
            // An entry fee of exactly "0" shows as a green FREE with no icon, while any other
            // value, such as "50", shows " 50" beside the coin drawable.
            if (pojo.getAmountPaid().equals("0")){
                // The icon and colour are set in both branches because recycled rows keep their
                // earlier state.
                holder.amountPaid.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                holder.amountPaid.setText("FREE");
                holder.amountPaid.setTextColor(Color.parseColor("#1E7E34"));
            }else {
                holder.amountPaid.setCompoundDrawablesWithIntrinsicBounds(R.drawable.coin_icon,0,0,0);
                // The leading space separates the number from the coin icon drawn on its left.
                holder.amountPaid.setText(" " + pojo.getAmountPaid());
                holder.amountPaid.setTextColor(Color.parseColor("#212121"));
            }
            // Winnings are shown as the server sent them, after one space.
            holder.amountWon.setText(" " + pojo.getAmountWon());

        }

        @Override
        public int getItemCount() {
            // Reads the size from the shared list on every call, so rows added later need a notify
            // call to appear.
            Log.d("List Size", String.valueOf(matches.size()));
            return matches.size();
        }

        /**
         * Caches a row's five text views so that binding needs no view lookups.
         */
        public class ListViewHolder extends RecyclerView.ViewHolder {

            TextView sNo, matchTitle, matchDate, amountPaid, amountWon;

            public ListViewHolder(View itemView) {
                super(itemView);
                sNo = itemView.findViewById(R.id.srNo);
                matchTitle = itemView.findViewById(R.id.matchTitle);
                matchDate = itemView.findViewById(R.id.matchDate);
                amountPaid = itemView.findViewById(R.id.amountPaid);
                amountWon = itemView.findViewById(R.id.amountWon);
            }
        }
    }
}
