/*
 * Passes the game name with the fixed key "ongoing" to MatchListFragment; Android re-creates it
 * through the empty constructor.
 */
package com.quaneno.app;

public class OngoingFragment extends MatchListFragment {

    public OngoingFragment() {
    }

    public OngoingFragment(String gameName) {
        super(gameName, "ongoing");
    }
}
