/*
 * Lists finished contests with their winners. onCreateView reads the user name and token from the
 * "tempData" preferences and prepares an empty list and the recycler. Whenever the page is both
 * visible and resumed, BidResultLists posts a request for finished bids and turns each row of the
 * reply into a Bid2WinPojo on the background thread. On the UI thread it then replaces the shared
 * list with the result. An empty result shows the no-results panel; otherwise a new CustomList
 * adapter binds each row's title, result date, prize, winner and winning bid, and a tap on a card
 * shows the winner in a toast.
 */
package com.quaneno.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.roger.catloadinglibrary.CatLoadingView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidResultList extends Fragment {

    RecyclerView recyclerView;
    NestedScrollView nestedScrollView;
    CustomList customList;
    SharedPreferences sharedPreferences;
    String username, token, balance;
    /**
     * One list serves the fragment's whole life; each load clears and refills it, and the adapter
     * holds the same reference.
     */
    List<Bid2WinPojo> bidResult;
    LinearLayout noResultsLL;

    public BidResultList() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View bidResultView = inflater.inflate(R.layout.fragment_bid_result_list, container, false);
        sharedPreferences = getActivity().getSharedPreferences("tempData", Context.MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);

        noResultsLL = bidResultView.findViewById(R.id.noResultsLL);
        recyclerView = bidResultView.findViewById(R.id.recyclerView);
        nestedScrollView = bidResultView.findViewById(R.id.nestedScroll);
        bidResult = new ArrayList<>();
        // Content changes do not change the recycler's own size, so layout can skip resizing it.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return bidResultView;
    }

    /**
     * Each time the page becomes visible a fresh request starts (in onResume when it is visible
     * before its view exists). Each load replaces the list in onPostExecute, so repeated visits do
     * not duplicate rows.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            new BidResultLists().execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            new BidResultLists().execute();
        }
    }

    /**
     * Fetches the user's finished contests while a loading dialog covers the screen.
     */
    public class BidResultLists extends AsyncTask<Void, Void, Void> {
        String url = "https://bids.example/8x-head-shot/thor/asgard.php";
        String result, statusBid;
        CatLoadingView mView;
        // Filled on the background thread; the adapter's list stays untouched until onPostExecute.
        List<Bid2WinPojo> loaded = new ArrayList<>();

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
            HashMap<String, String> data = new HashMap<>();
            data.put("username", username);
            data.put("token", token);
            // Asks only for finished contests.
            data.put("status", "finished");
            result = sh.getData(url, data);

            try {
                JSONObject bidsObject = new JSONObject(result);
                // The reply is a JSON object whose "status" is an array, and only the first
                // entry's status is read.
                JSONArray statusArray = bidsObject.getJSONArray("status");
                JSONObject statusObject = statusArray.getJSONObject(0);
                statusBid = statusObject.getString("status");

                // Any status other than "1" leaves loaded empty, which leads to the no-results
                // panel.
                if (statusBid.equals("1")) {
                    JSONArray bidsArray = bidsObject.getJSONArray("bids_list");
                    // If a row lacks a field, the exception ends the loop, and the rows read
                    // before that row are still shown.
                    for (int i =0; i < bidsArray.length(); i++) {
                        JSONObject bid = bidsArray.getJSONObject(i);
                        Bid2WinPojo bid2WinPojo = new Bid2WinPojo();
                        bid2WinPojo.setPrice(bid.getString("entry_fee"));
                        bid2WinPojo.setImg_url(bid.getString("prize_image_url"));
                        bid2WinPojo.setTime(bid.getString("time_left"));
                        bid2WinPojo.setId(bid.getString("id"));
                        bid2WinPojo.setTitle(bid.getString("title"));
                        bid2WinPojo.setName(bid.getString("name"));
                        bid2WinPojo.setPrize(bid.getString("prize_name"));
                        bid2WinPojo.setPrize_value(bid.getString("prize_value"));
                        bid2WinPojo.setResult_date(bid.getString("result_datetime"));
                        bid2WinPojo.setWinner(bid.getString("winner"));
                        bid2WinPojo.setWinBid(bid.getString("win_bid"));
                        loaded.add(bid2WinPojo);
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
            // The user left the screen while the request ran: its views and loader are gone.
            if (getActivity() == null) return;
            mView.dismiss();
            // Replaced here, on the UI thread, so the previous load's rows do not mix with the new ones.
            bidResult.clear();
            bidResult.addAll(loaded);
            // The scroll view is hidden when the list is empty and shown again otherwise, so a
            // later non-empty load brings the list back.
            if (bidResult.size() == 0) {
                nestedScrollView.setVisibility(View.GONE);
                noResultsLL.setVisibility(View.VISIBLE);
            } else {
                // A new adapter wraps the refilled list on each load, so the recycler binds every
                // row from the current data.
                customList = new CustomList(getActivity(), bidResult);
                recyclerView.setAdapter(customList);
                customList.notifyDataSetChanged();
                nestedScrollView.setVisibility(View.VISIBLE);
                noResultsLL.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the rows of finished contests; it reads the list it is given directly, with no copy.
     */
    public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder> {

        Context cnt;
        List<Bid2WinPojo> bidResult;

        public CustomList(Context cnt, List<Bid2WinPojo> bidResult) {
            this.cnt = cnt;
            this.bidResult = bidResult;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View listViewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.bid_result_item, parent, false);
            return new ListViewHolder(listViewItem);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            final Bid2WinPojo p = bidResult.get(position);
            // Picasso rejects an empty path, so rows without an image URL make no load call.
            if (!p.getImg_url().isEmpty()) {
                Picasso.get()
                        .load(p.getImg_url())
                        .placeholder(R.drawable.bid2win_final)
                        .error(R.drawable.bid2win_final)
                        .into(holder.bidContestBanner);
            }
            holder.bidTitle.setText(p.getTitle());
            holder.bidDate.setText(p.getResult_date());
            holder.bidPrize.setText(p.getPrize());
            holder.bidWinner.setText(p.getWinner());
            holder.winBid.setText(p.getWinBid());
            // p is final so the listener keeps this row's item; each bind sets a new listener, so
            // a recycled card reports the row it now shows.
            holder.bidCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(cnt, "Won by " + p.getWinner(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Logs the size on every call, and the recycler calls this often.
            Log.d("Bid List Size", String.valueOf(bidResult.size()));
            return bidResult.size();
        }

        /**
         * Holds a row's views, looked up once per inflated row and reused each time the recycler
         * rebinds it.
         */
        public class ListViewHolder extends RecyclerView.ViewHolder {

            TextView bidTitle, bidDate, bidPrize, bidWinner, winBid;
            ImageView bidContestBanner;
            CardView bidCard;

            public ListViewHolder(View itemView) {
                super(itemView);
                bidContestBanner = itemView.findViewById(R.id.bidBanner);
                bidDate = itemView.findViewById(R.id.date);
                bidTitle = itemView.findViewById(R.id.title);
                bidPrize = itemView.findViewById(R.id.prize);
                winBid = itemView.findViewById(R.id.winningBid);
                bidWinner = itemView.findViewById(R.id.winner);
                bidCard = itemView.findViewById(R.id.mainCard);
            }
        }
    }

}
