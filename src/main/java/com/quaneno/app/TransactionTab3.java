/*
 * Fragment tab listing the user's transactions. onCreateView reads the session username and token
 * from the "tempData" preferences, sets up the RecyclerView and starts a TransactionsList load.
 * Another load starts each time setUserVisibleHint reports the tab visible. Each load passes the
 * session to ServiceHandler.getData and parses the JSON array into TxnPojo rows off the UI thread.
 * On the UI thread it swaps them into the shared txns list, hides the shimmer placeholder and
 * shows either the list or the empty-state layout. CustomList reads txns directly, colouring
 * debits red.
 */
package com.quaneno.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionTab3 extends Fragment {

    /**
     * Placeholder shown while loading; onResume and onPause start and stop its animation along
     * with the fragment's lifecycle.
     */
    ShimmerFrameLayout mShimmerViewContainer;
    LinearLayout noTxnsLayout;
    String username,token;
    SharedPreferences sharedPreferences;
    RecyclerView recyclerView;
    CustomList customList;
    /**
     * The one list every adapter instance reads; after creation it is changed only in
     * onPostExecute, on the UI thread.
     */
    List<TxnPojo> txns;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout holds the shimmer placeholder, the empty-state layout and the list, all
        // looked up below before any load starts.
        View v = inflater.inflate(R.layout.fragment_transaction_tab3 , container, false);

        mShimmerViewContainer = v.findViewById(R.id.shimmer_container);
        noTxnsLayout = v.findViewById(R.id.noTxnLayout);

        recyclerView=v.findViewById(R.id.txnListRecyclerView);

        sharedPreferences=getActivity().getSharedPreferences("tempData", Context.MODE_PRIVATE);
        username=sharedPreferences.getString("username",null);
        token=sharedPreferences.getString("token",null);

        txns=new ArrayList<>();

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // This load may overlap with one started from setUserVisibleHint; each replaces txns
        // wholesale, so whichever finishes last decides the rows shown.
        new TransactionsList().execute();

        return v ;
    }

    @Override
    public void onResume() {
        super.onResume();
        mShimmerViewContainer.startShimmer();
    }

    @Override
    public void onPause() {
        mShimmerViewContainer.stopShimmer();
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            new TransactionsList().execute();
        }
    }

    public class TransactionsList extends AsyncTask<Void, Void, Void> {

        String url = "https://gamehub.example/8x-head-shot/uzi.php";
        String result;
        // Filled in the background and swapped into txns on the UI thread, as the adapter may still
        // read txns.
        List<TxnPojo> loaded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler sh = new ServiceHandler();

            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("token", token);

            result = sh.getData(url, params);

            try {
                // The array is parsed before a new list is started, so a response that is not a
                // JSON array leaves earlier rows untouched. If an element is malformed, the rows
                // parsed before it are kept.
                JSONArray ja=new JSONArray(result);

                loaded=new ArrayList<>();

                for(int i=0;i<ja.length();i++) {
                    JSONObject jb=ja.getJSONObject(i);
                    TxnPojo obj=new TxnPojo();

                    // Each element needs "amount", "date", "remark" and "txn_type"; all are stored
                    // as strings, the amount unformatted.
                    obj.setTxnAmount(jb.getString("amount"));
                    obj.setTxnDate(jb.getString("date"));
                    obj.setTxnRemark(jb.getString("remark"));
                    obj.setTxnType(jb.getString("txn_type"));

                    loaded.add(obj);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // loaded stays null when the response does not parse as a JSON array, so the rows from
            // an earlier load are kept.
            if (loaded != null) {
                txns.clear();
                txns.addAll(loaded);
            }

            // Both branches stop and hide the shimmer; an empty result, for example "[]" on the
            // first load, shows the no-transactions layout instead of the list.
            if (txns.size() == 0) {
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);

                noTxnsLayout.setVisibility(View.VISIBLE);
            } else {
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);

                // A fresh adapter is attached after every non-empty load; it wraps the same txns
                // list, so its rows are the ones just swapped in.
                customList=new CustomList(getActivity(),txns);
                recyclerView.setAdapter(customList);
                customList.notifyDataSetChanged();

                noTxnsLayout.setVisibility(View.GONE);
            }
        }
    }

    public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder> {

        Context cnt;
        List<TxnPojo> txnList;

        public CustomList(Context context, List<TxnPojo> txnList) {
            this.cnt = context;
            this.txnList = txnList;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transactions_item, parent, false);
            return new ListViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CustomList.ListViewHolder holder, int position) {
            // This reads the fragment's txns field, which is the same list that was given as
            // txnList at construction.
            TxnPojo object = txns.get(position);

            holder.txnDate.setText(object.getTxnDate());
            holder.txnRemark.setText(object.getTxnRemark());

            // Only "credit" and "debit" are handled. For example, amount "50" with type "debit" is
            // shown as "- 50" in red, while a credit of "50" becomes "+ 50" in the layout's
            // colour. Any other type leaves the type and amount views as they were inflated.
            String type = object.getTxnType();

            if (type.equals("credit")) {
                holder.txnType.setText(type);
                holder.txnAmount.setText("+ "+object.getTxnAmount());
            } else if (type.equals("debit")) {
                holder.txnType.setText(type);
                holder.txnType.setTextColor(Color.parseColor("#ff0000"));
                holder.txnAmount.setText("- "+object.getTxnAmount());
                holder.txnAmount.setTextColor(Color.parseColor("#ff0000"));
            }
        }

        @Override
        public int getItemCount() {
            // Logs on every call; the count comes from txns, the same list onBindViewHolder
            // indexes.
            Log.d("Size", String.valueOf(txns.size()));
            return txns.size();
        }

        /**
         * Holds the four TextViews of one transactions_item row.
         */
        public class ListViewHolder extends RecyclerView.ViewHolder {

            TextView txnType,txnRemark,txnDate,txnAmount;

            public ListViewHolder(View itemView) {
                super(itemView);

                // holders are not reused, so the debit colouring never leaks into other rows
                setIsRecyclable(false);

                this.txnType = itemView.findViewById(R.id.txnType);
                this.txnRemark = itemView.findViewById(R.id.txnRemark);
                this.txnDate = itemView.findViewById(R.id.txnDate);
                this.txnAmount = itemView.findViewById(R.id.txnAmount);
            }
        }
    }

}
