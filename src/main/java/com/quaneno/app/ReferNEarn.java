/*
 * Shows the user's referral offer. onCreate reads the stored username and token from the
 * "tempData" preferences and starts ReferOfferData, which posts them to the server behind a
 * progress dialog the user cannot dismiss. The background step parses the JSON reply into the
 * task's fields and into the activity's shareSub and shareContent. onPostExecute then fills in the
 * description, the code and the image, or on status "0" swaps the offer layout for the
 * expired-offer view. The share button sends whatever subject and text the reply stored, so those
 * exist only once the task has run.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferNEarn extends AppCompatActivity {

    Button referNow;
    ImageView howrefer;
    /**
     * referralExpiredText and noReferralOffer are used only on the status "0" path;
     * referralOfferLL is hidden on that path.
     */
    TextView referDesc, referCode, referralExpiredText;
    String token, username;
    SharedPreferences sharedPreferences;
    LinearLayout noReferralOffer, referralOfferLL;
    /**
     * Written by ReferOfferData.doInBackground and read by the share button; both stay null unless
     * the reply carried a refercode.
     */
    String shareSub, shareContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_refer_nearn);
        referNow = findViewById(R.id.referButton);
        referDesc = findViewById(R.id.refMessage);
        referCode = findViewById(R.id.referCode);
        howrefer = findViewById(R.id.howrefer);
        noReferralOffer = findViewById(R.id.noReferOffer);
        referralOfferLL = findViewById(R.id.referralLL);
        referralExpiredText = findViewById(R.id.referralExpiredText);

        // This is the same "tempData" file SignIn fills after a successful login, where "token"
        // holds the md5 of the password; both values read as null if nothing was saved.
        sharedPreferences = getSharedPreferences("tempData", MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextAppearance(this, R.style.FontLato);
        // The up arrow's press comes back through onSupportNavigateUp, which treats it as the back
        // button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The request runs off the main thread, and the views are filled only in onPostExecute.
        new ReferOfferData().execute();

        referNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a plain-text share through the system chooser, using the subject and text
                // from the last parsed reply.
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSub);
                i.putExtra(android.content.Intent.EXTRA_TEXT, shareContent);
                startActivity(Intent.createChooser(i, "Share using"));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refer_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled item returns true to consume the event; any other id goes to the
        // superclass.
        switch (id){
            case R.id.leaderboard:
                CustomTabs.openTab(ReferNEarn.this, "https://gamehub.example/referral-leaderboard.php");
                return true;
            case R.id.myreferrals:
                Intent i = new Intent(ReferNEarn.this, MyReferrals.class);
                startActivity(i);
                return true;
            case R.id.terms:
                CustomTabs.openTab(ReferNEarn.this, "https://gamehub.example/referral-offer-terms.php");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public class ReferOfferData extends AsyncTask<Void, Void, Void>{
        ProgressDialog pd;
        String url = "https://gamehub.example/8x-head-shot/revive.php";
        /**
         * status starts as "1" and is overwritten by the reply's status, or set to "0" when
         * parsing fails.
         */
        String result, status = "1";
        String message, referralCode, imageURL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(ReferNEarn.this);
            pd.setMessage("Just a sec...");
            pd.setIndeterminate(true);
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses the
            // dialog.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... strings) {
            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("username", username);
            parameters.put("token", token);

            result = sh.getData(url, parameters);
            try{
                // The reply must be a JSON object with status and msg. If it has refercode, the
                // three other offer keys must also be present; one missing throws into the catch
                // and turns the result into status "0".
                JSONObject json = new JSONObject(result);
                status = json.getString("status");
                message = json.getString("msg");
                if(json.has("refercode")){
                    referralCode = json.getString("refercode");
                    shareContent = json.getString("refersharediscription");
                    imageURL = json.getString("referimageurl");
                    shareSub = json.getString("refertitle");
                }

            }catch (JSONException e){
                e.printStackTrace();
                status = "0";
                message = "Something went wrong.";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The isShowing check keeps dismiss from running on a dialog that is already gone.
            if(pd.isShowing()){
                pd.dismiss();
            }
            // A status other than "1" or "0" leaves the screen as laid out.
            if(status.equals("1")){
                referDesc.setText(message);
                referCode.setText(referralCode);
                // The same drawable is shown while the image loads and stays if the load fails.
                Picasso.get()
                        .load(imageURL)
                        .placeholder(R.drawable.refern_n_earn)
                        .error(R.drawable.refern_n_earn)
                        .into(howrefer);
            }else if(status.equals("0")){
                referralExpiredText.setText(message);
                noReferralOffer.setVisibility(View.VISIBLE);
                referralOfferLL.setVisibility(View.GONE);
            }


        }
    }
}
