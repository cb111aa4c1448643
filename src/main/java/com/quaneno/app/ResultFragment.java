package com.quaneno.app;

public class ResultFragment extends MatchListFragment {

    public ResultFragment(String gameName) {
        super(gameName, "finished");
    }
}
