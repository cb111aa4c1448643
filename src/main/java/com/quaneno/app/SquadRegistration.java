/*
 * Lets the user edit the four in-game names of a squad for one match and submit them. onCreate
 * reads the session username and token from the "tempData" preferences. It reads the match id,
 * four player ids, current names and notes from the launching Intent, and pre-fills the four
 * fields with those names. A click on register URL-encodes the field contents into the activity's
 * fields and starts EditSquad. EditSquad passes those fields, the session and the Intent values to
 * ServiceHandler.getData, and on status "1" returns to ParticipantsList.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SquadRegistration extends AppCompatActivity {

    /**
     * One field per squad slot; slot n pairs gameIDn with idn and is sent as new_namen.
     */
    TextInputEditText gameID1, gameID2, gameID3, gameID4;
    String game_name1, game_name2, game_name3, game_name4;
    String matchID, id1, id2, id3, id4, matchNotes;
    /**
     * Written by the register click handler and read by EditSquad in the background, so they must
     * be set before execute() is called, as the handler does.
     */
    String encodeGameUserID, encodeGameUserID2, encodeGameUserID3, encodeGameUserID4;

    Button register;
    TextView instructions, error;
    String username,token;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_squad_registration);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Edit Squad Players");
        toolbar.setTitleTextAppearance(this, R.style.FontLato);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Session values are read once here; a missing key yields null, and that null is put into
        // the request map as it is.
        sharedPreferences=getSharedPreferences("tempData",MODE_PRIVATE);
        username=sharedPreferences.getString("username",null);
        token=sharedPreferences.getString("token",null);


        gameID1 = findViewById(R.id.gameID1);
        gameID2 = findViewById(R.id.gameID2);
        gameID3 = findViewById(R.id.gameID3);
        gameID4 = findViewById(R.id.gameID4);

        register = findViewById(R.id.register);
        instructions = findViewById(R.id.instructions);
        error = findViewById(R.id.errorText);

        game_name1 = getIntent().getStringExtra("game_name1");
        game_name2 = getIntent().getStringExtra("game_name2");
        game_name3 = getIntent().getStringExtra("game_name3");
        game_name4 = getIntent().getStringExtra("game_name4");

        matchID = getIntent().getStringExtra("match_id");
        id1 = getIntent().getStringExtra("id1");
        id2 = getIntent().getStringExtra("id2");
        id3 = getIntent().getStringExtra("id3");
        id4 = getIntent().getStringExtra("id4");

        matchNotes=getIntent().getStringExtra("matchNotes");

        // Because the fields start with the current names, an untouched field resubmits that name
        // unchanged.
        gameID1.setText(game_name1);
        gameID2.setText(game_name2);
        gameID3.setText(game_name3);
        gameID4.setText(game_name4);

        // Without notes the instructions view keeps the text from the layout.
        if (!matchNotes.isEmpty()) instructions.setText(matchNotes);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // URLEncoder turns a space into '+' and escapes other reserved characters, so
                    // a name like "Ace One" is sent as "Ace+One".
                    encodeGameUserID = URLEncoder.encode(gameID1.getText().toString(), "UTF8");
                    encodeGameUserID2 = URLEncoder.encode(gameID2.getText().toString(), "UTF8");
                    encodeGameUserID3 = URLEncoder.encode(gameID3.getText().toString(), "UTF8");
                    encodeGameUserID4 = URLEncoder.encode(gameID4.getText().toString(), "UTF8");

                    // Reached only if all four encodings succeed; a failure is caught below and
                    // only logged, so nothing is sent.
                    new EditSquad().execute();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like Back, returning to the previous screen rather than launching
        // a new one.
        onBackPressed();
        return true;
    }

    /**
     * Submits the edited names; only status and message carry the outcome from doInBackground to
     * onPostExecute.
     */
    public class EditSquad extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        String url = "https://gamehub.example/8x-head-shot/uaz.php";
        String result, status, message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(SquadRegistration.this);
            pd.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it with Back while the request runs.
            pd.setCancelable(false);
            pd.setMessage("Submitting Changes...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler sh=new ServiceHandler();
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("token", token);
            params.put("match_id", matchID);
            params.put("id1", id1);
            params.put("id2", id2);
            params.put("id3", id3);
            params.put("id4", id4);
            params.put("new_name1", encodeGameUserID);
            params.put("new_name2", encodeGameUserID2);
            params.put("new_name3", encodeGameUserID3);
            params.put("new_name4", encodeGameUserID4);

            // The response must be a JSON object with "status" and "msg". If parsing fails, status
            // becomes "0" with "Something went wrong.".
            result=sh.getData(url,params);
            try {
                JSONObject jb=new JSONObject(result);
                status=jb.getString("status");
                message=jb.getString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
                status="0";
                message="Something went wrong.";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(pd.isShowing()) pd.dismiss();

            // Only "1" and "0" are handled; a reply that can't be read counts as "0". Any other
            // status just closes the dialog and leaves the form as it was.
            if ("1".equals(status)) {
                error.setVisibility(View.GONE);

                Toast.makeText(SquadRegistration.this,message, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(SquadRegistration.this, ParticipantsList.class);
                // The match id goes out under the key "matchID", while this screen reads it from
                // "match_id".
                intent.putExtra("matchID",matchID);
                intent.putExtra("matchNotes",matchNotes);
                // CLEAR_TOP closes the activities above an existing ParticipantsList in the task,
                // and finish() closes this screen as well, so Back does not return to the edit
                // form.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if ("0".equals(status)) {

                Toast.makeText(SquadRegistration.this, message, Toast.LENGTH_SHORT).show();
                // The form stays open with the server's message shown on it, so the user can
                // correct the names and press register again.
                error.setText(message);
                error.setVisibility(View.VISIBLE);
            }
        }
    }
}
