/*
 * Shows the squads registered for one match in a two-column grid. onCreate reads the logged-in
 * username and token from the "tempData" preferences and the match id and notes from the launching
 * Intent, then starts ExtractParticipantsList. That task posts those three values to the server,
 * parses the JSON array reply into SquadParticipantsPojo items in the shared squads list, and
 * hands that list to CustomList. The activity-level ProgressDialog pd is created by the task and
 * dismissed when it ends or when the screen is destroyed. CustomList highlights the current user's
 * squad and lets its edit control open SquadRegistration prefilled with that squad's names and
 * ids.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class ParticipantsList extends AppCompatActivity {

    RecyclerView recyclerView;
    /**
     * Filled on the worker thread by ExtractParticipantsList and shown by CustomList, whose
     * constructor keeps this same list object.
     */
    List<SquadParticipantsPojo> squads;
    CustomList customList;
    SharedPreferences sharedPreferences;
    /**
     * username and token are null when the preference keys are absent; matchID comes from the
     * "matchID" Intent extra.
     */
    String username, token, matchID;
    LinearLayout noParticipants;
    /**
     * Overwritten on every bind, so it only ever holds the username of the row bound most
     * recently.
     */
    String serverUsername;
/**
 * Not used for display here; it is handed on unchanged to SquadRegistration when the edit control
 * is tapped.
 */
String matchNotes;
    /**
     * Created by ExtractParticipantsList.onPreExecute, so it stays null until the task has been
     * started.
     */
    ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participants_list);

        recyclerView = findViewById(R.id.recyclerView);
        noParticipants = findViewById(R.id.noParticipantsLL);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Participants");
        toolbar.setTitleTextAppearance(this, R.style.FontLato);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // getString returns null for missing keys, and those nulls go into the request map as they
        // are.
        sharedPreferences = getSharedPreferences("tempData", MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);
        matchID = getIntent().getStringExtra("matchID");
         matchNotes= getIntent().getStringExtra("matchNotes");
        squads = new ArrayList<>();
        recyclerView.setHasFixedSize(true);
        // Span count 2 places two squad cards side by side in each row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        // Started last, so squads, recyclerView and noParticipants already exist when
        // onPostExecute touches them.
        new ExtractParticipantsList().execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        // The loading dialog goes with this screen, so a list arriving later finds it closed.
        pd.dismiss();
        super.onDestroy();
    }

    /**
     * Runs one fetch: onPreExecute and onPostExecute on the main thread, doInBackground on a
     * worker thread; data moves through fields, not the AsyncTask type parameters.
     */
    public class ExtractParticipantsList extends AsyncTask<Void, Void, Void> {

        private String url = "https://api.example/8x-head-shot/air-plane-2.php"; // JSON URL
        /**
         * message stays null unless parsing fails; onPostExecute uses it to choose between a toast
         * and the empty placeholder.
         */
        String result, message;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(ParticipantsList.this);
            pd.setMessage("Loading...");
            pd.setIndeterminate(true);
            // Not cancelable, so the user can't close the dialog while the request runs.
            pd.setCancelable(false);
            pd.show();

            // Cleared before each fetch so a second run of the task doesn't append another copy of
            // the squads.
            squads.clear();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response
            HashMap<String, String> data = new HashMap<String, String>();
            // The server identifies the match by match_id and the caller by username plus token.
            data.put("match_id", matchID);
            data.put("username", username);
            data.put("token", token);
            // Blocks this worker thread until the reply arrives.
            result = sh.getData(url, data);

            try {
                // Getting JSON Array node
                JSONArray squadsArray = new JSONArray(result);
                // Each element must carry all ten keys; getString throws on a missing one, which
                // ends the loop and keeps the squads added before it.
                for (int i = 0; i < squadsArray.length(); i++) {
                    SquadParticipantsPojo item = new SquadParticipantsPojo();
                    JSONObject squad = squadsArray.getJSONObject(i);
                    // Four player names with matching ids numbered 1 to 4, plus the owner's
                    // username and the slot number.
                    item.setName1(squad.getString("game_userid"));
                    item.setName2(squad.getString("game_userid2"));
                    item.setName3(squad.getString("game_userid3"));
                    item.setName4(squad.getString("game_userid4"));
                    item.setUsername(squad.getString("username"));
                    item.setSlotNo(squad.getString("slot_no"));
                    item.setId1(squad.getString("id"));
                    item.setId2(squad.getString("id2"));
                    item.setId3(squad.getString("id3"));
                    item.setId4(squad.getString("id4"));


                    squads.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Replaces the rows with a failure notice shown by onPostExecute.
                message = "Something went wrong.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pd.isShowing()) {
                pd.dismiss();

            }
            // A fresh adapter is built over the same squads list each time the task finishes.
            customList = new CustomList(ParticipantsList.this, squads);
            recyclerView.setAdapter(customList);
            customList.notifyDataSetChanged();

            // The placeholder is only ever shown here. It is never hidden again by this screen. A
            // reply that can't be read shows the failure instead.
            if (message != null) {
                Toast.makeText(ParticipantsList.this, message, Toast.LENGTH_SHORT).show();
            } else if (squads.size() == 0) {
                noParticipants.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Binds each squad to a card showing four bullet-prefixed player names and its slot number.
     */
    public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder> {

        Context cnt;
        List<SquadParticipantsPojo> squadParticipants;
        /**
         * Shared by all rows; each bind overwrites all four before using them.
         */
        String decodeName1, decodeName2, decodeName3, decodeName4;

        public CustomList(Context context, List<SquadParticipantsPojo> list) {
            this.cnt = context;
            this.squadParticipants = list;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.squad_participants_item, viewGroup, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder viewHolder, int i) {
            final SquadParticipantsPojo participant = squadParticipants.get(i);

            try {
                // Names arrive URL-encoded: both "Ace%20One" and "Ace+One" decode to "Ace One".
                decodeName1 = URLDecoder.decode(participant.getName1(), "UTF8");
                decodeName2 = URLDecoder.decode(participant.getName2(), "UTF8");
                decodeName3 = URLDecoder.decode(participant.getName3(), "UTF8");
                decodeName4 = URLDecoder.decode(participant.getName4(), "UTF8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            viewHolder.pname1.setText("• " + decodeName1);
            viewHolder.pname2.setText("• " + decodeName2);
            viewHolder.pname3.setText("• " + decodeName3);
            viewHolder.pname4.setText("• " + decodeName4);
            // The slot number is shown exactly as received.
            viewHolder.slotNo.setText(participant.getSlotNo());

            // Only the squad whose username exactly equals the logged-in username gets the
            // highlighted box and the edit control; a reused row goes back to plain.
            serverUsername = participant.getUsername();
            if (serverUsername.equals(username)) {
                viewHolder.mainLL.setBackgroundResource(R.drawable.dotted_box_colored);
                viewHolder.editRL.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mainLL.setBackgroundResource(R.color.white);
                viewHolder.editRL.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind, and it captures participant, so a click acts
            // on the squad currently in this row.
            viewHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ParticipantsList.this, SquadRegistration.class);
                    try {
                        // Decoded again instead of reusing decodeName1 to 4, which by click time
                        // hold whichever row was bound last.
                        intent.putExtra("game_name1", URLDecoder.decode(participant.getName1(), "UTF8"));
                        intent.putExtra("game_name2", URLDecoder.decode(participant.getName2(), "UTF8"));
                        intent.putExtra("game_name3", URLDecoder.decode(participant.getName3(), "UTF8"));
                        intent.putExtra("game_name4", URLDecoder.decode(participant.getName4(), "UTF8"));
                        intent.putExtra("id1", participant.getId1());
                        intent.putExtra("id2", participant.getId2());
                        intent.putExtra("id3", participant.getId3());
                        intent.putExtra("id4", participant.getId4());
                        intent.putExtra("matchNotes", matchNotes);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Outside the try, so match_id is put even when decoding a name fails.
                    intent.putExtra("match_id", matchID);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Logs the size on every call the RecyclerView makes.
            Log.d("List Size", String.valueOf(squadParticipants.size()));
            return squadParticipants.size();
        }


        /**
         * Finds the card's views once per holder, so binds don't search the view tree again.
         */
        public class ListViewHolder extends RecyclerView.ViewHolder {

            TextView pname1, pname2, pname3, pname4, slotNo;
            VerticalTextView editBtn;
            LinearLayout mainLL;
            RelativeLayout editRL;

            public ListViewHolder(View itemView) {
                super(itemView);

                pname1 = itemView.findViewById(R.id.name1);
                pname2 = itemView.findViewById(R.id.name2);
                pname3 = itemView.findViewById(R.id.name3);
                pname4 = itemView.findViewById(R.id.name4);
                mainLL = itemView.findViewById(R.id.mainLL);
                editRL = itemView.findViewById(R.id.editRL);
                editBtn = itemView.findViewById(R.id.editBtn);
                slotNo = itemView.findViewById(R.id.slotNo);
            }
        }
    }
}
