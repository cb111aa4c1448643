/*
 * Passes the game name with the fixed key "finished" to MatchListFragment; Android re-creates it
 * through the empty constructor.
 */
package com.quaneno.app;

public class ResultFragment extends MatchListFragment {

    public ResultFragment() {
    }

    public ResultFragment(String gameName) {
        super(gameName, "finished");
    }
}
