/*
 * Models an event, offer or ad entry parsed from JSON, with a factory that picks the subclass from
 * the type field. Events and offers carry an owning Business, and this object reads its name,
 * address, phone and website from it; ads carry only an image and a link. Image names become
 * server URLs, and expiry dates are reformatted for display.
 */
package com.valtelor.yiga.objects;

import com.valtelor.yiga.util.ServerUtils;
import com.valtelor.yiga.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EventOffer {

    private int id;
    private String title;
    private String expiryDate;
    private String category;
    private String description;
    private String tcs;
    private String image;
    private boolean attending;
    private boolean limitedTime;
    private Business business;
    private String link;

    /**
     * Ad uses this constructor: text fields are empty and business is null, so getWebsite returns
     * the link.
     */
    public EventOffer(String image, String link) {
        this.id = 0;
        this.title = "";
        this.expiryDate = "";
        this.category = "";
        this.description = "";
        this.tcs = "";
        this.image = image;
        this.attending = false;
        this.limitedTime = false;
        this.business = null;
        this.link = link;
    }

    public static EventOffer fromJSON(JSONObject event) throws JSONException {
        EventOffer eventOffer;

        // Starts at 0, so any type other than offer or ad is parsed as an event.
        int type = 0;

        // getString throws if type is absent, which fails the parse before any subclass is built.
        if (event.getString("type").equals("event")) {
            type = 0;
        }

        if (event.getString("type").equals("offer")) {
            type = 1;
        }

        if (event.getString("type").equals("ad")) {
            type = 2;
        }

        if (type == 0) {
            // optJSONObject yields null when owner is missing, and Business.fromJson then returns
            // null, so the business stays unset.
            Business business = Business.fromJson(event.optJSONObject("owner"));

            // Every field listed here is required for events, including attending, and a missing
            // one throws JSONException.
            eventOffer = new Event(
                    event.getInt("id"),
                    event.getString("title"),
                    event.getString("expiry_date"),
                    event.getString("category"),
                    event.getString("description"),
                    event.getString("terms_conditions"),
                    event.getString("image"),
                    business,
                    event.getBoolean("attending")
            );
        } else if (type == 1) {
            Business business = Business.fromJson(event.optJSONObject("owner"));

            // Unlike attending for events, using is optional and defaults to false; it is stored
            // in the attending field.
            eventOffer = new Offer(
                    event.getInt("id"),
                    event.getString("title"),
                    event.getString("expiry_date"),
                    event.getString("category"),
                    event.getString("description"),
                    event.getString("terms_conditions"),
                    event.getString("image"),
                    business,
                    event.optBoolean("using"),
                    event.getBoolean("limited_time")
            );
        } else {
            eventOffer = new Ad(
                    event.getString("hyperlink"),
                    event.getString("image")
            );
        }

        return eventOffer;
    }

    /**
     * link is not assigned here, so it stays null for events and offers.
     */
    public EventOffer(int id, String title, String expiryDate, String category, String description, String tcs, String image, Business business,
                      boolean attending, boolean limitedTime) {
        this.id = id;
        this.title = title;
        this.expiryDate = expiryDate;
        this.category = category;
        this.description = description;
        this.tcs = tcs;
        this.image = image;
        this.attending = attending;
        this.limitedTime = limitedTime;
        this.business = business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * Parses a yyyy-MM-dd expiry, then joins the day, run through Util.addDateExtension, with the
     * full month name and year; for example, day 5 gives addDateExtension(5) followed by the month
     * and year. Returns an empty string when parsing fails.
     */
    public String humanExpiryDate() {
        SimpleDateFormat srcDf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = srcDf.parse(getExpiryDate());

            SimpleDateFormat destDf = new SimpleDateFormat("MMMM yyyy");

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            int day = cal.get(Calendar.DAY_OF_MONTH);

            return Util.addDateExtension(day) + " " + destDf.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getTcs() {
        return tcs;
    }

    public String getImage() {
        if (image == null) {
            return null;
        }

        if (image.startsWith("http")) {
            return image;
        } else {
            return ServerUtils.SERVER + "images/" + image;
        }
    }

    /**
     * These delegating getters need a non-null business, which ads and entries without an owner do
     * not have.
     */
    public String getBusinessName() {
        return business.getName();
    }

    public String getAddress() {
        return business.getAddress();
    }

    public String getAddressWithPostCode() {
        return business.getAddress() + " " + business.getPostcode();
    }

    public String getPhone() {
        return business.getPhone();
    }

    public boolean isAttending() {
        return attending;
    }

    public void setAttending(boolean attending) {
        this.attending = attending;
    }

    /**
     * Prefers the owning business's website and falls back to the ad link when there is no
     * business.
     */
    public String getWebsite() {
        if (business == null) {
            return link;
        } else {
            return business.getWeb();
        }
    }

    public boolean isLimitedTime() {
        return limitedTime;
    }

    public Business getBusiness() {
        return business;
    }

    /**
     * Labels for the action button; Offer overrides both.
     */
    public String getUseText() {
        return "ATTEND";
    }

    public String getUsingText() {
        return "ATTENDING";
    }

}
