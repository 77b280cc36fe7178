/*
 * Holds a user's profile data and usage counts, and turns stored image names into server URLs.
 */
package com.valtelor.yiga.objects;

import com.valtelor.yiga.util.ServerUtils;

public class Buddy {

    String name;
    String lastName;
    /**
     * The constructor does not set this, so it starts false until setAreBuddies is called.
     */
    boolean areBuddies;
    String gender;
    /**
     * The shown code never assigns email or dob, so their getters return null.
     */
    String email;
    String dob;
    String image;
    int id;

    int offersUsed;
    int eventsUsed;
    int buddies;

    public Buddy(int id, String name, String lastName, String gender, String image, int offersUsed, int eventsUsed, int buddies) {
        this.id = id;
        this.name = name;
        this.lastName = lastName;
        this.gender = gender;
        this.image = image;
        this.offersUsed = offersUsed;
        this.eventsUsed = eventsUsed;
        this.buddies = buddies;
    }

    public String getName() {
        return name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setAreBuddies(boolean b) {
        areBuddies = b;
    }

    public boolean areBuddies() {
        return areBuddies;
    }

    public String getFullName() {
        return name + " " + lastName;
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public String getDob() {
        return dob;
    }

    /**
     * A value starting with http is returned as a full URL, and any other value is treated as a
     * file name under the server's images path; null stays null.
     */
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

    public int getBuddies() {
        return buddies;
    }

    public int getId() {
        return id;
    }

    public int getOffersUsed() {
        return offersUsed;
    }

    public int getEventsUsed() {
        return eventsUsed;
    }

    /**
     * Sum of both counters; for example, 3 offers and 2 events give 5.
     */
    public int getEventOffersUsed() {
        return offersUsed+eventsUsed;
    }
}
