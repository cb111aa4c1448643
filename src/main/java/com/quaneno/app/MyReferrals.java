/*
 * Shows the signed-in user's referrals as a total count, total earnings and one row per referred
 * user. onCreate reads username and token from the "tempData" preferences, sets up an empty list
 * and a vertical RecyclerView, then starts ReferralsList. That task shows a blocking progress
 * dialog and posts the credentials to the server off the main thread. It parses the reply into the
 * shared referrals list, then on the main thread fills the totals and either attaches CustomList
 * or swaps in the no-referrals panel. The activity field pd is shared between the task and
 * onDestroy.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReferrals extends AppCompatActivity {

    RecyclerView recyclerView;
    CustomList customList;
    /**
     * Filled by ReferralsList.doInBackground and handed as the same instance to CustomList, so the
     * adapter shows exactly what the task parsed.
     */
    List<ReferralsPojo> referrals;
    String username, token;
    SharedPreferences sharedPreferences;
    TextView totalRefers, totalEarnings, noRefersText;
    LinearLayout noRefers, refersList;
    /**
     * Created in ReferralsList.onPreExecute and kept on the activity so that onDestroy can reach
     * it.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_referrals);

        totalRefers = findViewById(R.id.referralsCount);
        totalEarnings = findViewById(R.id.earnings);
        recyclerView = findViewById(R.id.recyclerView);
        noRefers = findViewById(R.id.noRefersLL);
        refersList = findViewById(R.id.refersListLL);
        noRefersText = findViewById(R.id.noRefersText);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("My Referrals");
        toolbar.setTitleTextAppearance(this, R.style.FontLato);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Both values are null when nothing is stored under these keys, and they are sent to the
        // server as they are.
        sharedPreferences = getSharedPreferences("tempData", Context.MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);

        // The list must exist before the task starts, since doInBackground appends to it.
        referrals = new ArrayList<>();
        // Tells RecyclerView that changes in its items do not change its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Runs once per onCreate, so a recreated activity fetches the list again.
        new ReferralsList().execute();
    }

    // A rotated or closed screen takes its dialog with it; a new screen shows its own.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        pd.dismiss();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Works in three phases: the dialog on the main thread, the request and parse on a worker
     * thread, then the view updates back on the main thread. Results pass between the phases
     * through its fields rather than through AsyncTask's typed result.
     */
    public class ReferralsList extends AsyncTask<Void, Void, Void> {
        /**
         * refers decides which panel onPostExecute shows; all four stay as the server's strings
         * and are never parsed as numbers.
         */
        String refers, earnings, status, message;
        String url = "https://quaneno.com/8x-head-shot/painkiller.php";
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MyReferrals.this);
            pd.setMessage("Just a sec...");
            pd.setIndeterminate(true);
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // or onDestroy dismisses it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("username", username);
            postDataParams.put("token", token);
            // Posts username and token and keeps the body of the reply as a string.
            result = sh.getData(url, postDataParams);
            try {
                // The response must be one JSON object with totalreferral, totalearning, msg and a
                // list array. A missing key or malformed text throws JSONException, and the screen
                // then shows "Something went wrong." in place of the list.
                JSONObject jsonObject = new JSONObject(result);
                refers = jsonObject.getString("totalreferral");
                earnings = jsonObject.getString("totalearning");
                message = jsonObject.getString("msg");
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                // Rows keep the server's order. An entry missing one of its three keys stops the
                // loop with earlier entries already added, but the catch block then sets refers to
                // "0", so the list panel is hidden anyway.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObj = jsonArray.getJSONObject(i);
                    ReferralsPojo pojo = new ReferralsPojo();
                    pojo.setDate(jObj.getString("referraldate"));
                    pojo.setUsername(jObj.getString("referral"));
                    pojo.setStatus(jObj.getString("referralstatus"));
                    referrals.add(pojo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Forcing "0" routes onPostExecute to the no-referrals panel, where message
                // supplies the text.
                refers = "0";
                message = "Something went wrong.";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Checked so the dialog is dismissed only while it is still on screen.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            totalRefers.setText(refers);
            totalEarnings.setText("\u20b9 " + earnings);
            // The choice rests on the exact string "0": totalreferral "3" attaches the adapter,
            // while "0" shows the message panel with the server's msg.
            if (!refers.equals("0")){
                // A new adapter is built over the already filled list, and notifyDataSetChanged
                // makes it draw every row.
                customList = new CustomList(MyReferrals.this, referrals);
                recyclerView.setAdapter(customList);
                customList.notifyDataSetChanged();
            }else if (refers.equals("0")){
                noRefersText.setText(message);
                refersList.setVisibility(View.GONE);
                noRefers.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds each ReferralsPojo to a myreferrals_item row showing its date, username and a status
     * label.
     */
    public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder> {

        Context cnt;
        List<ReferralsPojo> referrals;

        public CustomList(Context cnt, List<ReferralsPojo> referrals) {
            this.cnt = cnt;
            this.referrals = referrals;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with attachToRoot false, since RecyclerView adds the row to the parent
            // itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myreferrals_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            ReferralsPojo pojo = referrals.get(position);
            holder.date.setText(pojo.getDate());
            holder.username.setText(pojo.getUsername());
            String status = pojo.getStatus();
            // Only "joined" and "match_played" have a status text. Any other value shows none.
            if (status.equals("joined")){
                holder.status.setText("Registered");
                // The colour is set in every branch because a recycled holder keeps the colour of
                // the row it showed before.
                holder.status.setTextColor(Color.parseColor("#212121"));
            }else if (status.equals("match_played")){
                holder.status.setText("Played Match");
                holder.status.setTextColor(Color.parseColor("#1E7E34"));
            }else {
                // Cleared so that a recycled row does not keep an earlier row's label.
                holder.status.setText("");
                holder.status.setTextColor(Color.parseColor("#212121"));
            }
        }

        @Override
        public int getItemCount() {
            // Reads the size straight from the shared list on each call, so rows added later
            // appear only after a notify call.
            Log.d("List Size", String.valueOf(referrals.size()));
            return referrals.size();
        }

        /**
         * Caches a row's three text views so that binding needs no view lookups.
         */
        public class ListViewHolder extends RecyclerView.ViewHolder {

            TextView date, username, status;

            public ListViewHolder(View itemView) {
                super(itemView);
                date = itemView.findViewById(R.id.date);
                username = itemView.findViewById(R.id.username);
                status = itemView.findViewById(R.id.status);
            }
        }
    }
}
