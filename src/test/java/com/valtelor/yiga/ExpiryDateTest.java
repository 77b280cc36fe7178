/*
 * Checks that EventOffer.humanExpiryDate turns a yyyy-MM-dd expiry into the day with its ordinal
 * suffix, the full month name and the year, and an unparsable string into "". Days 11 to 13 take
 * "th" although they end in 1, 2 and 3, while 21 and 22 take "st" and "nd". The UK locale is set
 * first so that month names come out in English.
 */
package com.valtelor.yiga;

import static org.junit.Assert.assertEquals;

import com.valtelor.yiga.objects.EventOffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ExpiryDateTest {

    /**
     * Only the third argument, the expiry, matters for the result.
     */
    private static String shown(String expiry) {
        return new EventOffer(1, "", expiry, "", "", "", null, null, false, false).humanExpiryDate();
    }

    @Test
    public void expiryDatesReadWithTheDaysSuffix() {
        Locale.setDefault(Locale.UK);
        assertEquals("1st March 2027", shown("2027-03-01"));
        assertEquals("2nd March 2027", shown("2027-03-02"));
        assertEquals("3rd March 2027", shown("2027-03-03"));
        assertEquals("4th March 2027", shown("2027-03-04"));
        assertEquals("11th March 2027", shown("2027-03-11"));
        assertEquals("12th March 2027", shown("2027-03-12"));
        assertEquals("13th March 2027", shown("2027-03-13"));
        assertEquals("21st March 2027", shown("2027-03-21"));
        assertEquals("22nd March 2027", shown("2027-03-22"));
        assertEquals("", shown("soon"));
    }
}
