/*
 * Tests HomeScreen against the in-process backend. It checks that the bottom navigation swaps the
 * right fragment into main_container, and that a "list_games" value of "false" makes PlayFragment
 * the first screen. It also checks that a webview notification opens a view intent, that the games
 * list shows the wallet, announcements and game rows, and that announcements rotate only on the
 * view currently shown. The fragment in main_container is how each tab's screen is found; row taps
 * go through MatchTest's tap and screen helpers.
 */
package com.quaneno.app;

import static com.quaneno.app.MatchTest.screen;
import static com.quaneno.app.MatchTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The home screen's tabs and the games list. */
public class HomeTest extends AppTest {

    @Before
    public void picasso() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Whatever fragment currently occupies the home container, after the last transaction has run.
     */
    private static Fragment shown(HomeScreen home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void eachTabShowsItsScreen() throws Exception {
        signUpAndIn();
        HomeScreen home = start(HomeScreen.class);
        assertEquals(ListGamesFragment.class, shown(home).getClass());
        BottomNavigationView nav = home.findViewById(R.id.bottomNavigationView);
        // Parallel arrays: selecting tabs[i] must show screens[i], and play_id last brings back
        // the games list.
        int[] tabs = {R.id.ongoing_id, R.id.result_id, R.id.me_id, R.id.earn_id, R.id.play_id};
        Class<?>[] screens = {OngoingFragment.class, ResultFragment.class, MeFragment.class, EarnFragment.class, ListGamesFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            // The idle lets the work the tab selection posts finish before the container is read.
            idle();
            assertEquals(screens[i], shown(home).getClass());
        }

        // With "false" stored, a new HomeScreen starts on PlayFragment instead of the games list.
        app().getSharedPreferences("tempData", Context.MODE_PRIVATE).edit().putString("list_games", "false").commit();
        assertEquals(PlayFragment.class, shown(start(HomeScreen.class)).getClass());

        // A notification of type "webview" must open an ACTION_VIEW intent for its URL, not an app
        // screen.
        open(notification("type", "webview", "webview_url", "https://app.example/offers/daily-spin"));
        assertEquals(Intent.ACTION_VIEW + " https://app.example/offers/daily-spin", screen(next()));
    }

    @Test
    public void gamesListShowsWalletAnnouncementsAndGames() {
        signUpAndIn();
        View v = shown(start(HomeScreen.class)).getView();
        // A new user's 50 PlayCoins, both shown and stored with the app's leading space.
        assertEquals(" 50", text(v, R.id.balanceText));
        assertEquals(" 50", tempData("balance"));
        // The backend has two notifications, so the count card is visible.
        assertEquals("2", text(v, R.id.notification_count));
        assertEquals(View.VISIBLE, v.findViewById(R.id.notificationCard).getVisibility());
        assertEquals("Daily solo matches every evening at 6 PM.", text(v, R.id.announceText));

        RecyclerView rv = v.findViewById(R.id.recyclerView);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("PUBG Mobile", text(row(rv, 0), R.id.gameTitle));
        assertEquals("Quiz Time", text(row(rv, 2), R.id.gameTitle));
        Intent game = tap(row(rv, 0), R.id.mainCard);
        // A game row opens IndividualGameMatches with the game's key as the "game_name" extra.
        assertEquals(".IndividualGameMatches pubgmobile", screen(game) + " " + game.getStringExtra("game_name"));
        // The quiz row opens its web address in a view intent instead of an app screen.
        assertEquals(Intent.ACTION_VIEW + " https://app.example/quiz/", screen(tap(row(rv, 2), R.id.mainCard)));
    }

    @Test
    public void announcementsRotateOnlyOnTheShownViewAndAFailedLoadKeepsTheBalance() throws Exception {
        signUpAndIn();
        View old = shown(start(HomeScreen.class)).getView();
        // The view of the first instance is kept so the test can check that rotation did not
        // advance it.
        View rotated = shown((HomeScreen) recreate()).getView();
        // Six seconds of clock time let the rotation timer fire on the recreated screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Squad Showdown on Tuesday: prize 2000 PlayCoins.", text(rotated, R.id.announceText));
        // The destroyed screen's view still shows the first announcement, so no timer updates it
        // any more.
        assertEquals("Daily solo matches every evening at 6 PM.", text(old, R.id.announceText));

        // The load fails, and the stored " 50" is shown and kept instead of being overwritten.
        offline();
        assertEquals(" 50", text(shown(start(HomeScreen.class)).getView(), R.id.balanceText));
        assertEquals(" 50", tempData("balance"));
    }
}
