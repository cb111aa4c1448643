/*
 * Holds one coin package as five strings, among them the amount and the product ID, with no
 * validation; the setters store values as given.
 */
package com.quaneno.app;

public class BuyCoinsPojo {

    /**
     * All five default to null until set.
     */
    String amount, bannerURL, coins, title, productID;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBannerURL() {
        return bannerURL;
    }

    public void setBannerURL(String bannerURL) {
        this.bannerURL = bannerURL;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }
}
