/*
 * Holds one parsed entry: its ID and URL-encoded in-game name, which the row adapter and the
 * cancel request read, plus a cancelBtn string with plain accessors.
 */
package com.quaneno.app;

public class MyEntriesPojo {
    String inGameName, entryID, cancelBtn;

    public String getEntryID() {
        return entryID;
    }

    public void setEntryID(String entryID) {
        this.entryID = entryID;
    }

    public String getCancelBtn() {
        return cancelBtn;
    }

    public void setCancelBtn(String cancelBtn) {
        this.cancelBtn = cancelBtn;
    }

    public String getInGameName() {
        return inGameName;
    }

    public void setInGameName(String inGameName) {
        this.inGameName = inGameName;
    }
}
