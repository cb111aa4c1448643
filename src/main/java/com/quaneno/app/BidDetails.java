/*
 * Shows one contest's details and lets the user bid on it. onCreate takes the contest id from the
 * launching intent and the user's balance, name and token from the "tempData" preferences, then
 * starts ExtractBidDetails. That task posts the id, name and token and reads the first object of
 * the JSON array reply. It then fills the views, sets entryFeeInt and starts the countdown. The
 * bid button reads the stored balance again on each tap and hands it, with entryFeeInt, to
 * BidNowBottomSheet, which may write a new balance back to the same preferences. onDestroy cancels
 * the running countdown.
 */
package com.quaneno.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.roger.catloadinglibrary.CatLoadingView;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidDetails extends AppCompatActivity {

    Button myBids, bidNow;
    TextView leadBy, prizeName, resultDateTime, entryFeeText, timeleftText;
    LinearLayout ledByLL;
    TextView titleText, totalBidsText;
    TextView howtoplay;
    String entryFee, token, bidID, username, balance;
    /**
     * Set from the contest reply in onPostExecute; until then it is 0, and that is the value a bid
     * tap passes on.
     */
    int entryFeeInt;
    /**
     * Rebuilt from the stored balance text on each bid tap; if that text holds no digits, the
     * value from the last tap, or 0, stays.
     */
    int balanceInt;
    SharedPreferences sharedPreferences;
    ImageView bidImage;
    /**
     * Created by countDownwithDays and kept so onDestroy can cancel it.
     */
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_details);
        titleText = findViewById(R.id.title);
        myBids = findViewById(R.id.myBidsButton);
        bidNow = findViewById(R.id.bidButton);
        ledByLL = findViewById(R.id.ledByLL);
        prizeName = findViewById(R.id.prizeText);
        entryFeeText = findViewById(R.id.entryFeeText);
        resultDateTime = findViewById(R.id.resultDateText);
        leadBy = findViewById(R.id.leadNameText);
        howtoplay = findViewById(R.id.howtoplay);
        timeleftText = findViewById(R.id.timeLeft);
        bidImage = findViewById(R.id.bidImage);
        totalBidsText = findViewById(R.id.totalBidsText);

        Intent intent = getIntent();
        // The contest id sent with the details request and with both bottom sheets; it is null if
        // the launching intent carried no "bid_id".
        bidID = intent.getStringExtra("bid_id");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Contest Details");
        toolbar.setTitleTextAppearance(this, R.style.FontLato);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        sharedPreferences = getSharedPreferences("tempData", Context.MODE_PRIVATE);
        // The balance is kept as text, and only its digits are used later; the default " 0" has
        // the same leading-space form that BidNowBottomSheet writes after a bid.
        balance = sharedPreferences.getString("balance", " 0");
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);

        // Runs the request once per creation; the views keep their layout defaults until it
        // returns.
        new ExtractBidDetails().execute();

        myBids.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MyBidsBottomSheet(bidID, username, token).show(getSupportFragmentManager(), "myBidsBottomSheet");
            }
        });

        bidNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read again here rather than reused from onCreate, so a balance written by an
                // earlier bid in the sheet is seen.
                balance = sharedPreferences.getString("balance", " 0");
                Pattern p = Pattern.compile("\\d+");
                Matcher m = p.matcher(balance);
                // Each run of digits is parsed in turn and the last one found is kept: " 0" gives
                // 0 and " 120" gives 120.
                while (m.find()) {
                    balanceInt = Integer.parseInt(m.group());
                }
                new BidNowBottomSheet(username, token, bidID, balanceInt, entryFeeInt).show(getSupportFragmentManager(), "bidNowBottomSheet");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown writes into this screen's views, so it ends with the screen.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Counts down to endTime, an absolute time in epoch milliseconds, by subtracting the current
     * clock from it. Each second, onTick splits the remaining milliseconds into whole days, hours,
     * minutes and seconds, so 90,061,000 ms left shows 1d : 1h : 1m : 1s. When the count reaches
     * zero, or at once if endTime is already past and the difference is not positive, onFinish
     * makes the button unclickable, greys it and shows "Finished!".
     */
    public void countDownwithDays(Long endTime, final TextView countDownText, final Button bidNow) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        long timeDiff = endTime - currentTime;
        // Ticks every 1000 ms, and the first tick comes as soon as start is called.
        countDownTimer = new CountDownTimer(timeDiff, 1000) {

            @Override
            public void onTick(long arg0) {
                long days = TimeUnit.MILLISECONDS.toDays(arg0);
                // Each unit is removed before the next is taken, so every field holds only what
                // the larger units left over.
                arg0 -= TimeUnit.DAYS.toMillis(days);

                long hours = TimeUnit.MILLISECONDS.toHours(arg0);
                arg0 -= TimeUnit.HOURS.toMillis(hours);

                long minutes = TimeUnit.MILLISECONDS.toMinutes(arg0);
                arg0 -= TimeUnit.MINUTES.toMillis(minutes);

                long seconds = TimeUnit.MILLISECONDS.toSeconds(arg0);
                countDownText.setText(days + "d : " + hours + "h : " + minutes + "m : " + seconds + "s");
            }

            @Override
            public void onFinish() {
                bidNow.setClickable(false);
                bidNow.setBackgroundColor(Color.parseColor("#757575"));
                countDownText.setText("Finished!");
            }
        }.start();
    }

    /**
     * Loads the contest details off the UI thread while a loading dialog covers the screen; its
     * fields are written in doInBackground and read in onPostExecute.
     */
    public class ExtractBidDetails extends AsyncTask<Void, Void, Void> {
        private String url = "https://bids.example/8x-head-shot/thor/mjolnir.php";
        /**
         * currentLeading starts as "". A reply that cannot be read in full leaves entryFee null,
         * and onPostExecute then shows an error instead of the details.
         */
        String result, title, prize, image_url, timeleft, result_date, bidRules, entryFee, currentLeading = "", totalBids;
        CatLoadingView mView;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView = new CatLoadingView();
            // The dialog cannot be closed by touching outside it, so it stays up until
            // onPostExecute dismisses it.
            mView.setCanceledOnTouchOutside(false);
            mView.show(getSupportFragmentManager(), "");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler serviceHandler = new ServiceHandler();
            HashMap<String, String> data = new HashMap<>();
            data.put("bid_id", bidID);
            data.put("username", username);
            data.put("token", token);
            // The reply is expected to be a JSON array whose first element describes the contest.
            result = serviceHandler.getData(url, data);

            try {
                JSONArray bidsArray = new JSONArray(result);
                JSONObject contest = bidsArray.getJSONObject(0);
                title = contest.getString("title");
                prize = contest.getString("prize_name");
                image_url = contest.getString("image_url");
                entryFee = contest.getString("entry_fee");
                result_date = contest.getString("result_datetime");
                timeleft = contest.getString("time_left");
                currentLeading = contest.getString("whoislead");
                bidRules = contest.getString("bid_rules");
                totalBids = contest.getString("total_on_of_bid");

            } catch (JSONException e) {
                e.printStackTrace();
                entryFee = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The user left the screen while the request ran: its views and loader are gone.
            if (getSupportFragmentManager().isDestroyed()) return;
            mView.dismiss();
            if (entryFee == null) {
                Toast.makeText(BidDetails.this, "Something went wrong.", Toast.LENGTH_SHORT).show();
                return;
            }

            // An empty leader name hides the whole row rather than showing a blank label.
            if (currentLeading.equals("")) {
                ledByLL.setVisibility(View.GONE);
            } else {
                ledByLL.setVisibility(View.VISIBLE);
            }

            // The bundled drawable shows while the image loads and stays if loading fails.
            Picasso.get()
                    .load(image_url)
                    .placeholder(R.drawable.bid2win_final)
                    .error(R.drawable.bid2win_final)
                    .into(bidImage);
            // Stored on the activity so the bid button can pass it to BidNowBottomSheet.
            entryFeeInt = Integer.parseInt(entryFee);
            totalBidsText.setText("Total Bids: " + totalBids);
            titleText.setText(title);
            prizeName.setText(prize);

            // Compared as text, so only the exact string "0" gets the free label and the green
            // colour.
            if (entryFee.equals("0")){
                entryFeeText.setText(entryFee + " PlayCoins (FREE)");
                entryFeeText.setTextColor(Color.parseColor("#1E7E34"));
            } else {
                entryFeeText.setText(entryFee + " PlayCoins");
            }

            resultDateTime.setText(result_date);
            leadBy.setText(currentLeading);
            howtoplay.setText(bidRules);
            // time_left is treated as the end time in epoch milliseconds, not as a duration,
            // because countDownwithDays subtracts the current time from it.
            long times = Long.parseLong(timeleft);
            countDownwithDays(times, timeleftText, bidNow);
        }
    }
}
