/*
 * Holds one match exactly as the server's JSON gave it, every value a string.
 * MatchListFragment.loadMatches fills it; ListViewHolder.bind, the action helpers and MatchDetails
 * read it. Nothing is parsed or checked here, so fees, prizes and spot counts stay text and are
 * shown as received.
 */
package com.quaneno.app;

public class MatchPojo {

    /**
     * The shown code relies on these values: joined is "1" once the user has joined, matchType
     * "Free" hides the entry fee, an empty spectateUrl sends watch to SpectateComingSoon, and
     * MatchDetails uses matchStatus only when its intent carries no status. isPrivate and
     * squadRegistration are only passed on to JoinMatchConfirmation.
     */
    String id, title, time, entryFee, matchType, type, prize, perKill, spotsLeft, totalSpots, isPrivate, squadRegistration, joined, notes, spectateUrl, matchStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getEntryFee() {
        return entryFee;
    }

    public void setEntryFee(String entryFee) {
        this.entryFee = entryFee;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrize() {
        return prize;
    }

    public void setPrize(String prize) {
        this.prize = prize;
    }

    public String getPerKill() {
        return perKill;
    }

    public void setPerKill(String perKill) {
        this.perKill = perKill;
    }

    public String getSpotsLeft() {
        return spotsLeft;
    }

    public void setSpotsLeft(String spotsLeft) {
        this.spotsLeft = spotsLeft;
    }

    public String getTotalSpots() {
        return totalSpots;
    }

    public void setTotalSpots(String totalSpots) {
        this.totalSpots = totalSpots;
    }

    public String getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(String isPrivate) {
        this.isPrivate = isPrivate;
    }

    public String getSquadRegistration() {
        return squadRegistration;
    }

    public void setSquadRegistration(String squadRegistration) {
        this.squadRegistration = squadRegistration;
    }

    public String getJoined() {
        return joined;
    }

    public void setJoined(String joined) {
        this.joined = joined;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getSpectateUrl() {
        return spectateUrl;
    }

    public void setSpectateUrl(String spectateUrl) {
        this.spectateUrl = spectateUrl;
    }

    public String getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(String matchStatus) {
        this.matchStatus = matchStatus;
    }
}
