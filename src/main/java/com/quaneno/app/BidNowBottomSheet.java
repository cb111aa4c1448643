/*
 * Bottom sheet in which the user enters and submits a bid for one contest. The value constructor
 * stores the user name, token, contest id, balance and entry fee in the fragment arguments, and
 * onCreate reads them back. onCreateView shows the bid form when the balance covers the fee, and
 * otherwise a panel that links to BuyCoins. Submitting a non-empty value runs SubmitBid, which
 * posts the bid and, by the reply's status, shows the message and stores the new wallet balance in
 * "tempData", switches to the low-balance panel, or shows an error. DecimalDigitsInputFilter keeps
 * the field to at most five whole digits and two decimals.
 */
package com.quaneno.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.roger.catloadinglibrary.CatLoadingView;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint check is suppressed for the constructor with values; it keeps them in the fragment
 * arguments, from which onCreate reads them.
 */
@SuppressLint("ValidFragment")
public class BidNowBottomSheet extends BottomSheetDialogFragment {

    ImageView closeButton;
    EditText bidValue;
    Button bidNow, cancel, buyPCButton, buyPCCancel;
    SharedPreferences sharedPreferences;
    String balance = "0";
    int balanceInt = 0, entryFeeInt = 0;
    /**
     * Holds the field's text from the last submit; SubmitBid sends it as "bid".
     */
    String username, token, bidID, bid;
    LinearLayout bidLL, noBalLL;
    TextView bidStatus;

    // Android recreates the sheet with this constructor and the arguments the other one kept.
    public BidNowBottomSheet() {
    }

    public BidNowBottomSheet(String username, String token, String bidID, int balanceInt, int entryFeeInt) {
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("token", token);
        args.putString("bidID", bidID);
        args.putInt("balanceInt", balanceInt);
        args.putInt("entryFeeInt", entryFeeInt);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is built, so it is called here rather than in
        // onCreateView.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        // Precondition: the sheet must carry arguments, as the value constructor sets them; a
        // sheet made with the empty constructor alone has none.
        username = getArguments().getString("username");
        token = getArguments().getString("token");
        bidID = getArguments().getString("bidID");
        balanceInt = getArguments().getInt("balanceInt");
        entryFeeInt = getArguments().getInt("entryFeeInt");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.enter_bid_bottomsheet, container, false);

        closeButton = view.findViewById(R.id.closeBtn);
        bidValue = view.findViewById(R.id.bidValue);
        bidNow = view.findViewById(R.id.submitBid);
        cancel = view.findViewById(R.id.cancel);
        buyPCButton = view.findViewById(R.id.buyCoinsButton);
        buyPCCancel = view.findViewById(R.id.cancelBuyPC);
        bidLL = view.findViewById(R.id.bidLL);
        noBalLL = view.findViewById(R.id.noBalLL);
        bidStatus = view.findViewById(R.id.bidStatus);
        sharedPreferences = getActivity().getSharedPreferences("tempData", Context.MODE_PRIVATE);
        balance = sharedPreferences.getString("balance", " 0");
        // With (5,2) the pattern becomes "[0-9]{0,5}+((\.[0-9]{0,2})?)||(\.)?". The empty
        // alternative lets an empty field match.
        bidValue.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,2)});

        // An equal balance and fee count as enough, so a balance of 50 against a fee of 50 shows
        // the bid form.
        if (balanceInt >= entryFeeInt) {
            bidLL.setVisibility(View.VISIBLE);
            noBalLL.setVisibility(View.GONE);
        } else {
            bidLL.setVisibility(View.GONE);
            noBalLL.setVisibility(View.VISIBLE);
        }

        bidNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bid = bidValue.getText().toString();
                // Only an empty field is stopped here; any other text has already been shaped by
                // the input filter.
                if (bid.equals("")) {
                    bidStatus.setVisibility(View.VISIBLE);
                    bidStatus.setTextColor(Color.parseColor("#ff0000"));
                    bidStatus.setText("Enter Bid Value and Try Again.");
                } else {
                    // A new task is created on each tap, because an AsyncTask instance can run
                    // only once.
                    new SubmitBid().execute();
                }

            }
        });

        buyPCButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the coin screen over the current activity; nothing here dismisses the
                // sheet.
                Intent buyCoins = new Intent(getActivity(), BuyCoins.class);
                startActivity(buyCoins);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        buyPCCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Posts the bid and reads status, message and wallet from the JSON object reply.
     */
    public class SubmitBid extends AsyncTask<Void, Void, Void> {
        private String url = "https://bids.example/8x-head-shot/thor/hammer.php";
        String result, status, message, isUnique, isLowest, newBalance;
        CatLoadingView mView;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView = new CatLoadingView();
            mView.setCanceledOnTouchOutside(false);
            // The loader is shown through the activity's fragment manager, not the sheet's own
            // child manager.
            mView.show(getActivity().getSupportFragmentManager(), "");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> data = new HashMap<>();
            data.put("bid_id", bidID);
            data.put("username", username);
            data.put("token", token);
            data.put("bid", bid);
            result = sh.getData(url, data);
            try {
                JSONObject bidsObject = new JSONObject(result);
                // status is read first, but if msg or wallet is missing the catch resets it to
                // "0", so a reply that is only partly read is never handled as a success.
                status = bidsObject.getString("status");
                message = bidsObject.getString("msg");
                newBalance = bidsObject.getString("wallet");
            } catch (JSONException e) {
                e.printStackTrace();
                status = "0";
                message = "Something went wrong.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The loader is gone already when the screen went while the request ran.
            if (mView.isAdded()) mView.dismiss();
            if (status.equals("1")) {
                bidStatus.setVisibility(View.VISIBLE);
                bidStatus.setTextColor(Color.parseColor("#1E7E34"));
                bidStatus.setText(message);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Saved with a leading space, the same form as the default " 0"; BidDetails keeps
                // only the digits, so " 120" is read back as 120 on the next tap.
                editor.putString("balance", " "+newBalance);
                editor.apply();
            } else if (status.equals("2")) {
                bidLL.setVisibility(View.GONE);
                noBalLL.setVisibility(View.VISIBLE);
            } else {
                bidStatus.setVisibility(View.VISIBLE);
                bidStatus.setTextColor(Color.parseColor("#CC0000"));
                bidStatus.setText(message);
            }
        }
    }

    /**
     * Checks the text the edit would leave in the field. If that text does not match the pattern,
     * the incoming change is refused.
     */
    public class DecimalDigitsInputFilter implements InputFilter  {

        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero,int digitsAfterZero) {
            // Allows at most digitsBeforeZero digits before the point and digitsAfterZero after
            // it: with (5,2), "12345.67" matches and "123456" does not.
            mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Builds the text the field would hold after the edit: what comes before the replaced
            // range, then the new characters, then what follows it. Typing "5" after "12.34" gives
            // "12.345", which has three decimals and is refused.
            Matcher matcher=mPattern.matcher(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
            if(!matcher.matches())
                return "";
            return null;
        }

    }
}
