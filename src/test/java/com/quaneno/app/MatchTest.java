/*
 * Drives the match screens of one game with a fresh signed-up user and fixed backend seed data. It
 * checks the game screen's tabs and three match lists, the intents their row buttons start, match
 * details by status, and the result screen with its prize-pool sheet and watch menu. Each screen
 * is also checked across a recreate. Small static helpers find a tab's list, tap a control and
 * capture the one intent it starts, and flatten an intent into a string, so each assertion
 * compares one string.
 */
package com.quaneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A game's match tabs, the match lists, match details and results. */
public class MatchTest extends AppTest {

    /**
     * Sets up Picasso's provider before every test so screens here that load images through
     * Picasso can get their instance.
     */
    @Before
    public void picasso() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    // ---- helpers shared with JoinTest and HomeTest

    /** The game screen as a tapped game row opens it. */
    static IndividualGameMatches games(String name) {
        // Both extras matter. game_name picks the game's matches, and game_title is what the
        // toolbar shows, as the first test checks after a recreate.
        return start(IndividualGameMatches.class, new Intent(app(), IndividualGameMatches.class)
                .putExtra("game_name", name).putExtra("game_title", "PUBG Mobile"));
    }

    /**
     * Returns the RecyclerView of the first current fragment that is an instance of the tab class.
     * If no such fragment exists, the test fails with the tab's name rather than getting a null
     * list later.
     */
    static RecyclerView list(AppCompatActivity a, Class<? extends Fragment> tab) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) return f.getView().findViewById(R.id.recyclerView);
        }
        throw new AssertionError(tab + " not shown");
    }

    /** Taps a control and returns the screen it started (earlier ones dropped). */
    static Intent tap(View root, int id) {
        // Without this, next() could hand back an intent queued by an earlier tap, and the
        // assertion would check the wrong screen.
        shadowOf(app()).clearNextStartedActivities();
        click(root, id);
        return next();
    }

    /** The started screen (or the action and URL) with the named extras. */
    static String screen(Intent i, String... keys) {
        // An explicit intent becomes its short class name, which keeps a leading dot such as
        // .MatchResult. An implicit one becomes its action, a space, then its data URI, as the
        // watch links are checked.
        String s = i.getComponent() == null ? i.getAction() + " " + i.getDataString() : i.getComponent().getShortClassName();
        // Keys are appended as " key=value" in the order given, and an absent extra shows as
        // key=null instead of being skipped, so expected strings must list keys in the same order.
        for (String k : keys) s += " " + k + "=" + i.getStringExtra(k);
        return s;
    }

    /**
     * Joins the tab labels with single spaces into one comparable string and checks the
     * ViewPager's current page. In both tab layouts tested, the page expected is index 1.
     */
    private static void assertTabs(IndividualGameMatches a, int selected, String titles) {
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        String shown = "";
        for (int i = 0; i < tabs.getTabCount(); i++) shown += " " + tabs.getTabAt(i).getText();
        assertEquals(titles, shown.trim());
        assertEquals(selected, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
    }

    // ---- tests

    @Test
    public void gameOpensOnUpcomingAndBidResultsOnResults() throws Exception {
        signUpAndIn();
        // A plain game opens on index 1, the Upcoming tab, not on the first tab.
        assertTabs(games("pubgmobile"), 1, "Ongoing Upcoming Results");
        // A recreate, as on rotation, must keep the selected tab, the four upcoming rows and the
        // toolbar title taken from the intent extras.
        IndividualGameMatches rotated = (IndividualGameMatches) recreate();
        assertTabs(rotated, 1, "Ongoing Upcoming Results");
        assertEquals(4, list(rotated, PlayFragment.class).getAdapter().getItemCount());
        assertEquals("PUBG Mobile", ((Toolbar) rotated.findViewById(R.id.toolbar)).getTitle());

        // A bid-result notification reuses the same activity with a two-tab layout. It still opens
        // on index 1, which there is Results, showing two rows.
        IndividualGameMatches bids = (IndividualGameMatches) open(notification("type", "bid2win_result"));
        assertTabs(bids, 1, "Live Results");
        assertEquals(2, list(bids, BidResultList.class).getAdapter().getItemCount());
    }

    @Test
    public void upcomingMatchesOpenJoinParticipantsAndDetails() {
        signUpAndIn();
        // Upcoming matches live in the PlayFragment tab, and row 0 is match 1 of the seed.
        RecyclerView rv = list(games("pubgmobile"), PlayFragment.class);
        assertEquals(4, rv.getAdapter().getItemCount());
        View first = row(rv, 0);
        assertEquals("Solo Classic #1", text(first, R.id.matchTitle));
        assertEquals("Entry 10", text(first, R.id.entryFee));

        // The join button passes the whole match row to the confirmation screen. For match 1 that
        // is a paid solo public match with entry 10, JoinStatus 0 and no squad registration.
        Intent join = tap(first, R.id.joinButton);
        assertEquals(".JoinMatchConfirmation matchID=1 matchType=Paid entryFee=10 type=Solo JoinStatus=0 isPrivate=0 squadRegistration=no",
                screen(join, "matchID", "matchType", "entryFee", "type", "JoinStatus", "isPrivate", "squadRegistration"));
        // Notes are compared with the seed entry rather than a literal, so editing the seed text
        // does not break this test.
        assertEquals(seed(1, "notes"), join.getStringExtra("matchNotes"));
        // All three targets are tapped on the same row view, and tap() clears the queue each time,
        // so each check sees only its own intent.
        assertEquals(".ParticipantsList matchID=1", screen(tap(first, R.id.participantsButton), "matchID"));
        assertEquals(".MatchDetails match_id=1 matchStatus=upcoming", screen(tap(first, R.id.mainCard), "match_id", "matchStatus"));
    }

    @Test
    public void ongoingMatchesWatchTheStreamOrComingSoon() {
        signUpAndIn();
        RecyclerView rv = list(games("pubgmobile"), OngoingFragment.class);
        assertEquals(2, rv.getAdapter().getItemCount());
        View live = row(rv, 0);
        assertEquals("Solo Classic #5", text(live, R.id.matchTitle));
        // A running match has no join button.
        assertEquals(View.GONE, live.findViewById(R.id.joinButton).getVisibility());
        // Row 0 has a stream, so watch opens its URL with ACTION_VIEW. Row 1 has none and goes to
        // the coming-soon screen instead.
        assertEquals(Intent.ACTION_VIEW + " https://app.example/watch/5", screen(tap(live, R.id.watchButton)));
        assertEquals(".SpectateComingSoon", screen(tap(row(rv, 1), R.id.watchButton)));
    }

    @Test
    public void finishedMatchOpensItsResult() {
        signUpAndIn();
        RecyclerView rv = list(games("pubgmobile"), ResultFragment.class);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Solo Classic #7", text(row(rv, 0), R.id.matchTitle));
        // Finished rows open MatchResult under the extra matchID, while upcoming rows open
        // MatchDetails under match_id. The key name depends on the target screen.
        assertEquals(".MatchResult matchID=7", screen(tap(row(rv, 0), R.id.mainCard), "matchID"));
    }

    @Test
    public void matchDetailsShowTheMatchAndTheActionsOfItsStatus() throws Exception {
        signUpAndIn();
        RecyclerView rv = list(games("pubgmobile"), PlayFragment.class);
        // open() starts the exact intent the tap captured, so the details screen is built as the
        // row launched it. Row 3 is match 4.
        View upcoming = root(open(tap(row(rv, 3), R.id.mainCard)));
        assertEquals("Private Room #4", text(upcoming, R.id.matchTitle));
        assertEquals(seed(4, "notes"), text(upcoming, R.id.notesText));
        assertEquals(View.VISIBLE, upcoming.findViewById(R.id.joinButton).getVisibility());
        assertEquals(View.VISIBLE, upcoming.findViewById(R.id.participantsButton).getVisibility());
        // The buttons shown follow the match's status: an upcoming match offers join and
        // participants but no result.
        assertEquals(View.GONE, upcoming.findViewById(R.id.resultButton).getVisibility());

        // This notification carries no status extra, yet the finished layout appears for match 7,
        // so here the screen gets the status from the match itself.
        View finished = root(open(notification("type", "match_details", "match_id", "7")));
        assertEquals("Solo Classic #7", text(finished, R.id.matchTitle));
        assertEquals(View.GONE, finished.findViewById(R.id.joinButton).getVisibility());
        assertEquals(".MatchResult matchID=7", screen(tap(finished, R.id.resultButton), "matchID"));
    }

    @Test
    public void matchResultShowsWinnersPrizePoolAndWatch() {
        signUpAndIn();
        RecyclerView rv = list(games("pubgmobile"), ResultFragment.class);
        MatchResult result = (MatchResult) open(tap(row(rv, 0), R.id.mainCard));
        View v = root(result);
        assertEquals("Solo Classic #7", text(v, R.id.matchTitle));
        // Each player string is serial number, name, kills and amount won joined by single spaces.
        // The double space comes from amount text that itself starts with a space.
        assertEquals("1 ravi07 8  540", player(v, R.id.recyclerViewWinner, 0));
        assertEquals(2, ((RecyclerView) v.findViewById(R.id.recyclerViewRunnerUps)).getAdapter().getItemCount());
        assertEquals("3 amanraj 4  120", player(v, R.id.recyclerViewRunnerUps, 1));
        // The full list's fifth row, index 4, is a player with no kills and no winnings.
        assertEquals("5 priya 0  0", player(v, R.id.recyclerView, 4));
        assertEquals(seed(7, "notes"), text(v, R.id.notesText));
        assertEquals(View.VISIBLE, v.findViewById(R.id.specialNotesCard).getVisibility());

        // The prize pool opens a bottom sheet under the tag exampleBottomSheet. After the
        // recreate, the fragment manager must restore it under that tag, still showing the seed's
        // prize-pool text.
        click(v, R.id.prizePoolLL);
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) result.getSupportFragmentManager().findFragmentByTag("exampleBottomSheet");
        assertEquals(seed(7, "prize_pool"), text(sheet.getView(), R.id.sheetText));
        result = (MatchResult) recreate();
        sheet = (BottomSheetDialogFragment) result.getSupportFragmentManager().findFragmentByTag("exampleBottomSheet");
        assertEquals(seed(7, "prize_pool"), text(sheet.getView(), R.id.sheetText));
        assertEquals("Match Result", ((Toolbar) result.findViewById(R.id.toolbar)).getTitle());

        // The menu item is clicked through the shadow rather than through tap(), so the queue is
        // cleared by hand first.
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(result).clickMenuItem(R.id.watch_match);
        assertEquals(Intent.ACTION_VIEW + " https://app.example/watch/7", screen(next()));

        // Match 8 has no runner-ups and no stream.
        MatchResult free = (MatchResult) open(tap(row(rv, 1), R.id.mainCard));
        assertEquals(View.GONE, free.findViewById(R.id.runnerUpsCard).getVisibility());
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(free).clickMenuItem(R.id.watch_match);
        assertTrue(follow() instanceof SpectateComingSoon);
    }

    @Test
    public void resultProgressDialogGoesWithTheScreen() {
        // For match 7's result screen, the loading dialog must not outlive a rotation. The list
        // passed in is not read again in this test.
        assertFalse(loadingOutlivesRotation(new Intent(app(), MatchResult.class).putExtra("matchID", "7"), new ArrayList<>()));
    }

    /**
     * Reads the serial, name, kills and winnings of one row, where pos counts within the given
     * list only.
     */
    private static String player(View v, int list, int pos) {
        View r = row((RecyclerView) v.findViewById(list), pos);
        return text(r, R.id.srNo) + " " + text(r, R.id.playerName) + " " + text(r, R.id.totalKills) + " " + text(r, R.id.totalAmountWon);
    }

    /**
     * Matches are looked up by position, so seed IDs must run from 1 in array order; for example,
     * match 7 reads index 6.
     */
    static String seed(int matchId, String key) {
        return backend.seed().optJSONArray("matches").optJSONObject(matchId - 1).optString(key);
    }
}
