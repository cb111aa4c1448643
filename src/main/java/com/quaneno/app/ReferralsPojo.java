/*
 * String holder for one referral row; date, username and status are kept exactly as set, with no
 * parsing of date or status.
 */
package com.quaneno.app;

public class ReferralsPojo {

    String date, username, status;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
