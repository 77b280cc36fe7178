/*
 * Offer entry that keeps its using flag in the shared attending field and shows USE and USING as
 * its action labels.
 */
package com.valtelor.yiga.objects;

public class Offer extends EventOffer {

    public Offer(int id, String title, String expiryDate, String category, String description, String tcs, String image, Business business,
                 boolean using, boolean limitedTime) {
        super(id, title, expiryDate, category, description, tcs, image, business, using, limitedTime);
    }

    @Override
    public String getUseText() {
        return "USE";
    }

    @Override
    public String getUsingText() {
        return "USING";
    }
}
