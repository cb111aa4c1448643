/*
 * Lets the signed-in user change first name, last name, date of birth and gender. Values stored in
 * the tempData preferences prefill the form; Save validates both names, then UpdateProfile posts
 * the form with username and token on a background thread. On a status of "1" the new values are
 * written back to preferences and the screen closes; on "0" the server's message is shown under
 * the form.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfile extends AppCompatActivity {

    /**
     * The same tempData file MatchDetails and MatchListFragment read the session from; username
     * and token come from it and go with every update.
     */
    SharedPreferences sharedPreferences;
    String username, token;
    /**
     * Snapshot of the form taken on Save; UpdateProfile reads these on its background thread and
     * writes them to preferences afterwards.
     */
    String firstname, lastname, dateOfbirth, gender;
    TextInputEditText fname, lname, dob, genderEditText;
    TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Edit Profile");
        toolbar.setTitleTextAppearance(this, R.style.FontLato);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        sharedPreferences = getSharedPreferences("tempData", MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);

        ((TextView) findViewById(R.id.username)).setText(username);
        ((TextView) findViewById(R.id.email)).setText(sharedPreferences.getString("email", null));
        ((TextView) findViewById(R.id.mobile)).setText(sharedPreferences.getString("mnumber", null));

        fname = findViewById(R.id.firstname);
        lname = findViewById(R.id.lastname);
        dob = findViewById(R.id.dob);
        genderEditText = findViewById(R.id.gender);
        errorText = findViewById(R.id.errorText);
        Button save = findViewById(R.id.saveButton);

        // A missing key gives null, which leaves the field empty.
        fname.setText(sharedPreferences.getString("fname", null));
        lname.setText(sharedPreferences.getString("lname", null));
        dob.setText(sharedPreferences.getString("dob", null));
        genderEditText.setText(sharedPreferences.getString("gender", null));

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read here on the UI thread, since the background task must not touch the views.
                firstname = fname.getText().toString();
                lastname = lname.getText().toString();
                dateOfbirth = dob.getText().toString();
                gender = genderEditText.getText().toString();
                // & rather than && so both fields show their error at once.
                if (validName(fname, firstname, "First Name") & validName(lname, lastname, "Last Name")) {
                    errorText.setVisibility(View.GONE);
                    new UpdateProfile().execute();
                }
            }
        });
    }

    /**
     * Returns true only when value is one or more ASCII letters. Empty gives "Enter First Name"; a
     * digit, space, hyphen or accented letter, e.g. "Jo3", gives "Enter valid first name", with
     * the label lowercased.
     */
    boolean validName(TextInputEditText field, String value, String label) {
        if (value.isEmpty()) {
            field.setError("Enter " + label);
            return false;
        } else if (!value.matches("[a-zA-Z]*")) {
            field.setError("Enter valid " + label.toLowerCase());
            return false;
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Runs one profile update: shows a blocking dialog, posts the form, then acts on the answer's
     * status on the UI thread.
     */
    public class UpdateProfile extends AsyncTask<Void, Void, Void> {

        String url = "https://app.example/8x-head-shot/ghillie-suit.php";
        ProgressDialog pd;
        /**
         * status and message stay null when the answer cannot be read as JSON with both keys.
         */
        String result, status, message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(EditProfile.this);
            pd.setMessage("Just a sec...");
            pd.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it and act on the form while the request
            // runs.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("token", token);
            params.put("fname", firstname);
            params.put("lname", lastname);
            params.put("dob", dateOfbirth);
            params.put("gender", gender);
            result = sh.getData(url, params);
            try {
                JSONObject jsonObject = new JSONObject(result);
                status = jsonObject.getString("status");
                message = jsonObject.getString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pd.isShowing()) pd.dismiss();

            // Comparing from the literal side keeps a null status from throwing; any status other
            // than "1" or "0" leaves the form as it is.
            if ("1".equals(status)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("fname", firstname);
                editor.putString("lname", lastname);
                editor.putString("dob", dateOfbirth);
                editor.putString("gender", gender);
                // Also stores the combined display name, e.g. "Ann" and "Lee" become "Ann Lee";
                // apply writes asynchronously, so finish need not wait for it.
                editor.putString("name", firstname + " " + lastname);
                editor.apply();
                Toast.makeText(EditProfile.this, message, Toast.LENGTH_SHORT).show();
                finish();
            } else if ("0".equals(status)) {
                errorText.setText(message);
                errorText.setVisibility(View.VISIBLE);
            }
        }
    }
}
