/*
 * Plain holder for one row: an int serialNo and four strings. The amounts stay strings, so no
 * arithmetic or formatting happens here, and each getter returns whatever its setter last
 * received, or null.
 */
package com.quaneno.app;

public class Pojo {

    int serialNo;
    String title, timeDate, amountPaid, amountWon;

    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTimeDate() {
        return timeDate;
    }

    public void setTimeDate(String timeDate) {
        this.timeDate = timeDate;
    }

    public String getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(String amountPaid) {
        this.amountPaid = amountPaid;
    }

    public String getAmountWon() {
        return amountWon;
    }

    public void setAmountWon(String amountWon) {
        this.amountWon = amountWon;
    }
}
