/*
 * One offer as OffersList parses it: a banner image URL, the offer link, an optional activity
 * class name, and a type that EarnFragment's adapter uses to choose between starting that activity
 * and opening the link.
 */
package com.quaneno.app;

public class EarnPojo {

    String banner;
    String offerURL,intentClass,type;

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getOfferURL() {
        return offerURL;
    }

    public void setOfferURL(String offerURL) {
        this.offerURL = offerURL;
    }

    public String getIntentClass() {
        return intentClass;
    }

    public void setIntentClass(String intentClass) {
        this.intentClass = intentClass;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
