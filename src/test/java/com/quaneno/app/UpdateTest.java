/*
 * Drives FirstScreen against the backend's update config and checks where AppUpdater sends the
 * user: home, the optional or forced update screen, or the error screen. launchWith edits that
 * config and then starts the launcher. Edits pile up across calls within one test, so each later
 * launch also sees every earlier key. restoreConfig writes the snapshot values back after each
 * test.
 */
package com.quaneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** AppUpdater's routing from FirstScreen, the update screen, and something went wrong. */
public class UpdateTest extends AppTest {

    /**
     * The config as JSON text, captured before the first edit of a test. JUnit builds a new
     * instance per test, so this starts out null in each one.
     */
    private String saved;

    /** Sets the live update config, then starts FirstScreen with a saved session, as the launcher does. */
    private void launchWith(String... pairs) throws Exception {
        if (saved == null) {
            saved = backend.config().toString();
        }
        // Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            backend.config().put(pairs[i], pairs[i + 1]);
        }
        // commit() writes synchronously, so the saved-session flag is stored before FirstScreen
        // starts.
        app().getSharedPreferences("tempData", Context.MODE_PRIVATE).edit().putBoolean("isDataAvailable", true).commit();
        start(FirstScreen.class);
    }

    @After
    public void restoreConfig() throws Exception {
        if (saved != null) {
            JSONObject old = new JSONObject(saved);
            for (java.util.Iterator<String> keys = old.keys(); keys.hasNext(); ) {
                String key = keys.next();
                backend.config().put(key, old.get(key));
            }
        }
    }

    /**
     * Works only for explicit intents: an implicit one such as ACTION_VIEW has no component, and
     * this would throw a NullPointerException.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void appUpdaterRoutesByVersionForceAndHealth() throws Exception {
        launchWith("payment_gateway", "cashfree", "list_games", "false");
        Intent home = next();
        assertEquals(HomeScreen.class.getName(), screen(home));
        assertEquals("false", home.getStringExtra("list_games"));
        assertEquals("cashfree", tempData("paymentGateway"));
        assertEquals("false", tempData("list_games"));

        // latest_version 16 stays set from here on, so the next launches carry it too and differ
        // only in force_update and everything_fine.
        launchWith("latest_version", "16", "force_update", "true");
        Intent forced = next();
        assertEquals(UpdateApp.class.getName(), screen(forced));
        assertEquals("true", forced.getStringExtra("forceUpdate"));
        assertTrue((forced.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        launchWith("force_update", "false");
        Intent optional = next();
        assertEquals(UpdateApp.class.getName(), screen(optional));
        assertEquals("false", optional.getStringExtra("forceUpdate"));

        // everything_fine "0" leads to the error screen even though latest_version and
        // force_update are still set from the calls above.
        launchWith("everything_fine", "0");
        assertEquals(SomethingWentWrong.class.getName(), screen(next()));

        offline();
        launchWith();
        assertEquals(SomethingWentWrong.class.getName(), screen(next()));
    }

    @Test
    public void updateScreenShowsTheNewVersionAndOpensItOrSkipsToHome() throws Exception {
        launchWith("latest_version", "16", "force_update", "false");
        Activity update = follow();
        View root = update.getWindow().getDecorView();
        assertEquals("1.5", text(root, R.id.latestVersionName));
        assertEquals("2026-12-01", text(root, R.id.updateDate));
        assertEquals("Faster match lists and Bid & Win results.", text(root, R.id.whatsNew));
        click(root, R.id.updateButton);
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/download/app-latest.apk", view.getDataString());
        click(root, R.id.laterButton);
        assertEquals(HomeScreen.class.getName(), screen(next()));
        assertTrue(update.isFinishing());

        // latest_version 16 is still set from this test's first launch. A forced update hides the
        // Later button, and playstore switches the update target to the market URI.
        launchWith("force_update", "true", "playstore", "true");
        root = follow().getWindow().getDecorView();
        assertEquals(View.GONE, root.findViewById(R.id.laterButton).getVisibility());
        click(root, R.id.updateButton);
        assertEquals("market://details?id=com.quaneno.app", next().getDataString());
    }

    @Test
    public void somethingWentWrongRetryStartsTheLauncher() throws Exception {
        launchWith("everything_fine", "0");
        Activity sww = follow();
        click(sww.getWindow().getDecorView(), R.id.retryButton);
        assertEquals(FirstScreen.class.getName(), screen(next()));
    }
}
