/*
 * Plain string holder for a redeemable item. Id, title, coins, price and banner URL are stored as
 * given, with no parsing or validation, so coins and price stay text.
 */
package com.quaneno.app;

public class RedeemPojo {

    String id, price, bannerURL, coins, title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getBannerURL() {
        return bannerURL;
    }

    public void setBannerURL(String bannerURL) {
        this.bannerURL = bannerURL;
    }

    public String getCoins() {
        return coins;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
