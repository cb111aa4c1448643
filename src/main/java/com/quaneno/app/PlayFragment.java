/*
 * Passes the game name with the fixed key "upcoming" to MatchListFragment; Android re-creates it
 * through the empty constructor.
 */
package com.quaneno.app;

public class PlayFragment extends MatchListFragment {

    public PlayFragment() {
    }

    public PlayFragment(String gameName) {
        super(gameName, "upcoming");
    }
}
