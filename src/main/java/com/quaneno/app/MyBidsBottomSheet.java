/*
 * Shows one bid's list text and the user's total bid count, fetched from the server, in a bottom
 * sheet. The constructor stores the bid ID, username and token as fragment arguments, and onCreate
 * reads them back into fields. onCreateView inflates the layout and starts MyBidsLists: its
 * background step sends those three values, and its post step writes the reply into the two text
 * views. A loading dialog covers the screen from the start of the request until its reply is
 * handled.
 */
package com.quaneno.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.roger.catloadinglibrary.CatLoadingView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBidsBottomSheet extends BottomSheetDialogFragment {
    ImageView closeButton;
    TextView mybidsText, myTotalBidsText;
    /**
     * Filled in onCreate from the arguments and read by MyBidsLists on its background thread;
     * onCreate runs before onCreateView starts the task, so they are set by then.
     */
    String username, token, bidID;

    // Android recreates the sheet with this constructor and the arguments the other one kept.
    public MyBidsBottomSheet() {
    }

    public MyBidsBottomSheet(String bidID, String username, String token) {
        Bundle args = new Bundle();
        args.putString("bidID", bidID);
        args.putString("username", username);
        args.putString("token", token);
        setArguments(args);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        // getArguments() is null unless the three-argument constructor ran or the system restored
        // its bundle, so a sheet made directly with the empty constructor throws a
        // NullPointerException here.
        bidID = getArguments().getString("bidID");
        username = getArguments().getString("username");
        token = getArguments().getString("token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mybids_bottom_sheet, container, false);
        mybidsText = view.findViewById(R.id.bidsText);
        closeButton = view.findViewById(R.id.closeBtn);
        myTotalBidsText = view.findViewById(R.id.myTotalBidsText);

        // Started on every view creation, so a recreated view fetches the data again.
        new MyBidsLists().execute();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    public class MyBidsLists extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main
         * thread after the background step returns.
         */
        String result, status, bidsList, isLowest, isUnique, myTotalBids, message;
        private String url = "https://app.example/8x-head-shot/thor/stormbreaker.php";
        CatLoadingView mView;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView = new CatLoadingView();
            mView.setCanceledOnTouchOutside(false);
            mView.show(getActivity().getSupportFragmentManager(), "");
        }

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put("bid_id", bidID);
            postDataParams.put("username", username);
            postDataParams.put("token", token);
            result = sh.getData(url, postDataParams);

            // A reply that isn't JSON or has no "status" leaves status null, so onPostExecute
            // changes neither text. If only a later key is missing, the values read before it are
            // still used.
            try {
                JSONObject obj = new JSONObject(result);
                status = obj.getString("status");
                bidsList = obj.getString("msg");
                myTotalBids = obj.getString("total_my_bids");

            } catch (JSONException e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The loader is gone already when the screen went while the request ran.
            if (mView.isAdded()) mView.dismiss();
            // Status "1" and "0" fill the texts the same way, with msg as the list and
            // total_my_bids after the label, e.g. "My Total Bids: 4". Any other status, null
            // included, leaves both texts as laid out.
            if ("1".equals(status)) {
                mybidsText.setText(bidsList);
                myTotalBidsText.setText("My Total Bids: " + myTotalBids);

            } else if ("0".equals(status)) {
                mybidsText.setText(bidsList);
                myTotalBidsText.setText("My Total Bids: " + myTotalBids);

            }

        }
    }


}
