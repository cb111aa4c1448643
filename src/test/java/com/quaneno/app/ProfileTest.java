/*
 * Exercises the home screen's Me tab and each screen its cards open: stats, top players,
 * referrals, profile editing and notifications. Most tests run as a fresh signed-up user against
 * shared seed data. Static helpers select the Me tab, tap a card and start the resulting activity,
 * and read rows and text from a started screen. One test changes the shared seed and restores it
 * in a finally. Another signs in as a seeded player, signing it up once per JVM.
 */
package com.quaneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Me tab and the screens its cards open. */
public class ProfileTest extends AppTest {

    /**
     * Static so it survives between test methods. The seeded player is signed up only on the first
     * run of the stats test and just signed in afterwards.
     */
    static boolean raviMade;

    @Before
    public void picasso() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    /**
     * Selecting the navigation item starts a fragment change, and idle() lets it finish so
     * main_container holds the MeFragment before its view is returned.
     */
    static View meTab(HomeScreen home) {
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.me_id);
        idle();
        Fragment me = home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(me instanceof MeFragment);
        return me.getView();
    }

    /** Taps a card of the Me tab and starts the screen it opens. */
    static Activity open(int card) {
        // A fresh home screen is started for every card tap, so each tap acts on a newly built Me
        // tab.
        click(meTab(start(HomeScreen.class)), card);
        return follow();
    }

    static View row(Activity screen, int list, int position) {
        return row((RecyclerView) screen.findViewById(list), position);
    }

    static String text(Activity screen, int id) {
        return text(root(screen), id);
    }

    /**
     * Gives 0 when the list has no adapter yet, so a screen that never loaded data counts as empty
     * instead of throwing.
     */
    static int rows(Activity screen, int list) {
        RecyclerView.Adapter a = ((RecyclerView) screen.findViewById(list)).getAdapter();
        return a == null ? 0 : a.getItemCount();
    }

    @Test
    public void meTabShowsStatsOpensItsCardsAndLogsOut() {
        String username = signUpAndIn();
        View me = meTab(start(HomeScreen.class));
        assertEquals("Asha Rao", text(me, R.id.name));
        assertEquals(username, text(me, R.id.myusername));
        // Money values are shown with a leading space, and the stored balance keeps the same text:
        // 50 from the sign-up bonus.
        assertEquals(" 50", text(me, R.id.myBalance));
        assertEquals("0", text(me, R.id.matchesPlayed));
        assertEquals("0", text(me, R.id.myKills));
        assertEquals(" 0", text(me, R.id.amountWon));
        assertEquals(" 50", tempData("balance"));

        // Parallel arrays: card i must open screens[i], and each next() is read right after its
        // click, so every check sees that card's intent.
        int[] cards = {R.id.statsCard, R.id.referCard, R.id.profileCard, R.id.myWalletCard, R.id.topPlayersCard, R.id.impUpdates};
        Class<?>[] screens = {MyStats.class, ReferNEarn.class, EditProfile.class, MyWallet.class, TopPlayers.class, Notifications.class};
        for (int i = 0; i < cards.length; i++) {
            click(me, cards[i]);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }

        // Logging out clears username and token from tempData and returns to the launcher.
        click(me, R.id.logOutCard);
        assertNull(tempData("username"));
        assertNull(tempData("token"));
        assertEquals(FirstScreen.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void myStatsShowsPlayedMatchesOrNoStats() {
        // The seeded player has two played matches. The account is created under that name once,
        // then signed into on every run.
        if (!raviMade) {
            signUp("ravi07", "");
            raviMade = true;
        }
        signIn("ravi07");
        Activity stats = open(R.id.statsCard);
        assertEquals(View.VISIBLE, stats.findViewById(R.id.statsLL).getVisibility());
        assertEquals(2, rows(stats, R.id.matchListRecyclerView));
        View first = row(stats, R.id.matchListRecyclerView, 0);
        assertEquals("Solo Classic #7", text(first, R.id.matchTitle));
        assertEquals("Played on 2026-12-10 18:00", text(first, R.id.matchDate));
        // A paid row shows the fee and winnings, each after a leading space.
        assertEquals(" 10", text(first, R.id.amountPaid));
        assertEquals(" 540", text(first, R.id.amountWon));
        // A free match shows FREE in place of a fee.
        assertEquals("FREE", text(row(stats, R.id.matchListRecyclerView, 1), R.id.amountPaid));
        RecyclerView list = stats.findViewById(R.id.matchListRecyclerView);
        // Row 1 is the free match. Rebinding its holder to paid row 0 must give row 0's text
        // colour and a left drawable, so styling set for FREE does not stick to a recycled holder.
        TextView reused = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.amountPaid);
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(1), 0);
        assertEquals(((TextView) first.findViewById(R.id.amountPaid)).getCurrentTextColor(), reused.getCurrentTextColor());
        assertNotNull(reused.getCompoundDrawables()[0]);

        // A new user with no played matches gets the no-stats layout instead of the list.
        logOut();
        signUpAndIn();
        stats = open(R.id.statsCard);
        assertEquals(View.VISIBLE, stats.findViewById(R.id.noStatsLL).getVisibility());
        assertEquals(View.GONE, stats.findViewById(R.id.statsLL).getVisibility());
    }

    @Test
    public void topPlayersAreRankedWithTheFirstThreeBold() {
        signUpAndIn();
        Activity top = open(R.id.topPlayersCard);
        assertEquals(5, rows(top, R.id.topPlayersListRecyclerView));
        View first = row(top, R.id.topPlayersListRecyclerView, 0);
        assertEquals("1", text(first, R.id.playerPosition));
        assertEquals("ravi07", text(first, R.id.playerName));
        // Winnings are the rupee sign followed directly by the amount, with no space.
        assertEquals("\u20B9546", text(first, R.id.playerWinning));
        // Ranks 1 to 3 are bold. Rank 4's typeface may be null, which counts as plain, hence the
        // null check.
        assertEquals(Typeface.BOLD, ((TextView) first.findViewById(R.id.playerName)).getTypeface().getStyle());
        View third = row(top, R.id.topPlayersListRecyclerView, 2);
        assertEquals("sneha21", text(third, R.id.playerName));
        assertEquals(Typeface.BOLD, ((TextView) third.findViewById(R.id.playerName)).getTypeface().getStyle());
        View fourth = row(top, R.id.topPlayersListRecyclerView, 3);
        assertEquals("4", text(fourth, R.id.playerPosition));
        Typeface plain = ((TextView) fourth.findViewById(R.id.playerName)).getTypeface();
        assertTrue(plain == null || !plain.isBold());
    }

    @Test
    public void referNEarnShowsTheOfferOrItsEndAndOpensMyReferrals() throws Exception {
        String username = signUpAndIn();
        Activity refer = open(R.id.referCard);
        assertEquals(backend.seed().getJSONObject("referral_offer").getString("msg"), text(refer, R.id.refMessage));
        // The code shown is the username in upper case followed by exactly three digits.
        assertTrue(text(refer, R.id.referCode).matches(username.toUpperCase() + "\\d{3}"));
        shadowOf(refer).clickMenuItem(R.id.myreferrals);
        assertEquals(MyReferrals.class.getName(), next().getComponent().getClassName());

        // The seed object is changed in place, and the finally sets active back to true even if
        // opening fails, so later tests see a live offer.
        JSONObject offer = backend.seed().getJSONObject("referral_offer");
        offer.put("active", false);
        try {
            refer = open(R.id.referCard);
        } finally {
            offer.put("active", true);
        }
        assertEquals("Referral offer has ended.", text(refer, R.id.referralExpiredText));
        assertEquals(View.VISIBLE, refer.findViewById(R.id.noReferOffer).getVisibility());
        assertEquals(View.GONE, refer.findViewById(R.id.referralLL).getVisibility());

        // With the network down, the same layout shows a generic error instead of the ended-offer
        // text.
        offline();
        refer = start(ReferNEarn.class);
        assertEquals("Something went wrong.", text(refer, R.id.referralExpiredText));
        assertEquals(View.VISIBLE, refer.findViewById(R.id.noReferOffer).getVisibility());
    }

    @Test
    public void myReferralsShowsTheMessageThenTheReferredFriend() {
        String referrer = signUpAndIn();
        Activity refer = open(R.id.referCard);
        // The code shown to the referrer is the one used in the friend's sign-up, which links the
        // two accounts.
        String code = text(refer, R.id.referCode);
        shadowOf(refer).clickMenuItem(R.id.myreferrals);
        Activity referrals = follow();
        assertEquals("You have not referred anyone yet.", text(referrals, R.id.noRefersText));
        assertEquals(View.VISIBLE, referrals.findViewById(R.id.noRefersLL).getVisibility());

        // A time-based suffix keeps the friend's username distinct between runs against the same
        // backend.
        String friend = "friend" + System.nanoTime() % 100000;
        signUp(friend, code);
        // The referrer signs in again so the list is read as that user and not as the friend.
        signIn(referrer);
        shadowOf(open(R.id.referCard)).clickMenuItem(R.id.myreferrals);
        referrals = follow();
        assertEquals("1", text(referrals, R.id.referralsCount));
        // One registered friend counts as 1 and earns 10. The rupee sign here is followed by a
        // space, unlike on the top players screen.
        assertEquals("\u20b9 10", text(referrals, R.id.earnings));
        View row = row(referrals, R.id.recyclerView, 0);
        assertEquals(friend, text(row, R.id.username));
        assertEquals("Registered", text(row, R.id.status));
    }

    @Test
    public void myReferralsRowsResetWhenReusedAndItsDialogGoesWithTheScreen() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // The runnables collected in queued are run only at the end, after going offline.
        assertFalse(loadingOutlivesRotation(new Intent(app(), MyReferrals.class), queued));
        MyReferrals referrals = (MyReferrals) last.get();

        List<ReferralsPojo> friends = new ArrayList<>();
        for (String status : new String[] {"match_played", "joined", "left"}) {
            ReferralsPojo friend = new ReferralsPojo();
            friend.setStatus(status);
            friends.add(friend);
        }
        // CustomList is an inner class, so it is built from the screen instance. The three
        // statuses cover two recognised ones and one the list shows as empty text.
        MyReferrals.CustomList list = referrals.new CustomList(referrals, friends);
        MyReferrals.CustomList.ListViewHolder holder = list.onCreateViewHolder(new FrameLayout(referrals), 0);
        // The colour of a freshly created holder is the baseline every rebind must return to.
        int plain = holder.status.getCurrentTextColor();
        list.bindViewHolder(holder, 0);
        // Binding match_played and then joined to the same holder must leave the default colour,
        // so the colour is reset on every bind.
        list.bindViewHolder(holder, 1);
        assertEquals(plain, holder.status.getCurrentTextColor());
        list.bindViewHolder(holder, 0);
        // An unrecognised status must clear both the text and the colour left by the previous
        // bind.
        list.bindViewHolder(holder, 2);
        assertEquals("", holder.status.getText().toString());
        assertEquals(plain, holder.status.getCurrentTextColor());

        offline();
        // The queued runnables run with the network off, so the request fails and the latest
        // instance shows its error text.
        queued.forEach(Runnable::run);
        idle();
        assertEquals("Something went wrong.", text(last.get(), R.id.noRefersText));
    }

    @Test
    public void editProfileSavesTheNameTheMeTabShows() {
        String username = signUpAndIn();
        // The controller is kept so this same home screen can be paused and resumed after the edit
        // screen closes.
        ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
        idle();
        click(meTab(home.get()), R.id.profileCard);
        Activity edit = follow();
        assertEquals(username, text(edit, R.id.username));
        assertEquals("Asha", text(edit, R.id.firstname));
        assertEquals("Rao", text(edit, R.id.lastname));

        // A digit in the first name and an empty last name each fail with their own error, and the
        // stored first name is unchanged.
        type(root(edit), R.id.firstname, "Me3ra");
        type(root(edit), R.id.lastname, "");
        click(root(edit), R.id.saveButton);
        assertEquals("Enter valid first name", ((TextView) edit.findViewById(R.id.firstname)).getError().toString());
        assertEquals("Enter Last Name", ((TextView) edit.findViewById(R.id.lastname)).getError().toString());
        assertEquals("Asha", tempData("fname"));

        type(root(edit), R.id.firstname, "Meera");
        type(root(edit), R.id.lastname, "Nair");
        click(root(edit), R.id.saveButton);
        // A valid save closes the edit screen and stores first, last and the two joined by a space
        // as the full name.
        assertTrue(edit.isFinishing());
        assertEquals("Meera", tempData("fname"));
        assertEquals("Nair", tempData("lname"));
        assertEquals("Meera Nair", tempData("name"));
        // Resuming home must refresh the Me tab from the stored name, and idle() lets that refresh
        // finish.
        home.pause().resume();
        idle();
        View me = home.get().getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
        assertEquals("Meera Nair", text(me, R.id.name));
    }

    @Test
    public void notificationsListTheUsersNewestFirst() {
        signUpAndIn();
        Activity notes = open(R.id.impUpdates);
        // A new user has two notifications, newest first: the sign-up credit before the welcome
        // note.
        assertEquals(2, rows(notes, R.id.recyclerView));
        View newest = row(notes, R.id.recyclerView, 0);
        assertEquals("Wallet credited", text(newest, R.id.notificationTitle));
        assertEquals("50 PlayCoins: Sign-up bonus", text(newest, R.id.notificationMessage));
        View oldest = row(notes, R.id.recyclerView, 1);
        assertEquals("Welcome", text(oldest, R.id.notificationTitle));
        assertEquals("Welcome, Asha! Join a match to get started.", text(oldest, R.id.notificationMessage));
    }
}
