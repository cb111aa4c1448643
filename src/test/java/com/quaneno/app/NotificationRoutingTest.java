/*
 * Feeds notification payloads through the OneSignal open handler and checks which screen each type
 * starts and which extras it carries. Routing depends on a stored flag. Before isDataAvailable is
 * set, even a wallet payload opens the first screen. After it, each type maps to its own screen,
 * and missing or unknown types, or a null payload, open home. The second test follows the wallet
 * route into the signed-in user's transaction list.
 */
package com.quaneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;

/** A tapped push notification, handed to the OneSignal stand-in, opens the screen its type names. */
public class NotificationRoutingTest extends AppTest {

    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void eachPayloadTypeOpensItsScreen() throws Exception {
        // Nothing is stored yet, so the type is ignored and the launcher opens.
        assertScreen(FirstScreen.class, notification("type", "wallet_txn"));

        // commit() writes the flag at once, so the very next payload is routed with it set.
        app().getSharedPreferences("tempData", Context.MODE_PRIVATE).edit().putBoolean("isDataAvailable", true).commit();
        assertScreen(HomeScreen.class, notification("type", "normal"));
        // A payload without a type falls back to home, as the unknown type lottery does at the
        // end.
        assertScreen(HomeScreen.class, notification());
        // A webview payload still opens home, carrying openWebView and the URL for home to use.
        Intent web = notification("type", "webview", "webview_url", "https://app.example/news");
        assertScreen(HomeScreen.class, web);
        assertTrue(web.getBooleanExtra("openWebView", false));
        assertEquals("https://app.example/news", web.getStringExtra("url"));
        assertScreen(Transactions.class, notification("type", "wallet_txn"));
        // Extra names change on the way. match_status becomes matchStatus, match_id stays for
        // details, but becomes matchID for results.
        Intent details = notification("type", "match_details", "match_id", "7", "match_status", "upcoming");
        assertScreen(MatchDetails.class, details);
        assertEquals("7", details.getStringExtra("match_id"));
        assertEquals("upcoming", details.getStringExtra("matchStatus"));
        Intent result = notification("type", "match_result", "match_id", "3");
        assertScreen(MatchResult.class, result);
        assertEquals("3", result.getStringExtra("matchID"));
        // Called directly with no payload, so the started screen is read from the queue with
        // next().
        OneSignal.openNotification(null, null);
        assertScreen(HomeScreen.class, next());
        // A game name used as the type opens that game's screen. bid2win_result adds
        // result_screen=yes, which plain bid2win leaves unset.
        Intent game = notification("type", "pubgmobile");
        assertScreen(IndividualGameMatches.class, game);
        assertEquals("pubgmobile", game.getStringExtra("game_name"));
        Intent bid2win = notification("type", "bid2win");
        assertScreen(IndividualGameMatches.class, bid2win);
        assertEquals("bid2win", bid2win.getStringExtra("game_name"));
        assertNull(bid2win.getStringExtra("result_screen"));
        Intent bidResults = notification("type", "bid2win_result");
        assertScreen(IndividualGameMatches.class, bidResults);
        assertEquals("bid2win", bidResults.getStringExtra("game_name"));
        assertEquals("yes", bidResults.getStringExtra("result_screen"));
        // The ID arrives as match_id but is passed on as bid_id.
        Intent bid = notification("type", "bid2win_details", "match_id", "2");
        assertScreen(BidDetails.class, bid);
        assertEquals("2", bid.getStringExtra("bid_id"));
        assertScreen(HomeScreen.class, notification("type", "lottery"));
    }

    @Test
    public void walletNotificationOpensTheUsersTransactions() throws Exception {
        signUpAndIn();
        OneSignal.openNotification(new JSONObject().put("type", "wallet_txn"), null);
        // follow() starts the routed screen and returns the activity, so its fragments can be
        // inspected.
        AppCompatActivity screen = (AppCompatActivity) follow();
        View tab = screen.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(View.GONE, tab.findViewById(R.id.noTxnLayout).getVisibility());
        RecyclerView list = tab.findViewById(R.id.txnListRecyclerView);
        // The list is measured and laid out by hand so the RecyclerView creates row 0. Without a
        // layout pass, findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Sign-up bonus", text(row, R.id.txnRemark));
        // A new user's only transaction is the 50 sign-up credit, shown with a plus sign.
        assertEquals("+ 50", text(row, R.id.txnAmount));
    }
}
