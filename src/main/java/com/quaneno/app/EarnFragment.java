/*
 * Shows a list of offer banners fetched from the server, with the stored balance and a
 * notification count in the top bar. The username and token come from the "tempData" preferences,
 * read when the view is created. Every onResume starts the shimmer placeholder and launches
 * OffersList, which parses a JSON array into EarnPojo items in the background. On the UI thread,
 * OffersList then replaces offers, sets a new adapter, and swaps the shimmer for either the list
 * or an empty-state view. Tapping a banner either starts an activity named by the server or opens
 * a URL in a custom tab.
 */
package com.quaneno.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EarnFragment extends Fragment {

    BottomNavigationView bottomNavigationView;
    RecyclerView recyclerView;
    CustomList customList;
    LinearLayout topBarBalance,noOffers;
    RelativeLayout notificationIcon;
    TextView balancetext,notificationCount;
    String balance;
    ShimmerFrameLayout mShimmerViewContainer;
    SharedPreferences sharedPreferences;
    TextView text;
    /**
     * Shared list, replaced in full by OffersList.onPostExecute and handed to each new CustomList,
     * which reads it directly.
     */
    List<EarnPojo> offers;
    String token,username;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_earn, container, false);

        // Read only when the view is created, so a later change to these stored values is not seen
        // until the view is created again.
        sharedPreferences=getActivity().getSharedPreferences("tempData",Context.MODE_PRIVATE);
        username=sharedPreferences.getString("username",null);
        token=sharedPreferences.getString("token",null);
        mShimmerViewContainer = v.findViewById(R.id.shimmer_view_container);
        recyclerView=v.findViewById(R.id.recyclerView);
        topBarBalance=v.findViewById(R.id.balanceTopBar);
        balancetext=v.findViewById(R.id.balanceText);
        noOffers=v.findViewById(R.id.noOffersLL);
        notificationIcon=v.findViewById(R.id.bellRL);
        notificationCount=v.findViewById(R.id.notification_count);

        offers=new ArrayList<>();
        topBarBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(),MyWallet.class);
                startActivity(intent);
            }
        });
        notificationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(),Notifications.class);
                startActivity(intent);
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));



        return v;
    }
    @Override
    public void onResume() {
        super.onResume();
        mShimmerViewContainer.startShimmer();
        // Re-read on every resume, so a balance changed elsewhere shows when the user returns.
        // When no balance is stored, the default " 0" keeps its leading space.
        balance = sharedPreferences.getString("balance", " 0");
        balancetext.setText(balance);
        // A new fetch starts on every resume, so the list reloads each time the screen comes back.
        new OffersList().execute();
    }
    @Override
    public void onPause() {
        mShimmerViewContainer.stopShimmer();
        super.onPause();
    }
 /**
  * Adapter that keeps the list it was given, so it shows whatever that list holds at bind time.
  */
 public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder>
    {
        Context cnt;
        List<EarnPojo> offers;

        public CustomList(Context context,List<EarnPojo> o)
        {
            this.cnt=context;
            this.offers=o;
        }
        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.earn_item,parent,false);
            return new ListViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ListViewHolder holder, int position) {
            final EarnPojo p=offers.get(position);
            // The same drawable serves as placeholder and error image, so a banner that fails to
            // load looks like one still loading.
            Picasso.get().load(p.getBanner()).placeholder(R.drawable.pubg_banner).error(R.drawable.pubg_banner).into(holder.offerBanner);
            holder.offerBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The server-sent type picks the action; any value other than "intent" or
                    // "webview" makes the tap do nothing.
                    if (p.getType().equals("intent")) {
                        String activityClass=p.getIntentClass();
                        Intent intent = null;
                        try {
                            // activity_class must be a fully qualified class name. An unknown name
                            // is caught, and then the tap does nothing.
                            intent = new Intent(getActivity(), Class.forName(activityClass));
                            startActivity(intent);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    else if (p.getType().equals("webview"))
                    {
                        String url=p.getOfferURL();
                        CustomTabs.openTab(getActivity(),url);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Logs the size each time RecyclerView asks for the count.
            Log.d("List Size",String.valueOf(offers.size()));
            return offers.size();
        }
        public class ListViewHolder extends RecyclerView.ViewHolder {
            ImageView offerBanner;

            public ListViewHolder(View itemView) {
                super(itemView);
                offerBanner=itemView.findViewById(R.id.offerBanner);
            }
        }
    }

    public class OffersList extends AsyncTask<Void, Void, Void> {

        String url="https://app.example/8x-head-shot/uc.php";
        String result,notification_count,message;
        // Filled in the background and swapped into offers on the UI thread, as the adapter may still read offers.
        List<EarnPojo> loaded=new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler serviceHandler=new ServiceHandler();

            HashMap<String,String> params=new HashMap<>();
            params.put("username",username);
            params.put("token",token);
            result=serviceHandler.getData(url,params);



            try
            {
                // Expects a top-level JSON array. Each object needs type, banner_url, offer_url
                // and notification_status, while activity_class is optional. A missing required
                // key stops parsing at that item; items already added are kept, and message is
                // set.
                JSONArray jsonArray=new JSONArray(result);
                for (int i=0;i<jsonArray.length();i++)
                {
                    JSONObject jsonObject=jsonArray.getJSONObject(i);
                    EarnPojo pojo=new EarnPojo();
                    pojo.setType(jsonObject.getString("type"));
                    pojo.setBanner(jsonObject.getString("banner_url"));
                    pojo.setOfferURL(jsonObject.getString("offer_url"));
                    if (jsonObject.has("activity_class")) {
                    pojo.setIntentClass(jsonObject.getString("activity_class"));}
                    // Overwritten for every item, so the count shown comes from the last parsed
                    // item; with an empty array it stays null.
                    notification_count=jsonObject.getString("notification_status");
                    loaded.add(pojo);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                message="Something went wrong.";
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            offers.clear();
            offers.addAll(loaded);
            // The error toast appears, but any items parsed before the failure are still
            // displayed.
            if (message != null) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            // The count view is made visible whenever a fetch finishes, even one that parsed no
            // items.
            notificationCount.setText(notification_count);
            notificationCount.setVisibility(View.VISIBLE);
            // Both branches stop and hide the shimmer; an empty list shows the noOffers view in
            // place of the list.
            if (offers.size() == 0) {


                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
                noOffers.setVisibility(View.VISIBLE);
            }
            else {
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);

                // A new adapter is built on every fetch, wrapping the same shared offers list.
                customList = new CustomList(getActivity(), offers);

                recyclerView.setAdapter(customList);
                customList.notifyDataSetChanged();
                noOffers.setVisibility(View.GONE);
            }

        }
    }
}
