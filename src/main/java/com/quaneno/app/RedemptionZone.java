/*
 * Lists rewards that can be bought with coins and sends a redemption request for one of them.
 * onCreate shows the stored balance from the "tempData" preferences and starts RedeemCoinsList,
 * which fetches the rewards into the redeem list and attaches CustomList. Each row compares the
 * reward's coin price with the number parsed from balance and greys out rewards that cost more;
 * tapping an affordable one opens showRedeemPrompt, which checks the entered paytm number and
 * starts SendRedeemRequest. On success that task writes the new balance to preferences, the
 * balance field and the top bar, then rebinds every row against it.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedemptionZone extends AppCompatActivity {

    /**
     * Filled by RedeemCoinsList; CustomList keeps a reference to this same list.
     */
    List<RedeemPojo> redeem;
    /**
     * Set when the reward list finishes loading; SendRedeemRequest later refreshes it after a
     * successful redemption.
     */
    CustomList customList;
    /**
     * Assigned as the activity is constructed, so it refers to this screen for dialogs, toasts and
     * intents.
     */
    Context context = this;
    /**
     * balance is the stored display string, not a number; rows pull the digits out of it when they
     * bind. Example: a stored " 250" is shown as is and parsed as 250.
     */
    String username, token, balance;
    SharedPreferences sharedPreferences;
ImageView appBarImg;
TextView appBarTitle;
    LinearLayout balanceTopBar;
    RelativeLayout notificationIcon;
    RecyclerView recyclerView;
    TextView balanceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redemption_zone);
        final Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        recyclerView = findViewById(R.id.recyclerView);
        appBarTitle = findViewById(R.id.title);
        appBarImg = findViewById(R.id.logoAppBar);
        balanceText = findViewById(R.id.balanceText);
        notificationIcon = findViewById(R.id.bellRL);
        balanceTopBar = findViewById(R.id.balanceTopBar);

        appBarImg.setVisibility(View.GONE);
        appBarTitle.setText("Redeem");
        redeem = new ArrayList<>();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        sharedPreferences = getSharedPreferences("tempData", MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);
        balance = sharedPreferences.getString("balance", null);
        // Displayed exactly as stored, including any leading space.
        balanceText.setText(balance);

        // Tapping the balance bar opens MyWallet; the bell opens Notifications.
        balanceTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MyWallet.class);
                startActivity(intent);
            }
        });
        notificationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RedemptionZone.this, Notifications.class);
                startActivity(intent);
            }
        });
        // The reward list loads once, when the screen is created.
        new RedeemCoinsList().execute();

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    /**
     * Builds a dialog over redeem_prompt; redemptionID is forwarded to SendRedeemRequest, while
     * coins and title only fill the description text.
     */
    public void showRedeemPrompt(final String redemptionID, final String coins, String title) {

        LayoutInflater li = LayoutInflater.from(context);
        final View view = li.inflate(R.layout.redeem_prompt, null);

        AlertDialog.Builder prompt = new AlertDialog.Builder(context);
        prompt.setView(view);

        final TextInputEditText paytmInput = view.findViewById(R.id.paytmNo);
        final TextInputEditText confirmInput = view.findViewById(R.id.paytmNo2);

        final Button nextButton = view.findViewById(R.id.next);
        final Button cancelButton = view.findViewById(R.id.cancel);
        final TextView errorText = view.findViewById(R.id.textError);
        TextView redeemDescText = view.findViewById(R.id.redeemDesc);


        // Not cancelable, so taps outside the dialog don't close it; only the cancel button or the
        // back key, handled below, do.
        prompt.setCancelable(false);
        final AlertDialog alertDialog = prompt.create();

        redeemDescText.setText("Redeeming " + coins + " PlayCoins for " + title + "!");

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        // With setCancelable(false) the back key would not close the dialog, so it is dismissed
        // here; returning false leaves the event to default handling.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss();
                }
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String paytmNumber = paytmInput.getText().toString();
                String confirmNumber = confirmInput.getText().toString();

                // Checks run in order: non-empty with no spaces, then exactly ten characters, then
                // equal to the confirmation field; the first failure shows its error and the
                // dialog stays open. Example: "12345 6789" fails the first check, "123456789" the
                // second.
                if (!paytmNumber.isEmpty() && !paytmNumber.contains(" ")) {
                    // The two bounds together require a length of exactly 10.
                    if (paytmNumber.length() >= 10 && paytmNumber.length() <= 10) {
                        if (paytmNumber.equals(confirmNumber)) {
                            // The request starts before the dialog closes; the task shows its own
                            // progress dialog meanwhile.
                            new SendRedeemRequest(redemptionID, paytmNumber).execute();
                            alertDialog.dismiss();
                        } else {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText("Both Paytm Numbers do not match. Check & Retry!");
                        }
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText("Invalid Paytm Number. Check & Retry!");
                    }
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("Invalid Paytm Number. Check & Retry!");
                }

            }
        });

        alertDialog.show();
        // Clears the window's default background so only the inflated layout's own drawing is
        // visible.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    }

    /**
     * Fetches the reward catalogue for this user, adding every parsed reward to redeem.
     */
    public class RedeemCoinsList extends AsyncTask<Void, Void, Void> {

        String url = "https://api.example/8x-head-shot/redemption.php";
        /**
         * Each task instance holds its own progress dialog.
         */
        ProgressDialog pd;
        String result, message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(RedemptionZone.this);
            pd.setMessage("Loading rewards...");
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> data = new HashMap<String, String>();
            // The catalogue request is keyed only by username and token.
            data.put("username", username);
            data.put("token", token);
            result = sh.getData(url, data);
            try {

                // A non-array response or a missing key throws here. Items parsed before the
                // failure stay in the list, and a message says the rest could not be loaded.
                JSONArray rewardsArray = new JSONArray(result);
                for (int i = 0; i < rewardsArray.length(); i++) {
                    JSONObject reward = rewardsArray.getJSONObject(i);
                    RedeemPojo item = new RedeemPojo();
                    // Every value is kept as a string; coins is parsed to an int only when a row
                    // is bound.
                    item.setPrice(reward.getString("amount"));
                    item.setBannerURL(reward.getString("banner_url"));
                    item.setCoins(reward.getString("coins"));
                    item.setTitle(reward.getString("title"));
                    item.setId(reward.getString("reward_id"));

                    redeem.add(item);
                }

            } catch (JSONException e) {
                e.printStackTrace();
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
            customList = new CustomList(RedemptionZone.this, redeem);
            recyclerView.setAdapter(customList);
            customList.notifyDataSetChanged();
            // The toast is the only failure signal; a valid but empty array just leaves the grid
            // blank.
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Binds each reward to a card with banner, title and a redeem button whose state depends on
     * the current balance.
     */
    public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder> {

        Context cnt;
        List<RedeemPojo> redeem;

        public CustomList(Context context, List<RedeemPojo> list) {
            this.cnt = context;
            this.redeem = list;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.redeem_item, viewGroup, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder viewHolder, int i) {
            final RedeemPojo item = redeem.get(i);

            // Picasso loads the banner in the background; coin_icon fills the view while loading
            // and stays there if the load fails.
            Picasso.get().load(item.getBannerURL()).placeholder(R.drawable.coin_icon).error(R.drawable.coin_icon).into(viewHolder.redeemBanner);
            viewHolder.redeemBtnText.setText("Redeem for " + item.getCoins());
            viewHolder.title.setText(item.getTitle());

            // getCoins must be a plain integer string, as Integer.parseInt throws on anything
            // else.
            int coinsPrice = Integer.parseInt(item.getCoins());
            int balanceInt = 0;
            // balance may hold non-digit text, such as the leading space SendRedeemRequest adds.
            // The loop keeps the last run of digits: " 250" gives 250, and a string with no digits
            // leaves 0.
            Pattern pattern = Pattern.compile("\\d+");
            Matcher matcher = pattern.matcher(balance);

            while (matcher.find()) {
                balanceInt = Integer.parseInt(matcher.group());
            }

            // Example: a price of 300 against a balance of 250 greys the button; a price of 200
            // restores the accent colour.
            if (coinsPrice > balanceInt) {
                viewHolder.redeemBtn.setClickable(false);
                viewHolder.redeemBtn.setBackgroundColor(Color.parseColor("#cccccc"));
            } else {
                // A reused row holder may have been greyed for another reward.
                viewHolder.redeemBtn.setClickable(true);
                viewHolder.redeemBtn.setBackgroundResource(R.color.colorAccent);
            }

            // Copied into a final local so the anonymous listener can capture it; coinsPrice is
            // effectively final and is captured directly.
            final int finalBalanceInt = balanceInt;
            // setOnClickListener makes the view clickable again, so a tap on a greyed reward still
            // arrives here and gets the insufficient-coins toast.
            viewHolder.redeemBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Compares against the balance parsed at bind time; the rebind after a
                    // successful redemption refreshes it.
                    if (coinsPrice <= finalBalanceInt) {
                        showRedeemPrompt(item.getId(), item.getCoins(), item.getTitle());
                    } else if (coinsPrice > finalBalanceInt) {
                        Toast.makeText(cnt, "Insufficient PlayCoins. Purchase some!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            Log.d("List Size", String.valueOf(redeem.size()));
            return redeem.size();
        }


        /**
         * Looks up the card's views once per holder so each bind only sets content.
         */
        public class ListViewHolder extends RecyclerView.ViewHolder {

            ImageView redeemBanner;
            TextView redeemBtnText, title;
            LinearLayout redeemBtn;
            CardView mainCard;

            public ListViewHolder(View itemView) {
                super(itemView);

                redeemBanner = itemView.findViewById(R.id.redeemBanner);
                mainCard = itemView.findViewById(R.id.mainCard);
                redeemBtn = itemView.findViewById(R.id.redeemButton);
                title = itemView.findViewById(R.id.title);
                redeemBtnText = itemView.findViewById(R.id.redeemButtonText);
            }
        }


    }

    /**
     * Posts one redemption for a reward id and paytm number, then applies the server's reply on
     * the main thread.
     */
    public class SendRedeemRequest extends AsyncTask<Void, Void, Void> {

        String url = "https://api.example/8x-head-shot/royalpass-2.php";
        ProgressDialog pd;
        /**
         * If the response can't be parsed, status stays null, message keeps its default and
         * availableBalance the balance shown before.
         */
        String result, redemptionID, paytmNo, status, message = "Something went wrong.", availableBalance;

        /**
         * The reward id and the already validated number are fixed for this task's lifetime.
         */
        public SendRedeemRequest(String id, String paytm) {
            this.redemptionID = id;
            this.paytmNo = paytm;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setMessage("Just a sec...");
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();
            // Copied on the main thread before the request starts.
            availableBalance = balance;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("username", username);
            data.put("token", token);
            data.put("redemption_id", redemptionID);
            // The request carries the session pair plus the chosen reward and the payout number.
            data.put("paytm_no", paytmNo);

            result = sh.getData(url, data);
            try {

                // Expects an object with string keys status, msg and balance. A missing key throws
                // after the earlier keys are assigned: without msg, status is set but message
                // keeps its default.
                JSONObject jsonObject = new JSONObject(result);
                status = jsonObject.getString("status");
                message = jsonObject.getString("msg");
                // Prefixed with a space: a reply balance of "200" is stored and shown as " 200",
                // and the digit parse in onBindViewHolder skips the space.
                availableBalance = " " + jsonObject.getString("balance");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pd.isShowing()) {
                pd.dismiss();

            }

            // Only the exact string "1" counts as success; calling equals on the literal also
            // covers a null status.
            if ("1".equals(status)) {
                new ActionAlertMessage().CAlertDialog(context, "Done", "success", 3000);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The entered number is saved whether or not the redemption succeeded.
                editor.putString("paytmnumber", paytmNo);
                editor.putString("balance", availableBalance);

                // The top bar and every row are updated, so the rows are checked against the new
                // balance.
                balance = availableBalance;
                balanceText.setText(availableBalance);
                // Rebinds every visible row, so affordability is rechecked against the new
                // balance.
                customList.notifyDataSetChanged();

                // apply writes to disk asynchronously; the in-memory field and the top bar were
                // already updated above.
                editor.apply();
            } else {
                // Shows the server's msg, or the default text when the reply couldn't be read;
                // balance and the top bar stay as they were.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("paytmnumber", paytmNo);

                editor.apply();
            }
        }
    }

}
