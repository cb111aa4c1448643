/*
 * Shows the list of upcoming bid contests. When the view is created, BidLists posts the stored
 * username and token with status "upcoming" and parses the reply into Bid2WinPojo items in
 * bidContest. onPostExecute then either shows the "no bids" panel or binds that list to
 * CustomList. Each row shows a banner, title and price, and runs its own countdown from
 * countDownwithDays. Tapping the button or the card opens BidDetails with the contest id.
 */
package com.quaneno.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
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

import com.roger.catloadinglibrary.CatLoadingView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class Bid2WinFragment extends Fragment {

    NestedScrollView nestedScrollView;
    LinearLayout noBidsLL, finishedLL;
    RecyclerView recyclerView;
    List<Bid2WinPojo> bidContest;
    CustomList customList;

    String username, token;
    SharedPreferences sharedPreferences;

    String balance, txnAmount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bid2_win, container, false);
        noBidsLL = v.findViewById(R.id.noBidsLL);
        recyclerView = v.findViewById(R.id.recyclerView);
        nestedScrollView = v.findViewById(R.id.nestedScroll);

        // A fresh list is made on each view creation, so returning to this fragment does not
        // duplicate items. BidLists fills this same instance from its background thread before the
        // adapter is built on it.
        bidContest = new ArrayList<>();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        sharedPreferences = getActivity().getSharedPreferences(
                "tempData", Context.MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);

        // One request is made per view creation; the list is not refreshed while the view lives.
        new BidLists().execute();
        return v;
    }

    @SuppressLint("StaticFieldLeak")
    public class BidLists extends AsyncTask<Void, Void, Void> {

        String result;
        String statusBid;
        String url = "https://app-backend.example/8x-head-shot/thor/asgard.php";

        CatLoadingView mView;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView = new CatLoadingView();
            mView.setCanceledOnTouchOutside(false);
            // The loader stays up, ignoring outside touches, until onPostExecute dismisses it.
            mView.show(Bid2WinFragment.this.getActivity().getSupportFragmentManager(), "");
        }

        @Override
        protected Void doInBackground(Void... voids) {

            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> param = new HashMap<>();
            param.put("username", username);
            param.put("token", token);
            param.put("status", "upcoming");
            result = sh.getData(url, param);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // In the reply, "status" is an array whose first object holds the status code, and
                // only "1" makes the loop read "bids_list". A missing key throws and ends the
                // loop, but items already added remain. Example: if the third contest lacks
                // "prize_value", the first two are still shown.
                JSONArray jsonArray = jsonObject.getJSONArray("status");
                statusBid = jsonArray.getJSONObject(0).getString("status");
                if (statusBid.equals("1")) {
                    JSONArray jsonArray1 = jsonObject.getJSONArray("bids_list");
                    for (int i = 0; i < jsonArray1.length(); i++) {
                        jsonObject = jsonArray1.getJSONObject(i);
                        Bid2WinPojo bid2WinPojo = new Bid2WinPojo();
                        bid2WinPojo.setPrice(jsonObject.getString("entry_fee"));
                        bid2WinPojo.setImg_url(jsonObject.getString("image_url"));
                        // "time_left" is later parsed as a long and treated by countDownwithDays
                        // as a target epoch time in milliseconds.
                        bid2WinPojo.setTime(jsonObject.getString("time_left"));
                        bid2WinPojo.setId(jsonObject.getString("id"));
                        bid2WinPojo.setTitle(jsonObject.getString("title"));
                        bid2WinPojo.setName(jsonObject.getString("name"));
                        bid2WinPojo.setPrize(jsonObject.getString("prize_name"));
                        bid2WinPojo.setPrize_value(jsonObject.getString("prize_value"));
                        bid2WinPojo.setResult_date(jsonObject.getString("result_datetime"));
                        bidContest.add(bid2WinPojo);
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
            // An empty list results from a status other than "1", a reply that could not be read,
            // or zero contests, and all three show the same "no bids" panel.
            if (bidContest.size() == 0) {
                nestedScrollView.setVisibility(View.GONE);
                noBidsLL.setVisibility(View.VISIBLE);
            } else {
                // A new adapter is made for each completed load, wrapping the list that BidLists
                // filled.
                customList = new CustomList(getActivity(), bidContest);
                recyclerView.setAdapter(customList);
                customList.notifyDataSetChanged();
                nestedScrollView.setVisibility(View.VISIBLE);
                noBidsLL.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds each Bid2WinPojo to a bid_item row. It holds the list it was given, so changes to that
     * list show after a notify call.
     */
    public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder> {

        Context cnt;
        List<Bid2WinPojo> bidContest;

        public CustomList(Context cnt, List<Bid2WinPojo> bidContest) {
            this.cnt = cnt;
            this.bidContest = bidContest;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bid_item, parent, false);
            return new ListViewHolder(view);

        }

        @Override
        public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
            Bid2WinPojo p = bidContest.get(position);
            Picasso.get()
                    .load(p.getImg_url())
                    .placeholder(R.drawable.bid2win_final)
                    .error(R.drawable.bid2win_final)
                    .into(holder.bidContestBanner);

            // Title and prize name are joined with " - ". The button label is set on every bind.
            holder.bidTitleText.setText(p.getTitle() + " - " + p.getPrize());
            holder.bidButton.setText("Participate");

            long time = Long.parseLong(p.getTime());
            // A recycled row stops the timer of the contest it showed before.
            if (holder.timer != null) holder.timer.cancel();
            // The timer is stored on the holder so that the next bind of this row can cancel it.
            holder.timer = countDownwithDays(time, holder.bidTime);

            // Only the exact string "0" counts as free. It removes the compound drawables and
            // shows "Play for FREE"; any other price text is shown after "Play for ".
            if (p.getPrice().equals("0")) {
                holder.bidPriceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.bidPriceText.setText("Play for FREE");
            } else {
                holder.bidPriceText.setText("Play for " + p.getPrice());
            }

            // The button and the whole card open the same details screen. p is captured at bind
            // time, so each listener carries the id of the contest currently shown in its row.
            holder.bidButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent bidDetails = new Intent(getActivity(), BidDetails.class);
                    bidDetails.putExtra("bid_id", p.getId());
                    startActivity(bidDetails);
                }
            });

            holder.bidCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent bidDetails = new Intent(getActivity(), BidDetails.class);
                    bidDetails.putExtra("bid_id", p.getId());
                    startActivity(bidDetails);
                }
            });

        }

        @Override
        public int getItemCount() {
            // Logs on every call, and RecyclerView calls this often.
            Log.d("Bid List Size", String.valueOf(bidContest.size()));
            return bidContest.size();
        }

        public class ListViewHolder extends RecyclerView.ViewHolder {

            TextView bidTitleText, bidTime, bidTimeText, bidPriceText;
            TextView bidButton;
            CardView bidCard;
            ImageView bidContestBanner;
            /**
             * Set in onBindViewHolder and null until the row is first bound.
             */
            CountDownTimer timer;

            public ListViewHolder(View v) {
                super(v);

                bidContestBanner = v.findViewById(R.id.bidBanner);
                bidPriceText = v.findViewById(R.id.bidPriceText);
                bidTitleText = v.findViewById(R.id.bidTitle);
                bidTimeText = v.findViewById(R.id.bidTimeText);
                bidTime = v.findViewById(R.id.bidTime);
                bidButton = v.findViewById(R.id.participateButton);
                bidCard = v.findViewById(R.id.mainCard);
            }
        }
    }

    /**
     * Counts down from the given epoch time to now, ticking each second. If the time has already
     * passed, the duration is zero or negative and CountDownTimer goes straight to onFinish,
     * showing "Finished!". Returns the started timer.
     */
    public CountDownTimer countDownwithDays(Long time, final TextView countDownText) {

        // The remaining time is the target minus the current wall-clock time. Example: a remaining
        // 90,061,000 ms displays "1d : 1h : 1m : 1s".
        long myTime = Calendar.getInstance().getTimeInMillis();
        long dateDiff = time - myTime;
        return new CountDownTimer(dateDiff, 1000) {

            public void onTick(long millisUntilFinished) {
                // Each unit is subtracted before the next is taken, so hours show 0–23, minutes
                // and seconds 0–59, and days take all the rest.
                long day = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                millisUntilFinished -= TimeUnit.DAYS.toMillis(day);
                long hour = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                millisUntilFinished -= TimeUnit.HOURS.toMillis(hour);
                long minute = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                millisUntilFinished -= TimeUnit.MINUTES.toMillis(minute);
                long second = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                countDownText.setText(String.format("" + day + "d : " + hour + "h : " + minute + "m : " + second + "s"));
            }

            @Override
            public void onFinish() {
                countDownText.setText("Finished!");
            }
        }.start();
    }
}
