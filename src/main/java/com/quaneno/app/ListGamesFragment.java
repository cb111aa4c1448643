/*
 * Shows the home list of games with the wallet balance, a notification badge and a rotating
 * announcement card above it. onCreateView binds the views, reads username, token and balance from
 * the "tempData" preferences, asks for any runtime permissions not yet granted and, when the
 * network check passes, starts GamesList. GamesList posts username and token, parses the reply off
 * the main thread into the shared games and announcements lists, then in onPostExecute fills the
 * CustomList adapter, sets the empty state, badge and card, and stores the new balance. onResume
 * shows the stored balance again each time the fragment returns to the foreground.
 */
package com.quaneno.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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

public class ListGamesFragment extends Fragment {

    RecyclerView recyclerView;
    /**
     * username and token are null when absent from preferences and are sent as they are in the
     * request parameters.
     */
    String username,token,balance;
    /**
     * The same list instance is handed to CustomList, so clearing or filling it here changes the
     * adapter's data too.
     */
    List<ListGamesPojo> games;
    CustomList customList;
    /**
     * Request code passed with the permission request and matched in onRequestPermissionsResult.
     */
    final int MULTIPLE_PERMISSIONS = 1;
    String[] permissions= new String[]{"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_SMS","android.permission.RECEIVE_SMS"};
    TextView balancetext,notificationCount;
    SharedPreferences sharedPreferences;
    LinearLayout balanceTop,noMatchesLL, upcomingLinearLayout;
    RelativeLayout notificationIcon;
    NestedScrollView nestedScrollView;
    TextView announceText;
    ArrayList<String> announcements;
    CardView notificationCard;
    ShimmerFrameLayout mShimmerViewContainer;
    /**
     * Holds only the most recently started timer, which is the one onDestroyView cancels.
     */
    CountDownTimer announcementTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_games, container, false);

        balancetext = v.findViewById(R.id.balanceText);

        sharedPreferences = getActivity().getSharedPreferences("tempData",Context.MODE_PRIVATE);
        username = sharedPreferences.getString("username",null);
        token = sharedPreferences.getString("token",null);
        // The default keeps the leading-space format that onPostExecute writes, so the text looks
        // the same before and after the first load.
        balance = sharedPreferences.getString("balance"," 0");

        mShimmerViewContainer = v.findViewById(R.id.shimmer_view_container);

        recyclerView = v.findViewById(R.id.recyclerView);
        balanceTop = v.findViewById(R.id.balanceTopBar);
        balancetext = v.findViewById(R.id.balanceText);
        noMatchesLL = v.findViewById(R.id.noMatchesLL);

        announceText = v.findViewById(R.id.announceText);
        notificationCard = v.findViewById(R.id.notificationCard);
        notificationIcon = v.findViewById(R.id.bellRL);
        notificationCount = v.findViewById(R.id.notification_count);
        nestedScrollView = v.findViewById(R.id.nestedScroll);
        upcomingLinearLayout = v.findViewById(R.id.upcomingLL);

        announcements = new ArrayList<String>();

        games = new ArrayList<>();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        balanceTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),MyWallet.class);
                startActivity(intent);
            }
        });

        notificationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),Notifications.class);
                startActivity(intent);
            }
        });

        notificationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),Notifications.class);
                startActivity(intent);
            }
        });

        checkPermissions();

        ExtraOperations extraOperations = new ExtraOperations();

        // With no connection no request is made and the shimmer is never started, so the list
        // stays empty and the layout keeps its initial visibility.
        if(extraOperations.haveNetworkConnection(getActivity())){
            mShimmerViewContainer.startShimmer();
            new GamesList().execute();
        }

        return v;
    }

    // Shows the announcement at the given position, then moves on to the next one every 5 seconds
    public void announcementSlider(final int position){
        // position must be a valid index; the only outside caller passes 0, and only after
        // checking that the list is non-empty.
        announceText.setText(announcements.get(position));
        // Every call starts a new timer that calls this method again, so once started the rotation
        // runs until onDestroyView cancels the latest timer.
        announcementTimer = new CountDownTimer(5000,1000){
            public void onTick(long millisUntilFinished){}
            public void onFinish() {
                // Wraps to the start after the last item: with 3 announcements, position 1 gives
                // id 2 (3 > 3 is false), while position 2 gives id 3, and 4 > 3 resets it to 0.
                int id=position+1;
                if(id+1>announcements.size()){
                    id=0;
                }
                announcementSlider(id);
            }
        }.start();
    }

    // Loads wallet, notifications and the list of games
    public class GamesList extends AsyncTask<Void,Void,Void>{
        private String response;
        private String result;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // The shimmer acts as a loading placeholder until onPostExecute hides it.
            mShimmerViewContainer.setVisibility(View.VISIBLE);

            // Clearing before the background work starts also empties any adapter still holding
            // this list from an earlier run.
            games.clear();
        }

        /**
         * These are set in doInBackground and read in onPostExecute; each stays null when the
         * request or parsing stops before it is reached.
         */
        String notificationStatus,newbalance,gamesStatus;

        @Override
        protected Void doInBackground(Void... voids) {
            String url="https://games-backend.example/8x-head-shot/crate.php";

            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> params = new HashMap<>();

            params.put("username", username);
            params.put("token", token);
            // Making a request to url and getting response
            result = sh.getData(url, params);

            try {
                // Expected reply: a "status" array whose first object has status_upcoming, wallet
                // and no_of_notification, plus optional "notification" and "games_list" arrays.
                // Any missing key throws JSONException, which ends parsing at that point while
                // keeping whatever was already set.
                JSONObject jsonObject = new JSONObject(result);
                JSONArray status = jsonObject.getJSONArray("status");

                JSONObject statusObject = status.getJSONObject(0);

                // Read order matters: if status_upcoming is missing, newbalance stays null and
                // onPostExecute shows the failure toast.
                gamesStatus = statusObject.getString("status_upcoming");
                newbalance=statusObject.getString("wallet");
                notificationStatus = statusObject.getString("no_of_notification");

                // Only the exact string "0" skips the array; any other value, even a non-numeric
                // one, makes the code read "notification".
                if(notificationStatus.equals("0")){
                }
                else if(!notificationStatus.equals("0")){
                    JSONArray notificationMessage = jsonObject.getJSONArray("notification");

                    for (int i = 0; i < notificationMessage.length(); i++) {
                        JSONObject o = notificationMessage.getJSONObject(i);
                        String content=o.getString("content");
                        announcements.add(content);
                    }
                }

                // Only "1" loads games; any other value leaves the list empty, so onPostExecute
                // shows the no-matches layout.
                if(gamesStatus.equals("1")){
                    JSONArray gamesArray = jsonObject.getJSONArray("games_list");

                    games.clear();
                    for (int i = 0; i < gamesArray.length(); i++) {
                        JSONObject game = gamesArray.getJSONObject(i);
                        ListGamesPojo listGamesPojo = new ListGamesPojo();
                        listGamesPojo.setTitle(game.getString("title"));
                        listGamesPojo.setId(game.getString("id"));
                        listGamesPojo.setName(game.getString("name"));
                        listGamesPojo.setImg_url(game.getString("image_url"));
                        listGamesPojo.setType(game.getString("type"));

                        // webview_url is read only for webview items, so other types leave it
                        // unset on the pojo.
                        if(game.getString("type").equals("webview")){
                            listGamesPojo.setWebview_url(game.getString("webview_url"));
                        }

                        games.add(listGamesPojo);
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

            // The card is shown and the rotation started at index 0 only when at least one
            // announcement was parsed, which keeps announcementSlider away from an empty list.
            if(announcements.size()==0){
                notificationCard.setVisibility(View.GONE);
            }
            else if(announcements.size()!=0){
                notificationCard.setVisibility(View.VISIBLE);
                announcementSlider(0);
            }
            // A null status means parsing never reached no_of_notification, so the badge is hidden
            // just as it is for zero.
            if(notificationStatus==null || notificationStatus.equals("0")){
                notificationCount.setVisibility(View.GONE);
            }
            else if(!notificationStatus.equals("0")){
                notificationCount.setVisibility(View.VISIBLE);
                notificationCount.setText(notificationStatus);
            }

            // With no games, the no-matches layout replaces the shimmer and the upcoming section
            // is hidden.
            if(games.size()==0){
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);

                noMatchesLL.setVisibility(View.VISIBLE);
                upcomingLinearLayout.setVisibility(View.GONE);
            }
            else{
                // Each run builds a new adapter over the same list and attaches it to the
                // RecyclerView.
                customList = new CustomList(getActivity(), games);
                recyclerView.setAdapter(customList);
                customList.notifyDataSetChanged();

                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
                noMatchesLL.setVisibility(View.GONE);
            }

            // newbalance is null if the request or parsing failed before the wallet field; the last
            // valid balance then stays stored and shown, and the failure is told.
            if (newbalance != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Stored with a leading space so that onResume can show the stored string
                // directly.
                editor.putString("balance"," "+newbalance);
                editor.apply();
                balancetext.setText(" "+newbalance);
            } else {
                Toast.makeText(getActivity(), "Something went wrong.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    // RecyclerView adapter for the games list
    public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder>{

        /**
         * Refers to the fragment's list rather than a copy, so it reflects whatever GamesList last
         * put there.
         */
        List<ListGamesPojo> games;
        Context cnt;

        public CustomList(Context cnt,List<ListGamesPojo> games){
            this.cnt = cnt;
            this.games = games;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_games_item,parent, false);
            return new ListViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, final int position) {

            final ListGamesPojo p =  games.get(position);
            // Setting Data
            if (!p.getImg_url().isEmpty()) {
                Picasso.get().load(p.getImg_url()).placeholder(R.drawable.pubg_mobile_new).error(R.drawable.pubg_mobile_new).into(holder.gameImage);
            } else {
                Picasso.get().load(R.drawable.pubg_mobile_new).into(holder.gameImage);
            }

            holder.gameTitle.setText(p.getTitle());
            // Visibility is set in both branches because recycled holders keep the state left by
            // earlier items.
            if( p.getTitle().isEmpty()){
                holder.gameTitle.setVisibility(View.GONE);
            } else {
                holder.gameTitle.setVisibility(View.VISIBLE);
            }

            // The listener is replaced on every bind and captures the item at this position, so a
            // recycled card opens its current game.
            holder.mainCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String type= p.getType();

                    // "webview" opens the item's webview_url in a custom tab, "game" opens the
                    // match list with title and name as extras, and any other type shows a toast.
                    if(type.equals("webview")){
                        String webviewUrl = p.getWebview_url();
                        CustomTabs.openTab(getActivity(),webviewUrl);
                    }
                    else if(type.equals("game")){
                        Intent intent = new Intent(getActivity(), IndividualGameMatches.class);
                        intent.putExtra("game_title",p.getTitle());
                        intent.putExtra("game_name",p.getName());
                        startActivity(intent);
                    }
                    else{
                        Toast.makeText(cnt, "Something went wrong...", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        @Override
        public int getItemCount() {
            // Logs the size each time the RecyclerView asks for the count.
            Log.d("GamesListSize", String.valueOf(games.size()));
            return games.size();
        }

        public class ListViewHolder extends RecyclerView.ViewHolder{

            ImageView gameImage;
            TextView gameTitle;
            CardView mainCard;

            public ListViewHolder(View itemView) {
                super(itemView);

                gameImage = itemView.findViewById(R.id.gameImage);
                gameTitle = itemView.findViewById(R.id.gameTitle);
                mainCard = itemView.findViewById(R.id.mainCard);
            }
        }

    }

    /**
     * Collects only the permissions not yet granted and asks for all of them in a single request.
     * Returns true only when all three are already granted; otherwise it returns false after
     * starting the request.
     */
    private  boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p:permissions) {
            result = ContextCompat.checkSelfPermission(getActivity(),p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(),listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MULTIPLE_PERMISSIONS );
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:

                // Only the first grant result is read, and only for the MULTIPLE_PERMISSIONS
                // request code.
                if (grantResults.length > 0) {
                    int PermissionResult = grantResults[0];
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the value in its stored form, including the leading space, and shows it unchanged.
        balance = sharedPreferences.getString("balance"," 0");
        balancetext.setText(balance);
    }

    @Override
    public void onPause() {
        // Stops the shimmer animation while the fragment is not in the foreground.
        mShimmerViewContainer.stopShimmer();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The timer stays null when no announcements were ever shown, hence the check.
        if (announcementTimer != null) {
            announcementTimer.cancel();
        }
        super.onDestroyView();
    }

}
