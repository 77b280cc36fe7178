/*
 * Shared string constants. URL and EMAIL are used as Intent extra names, e.g. ImageViewer receives
 * the logo URL under URL. categories holds category labels, with "All Categories" first.
 */
package com.valtelor.yiga;

public class Keys {

    public static final String USER_ID = "USERID";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String EMAIL = "email";
    public static final String SNAME = "sname";
    public static final String ISLAND = "island";
    public static final String ISLANDID = "islandid";
    public static final String PREF = "PREF";
    public static final String TOKEN = "TOKEN";
    public static final String URL = "url";

    public static final String[] categories = {"All Categories", "Accommodation", "Culture", "Family & Attractions", "Food", "Drink", "Hair & Beauty", "Leisure & Entertainment", "Nightlife", "Outdoor Activities", "Shopping", "Sports & Fitness", "Transport & Travel"};

}
