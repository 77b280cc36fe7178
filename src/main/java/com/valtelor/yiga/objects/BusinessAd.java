package com.valtelor.yiga.objects;

public class BusinessAd extends Business {

    public BusinessAd(String image, String web) {
        // An ad has id 0 and no events or offers, so getEvents and getOffers return null.
        super(0, "", "", "", image, "", "", web, "", null, null);
    }
}
