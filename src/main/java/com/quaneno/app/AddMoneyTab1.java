/*
 * Lets the user top up a wallet. The button handler checks that the entered amount is at least 20,
 * then sends it to one of three payment gateways, chosen by the "paymentGateway" preference that
 * AppUpdater writes from the server config. Paytm and Instamojo are handed to the hosting MyWallet
 * activity. For Cashfree, requestCFGateway gets an order from the backend and starts the Cashfree
 * SDK. The SDK's onSuccess callback then runs SendCFPaymentRequest to confirm the payment and
 * store the new balance. The fragment fields orderID, cfToken and referenceID are written by one
 * step and read by the next, so these steps must run in this order.
 */
package com.quaneno.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gocashfree.cashfreesdk.CFClientInterface;
import com.gocashfree.cashfreesdk.CFPaymentService;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class AddMoneyTab1 extends Fragment implements CFClientInterface {

    Button addmoney;
    EditText amount;
    String paymentGateway;
    SharedPreferences sharedPreferences;

    TextView errorMessage;
    /**
     * Shared state for the Cashfree flow: requestCFGateway sets orderID and cfToken, onSuccess
     * sets referenceID, and SendCFPaymentRequest reads all three and updates balance.
     */
    String username, token, email, name, number, balance, orderID, cfToken, referenceID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_add_money_tab1, container, false);

        amount = v.findViewById(R.id.amountEditText);
        addmoney = v.findViewById(R.id.addButton);
        errorMessage = v.findViewById(R.id.errorMessage);

        // Credentials and contact details are read once, when the view is created, from the
        // "tempData" preferences. A missing key gives null, except the gateway, which falls back
        // to "paytm".
        sharedPreferences = getActivity().getSharedPreferences("tempData", Context.MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);
        email = sharedPreferences.getString("email", null);
        name = sharedPreferences.getString("name", null);
        number = sharedPreferences.getString("mnumber", null);
        paymentGateway = sharedPreferences.getString("paymentGateway", "paytm");

        addmoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text shows the minimum-amount message. Values below 20 show the error
                // view. For 20 or more the error view is hidden and, when a network is available,
                // the amount is routed by gateway. Example: "25" parses to 25, passes the check,
                // and with "cashfree" starts requestCFGateway("25"). The raw text, not the parsed
                // int, is what each gateway receives.
                String txnAmount = amount.getText().toString();
                if (!txnAmount.isEmpty()) {
                    int rechargeAmount = Integer.parseInt(txnAmount);
                    if (rechargeAmount < 20) {
                        // For amounts below 20 only the visibility changes, so the shown text is
                        // whatever the view already holds from its layout or from an earlier
                        // empty-input click.
                        errorMessage.setVisibility(View.VISIBLE);
                    } else if (rechargeAmount > 20 || rechargeAmount == 20) {
                        errorMessage.setVisibility(View.GONE);
                        if (new ExtraOperations().haveNetworkConnection(getActivity())) {
                            // A gateway value other than the three names checked here does nothing
                            // once the network check passes.
                            if (paymentGateway.equals("paytm")) {
                                ((MyWallet) getActivity()).PaytmAddMoney(txnAmount);
                            } else if (paymentGateway.equals("instamojo")) {
                                String orderInfo = "Add Money to Wallet";
                                ((MyWallet) getActivity())
                                        .callInstamojoPay(email, number, txnAmount, orderInfo, name);
                            } else if (paymentGateway.equals("cashfree")) {
                                // A new task object is built on each click, because an AsyncTask
                                // instance can only be executed once.
                                new requestCFGateway(txnAmount).execute();
                            }
                        } else
                            Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT)
                                    .show();
                    }
                } else if (txnAmount.isEmpty()) {
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText("Enter minimum Rs 20");
                    errorMessage.setTextColor(Color.parseColor("#ff0000"));
                }
            }
        });
        return v;
    }

    /**
     * Asks the backend to create a Cashfree order for the amount, then opens the Cashfree payment
     * screen with this fragment as the result receiver. As an inner class it reads the fragment's
     * username and token, and writes cfToken and orderID back into the fragment for onSuccess to
     * use.
     */
    @SuppressLint("StaticFieldLeak")
    public class requestCFGateway extends AsyncTask<Void, Void, Void> {

        String result;
        String url = "https://app-backend.example/cashfree/akm.php";
        ProgressDialog pd;

        String txnAmount;
        /**
         * cfAppID and paymentOptions stay null until the reply is parsed. message keeps this
         * default unless the reply carries "msg".
         */
        String cfAppID, paymentOptions, message = "Something went wrong.";

        public requestCFGateway(String txnAmount) {
            this.txnAmount = txnAmount;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The non-cancelable dialog blocks the screen until onPostExecute dismisses it, so the
            // user cannot start a second order meanwhile.
            pd = new ProgressDialog(getContext());
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.setMessage("Just a sec...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> param = new HashMap<>();
            param.put("username", username);
            param.put("token", token);
            param.put("amount", txnAmount);
            // The session username and token go along with the amount. If the reply is not a JSON
            // object, the constructor throws and none of the order fields are set.
            result = sh.getData(url, param);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // An error body carries "msg" in place of the order.
                message = jsonObject.optString("msg", message);
                // getString throws at the first missing key, so the keys after it are not read.
                // The fragment-level cfToken and orderID may then still hold values from an
                // earlier order.
                cfToken = jsonObject.getString("token");
                cfAppID = jsonObject.getString("app_id");
                orderID = jsonObject.getString("order_id");
                paymentOptions = jsonObject.getString("payment_modes");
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
            // paymentOptions is read last, so it stays null unless the whole order was read.
            if (paymentOptions == null) {
                Toasty.error(getActivity(), message, Toast.LENGTH_SHORT, true).show();
                return;
            }
            // The SDK receives the order id and app id from the backend reply, the raw amount
            // string, and the customer details read when the view was created.
            Map<String, String> params = new HashMap<>();
            params.put("appId", cfAppID);
            params.put("orderId", orderID);
            params.put("orderAmount", txnAmount);
            params.put("orderNote", "Add Money to Wallet");
            params.put("customerName", name);
            params.put("customerPhone", number);
            params.put("customerEmail", email);
            params.put("notifyUrl", "https://app-backend.example/cashfree/webhook.php");
            params.put("paymentModes", paymentOptions);
            CFPaymentService cfPaymentService = CFPaymentService.getCFPaymentServiceInstance();
            // Passing AddMoneyTab1.this routes the SDK's outcome to onSuccess, onFailure or
            // onNavigateBack below.
            cfPaymentService.doPayment(getActivity(), params, cfToken, AddMoneyTab1.this, "PROD");
        }
    }

    @Override
    public void onSuccess(Map<String, String> map) {
        // Scans the SDK result for "referenceId". If that key is absent, referenceID keeps its
        // earlier value, which is null on the first payment. The confirmation then uses orderID as
        // set by requestCFGateway.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.equals("referenceId")) {
                referenceID = value;
            }
        }
        Log.d("referenceId", referenceID);
        new SendCFPaymentRequest(orderID).execute();
    }

    @Override
    public void onFailure(Map<String, String> map) {
        // A failed payment only shows a generic toast; the backend is not contacted.
        Toast.makeText(getActivity(), "Something went wrong.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Leaving the payment screen without finishing takes no action.
     */
    @Override
    public void onNavigateBack() {

    }

    /**
     * Reports the completed payment to the backend using the order id and the Cashfree reference
     * id. On status "1" it pushes the returned balance to MyWallet and to preferences.
     */
    @SuppressLint("StaticFieldLeak")
    public class SendCFPaymentRequest extends AsyncTask<Void, Void, Void> {

        String result;
        String url = "https://app-backend.example/cashfree/qbz.php";
        ProgressDialog pd;
        String orderID;
        // Kept when the reply can't be read, so that it takes the failure branch.
        String status = "0", message = "Something went wrong.";

        public SendCFPaymentRequest(String orderID) {
            this.orderID = orderID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Just a sec...");
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();
            // The stored balance is read on the UI thread before the request, so it is the value
            // kept when the reply has no "wallet".
            balance = sharedPreferences.getString("balance", null);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> param = new HashMap<>();
            param.put("username", username);
            param.put("token", token);
            param.put("order_id", orderID);
            param.put("txn_id", referenceID);
            result = sh.getData(url, param);

            try {
                JSONObject jsonObject = new JSONObject(result);
                // Parsing stops at the first missing key. A reply with "status" but no "msg"
                // therefore keeps the new status and the default message, and never reads
                // "wallet".
                status = jsonObject.getString("status");
                message = jsonObject.getString("msg");
                if (jsonObject.has("wallet")) {
                    // The rupee prefix is part of the stored string, so "balance" in preferences
                    // holds display text. If "wallet" is missing, balance keeps the stored value.
                    balance = "₹ " + jsonObject.getString("wallet");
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
            // On "1" it updates the host's balance, shows a 3000 ms success dialog and saves the
            // balance. On "0", or a reply that can't be read, it shows the message. Any other
            // status shows nothing.
            if (status.equals("1")) {
                ((MyWallet) getActivity()).updateWalletBalance(balance);
                new ActionAlertMessage().CAlertDialog(getActivity(), "Done", "success", 3000);
                // The same display string given to MyWallet is saved, so the next confirmation's
                // onPreExecute reads it back as its fallback.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("balance", balance);
                editor.apply();
            } else if (status.equals("0")) {
                Toasty.error(getActivity(), message, Toast.LENGTH_SHORT, true).show();
            }
        }
    }
}
