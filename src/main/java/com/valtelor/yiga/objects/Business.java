/*
 * Parses a vendor JSON object into a Business with its events and offers, or into a BusinessAd
 * when the type is ad. EventOffer.fromJSON parses each nested item, which is then linked back to a
 * business before it is added to its list. Optional text fields default to empty strings, while
 * both arrays must be present.
 */
package com.valtelor.yiga.objects;

import com.valtelor.yiga.util.ServerUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Business {

    int id;
    String name;
    String category;
    String description;
    String image;
    String address;
    String postcode;
    String web;
    String phone;

    /**
     * These lists are null for instances built by BusinessAd and for the placeholder made inside
     * fromJson.
     */
    ArrayList<EventOffer> events;
    ArrayList<EventOffer> offers;

    public static Business fromJson(JSONObject business) throws JSONException {
        // EventOffer.fromJSON passes null here when an owner field is absent, so a missing object
        // gives a null result.
        if (business == null) {
            return null;
        }

        // A missing type counts as vendor, so only an explicit ad value takes the short path.
        String type = business.optString("type", "vendor");
        String image = business.optString("image", "");
        String web = business.optString("company_web_address", "");

        if (type.equals("ad")) {
            return new BusinessAd(image, web);
        }

        // optInt gives 0 when the id is absent or not numeric.
        int id = business.optInt("id");
        String name = business.optString("company_name", "");
        String category = business.optString("category", "");
        String description = business.optString("description", "");
        String address = business.optString("company_address", "");
        String postcode = business.optString("company_postcode", "");
        String phone = business.optString("company_contact_number", "");

        ArrayList<EventOffer> events = new ArrayList<EventOffer>();
        ArrayList<EventOffer> offers = new ArrayList<EventOffer>();

        // This placeholder has null lists, and each parsed item is linked to it rather than to the
        // object returned at the end.
        Business thisBusiness = new Business(id, name, category, description, image, address, postcode, web, phone, null, null);

        // getJSONArray throws if the key is missing, which fails the whole parse.
        JSONArray vendorEvents = business.getJSONArray("vendor_events");
        for (int i = 0; i < vendorEvents.length(); i++) {
            try {
                JSONObject event = vendorEvents.getJSONObject(i);
                EventOffer eventOffer = EventOffer.fromJSON(event);
                eventOffer.setBusiness(thisBusiness);

                events.add(eventOffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONArray vendorOffers = business.getJSONArray("vendor_offers");
        for (int i = 0; i < vendorOffers.length(); i++) {
            // This lookup sits outside the try, so a non-object entry aborts the parse instead of
            // being skipped.
            JSONObject offer = vendorOffers.getJSONObject(i);
            try {
                EventOffer eventOffer = EventOffer.fromJSON(offer);
                eventOffer.setBusiness(thisBusiness);
                offers.add(eventOffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new Business(id, name, category, description, image, address, postcode, web, phone, events, offers);
    }

    public Business(int id, String name, String category, String description, String image, String address, String postcode, String website,
                    String phone, ArrayList<EventOffer> events, ArrayList<EventOffer> offers) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.description = description;
        this.image = image;
        this.address = address;
        this.postcode = postcode;
        this.web = website;
        this.phone = phone;

        this.events = events;
        this.offers = offers;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The image must not be null; fromJson always supplies one by defaulting to an empty string.
     * Values starting with http pass through unchanged, and all others are prefixed with the
     * server images path.
     */
    public String getImage() {
        if (image.startsWith("http")) {
            return image;
        } else {
            return ServerUtils.SERVER + "images/" + image;
        }
    }

    public String getAddress() {
        return address;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getWeb() {
        return web;
    }

    public String getPhone() {
        return phone;
    }

    public ArrayList<EventOffer> getEvents() {
        return events;
    }

    public ArrayList<EventOffer> getOffers() {
        return offers;
    }

}
