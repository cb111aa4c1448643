/*
 * Lists the user's entries in one match in a bottom sheet, each shown by its decoded in-game name,
 * and lets the user cancel an entry when the server allows it. onCreateView sets up the list and
 * starts MyEntriesLists. That task sends the match ID, username and token, fills myEntries and the
 * shared canCancel flag, then hands the list to the CustomList adapter on the main thread. After a
 * confirm dialog, a row's cancel button runs CancelMatchEntry, which on success closes the sheet
 * and stores the returned wallet balance in the "tempData" preferences. Both tasks cover the
 * screen with a loading dialog while they run.
 */
package com.quaneno.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.roger.catloadinglibrary.CatLoadingView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyEntriesBottomSheet extends BottomSheetDialogFragment {

    RecyclerView recyclerView;
    /**
     * Created empty in onCreateView and filled only by MyEntriesLists; the adapter is handed this
     * same list object.
     */
    List<MyEntriesPojo> myEntries;
    CustomList customList;
    String username, token, matchID;
    ImageView closeButton;
    TextView noEntries, matchIDText;
    /**
     * Read on every row bind. Only the exact value "no" hides the cancel button, and any other
     * server value shows it. It stays "no" when the reply fails before can_cancel is read.
     */
    String canCancel = "no";
    SharedPreferences sharedPreferences;
    NestedScrollView nestedScrollView;

    // Android recreates the sheet with this constructor and the arguments the other one kept.
    public MyEntriesBottomSheet() {
    }

    public MyEntriesBottomSheet(String matchID, String username, String token) {
        Bundle args = new Bundle();
        args.putString("matchID", matchID);
        args.putString("username", username);
        args.putString("token", token);
        setArguments(args);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        matchID = getArguments().getString("matchID");
        username = getArguments().getString("username");
        token = getArguments().getString("token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_entries_bottomsheet, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        closeButton = view.findViewById(R.id.closeBtn);
        noEntries = view.findViewById(R.id.noEntriesText);
        matchIDText = view.findViewById(R.id.matchID);
        nestedScrollView = view.findViewById(R.id.scroll);

        // A new list on each view creation, so rows from an earlier fetch are not carried over.
        myEntries = new ArrayList<MyEntriesPojo>();
        matchIDText.setText("Match #" + matchID);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        new MyEntriesLists().execute();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    public class MyEntriesLists extends AsyncTask<Void, Void, Void> {
        String result, statusEntries, message;
        private String url = "https://app.example/8x-head-shot/lllozzz/gas-can.php";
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
            postDataParams.put("match_id", matchID);
            postDataParams.put("username", username);
            postDataParams.put("token", token);
            result = sh.getData(url, postDataParams);

            // "status" and "can_cancel" are arrays whose first object holds the value under the
            // same key. For example,
            // {"status":[{"status":"1"}],"can_cancel":[{"can_cancel":"yes"}],"my_entries":[...]}
            // gives statusEntries "1" and canCancel "yes".
            try {
                JSONObject jsonObject = new JSONObject(result);

                JSONArray jsonArrayStatus = jsonObject.getJSONArray("status");
                JSONObject jsonObjectStatus = jsonArrayStatus.getJSONObject(0);
                statusEntries = jsonObjectStatus.getString("status");


                JSONArray jsonArrayCanCancel = jsonObject.getJSONArray("can_cancel");
                JSONObject jsonObjectCanCancel = jsonArrayCanCancel.getJSONObject(0);
                canCancel = jsonObjectCanCancel.getString("can_cancel");

                // Entries are read only when status is "1". Each element needs "id" and "ign"; a
                // missing key ends the loop through the catch, and the entries added before it are
                // kept.
                if (statusEntries.equals("1")) {
                    JSONArray jsonArrayList = jsonObject.getJSONArray("my_entries");

                    for (int i = 0; i < jsonArrayList.length(); i++) {
                        final MyEntriesPojo myObject = new MyEntriesPojo();
                        JSONObject j = jsonArrayList.getJSONObject(i);
                        myObject.setEntryID(j.getString("id"));
                        myObject.setInGameName(j.getString("ign"));
                        myEntries.add(myObject);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();


            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mView.dismiss();

            // The list is empty both for a reply with no entries and for one that failed before
            // any entry was added, and both cases show the no-entries text.
            if (myEntries.size() > 0) {
                nestedScrollView.setVisibility(View.VISIBLE);
                noEntries.setVisibility(View.GONE);
                // The adapter is built only here, after canCancel has its final value for this
                // reply, so every row binds with that flag.
                customList = new CustomList(getActivity(), myEntries);
                recyclerView.setAdapter(customList);
                customList.notifyDataSetChanged();
            } else {
                noEntries.setVisibility(View.VISIBLE);
                nestedScrollView.setVisibility(View.GONE);
            }


        }
    }

    /**
     * Binds each MyEntriesPojo to a my_entries_item row. As an inner class it reads the sheet's
     * canCancel and matchID directly.
     */
    public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder> {
        Context cnt;
        List<MyEntriesPojo> myEntries;

        public CustomList(Context cnt, List<MyEntriesPojo> myEntries) {
            this.cnt = cnt;
            this.myEntries = myEntries;

        }

        @Override
        public CustomList.ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_entries_item, parent, false);
            return new CustomList.ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CustomList.ListViewHolder holder, final int position) {
            // Final so that the click listeners below capture the entry for this position.
            final MyEntriesPojo p = myEntries.get(position);

            // Names arrive URL-encoded: "Sam%20K" or "Sam+K" shows as "• Sam K". If the decoder
            // throws UnsupportedEncodingException, the row shows an empty name.
            String inGameName = "";
            try {
                inGameName = URLDecoder.decode(p.getInGameName(), "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Set both ways on every bind, because a recycled holder keeps the visibility of the
            // row it showed last.
            if (canCancel.equals("no")) {
                holder.cancelBtn.setVisibility(View.GONE);
            } else {
                holder.cancelBtn.setVisibility(View.VISIBLE);
            }

            holder.inGameName.setText("• " + inGameName);

            holder.cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity()).setMessage("Are you sure you want to cancel this entry?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The raw, still-encoded name is sent, not the decoded text in
                                    // the row, together with the entry's ID and the sheet's match
                                    // ID.
                                    new CancelMatchEntry(p.getEntryID(), p.getInGameName(), matchID).execute();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        // The dialog button closes the dialog by itself, so "No" needs no action.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            });

        }

        @Override
        public int getItemCount() {
            // Logs the item count each time the RecyclerView asks for it.
            Log.d("My Entries List", String.valueOf(myEntries.size()));
            return myEntries.size();
        }

        /**
         * Looks up the name and cancel views once per inflated row, so binding does no view
         * lookups.
         */
        public class ListViewHolder extends RecyclerView.ViewHolder {
            TextView inGameName, cancelBtn;

            public ListViewHolder(View itemView) {
                super(itemView);
                inGameName = itemView.findViewById(R.id.ingamename);
                cancelBtn = itemView.findViewById(R.id.cancelButton);

            }
        }
    }

    public class CancelMatchEntry extends AsyncTask<Void, Void, Void> {
        /**
         * username and token come from the enclosing sheet, while entryID, ign and match_id are
         * fixed per task by the constructor.
         */
        String result, status, message, balance, entryID, ign, match_id;
        private String url = "https://app.example/8x-head-shot/lllozzz/cancel-gas-can.php";
        CatLoadingView mView;

        public CancelMatchEntry(String entryID, String ign, String match_id) {
            this.entryID = entryID;
            this.ign = ign;
            this.match_id = match_id;
        }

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
            postDataParams.put("match_id", match_id);
            postDataParams.put("entry_id", entryID);
            postDataParams.put("username", username);
            postDataParams.put("token", token);
            postDataParams.put("ign", ign);
            result = sh.getData(url, postDataParams);

            // Any JSON failure sets status "0" and a generic message for onPostExecute to show;
            // balance then stays null.
            try {
                JSONObject obj = new JSONObject(result);
                status = obj.getString("status");
                message = obj.getString("msg");
                balance = obj.getString("wallet");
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

            mView.dismiss();

            // Only status "1" closes the sheet and updates the stored balance. Any other status
            // only shows the server message, or "Something went wrong." when the reply can't be
            // read.
            if ("1".equals(status)) {
                MyEntriesBottomSheet.this.dismiss();
                // The balance is written to "tempData" under "balance", the same preferences file
                // whose "isDataAvailable" flag MyNotificationHandler reads. apply() writes it in
                // the background.
                sharedPreferences = getActivity().getSharedPreferences("tempData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("balance", balance);
                editor.apply();
                new ActionAlertMessage().CAlertDialog(getActivity(), "Entry Cancelled", "success", 3000);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
