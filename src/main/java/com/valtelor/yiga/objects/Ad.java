/*
 * Ad entry holding only an image and a link, with every other field left empty.
 */
package com.valtelor.yiga.objects;

public class Ad extends EventOffer {

    public Ad(String link, String image) {
        super(image, link);
    }

}
