/*
 * Tests the Bid & Win game against the in-process backend. It covers the live list with a
 * countdown per row, contest details with Bid Now and My Bids bottom sheets that survive rotation,
 * and the results tab. It also covers the bid field's input filter and fee check, failures when
 * the backend cannot be reached, and replies that arrive after their screens are destroyed. Each
 * test makes and signs in a fresh user, then opens IndividualGameMatches or BidDetails with extras
 * and finds fragments by class or by tag. The expected balances follow from a new user's 50
 * PlayCoins and contest 1's fee of 5.
 */
package com.quaneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Bid & Win live list, contest details with My Bids and Bid Now, results; the bid input rules. */
public class BidTest extends AppTest {

    /**
     * Matches text such as "2d : 10h : 5m : 30s"; each field may have any number of digits.
     */
    static final String COUNTDOWN = "\\d+d : \\d+h : \\d+m : \\d+s";

    @Before
    public void images() {
        // The rows load images with Picasso, which takes its context from this provider, so the
        // provider is set up before each test.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** The Bid & Win game as the games list opens it. */
    static IndividualGameMatches bid2win() {
        // The same title and "bid2win" game key that the games list passes when it opens this
        // game.
        return start(IndividualGameMatches.class, new Intent(app(), IndividualGameMatches.class)
                .putExtra("game_title", "Bid & Win").putExtra("game_name", "bid2win"));
    }

    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        // Returns the first fragment of that type held directly by the activity's fragment
        // manager; nested child fragments are not searched.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static View sheet(FragmentActivity a, String tag) {
        // The bottom sheets are shown under fixed tags; this throws NullPointerException if the
        // sheet was never added.
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static BidDetails details(String bidId) {
        return start(BidDetails.class, new Intent(app(), BidDetails.class).putExtra("bid_id", bidId));
    }

    @Test
    public void liveContestsCountDownAndOpenDetails() {
        signUpAndIn();
        View live = fragment(bid2win(), Bid2WinFragment.class).getView();
        // The backend serves two live contests: a paid one first and a free one second.
        assertEquals(2, ((RecyclerView) live.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        View first = row(live, 0);
        assertEquals("Smartphone Bid #1 - Android smartphone", text(first, R.id.bidTitle));
        assertEquals("Play for 5", text(first, R.id.bidPriceText));
        // The actual text is passed as the message, so a failed match shows what the row
        // displayed.
        assertTrue(text(first, R.id.bidTime), text(first, R.id.bidTime).matches(COUNTDOWN));
        assertEquals("Play for FREE", text(row(live, 1), R.id.bidPriceText));

        click(first, R.id.participateButton);
        Intent opened = next();
        assertEquals(BidDetails.class.getName(), opened.getComponent().getClassName());
        // The first contest's id, passed on to BidDetails as the "bid_id" extra.
        assertEquals("1", opened.getStringExtra("bid_id"));

        // A row reused for the second contest (10 h and 24 h left) counts down that contest alone.
        RecyclerView list = live.findViewById(R.id.recyclerView);
        // Half a second passes first, so the row's timer for the first contest has ticked before
        // the holder is rebound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(0), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // If the first contest's timer still ran on the reused row, its ticks would overwrite the
        // text. Holding the second contest's time instead, 24 h less under a second elapsed, it
        // reads "0d : 23h : 59m : 59s".
        assertTrue(text(first, R.id.bidTime), text(first, R.id.bidTime).startsWith("0d : 23h"));
    }

    @Test
    public void detailsBidNowAndMyBids() {
        String username = signUpAndIn();
        BidDetails screen = details("1");
        View root = screen.findViewById(android.R.id.content);
        assertEquals("Smartphone Bid #1", text(root, R.id.title));
        assertEquals("Android smartphone", text(root, R.id.prizeText));
        assertEquals("5 PlayCoins", text(root, R.id.entryFeeText));
        assertTrue(text(root, R.id.timeLeft).matches(COUNTDOWN));
        // The count before this user's bid, so the reloaded screen can be checked to show exactly
        // one more.
        int total = Integer.parseInt(text(root, R.id.totalBidsText).replace("Total Bids: ", ""));

        click(root, R.id.bidButton);
        // The sheet is opened before the rotation, so the sheet found next is the one brought back
        // with the new activity.
        screen = (BidDetails) recreate();
        root = screen.findViewById(android.R.id.content);
        View bid = sheet(screen, "bidNowBottomSheet");
        assertEquals(View.VISIBLE, bid.findViewById(R.id.bidLL).getVisibility());
        type(bid, R.id.bidValue, "0.01");
        click(bid, R.id.submitBid);
        assertEquals("Your bid of 0.01 is unique and the lowest. You are leading!", text(bid, R.id.bidStatus));
        // The new user's 50 minus the entry fee of 5, stored with the app's leading space.
        assertEquals(" 45", tempData("balance"));

        click(root, R.id.myBidsButton);
        // A second rotation, this time with the My Bids sheet open, which must come back listing
        // the bid just placed.
        View mine = sheet((BidDetails) recreate(), "myBidsBottomSheet");
        assertEquals("0.01", text(mine, R.id.bidsText));
        assertEquals("My Total Bids: 1", text(mine, R.id.myTotalBidsText));

        // A fresh details screen reloads from the backend, so it shows this user as leader and the
        // raised total.
        root = details("1").findViewById(android.R.id.content);
        assertEquals(View.VISIBLE, root.findViewById(R.id.ledByLL).getVisibility());
        assertEquals(username, text(root, R.id.leadNameText));
        assertEquals("Total Bids: " + (total + 1), text(root, R.id.totalBidsText));
    }

    /** The fee against the balance (equal is enough, short offers BuyCoins), the bid input filter, an empty bid. */
    @Test
    public void bidSheetRules() {
        signUpAndIn();
        // 4 is one short of the fee of 5, so the sheet must offer BuyCoins instead of the bid
        // field.
        app().getSharedPreferences("tempData", 0).edit().putString("balance", " 4").commit();
        BidDetails screen = details("1");
        View root = screen.findViewById(android.R.id.content);
        click(root, R.id.bidButton);
        View shortSheet = sheet(screen, "bidNowBottomSheet");
        assertEquals(View.VISIBLE, shortSheet.findViewById(R.id.noBalLL).getVisibility());
        assertEquals(View.GONE, shortSheet.findViewById(R.id.bidLL).getVisibility());
        click(shortSheet, R.id.buyCoinsButton);
        assertEquals(BuyCoins.class.getName(), next().getComponent().getClassName());
        // Dismisses the short-balance sheet, so the next bidButton click opens a new one.
        click(shortSheet, R.id.cancelBuyPC);

        // A balance exactly equal to the fee is enough to bid.
        app().getSharedPreferences("tempData", 0).edit().putString("balance", " 5").commit();
        click(root, R.id.bidButton);
        View bid = sheet(screen, "bidNowBottomSheet");
        assertEquals(View.VISIBLE, bid.findViewById(R.id.bidLL).getVisibility());
        EditText value = bid.findViewById(R.id.bidValue);
        // Keys past five digits are rejected: typing "1234567" leaves "12345".
        assertEquals("12345", keys(value, "1234567"));
        // At most two decimals: of "3.14159", only "3.14" is kept.
        assertEquals("3.14", keys(value, "3.14159"));
        // Letters and the minus sign are dropped, so "4a-2" leaves "42".
        assertEquals("42", keys(value, "4a-2"));
        keys(value, "3.1");
        // Appending "59" at once would make "3.159", three decimals, so the whole insert is
        // refused and "3.1" stays.
        value.getText().append("59"); // pasted at once
        assertEquals("3.1", value.getText().toString());
        assertEquals("", keys(value, ""));
        // An empty bid is stopped before any request, so the balance stays at 5.
        click(bid, R.id.submitBid);
        assertEquals("Enter Bid Value and Try Again.", text(bid, R.id.bidStatus));
        assertEquals(" 5", tempData("balance"));
    }

    /** Clears the field and types the keys one at a time, as the keyboard does; returns what the field holds. */
    static String keys(EditText field, String keys) {
        // Each append runs the field's input filters on one character at a time, as key presses
        // do.
        field.setText("");
        for (char c : keys.toCharArray()) field.getText().append(c);
        return field.getText().toString();
    }

    /** No reply: the bid and the details say so; the balance stays. */
    @Test
    public void unreachableBackendShowsSomethingWentWrong() throws Exception {
        signUpAndIn();
        BidDetails screen = details("1");
        click(screen.findViewById(android.R.id.content), R.id.bidButton);
        View bid = sheet(screen, "bidNowBottomSheet");
        type(bid, R.id.bidValue, "2.5");
        // Read before going offline, so the failed bid can be shown to leave the balance
        // unchanged.
        String balance = tempData("balance");
        // Only requests made after this fail: here the bid submit and the details load that
        // follows.
        offline();
        click(bid, R.id.submitBid);
        assertEquals("Something went wrong.", text(bid, R.id.bidStatus));
        assertEquals(balance, tempData("balance"));
        details("1");
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
    }

    /** Requests still running when the user leaves Bid & Win, a contest or a bid: their replies find no screen. */
    @Test
    public void leavingWhileRequestsRun() {
        signUpAndIn();
        BidDetails screen = details("1");
        click(screen.findViewById(android.R.id.content), R.id.bidButton);
        View bid = sheet(screen, "bidNowBottomSheet");
        type(bid, R.id.bidValue, "2.5");
        List<Runnable> requests = new ArrayList<>();
        // From here on, requests are held in the list and not run, so every screen below is
        // destroyed while its request waits.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        click(bid, R.id.submitBid);
        // The details screen with the bid sheet is gone before the bid's reply arrives.
        last.pause().stop().destroy();
        // The Bid & Win screen opened with the "result_screen" extra; its loads are queued, then
        // it is destroyed as well.
        start(IndividualGameMatches.class, new Intent(app(), IndividualGameMatches.class).putExtra("game_title", "Bid & Win")
                .putExtra("game_name", "bid2win").putExtra("result_screen", "yes"));
        last.pause().stop().destroy();
        details("1");
        last.pause().stop().destroy();
        // Four requests in all: the bid submit plus the loads started by the two screens opened
        // after it.
        assertEquals(4, requests.size());
        // Every reply runs with no screen left and must not throw.
        for (Runnable request : requests) request.run();
        idle();
        // The bid's reply still stores the balance of 50 minus the fee of 5, with no screen left
        // to show it.
        assertEquals(" 45", tempData("balance"));
    }

    @Test
    public void resultsTabShowsWinnersAndWinningBids() {
        signUpAndIn();
        IndividualGameMatches games = bid2win();
        TabLayout tabs = games.findViewById(R.id.tabLayout);
        // Tab 1 holds the results list; the idle lets it load its rows.
        tabs.getTabAt(1).select();
        idle();
        View results = fragment(games, BidResultList.class).getView();
        View first = row(results, 0);
        assertEquals("Smartwatch Bid #3", text(first, R.id.title));
        assertEquals("Smartwatch", text(first, R.id.prize));
        assertEquals("amanraj", text(first, R.id.winner));
        assertEquals("11.5", text(first, R.id.winningBid));
        // The second result has no winner and shows a placeholder instead of a name.
        assertEquals("No winner", text(row(results, 1), R.id.winner));
        click(first, R.id.mainCard);
        assertEquals("Won by amanraj", ShadowToast.getTextOfLatestToast());

        // Back on Results: while the reload runs, the list keeps the rows its adapter was told of.
        RecyclerView list = results.findViewById(R.id.recyclerView);
        // The row count the adapter was told of before the reload starts.
        int shown = list.getAdapter().getItemCount();
        List<Runnable> requests = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        tabs.getTabAt(0).select();
        // Leaving Results and coming back starts exactly one reload, which is held in the list.
        tabs.getTabAt(1).select();
        assertEquals(1, requests.size());
        // While the reload is pending, the adapter still reports the rows it was told of, so the
        // RecyclerView is not left inconsistent with its data.
        assertEquals(shown, list.getAdapter().getItemCount());
        // Running the reload and idling delivers its reply; the rows are then bound again from the
        // new data.
        requests.get(0).run();
        idle();
        assertEquals("amanraj", text(row(results, 0), R.id.winner));
    }
}
