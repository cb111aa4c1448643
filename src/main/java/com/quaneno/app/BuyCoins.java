/*
 * Lets a signed-in user buy coin packs. It fetches the pack list from the server and shows one
 * banner per pack. On a banner tap it asks the server for signed payment parameters, runs the
 * payment SDK's production transaction, then reports a successful order back to the server and
 * stores the returned wallet balance. Three AsyncTasks chain in that order, each showing a
 * non-cancelable progress dialog while its request runs. They share the activity's fields:
 * username and token are read from the tempData preferences in onCreate and go with every request,
 * txnAmount is filled by the gateway request, and balance by the final confirmation.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.Toast;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.squareup.picasso.Picasso;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyCoins extends AppCompatActivity {
    RecyclerView recyclerView;
    List<BuyCoinsPojo> product;
    CustomList customList;
    SharedPreferences sharedPreferences;
    /**
     * Session values are read once in onCreate, and any missing key leaves its field null. balance
     * is written only by SendPaymentRequest.
     */
    String username, token, email, balance, number;
    /**
     * Set from the gateway response's TXN_AMOUNT and sent unchanged in the payment parameters.
     */
    String txnAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_coins);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Buy PlayCoins");
        toolbar.setTitleTextAppearance(this, R.style.FontLato);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        recyclerView = findViewById(R.id.recyclerView);
        product = new ArrayList<>();
        // Tells RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Preferences must be read before BuyCoinsList starts, because its background request
        // sends username and token.
        sharedPreferences = getSharedPreferences("tempData", MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token",null);
        email = sharedPreferences.getString("email", null);
        number = sharedPreferences.getString("mnumber", null);
        // Starts loading packs; the list appears only when this task finishes.
        new BuyCoinsList().execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public class BuyCoinsList extends AsyncTask<Void, Void, Void> {
        /**
         * An absolute URL, while the other tasks build theirs from Constants.requestURL.
         */
        String url = "https://coins-api.example/8x-head-shot/bp-coin.php";
        String result;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(BuyCoins.this);
            pd.setMessage("Just a sec...");
            pd.setIndeterminate(true);
            // Non-cancelable, so the user cannot dismiss it while packs load; onPostExecute closes
            // it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler serviceHandler = new ServiceHandler();
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("token", token);
            // Expects a JSON array of pack objects, each with price, banner_url, coin, title and
            // product_id.
            result = serviceHandler.getData(url, params);
            try {
                JSONArray jsonArray = new JSONArray(result);
                for (int i=0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    BuyCoinsPojo buyCoinsPojo = new BuyCoinsPojo();
                    buyCoinsPojo.setAmount(jsonObject1.getString("price"));
                    buyCoinsPojo.setBannerURL(jsonObject1.getString("banner_url"));
                    buyCoinsPojo.setCoins(jsonObject1.getString("coin"));
                    buyCoinsPojo.setTitle(jsonObject1.getString("title"));
                    buyCoinsPojo.setProductID(jsonObject1.getString("product_id"));
                    product.add(buyCoinsPojo);
                }
            } catch (JSONException e) {
                // A JSONException stops the loop, so packs parsed before the bad element stay in
                // product and are still shown, while a response that is not an array leaves the
                // list empty.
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
            List<BuyCoinsPojo> buyCoinsPojoList = product;
            // The adapter is built here, on the main thread, after the background thread has
            // finished adding to product, so the list is never read while it is being filled.
            customList = new CustomList(BuyCoins.this, buyCoinsPojoList);
            recyclerView.setAdapter(customList);
            customList.notifyDataSetChanged();
        }
    }

    /**
     * Shows each pack as a banner image only; the price, coins and title are parsed but not
     * displayed, and tapping a banner starts the purchase for that pack.
     */
    public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder> {
        List<BuyCoinsPojo> product;
        Context cnt;

        public CustomList(Context cnt, List<BuyCoinsPojo> result) {
            this.cnt = cnt;
            this.product = result;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.buy_coins_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            final BuyCoinsPojo buyCoinsPojo = product.get(position);
            // Picasso loads the banner asynchronously, showing the bundled drawable while loading
            // and when the load fails.
            Picasso.get().load(buyCoinsPojo.getBannerURL()).placeholder(R.drawable.pubg_banner).error(R.drawable.pubg_banner).into(holder.buyCoinsBanner);
            holder.buyCoinsBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the pack bound at this position, so a tap buys that
                    // pack's productID.
                    PaytmAddMoney(buyCoinsPojo.getProductID());
                }
            }); 
        }

        @Override
        public int getItemCount() {
            Log.d("List Size", String.valueOf(product.size()));
            return product.size();
        }

        public class ListViewHolder extends RecyclerView.ViewHolder {
            ImageView buyCoinsBanner;

            public ListViewHolder(View itemView) {
                super(itemView);
                buyCoinsBanner = itemView.findViewById(R.id.buyCoinsBanner);
            }
        }
    }

    /**
     * Each tap runs a new gateway request with its own progress dialog.
     */
    public void PaytmAddMoney(String productID) {
        new requestPaytmGateway(productID).execute();
    }

    /**
     * Fetches signed order parameters for one product, then starts the payment, acting as the SDK
     * callback that receives its outcome.
     */
    public class requestPaytmGateway extends AsyncTask<Void, Void, Void> implements PaytmPaymentTransactionCallback {
        String url = Constants.requestURL + "m249-3.php";
        ProgressDialog pd;
        String checkSum, mID, orderID, industryType, channelID, website, callbackURL;
        String result;
        String productID;

        public requestPaytmGateway(String productID) {
            this.productID = productID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(BuyCoins.this);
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
            params.put("product_id", productID);
            // The response must be a JSON object with all eight fields. If one is missing, the
            // fields read before it keep their values and the rest stay null, and onPostExecute
            // still builds the order from them.
            result = serviceHandler.getData(url, params);
            try {
                JSONObject jsonObject = new JSONObject(result);
                checkSum = jsonObject.getString("CHECKSUMHASH");
                mID = jsonObject.getString("MID");
                orderID = jsonObject.getString("ORDER_ID");
                industryType = jsonObject.getString("INDUSTRY_TYPE_ID");
                channelID = jsonObject.getString("CHANNEL_ID");
                website = jsonObject.getString("WEBSITE");
                callbackURL = jsonObject.getString("CALLBACK_URL");
                txnAmount = jsonObject.getString("TXN_AMOUNT");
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
            Log.d("DataPaytm", checkSum+mID+orderID+industryType+channelID+website+callbackURL);
            PaytmPGService service = PaytmPGService.getProductionService();
            HashMap<String, String> paramMap = new HashMap<>();
            // The map passes the server's values back as received, adding CUST_ID, MOBILE_NO and
            // EMAIL from preferences.
            paramMap.put( "MID", mID);
            paramMap.put( "ORDER_ID", orderID);
            paramMap.put( "CUST_ID", username);
            paramMap.put( "MOBILE_NO", number);
            paramMap.put( "EMAIL", email);
            paramMap.put( "CHANNEL_ID", channelID);
            paramMap.put( "TXN_AMOUNT", txnAmount);
            paramMap.put( "WEBSITE", website);
            paramMap.put( "INDUSTRY_TYPE_ID", industryType);
            paramMap.put( "CALLBACK_URL", callbackURL);
            paramMap.put( "CHECKSUMHASH" , checkSum);
            PaytmOrder order = new PaytmOrder(paramMap);
            service.initialize(order, null);
            // This task is passed as the callback, so the transaction outcome arrives in the
            // methods below.
            service.startPaymentTransaction(BuyCoins.this, true, true, this);
        }

        @Override
        public void onTransactionResponse(Bundle inResponse) {
            Log.d("PaytmResponse", inResponse.toString());
            // Pull the STATUS value out of the bundle's string form
            String response = inResponse.toString();
            // Takes the text from the first STATUS up to the first "}]", splits it on commas and
            // keeps what follows "=" in the first piece; for example "STATUS=TXN_SUCCESS,
            // CHECKSUMHASH=abc}]" yields TXN_SUCCESS.
            String statusPart = response.substring(response.indexOf("STATUS"), response.indexOf("}]"));
            String[] parts = statusPart.split(",");
            String[] statusPair = parts[0].split("=");
            String status = statusPair[1];
            Log.d("ResponseData", status + " " + orderID);
            // Only TXN_SUCCESS triggers the server confirmation; any other status is just logged.
            if (status.equals("TXN_SUCCESS")) {
                // Passes this task's server-issued orderID, so the confirmation names the same
                // order that was paid.
                new SendPaymentRequest(orderID).execute();
            }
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
     * Confirms a paid order with the server, then saves the returned balance or shows the server's
     * error message.
     */
    public class SendPaymentRequest extends AsyncTask<Void, Void, Void> {
        String url = Constants.requestURL + "flare-gun-3.php";
        String result, status, message;
        String orderID;
        ProgressDialog pd;

        public SendPaymentRequest(String orderID) {
            this.orderID = orderID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(BuyCoins.this);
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
                // status and msg are required. wallet is optional, and when present it is stored
                // with a leading space, so a wallet of 150 becomes " 150".
                status = jsonObject.getString("status");
                message = jsonObject.getString("msg");
                if (jsonObject.has("wallet")) {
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
            Log.d("Result", result);
            // Comparing from the literal means a null status, left by a failed parse, falls
            // through without error; statuses other than "1" and "0" show nothing.
            if ("1".equals(status)) {
                new ActionAlertMessage().CAlertDialog(BuyCoins.this,
                        "Done", "success", 3000);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Saved only on status "1". If that response had no wallet, the field's previous
                // value is written, which is null if no earlier confirmation set it.
                editor.putString("balance", balance);
                editor.apply();
            } else if ("0".equals(status)) {
                // Shows the server's msg as an error toast.
                Toasty.error(getApplicationContext(), message, Toast.LENGTH_SHORT, true).show();
            }
        }
    }
}
