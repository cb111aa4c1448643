/*
 * Tests joining PUBG Mobile matches against the in-process backend. It covers the entry fee
 * checked against the balance, the join prompt with game IDs and an access code, and the My
 * Entries sheet with its refund. It also covers the participants grid marking the user's own squad
 * and editing that squad. Rows of the upcoming list are found by position with MatchTest's games
 * and list helpers, and join() fills the confirmation screen's prompt dialog. Balances are read
 * back from "tempData", where a fresh user starts with 50.
 */
package com.quaneno.app;

import static com.quaneno.app.MatchTest.games;
import static com.quaneno.app.MatchTest.list;
import static com.quaneno.app.MatchTest.screen;
import static com.quaneno.app.MatchTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.paytm.pgsdk.PaytmPGService;
import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Joining a match, my entries, participants and editing a squad. */
public class JoinTest extends AppTest {

    @Before
    public void picasso() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Row pos of the upcoming list: 0 solo paid (10), 1 free, 2 squad (20 x 4), 3 private (5). */
    private static View upcoming(int pos) {
        // Each call opens a new games screen, so the row reflects the backend's current state,
        // including joins made since.
        return row(list(games("pubgmobile"), PlayFragment.class), pos);
    }

    private static JoinMatchConfirmation joinScreen(int pos) {
        // tap returns the intent the join button started, and open starts that confirmation
        // screen.
        return (JoinMatchConfirmation) open(tap(upcoming(pos), R.id.joinButton));
    }

    /** Next, then the join prompt: the game IDs, the access code when given, Join. */
    private static void join(JoinMatchConfirmation c, String code, String... ids) {
        click(root(c), R.id.next);
        View prompt = dialog();
        int[] fields = {R.id.gameID, R.id.gameID2, R.id.gameID3, R.id.gameID4};
        // One ID per player: a solo match takes one and a squad four. Fields past the given IDs
        // stay empty.
        for (int i = 0; i < ids.length; i++) type(prompt, fields[i], ids[i]);
        // null leaves the access-code field untouched, as it is for public matches.
        if (code != null) type(prompt, R.id.accessCode, code);
        click(prompt, R.id.next);
    }

    private static View squad(ParticipantsList p, String name) {
        RecyclerView grid = p.findViewById(R.id.recyclerView);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View r = row(grid, i);
            // Squads are matched by the first player's name as the row shows it, with its bullet
            // prefix.
            if (text(r, R.id.name1).equals("• " + name)) return r;
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void joinsAPaidSoloMatch() {
        String me = signUpAndIn();
        JoinMatchConfirmation c = joinScreen(0);
        assertEquals("10", text(root(c), R.id.entryFee));
        assertEquals(" 50", text(root(c), R.id.balance));
        join(c, null, me);
        // 50 minus the solo entry fee of 10 gives 40, both stored and shown on the confirmation
        // screen.
        assertEquals(" 40", tempData("balance"));
        assertEquals(" 40", text(root(c), R.id.balance));
        assertEquals(me, tempData("game_userid"));

        View row = upcoming(0);
        // A newly opened list shows the joined state and the My Entries button for this match.
        assertEquals("Joined", text(row, R.id.joinButton));
        assertEquals(View.VISIBLE, row.findViewById(R.id.myEntriesButton).getVisibility());
    }

    @Test
    public void privateMatchNeedsItsAccessCode() {
        String me = signUpAndIn();
        JoinMatchConfirmation c = joinScreen(3);
        join(c, "ROOM0000", me);
        // A wrong code is rejected before any charge, so the balance stays 50.
        assertEquals("Wrong access key", ShadowToast.getTextOfLatestToast());
        assertEquals(" 50", tempData("balance"));
        join(c, "ROOM4242", me);
        // The right code joins the private match and takes its fee of 5.
        assertEquals(" 45", tempData("balance"));
    }

    @Test
    public void joinFeeIsCheckedAgainstTheBalance() {
        signUpAndIn();
        JoinMatchConfirmation squad = joinScreen(2);
        View v = root(squad);
        // The squad fee is 20 per player times 4 players, 80, which is more than the user's 50.
        assertEquals("20 x 4 =  80", text(v, R.id.squadEntryFee) + text(v, R.id.squadEntryFeeRight));
        assertEquals(View.VISIBLE, v.findViewById(R.id.addMoneyLL).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.nextButtonLL).getVisibility());
        assertEquals(".BuyCoins", screen(tap(v, R.id.addMoneyButton)));
        // Going to BuyCoins finishes the confirmation screen instead of leaving it under the shop.
        assertTrue(squad.isFinishing());

        app().getSharedPreferences("tempData", Context.MODE_PRIVATE).edit().putString("balance", " 80").commit();
        // Started again with the same intent, now with a balance of 80; an equal balance is
        // enough.
        View equal = root(start(JoinMatchConfirmation.class, squad.getIntent()));
        assertEquals(View.VISIBLE, equal.findViewById(R.id.nextButtonLL).getVisibility());
        assertEquals(View.GONE, equal.findViewById(R.id.addMoneyLL).getVisibility());
        assertEquals(app().getString(R.string.sufficientBalanceText), text(equal, R.id.statusTextView));
    }

    @Test
    public void myEntriesCancelRefundsTheFee() {
        String me = signUpAndIn();
        join(joinScreen(0), null, me);
        IndividualGameMatches games = games("pubgmobile");
        click(row(list(games, PlayFragment.class), 0), R.id.myEntriesButton);
        View sheet = games.getSupportFragmentManager().findFragmentByTag("myEntries").getView();
        assertEquals("Match #1", text(sheet, R.id.matchID));
        // Rotated, the sheet comes back for the same match and user.
        games = (IndividualGameMatches) recreate();
        sheet = games.getSupportFragmentManager().findFragmentByTag("myEntries").getView();
        assertEquals("Match #1", text(sheet, R.id.matchID));
        View entry = row((RecyclerView) sheet.findViewById(R.id.recyclerView), 0);
        assertEquals("• " + me, text(entry, R.id.ingamename));

        click(entry, R.id.cancelButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 40 left after the join plus the 10 refunded.
        assertEquals("50", tempData("balance"));
        assertEquals("Entry cancelled, 10 PlayCoins refunded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void participantsHighlightTheUsersOwnEntry() {
        String other = signUpAndIn();
        join(joinScreen(0), null, other);
        // The second user made is the one signed in, so "me" is the current session and "other" is
        // someone else.
        String me = signUpAndIn();
        join(joinScreen(0), null, me);

        ParticipantsList p = (ParticipantsList) open(tap(upcoming(0), R.id.participantsButton));
        View mine = squad(p, me);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.editRL).getVisibility());
        // Only the user's own squad gets the coloured dotted background and the edit control.
        assertEquals(R.drawable.dotted_box_colored, shadowOf(mine.findViewById(R.id.mainLL).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, squad(p, other).findViewById(R.id.editRL).getVisibility());
        // The user's row, reused for the other squad as scrolling does, goes back to plain.
        RecyclerView grid = p.findViewById(R.id.recyclerView);
        // Binding the user's holder to the other squad's position, as scrolling reuse does, must
        // clear the highlight.
        grid.getAdapter().bindViewHolder(grid.getChildViewHolder(mine), grid.getChildAdapterPosition(squad(p, other)));
        assertEquals(View.GONE, mine.findViewById(R.id.editRL).getVisibility());
    }

    @Test
    public void participantsLoadingDialogGoesWithTheScreen() {
        // Requests are held in the list and never run, so the dialog is still up when rotation
        // destroys the screen.
        assertFalse(loadingOutlivesRotation(new Intent(app(), ParticipantsList.class).putExtra("matchID", "1"), new ArrayList<>()));
    }

    @Test
    public void editsTheUsersSquad() {
        String me = signUpAndIn();
        BuyCoins shop = start(BuyCoins.class);
        // The Paytm double answers paid, so buying the first pack succeeds and the balance covers
        // the squad fee of 80.
        PaytmPGService.answerPaid(true);
        click(row((RecyclerView) shop.findViewById(R.id.recyclerView), 0), R.id.buyCoinsBanner);
        JoinMatchConfirmation c = joinScreen(2);
        join(c, null, me + "a", me + "b", me + "c", me + "d");
        // The join button on the confirmation screen reads "JOINED" afterwards.
        assertEquals("JOINED", text(root(c), R.id.next));

        ParticipantsList p = (ParticipantsList) open(tap(upcoming(2), R.id.participantsButton));
        View edit = root(open(tap(squad(p, me + "a"), R.id.editBtn)));
        // The edit screen opens with the squad's current IDs already filled in.
        assertEquals(me + "c", text(edit, R.id.gameID3));
        type(edit, R.id.gameID1, "");
        click(edit, R.id.register);
        // An empty first ID blocks saving and shows the error on screen.
        assertEquals("Enter the first player's game ID", text(edit, R.id.errorText));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.errorText).getVisibility());

        type(edit, R.id.gameID1, me + "a");
        type(edit, R.id.gameID3, "New Player");
        // With valid IDs, saving opens the participants list again, which shows the renamed third
        // player.
        ParticipantsList again = (ParticipantsList) open(tap(edit, R.id.register));
        assertEquals("• New Player", text(squad(again, me + "a"), R.id.name3));
    }
}
