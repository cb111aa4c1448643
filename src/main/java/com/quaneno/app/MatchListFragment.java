/*
 * Shows the matches of one game and one status in a RecyclerView, and holds the match actions as
 * static methods. The game name and status arrive as fragment arguments; each resume runs
 * MatchLists, which posts them with the stored username and token through loadMatches on a
 * background thread, then installs a fresh CustomList adapter or the empty layout. Each row is
 * drawn by ListViewHolder.bind, which picks buttons by the fragment's status and wires them to
 * openJoin, openParticipants, showMyEntries, watch and openResult; tapping a row opens MatchResult
 * for finished matches and MatchDetails otherwise.
 */
package com.quaneno.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game's matches of one status ("upcoming", "ongoing" or "finished"). PlayFragment,
 * OngoingFragment and ResultFragment only pick the status. The row binding and the actions are
 * shared with MatchDetails.
 */
public class MatchListFragment extends Fragment {

    /**
     * Static so loadMatches, which MatchDetails also calls, can reach it without an instance.
     */
    static final String url = "https://app.example/8x-head-shot/lllozzz/erangel.php";

    RecyclerView recyclerView;
    LinearLayout noMatchesLL;
    ProgressBar progressBar;
    /**
     * Replaced, never changed in place, by each completed load.
     */
    List<MatchPojo> matches;
    CustomList customList;
    String gameName, status, username, token;
    SharedPreferences sharedPreferences;

    // Android recreates the fragment with this constructor and the arguments the other one kept.
    public MatchListFragment() {
    }

    /**
     * status should be "upcoming", "ongoing" or "finished"; any other value hides every button in
     * bind and makes a row tap open MatchDetails.
     */
    public MatchListFragment(String gameName, String status) {
        Bundle args = new Bundle();
        args.putString("gameName", gameName);
        args.putString("status", status);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_match_list, container, false);
        // Read on every view creation, so the values come back after the fragment is recreated
        // through the no-argument constructor.
        gameName = getArguments().getString("gameName");
        status = getArguments().getString("status");
        recyclerView = v.findViewById(R.id.recyclerView);
        noMatchesLL = v.findViewById(R.id.noMatchesLL);
        progressBar = v.findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        sharedPreferences = getActivity().getSharedPreferences("tempData", Context.MODE_PRIVATE);
        // Read once per view, so a session change in tempData shows only when the view is rebuilt.
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);
        return v;
    }

    // Reloads each time the list is shown again, e.g. back from joining a match.
    @Override
    public void onResume() {
        super.onResume();
        new MatchLists().execute();
    }

    /**
     * Posts params to erangel.php and returns the matches of the answer (empty on a refusal or
     * an unreadable answer). Runs on a background thread.
     */
    static List<MatchPojo> loadMatches(HashMap<String, String> params) {
        // Built one match at a time, so a match missing any key ends the loop with a JSONException
        // and the matches parsed before it are still returned.
        List<MatchPojo> list = new ArrayList<>();
        String result = new ServiceHandler().getData(url, params);
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Expects a shape like {"status":[{"status":"1"}],"matches":[...]}; any other status
            // value, e.g. "0", returns the empty list without reading matches.
            String statusMatches = jsonObject.getJSONArray("status").getJSONObject(0).getString("status");
            if (statusMatches.equals("1")) {
                JSONArray matchArray = jsonObject.getJSONArray("matches");
                // Every field is read with getString, so a missing key throws, while a JSON number
                // comes back as its text, e.g. 20 becomes "20".
                for (int i = 0; i < matchArray.length(); i++) {
                    JSONObject j = matchArray.getJSONObject(i);
                    MatchPojo m = new MatchPojo();
                    m.setId(j.getString("id"));
                    m.setTitle(j.getString("title"));
                    m.setTime(j.getString("time"));
                    m.setEntryFee(j.getString("entry_fee"));
                    m.setMatchType(j.getString("match_type"));
                    m.setType(j.getString("type"));
                    m.setPrize(j.getString("prize"));
                    m.setPerKill(j.getString("perkill"));
                    m.setSpotsLeft(j.getString("spots_left"));
                    m.setTotalSpots(j.getString("total_spots"));
                    m.setIsPrivate(j.getString("is_private"));
                    m.setSquadRegistration(j.getString("squad_registration"));
                    m.setJoined(j.getString("joined"));
                    m.setNotes(j.getString("notes"));
                    m.setSpectateUrl(j.getString("spectate_url"));
                    m.setMatchStatus(j.getString("match_status"));
                    list.add(m);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @SuppressLint("StaticFieldLeak")
    public class MatchLists extends AsyncTask<Void, Void, List<MatchPojo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown for each load; on a reload the old rows stay visible beneath it until the new
            // adapter is set.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<MatchPojo> doInBackground(Void... voids) {
            HashMap<String, String> param = new HashMap<>();
            param.put("username", username);
            param.put("token", token);
            param.put("game_name", gameName);
            param.put("status", status);
            return loadMatches(param);
        }

        @Override
        protected void onPostExecute(List<MatchPojo> result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // A new list per load, so the adapter on screen never sees a half-filled one.
            matches = result;
            customList = new CustomList(matches);
            recyclerView.setAdapter(customList);
            // Both views are set either way, since an earlier load may have left the other one
            // showing.
            if (matches.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                noMatchesLL.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                noMatchesLL.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adapts one loaded list through its own reference, which nothing here changes after
     * construction.
     */
    public class CustomList extends RecyclerView.Adapter<ListViewHolder> {

        List<MatchPojo> matches;

        public CustomList(List<MatchPojo> matches) {
            this.matches = matches;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.match_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
            // Final so the click listener below captures this row's match.
            final MatchPojo p = matches.get(position);
            // Passes the fragment's status, not the match's own matchStatus, so the buttons follow
            // the tab.
            holder.bind(getActivity(), p, status, username, token);
            // Set again on every bind because holders are recycled and would otherwise open an
            // earlier row's match.
            holder.matchCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finished matches go straight to the result screen; others open MatchDetails
                    // with the tab's status so it shows the same buttons, e.g. "ongoing" gives
                    // participants and watch.
                    if (status.equals("finished")) {
                        openResult(getActivity(), p);
                    } else {
                        Intent details = new Intent(getActivity(), MatchDetails.class);
                        details.putExtra("match_id", p.getId());
                        details.putExtra("matchStatus", status);
                        startActivity(details);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return matches.size();
        }
    }

    /**
     * The views of match_item. MatchDetails holds one too, over the match_item it includes.
     */
    public static class ListViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder and reused across binds.
         */
        CardView matchCard;
        TextView title, time, type, entryFee, prize, perKill, spots;
        Button joinButton, participantsButton, myEntriesButton, watchButton, resultButton;

        public ListViewHolder(View v) {
            super(v);
            matchCard = v.findViewById(R.id.mainCard);
            title = v.findViewById(R.id.matchTitle);
            time = v.findViewById(R.id.matchTime);
            type = v.findViewById(R.id.matchType);
            entryFee = v.findViewById(R.id.entryFee);
            prize = v.findViewById(R.id.prize);
            perKill = v.findViewById(R.id.perKill);
            spots = v.findViewById(R.id.spots);
            joinButton = v.findViewById(R.id.joinButton);
            participantsButton = v.findViewById(R.id.participantsButton);
            myEntriesButton = v.findViewById(R.id.myEntriesButton);
            watchButton = v.findViewById(R.id.watchButton);
            resultButton = v.findViewById(R.id.resultButton);
        }

        /**
         * Shows the match and the buttons its status allows: upcoming join, participants and (once
         * joined) my entries; ongoing participants and watch; finished result.
         */
        void bind(final FragmentActivity activity, final MatchPojo m, String status,
                  final String username, final String token) {
            title.setText(m.getTitle());
            time.setText(m.getTime());
            type.setText(m.getType());
            // Only the exact matchType "Free" shows "Free"; otherwise the fee gets a prefix, e.g.
            // entryFee "20" gives "Entry 20".
            entryFee.setText(m.getMatchType().equals("Free") ? "Free" : "Entry " + m.getEntryFee());
            prize.setText("Prize " + m.getPrize());
            perKill.setText("Per Kill " + m.getPerKill());
            // Text as sent, e.g. spotsLeft "3" and totalSpots "100" give "3/100 spots left".
            spots.setText(m.getSpotsLeft() + "/" + m.getTotalSpots() + " spots left");

            boolean upcoming = status.equals("upcoming");
            boolean ongoing = status.equals("ongoing");
            // Only "1" counts as joined; "0", "" or any other value reads as not joined.
            boolean joined = m.getJoined().equals("1");
            // Each visibility is set both ways on every bind, since a recycled holder keeps
            // whatever the previous row left.
            joinButton.setVisibility(upcoming ? View.VISIBLE : View.GONE);
            // After joining the button stays visible and clickable and is only relabelled;
            // openJoin passes the joined flag on as JoinStatus.
            joinButton.setText(joined ? "Joined" : "Join");
            myEntriesButton.setVisibility(upcoming && joined ? View.VISIBLE : View.GONE);
            participantsButton.setVisibility(upcoming || ongoing ? View.VISIBLE : View.GONE);
            watchButton.setVisibility(ongoing ? View.VISIBLE : View.GONE);
            resultButton.setVisibility(status.equals("finished") ? View.VISIBLE : View.GONE);

            // Listeners are replaced on each bind so they act on the current m and activity.
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openJoin(activity, m);
                }
            });
            participantsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openParticipants(activity, m);
                }
            });
            myEntriesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMyEntries(activity, m, username, token);
                }
            });
            watchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    watch(activity, m);
                }
            });
            resultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openResult(activity, m);
                }
            });
        }
    }

    /**
     * Starts JoinMatchConfirmation with the match's join details as extras, each passed as the raw
     * string from the server.
     */
    static void openJoin(Context context, MatchPojo m) {
        Intent join = new Intent(context, JoinMatchConfirmation.class);
        join.putExtra("matchID", m.getId());
        join.putExtra("matchType", m.getMatchType());
        join.putExtra("entryFee", m.getEntryFee());
        join.putExtra("type", m.getType());
        join.putExtra("JoinStatus", m.getJoined());
        join.putExtra("isPrivate", m.getIsPrivate());
        join.putExtra("matchNotes", m.getNotes());
        join.putExtra("squadRegistration", m.getSquadRegistration());
        context.startActivity(join);
    }

    /**
     * Passes only the id and notes to ParticipantsList.
     */
    static void openParticipants(Context context, MatchPojo m) {
        Intent participants = new Intent(context, ParticipantsList.class);
        participants.putExtra("matchID", m.getId());
        participants.putExtra("matchNotes", m.getNotes());
        context.startActivity(participants);
    }

    /**
     * Needs a FragmentActivity for its support fragment manager; the sheet is shown under the tag
     * "myEntries".
     */
    static void showMyEntries(FragmentActivity activity, MatchPojo m, String username, String token) {
        new MyEntriesBottomSheet(m.getId(), username, token).show(activity.getSupportFragmentManager(), "myEntries");
    }

    // As MatchResult: the spectate URL in a custom tab, or SpectateComingSoon when there is none.
    static void watch(Context context, MatchPojo m) {
        // Only an empty string counts as no URL.
        if (!m.getSpectateUrl().isEmpty()) {
            CustomTabs.openTab(context, m.getSpectateUrl());
        } else {
            context.startActivity(new Intent(context, SpectateComingSoon.class));
        }
    }

    /**
     * MatchResult gets only the id.
     */
    static void openResult(Context context, MatchPojo m) {
        Intent result = new Intent(context, MatchResult.class);
        result.putExtra("matchID", m.getId());
        context.startActivity(result);
    }
}
