/*
 * String holder for one top-players row; position, player name and winnings are stored as text, so
 * any ordering or sum over them must parse the strings first.
 */
package com.quaneno.app;

public class TopPlayersPojo {

    String position, playerName, playerWinning;

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerWinning() {
        return playerWinning;
    }

    public void setPlayerWinning(String playerWinning) {
        this.playerWinning = playerWinning;
    }
}
