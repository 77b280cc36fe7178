/*
 * Event entry whose limited-time flag is always false; the attending flag comes from the caller,
 * which is the JSON attending field when built by fromJSON.
 */
package com.valtelor.yiga.objects;

public class Event extends EventOffer {

    public Event(int id, String title, String expiryDate, String category, String description, String tcs, String image, Business business,
                 boolean attending) {
        super(id, title, expiryDate, category, description, tcs, image, business, attending, false);
    }
}
