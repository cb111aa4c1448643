/*
 * Holds one record of eleven text values, each behind a plain getter or setter with no checks or
 * conversion. Prices, times and the winning bid stay the strings they were set with, so any
 * parsing or formatting is left to the code that reads them.
 */
package com.quaneno.app;

public class Bid2WinPojo {

    /**
     * Package-private and null until set, so code in this package may read or write them directly
     * without the accessors.
     */
    String id, title, name, price, img_url, time, prize, prize_value, result_date, winner, winBid;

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

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPrize() {
        return prize;
    }

    public void setPrize(String prize) {
        this.prize = prize;
    }

    public void setPrize_value(String prize_value) {
        this.prize_value = prize_value;
    }

    public String getResult_date() {
        return result_date;
    }

    public void setResult_date(String result_date) {
        this.result_date = result_date;
    }

    public String getWinner() {
        return winner;
    }

    public void setWinner(String winner) {
        this.winner = winner;
    }

    public String getWinBid() {
        return winBid;
    }

    public void setWinBid(String winBid) {
        this.winBid = winBid;
    }
}
