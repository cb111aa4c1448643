/*
 * Wallet screen that shows the stored balance, hosts the add-money and transaction tabs, and runs
 * a two-step top-up. A top-up starts with RequestOrder, which posts the user's credentials and
 * amount to get an order. It then hands that order to Paytm or, when an Instamojo order map is
 * passed, to Instamojo. The RequestOrder instance is also the gateway callback, so the order ID it
 * parsed is still at hand when a payment succeeds and SendPaymentRequest is started with it.
 * Credentials come from the "tempData" preferences read in onCreate, so both tasks rely on
 * onCreate having run first.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.Toast;

import com.instamojo.android.InstamojoPay;
import com.instamojo.android.InstapayListener;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWallet extends AppCompatActivity {

    SharedPreferences sharedPreferences;
    /**
     * Read once in onCreate and then read by both tasks as shared state; balance is set by
     * SendPaymentRequest and carries a leading space.
     */
    String username, token, email, number, balance;
    TextView balanceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("My Wallet");
        toolbar.setTitleTextAppearance(this, R.style.FontLato);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        sharedPreferences = getSharedPreferences("tempData", MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);
        email = sharedPreferences.getString("email", null);
        number = sharedPreferences.getString("mnumber", null);

        balanceText = findViewById(R.id.balanceText);
        // Shows the last credited balance saved by SendPaymentRequest; before any credit it falls
        // back to " 0", whose leading space matches the " " + wallet format used there.
        balanceText.setText(sharedPreferences.getString("balance", " 0"));

        ViewPager viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
        adapter.addFragment(new AddMoneyTab1(), "Add Money");
        adapter.addFragment(new TransactionTab3(), "Transactions");
        // Both tabs' views are built up front: TransactionTab3.setUserVisibleHint loads into its view.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Sets only the label; saving the value to preferences is left to the caller, as
     * SendPaymentRequest does.
     */
    public void updateWalletBalance(String balance) {
        balanceText.setText(balance);
    }

    public void PaytmAddMoney(String amount) {
        // A null Instamojo map is what makes RequestOrder.onPostExecute choose Paytm.
        new RequestOrder(amount, null).execute();
    }

    public void callInstamojoPay(String email, String phone, String amount, String purpose, String name) {
        // The map is built from these arguments, not from the email and number read from
        // preferences; RequestOrder adds "order_id" to it once the backend returns one.
        HashMap<String, String> order = new HashMap<>();
        order.put("email", email);
        order.put("phone", phone);
        order.put("amount", amount);
        order.put("purpose", purpose);
        order.put("name", name);
        new RequestOrder(amount, order).execute();
    }

    /**
     * Asks the backend for an add-money order, then pays it through Paytm, or through Instamojo
     * when an Instamojo order is given.
     */
    public class RequestOrder extends AsyncTask<Void, Void, Void>
            implements PaytmPaymentTransactionCallback, InstapayListener {

        String url = Constants.requestURL + "m249-2.php";
        ProgressDialog pd;
        /**
         * orderID doubles as the success flag: it is assigned only after all eight Paytm keys were
         * read, so any failure leaves it null.
         */
        String result, orderID, message;
        String amount;
        HashMap<String, String> instamojoOrder;
        HashMap<String, String> paytmParams = new HashMap<>();

        public RequestOrder(String amount, HashMap<String, String> instamojoOrder) {
            this.amount = amount;
            this.instamojoOrder = instamojoOrder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MyWallet.this);
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.setMessage("Just a sec...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler serviceHandler = new ServiceHandler();
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("token", token);
            params.put("amount", amount);
            // getData returns an empty string on any network failure, which makes the JSONObject
            // constructor throw; the catch then leaves orderID and message null, and onPostExecute
            // shows the generic error.
            result = serviceHandler.getData(url, params);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A "msg" key means the backend refused the order, and its text becomes the error
                // shown.
                if (jsonObject.has("msg")) {
                    message = jsonObject.getString("msg");
                } else {
                    // getString throws on the first missing key; for example, a reply lacking
                    // "TXN_AMOUNT" stops the loop after seven puts, orderID is never assigned, and
                    // the partial map is never used.
                    for (String key : new String[]{"CHECKSUMHASH", "MID", "ORDER_ID", "INDUSTRY_TYPE_ID",
                            "CHANNEL_ID", "WEBSITE", "CALLBACK_URL", "TXN_AMOUNT"}) {
                        paytmParams.put(key, jsonObject.getString(key));
                    }
                    orderID = paytmParams.get("ORDER_ID");
                }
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
            // Covers both a refusal with a message and a failed or malformed reply, where message
            // is null.
            if (orderID == null) {
                Toasty.error(getApplicationContext(), message == null ? "Something went wrong." : message,
                        0, true).show();
            } else if (instamojoOrder != null) {
                // Instamojo gets the backend's order ID, so the payment and the later
                // SendPaymentRequest refer to one order.
                instamojoOrder.put("order_id", orderID);
                new InstamojoPay().start(MyWallet.this, instamojoOrder, this);
            } else {
                // Customer fields are added on the UI thread from the preference values read in
                // onCreate, after the backend fields; a null preference puts null under its key.
                paytmParams.put("CUST_ID", username);
                paytmParams.put("MOBILE_NO", number);
                paytmParams.put("EMAIL", email);
                PaytmPGService service = PaytmPGService.getProductionService();
                service.initialize(new PaytmOrder(paytmParams), null);
                // This task instance is passed as the callback, which keeps orderID available when
                // the result arrives.
                service.startPaymentTransaction(MyWallet.this, true, true, this);
            }
        }

        @Override
        public void onTransactionResponse(Bundle inResponse) {
            // Only STATUS "TXN_SUCCESS" leads to crediting; any other status, or a missing one,
            // does nothing further.
            if ("TXN_SUCCESS".equals(inResponse.getString("STATUS"))) {
                new SendPaymentRequest(orderID).execute();
            }
        }

        @Override
        public void onSuccess(String response) {
            // The response body is ignored; crediting uses the order ID parsed earlier.
            new SendPaymentRequest(orderID).execute();
        }

        @Override
        public void onFailure(int code, String reason) {
            Toast.makeText(MyWallet.this, "Payment failed", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void networkNotAvailable() {

        }

        @Override
        public void onErrorLoadingWebPage(int i, String s, String s1) {

        }

        @Override
        public void clientAuthenticationFailed(String s) {

        }

        @Override
        public void someUIErrorOccurred(String s) {

        }

        @Override
        public void onBackPressedCancelTransaction() {

        }

        @Override
        public void onTransactionCancel(String s, Bundle bundle) {

        }
    }

    /**
     * Has the backend check and credit a paid order, whichever gateway paid it.
     */
    public class SendPaymentRequest extends AsyncTask<Void, Void, Void> {

        String url = Constants.requestURL + "flare-gun-2.php";
        /**
         * status stays null when the reply cannot be parsed, which matches neither branch in
         * onPostExecute, so only the dialog is closed.
         */
        String result, status, message;
        String orderID;
        ProgressDialog pd;

        public SendPaymentRequest(String orderID) {
            this.orderID = orderID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MyWallet.this);
            pd.setMessage("Just a sec...");
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler serviceHandler = new ServiceHandler();
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("token", token);
            params.put("order_id", orderID);
            result = serviceHandler.getData(url, params);
            try {
                JSONObject jsonObject = new JSONObject(result);
                status = jsonObject.getString("status");
                message = jsonObject.getString("msg");
                if (jsonObject.has("wallet")) {
                    // The leading space keeps the format of the " 0" default in onCreate; for
                    // example, wallet "150" is stored and shown as " 150".
                    balance = " " + jsonObject.getString("wallet");
                }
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
            if ("1".equals(status)) {
                updateWalletBalance(balance);
                // Saving under "balance" lets the next onCreate show the new amount without a
                // request; apply writes in the background.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("balance", balance);
                editor.apply();
                new ActionAlertMessage().CAlertDialog(MyWallet.this, "Done", "success", 3000);
            } else if ("0".equals(status)) {
                Toasty.error(getApplicationContext(), message, Toast.LENGTH_SHORT, true).show();
            }
        }
    }
}
