/*
 * Shows the result of one match. onCreate reads the saved username and token, takes the match ID
 * from the launching intent, binds the views and starts a background task. That task posts these
 * values to the server and parses the JSON reply into match details, a note and three lists of
 * rows: winners, runner-ups and all participants. When the task ends, onPostExecute fills the
 * header fields and gives each list its own adapter and recycler view. The task and the activity
 * share the lists and text fields, so the task must start only after the views and lists exist.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchResult extends AppCompatActivity {
    RecyclerView recyclerView;
    RecyclerView recyclerViewWinner;
    RecyclerView recyclerViewRunnerUps;
    CustomList customList;
    CustomList customListWinner;
    CustomList customListRunnerups;
    /**
     * Row lists are filled on the background thread and handed to the adapters in onPostExecute.
     * onPreExecute clears them first, so running the task again does not append to the old rows.
     */
    List<MatchResultPojo> winners;
    List<MatchResultPojo> runnerups;
    List<MatchResultPojo> participants;
    SharedPreferences sharedPreferences;
    CardView notesCard;
    CardView runnerUpsCard;
    TextView title;
    TextView dateTime;
    LinearLayout prizePoolLL;
    TextView winPrize;
    TextView perKill;
    TextView entryFee;
    TextView notesText;
    TextView notesTitle;
    /**
     * Stays empty until a reply with result_status "1" is parsed, so opening the prize-pool sheet
     * before then shows empty text.
     */
    String prizePoolText = "";
    /**
     * Match detail strings start empty so the text views show blanks when parsing stops before the
     * details are read. username and token come from preferences and are null when those keys were
     * never saved.
     */
    String matchTitle = "", matchDateTime = "", matchEntryFee = "", matchWinPrize = "",
            matchPerKill = "", username, token, matchID, spectateURL;
    /**
     * Created in onPreExecute, so it stays null until the result task has started.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_result);

        // Session values come from the "tempData" preferences file. getString returns the null
        // default for a missing key, and that null then goes into the request map.
        sharedPreferences = getSharedPreferences("tempData", Context.MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);

        winPrize = findViewById(R.id.winPrize);
        perKill = findViewById(R.id.perKill);
        entryFee = findViewById(R.id.entryFee);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerViewWinner = findViewById(R.id.recyclerViewWinner);
        recyclerViewRunnerUps = findViewById(R.id.recyclerViewRunnerUps);
        title = findViewById(R.id.matchTitle);
        dateTime = findViewById(R.id.datetime);
        notesCard = findViewById(R.id.specialNotesCard);
        runnerUpsCard = findViewById(R.id.runnerUpsCard);
        notesText = findViewById(R.id.notesText);
        notesTitle = findViewById(R.id.noteTitle);
        prizePoolLL = findViewById(R.id.prizePoolLL);

        // The lists must exist before the task starts, because onPreExecute clears them and
        // doInBackground adds to them.
        winners = new ArrayList<>();
        runnerups = new ArrayList<>();
        participants = new ArrayList<>();

        Toolbar toolbar;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Match Result");
        toolbar.setTitleTextAppearance(this,R.style.FontLato);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Each of the three lists gets its own vertical layout manager. setHasFixedSize tells
        // RecyclerView that changes to the items never resize the view itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewWinner.setHasFixedSize(true);
        recyclerViewWinner.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewRunnerUps.setHasFixedSize(true);
        recyclerViewRunnerUps.setLayoutManager(new LinearLayoutManager(this));

        // Sent to the server as match_id. It is null if the intent carried no such extra.
        matchID = getIntent().getStringExtra("matchID");

        // Started last, after every view and list is set up, because the task's callbacks touch
        // both.
        new MatchResultList().execute();

        prizePoolLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads matchTitle and prizePoolText at click time, so a tap before the reply
                // arrives shows empty strings.
                BottomSheetExample bottomSheetExample = new BottomSheetExample(matchTitle, prizePoolText);
                bottomSheetExample.show(getSupportFragmentManager(), "exampleBottomSheet");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.result_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();

        // A non-empty spectate URL opens in a custom tab. A null or empty one, which is the case
        // before the reply is parsed or when the server sends an empty value, leads to the
        // coming-soon screen instead.
        if (itemID == R.id.watch_match) {
            if(spectateURL != null && !spectateURL.isEmpty()) {
                CustomTabs.openTab(MatchResult.this, spectateURL);
            }else{
                startActivity(new Intent(MatchResult.this, SpectateComingSoon.class));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        // The progress dialog goes with this screen, so a result arriving later finds it closed.
        pd.dismiss();
        super.onDestroy();
    }

    /*------------This class fetches Matches results from the API-------------*/
    public class MatchResultList extends AsyncTask<Void, Void, Void> {
        String result;
        /**
         * Starts empty so the equals checks in onPostExecute never meet null. An empty value
         * counts neither as "1" nor as "0".
         */
        String runnerUpStatus = "";
        /**
         * Request target. The parameters sent to it are built in doInBackground and passed through
         * ServiceHandler.getData.
         */
        String url = "https://arena.example/8x-head-shot/lllozzz/chicken-dinner.php";
        /**
         * notes starts empty so onPostExecute hides the notes card when the notes array is never
         * reached. status stays null until result_status is read.
         */
        String noteTitle, status, notes = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MatchResult.this);
            pd.setMessage("Just a sec...");
            pd.setIndeterminate(true);
            // The dialog cannot be dismissed by the user. It is closed in onPostExecute, or in
            // onDestroy if the screen goes first.
            pd.setCancelable(false);
            pd.show();
            // Clearing happens on the UI thread before doInBackground refills the lists, so a
            // repeated run does not double the rows.
            winners.clear();
            runnerups.clear();
            participants.clear();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler serviceHandler = new ServiceHandler();
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("username", username);
            hashMap.put("token", token);
            hashMap.put("match_id", matchID);
            // getData makes the blocking network call here, off the main thread. Its string result
            // goes straight into the JSON parser below.
            result = serviceHandler.getData(url, hashMap);
            try {
                // Any JSONException skips every step after it. Fields and lists keep whatever was
                // set before the failure, and onPostExecute still runs with them and tells the
                // failure.
                JSONObject jsonObject = new JSONObject(result);
                // Only index 0 of the status array is read. result_status "1" means results are
                // posted, and runnerup_status "1" means a runner-up section exists.
                JSONArray jsonArray = jsonObject.getJSONArray("status");
                JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                status = jsonObject1.getString("result_status");
                runnerUpStatus = jsonObject1.getString("runnerup_status");

                // Any other result_status skips the details and all three lists, leaving them
                // empty, but the notes below are still parsed.
                if(status.equals("1")){
                    JSONArray detailsArray = jsonObject.getJSONArray("details");
                    JSONObject detailsObject = detailsArray.getJSONObject(0);
                    matchTitle = detailsObject.getString("title");
                    matchDateTime = detailsObject.getString("date");
                    matchEntryFee = detailsObject.getString("entry_fee");
                    matchWinPrize = detailsObject.getString("prize");
                    matchPerKill = detailsObject.getString("perkill");
                    spectateURL = detailsObject.getString("spectate_url");
                    prizePoolText = detailsObject.getString("prize_pool");

                    JSONArray chickenDinnerWinnerArray = jsonObject.getJSONArray("chicken_dinner");
                    // Winner positions come from array order: index 0 becomes "1", index 1 becomes
                    // "2", and so on. A leading space is put before the prize text, as with the
                    // header amounts in onPostExecute.
                    for(int i=0; i<chickenDinnerWinnerArray.length();i++){
                        JSONObject winnerObject = chickenDinnerWinnerArray.getJSONObject(i);
                        MatchResultPojo matchResultPojo = new MatchResultPojo();
                        matchResultPojo.setPosition(""+(i+1));
                        matchResultPojo.setPlayerName(winnerObject.getString("name"));
                        matchResultPojo.setPlayerKills(winnerObject.getString("kills"));
                        matchResultPojo.setPlayerWinning(" "+winnerObject.getString("total_prize"));
                        winners.add(matchResultPojo);
                    }

                    // The runner-up array is read only when the flag is "1", so a reply without
                    // that array does not fail when the flag is "0".
                    if(runnerUpStatus.equals("1")) {
                        JSONArray runnerupArray = jsonObject.getJSONArray("runnerup");
                        // Unlike winners and participants, runner-up positions are taken from the
                        // server's "position" field, not from the array index.
                        for(int i=0; i<runnerupArray.length();i++){
                            JSONObject runnerupObject = runnerupArray.getJSONObject(i);
                            MatchResultPojo matchResultPojo = new MatchResultPojo();
                            matchResultPojo.setPosition(runnerupObject.getString("position"));
                            matchResultPojo.setPlayerName(runnerupObject.getString("name"));
                            matchResultPojo.setPlayerKills(runnerupObject.getString("kills"));
                            matchResultPojo.setPlayerWinning(" "+runnerupObject.getString("total_prize"));
                            runnerups.add(matchResultPojo);
                        }
                    }

                    // Participants are numbered by array order in the same way as winners,
                    // starting at "1".
                    JSONArray participantsArray = jsonObject.getJSONArray("participants");
                    for(int i=0; i<participantsArray.length();i++ ){
                        JSONObject participantsObject = participantsArray.getJSONObject(i);
                        MatchResultPojo matchResultPojo = new MatchResultPojo();
                        matchResultPojo.setPosition(""+(i+1));
                        matchResultPojo.setPlayerName(participantsObject.getString("name"));
                        matchResultPojo.setPlayerKills(participantsObject.getString("kills"));
                        matchResultPojo.setPlayerWinning(" "+participantsObject.getString("total_prize"));
                        participants.add(matchResultPojo);
                    }
                }
                // Notes are read outside the status branch, so a match without posted results can
                // still show a note. Only the first note object is used.
                JSONArray notesArray = jsonObject.getJSONArray("notes");
                JSONObject noteObject = notesArray.getJSONObject(0);
                noteTitle = noteObject.getString("title");
                notes = noteObject.getString("notes");

            } catch (JSONException e) {
                e.printStackTrace();
                // Marks the failure for onPostExecute. It overwrites any status already read from
                // the reply.
                status = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The isShowing check skips the dismiss when the dialog is already gone.
            if(pd.isShowing()){ pd.dismiss(); }
            // status is null only when the reply could not be read.
            if(status == null){
                Toast.makeText(MatchResult.this, "Something went wrong.", Toast.LENGTH_SHORT).show();
            }
            // Only an explicit "0" hides the runner-up card. An empty value left by a failed read
            // keeps the card's layout visibility.
            if(runnerUpStatus.equals("0")){
                runnerUpsCard.setVisibility(View.GONE);
            }

            title.setText(matchTitle);
            // The prefix is added in code, so an unread date shows as "Organised on " with nothing
            // after it.
            dateTime.setText("Organised on "+matchDateTime);
            winPrize.setText(" "+matchWinPrize);
            perKill.setText(" "+matchPerKill);
            entryFee.setText(" "+matchEntryFee);

            // The notes card is shown only when the notes text is non-empty. The title is set
            // together with the text.
            if(!notes.isEmpty()){
                notesText.setText(notes);
                notesTitle.setText(noteTitle);
                notesCard.setVisibility(View.VISIBLE);
            }else {
                notesCard.setVisibility(View.GONE);
            }

            // Adapters are created anew on each run and keep references to the shared lists. They
            // therefore show whatever rows the background step added, even when parsing failed
            // partway through.
            customList = new CustomList(MatchResult.this, participants);
            recyclerView.setAdapter(customList);
            customList.notifyDataSetChanged();

            customListWinner = new CustomList(MatchResult.this, winners);
            recyclerViewWinner.setAdapter(customListWinner);
            customListWinner.notifyDataSetChanged();

            customListRunnerups = new CustomList(MatchResult.this, runnerups);
            recyclerViewRunnerUps.setAdapter(customListRunnerups);
            customListRunnerups.notifyDataSetChanged();
        }
    }

    /*---------------------- Adapter for the Recycler View -----------------*/
    public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder>{
        Context cnt;
        List<MatchResultPojo> matches;
        /**
         * Working fields for the name being bound. Player names arrive URL-encoded and are decoded
         * on each bind.
         */
        String encodedName, decodeName;

        public CustomList(Context context, List<MatchResultPojo> matchResultPojoList){
            this.cnt = context;
            this.matches = matchResultPojoList;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view is inflated with attachToRoot false, because RecyclerView attaches item
            // views itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.match_result_item,parent,false);
            return new ListViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            MatchResultPojo matchResultPojo = matches.get(position);
            holder.position.setText(matchResultPojo.getPosition());
            encodedName = matchResultPojo.getPlayerName();
            try {
                // Reverses URL encoding, so for example "Ace%20Shot" or "Ace+Shot" becomes "Ace
                // Shot".
                decodeName = URLDecoder.decode(encodedName, "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            holder.pName.setText(decodeName);
            holder.pKills.setText(matchResultPojo.getPlayerKills());
            holder.pWinning.setText(matchResultPojo.getPlayerWinning());
        }

        @Override
        public int getItemCount() {
            // Logs the list size each time RecyclerView asks for the count.
            Log.d("List Size", String.valueOf(matches.size()));
            return matches.size();
        }

        /**
         * Holds the four text views of one row, so binding does not look them up again.
         */
        public class ListViewHolder extends RecyclerView.ViewHolder{
            TextView position;
            TextView pName;
            TextView pKills;
            TextView pWinning;

            public ListViewHolder(View itemView) {
                super(itemView);
                position = itemView.findViewById(R.id.srNo);
                pName = itemView.findViewById(R.id.playerName);
                pKills = itemView.findViewById(R.id.totalKills);
                pWinning = itemView.findViewById(R.id.totalAmountWon);
            }
        }
    }
}
