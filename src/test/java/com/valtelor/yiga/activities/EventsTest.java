/*
 * Robolectric tests that sign a seeded user into MainActivity and drive the events screens through
 * their real views: the tabs, the category drawer, search, the calendar, the event, offer and
 * business pages, and the attend and use buttons. Each test first calls start (or signIn), which
 * sets main and nav, and later steps rely on that state. Checks on data that comes back from the
 * server go through a waitFor condition instead of a direct assert.
 */
package com.valtelor.yiga.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtelor.yiga.AppTest;
import com.valtelor.yiga.Keys;
import com.valtelor.yiga.R;
import com.valtelor.yiga.fragments.CategoryFragment;
import com.valtelor.yiga.fragments.EventsFragment;
import com.valtelor.yiga.objects.Buddy;
import com.valtelor.yiga.objects.Category;
import com.valtelor.yiga.objects.EventOffer;
import com.valtelor.yiga.util.ServerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends AppTest {
    /**
     * Titles as the list's toString prints them. The empty last entry is the untitled row, which
     * the tabs test opens as an outside link; the attending-only list in
     * homeClearsDateSearchAndAttendingMode has no such row.
     */
    static final String ALL_EVENTS = "[Fish Fry, Sunset Cruise, Jazz Night, ]";

    /**
     * Activity under test, set by start. nav, below, is its drawer list: row 0 is the
     * events-on-today row and row 1 is All Categories.
     */
    MainActivity main;
    ListView nav;

    /**
     * Waits for both the events list and the five drawer rows, so that tests can read counts and
     * click rows without racing either load.
     */
    private void start(String email, String password) throws Exception {
        main = signIn(email, password);
        nav = find(main, R.id.navlv);
        waitFor(() -> titles(list()).toString().equals(ALL_EVENTS) && nav.getAdapter().getCount() == 5);
    }

    /** The events list showing now (each visit to the list makes it anew). */
    private ListView list() {
        return find(main, R.id.eventsList);
    }

    private String text(int id) {
        return ((TextView) find(main, id)).getText().toString();
    }

    /**
     * Reads the map's view as text: "Map at lat/lng: (...) zoom Z", then one "marker lat/lng:
     * (...)" line for each marker. This is the text the contains checks below match.
     */
    private String map() {
        return ((TextView) ((ViewGroup) find(main, R.id.map)).getChildAt(0)).getText().toString();
    }

    /**
     * Drawer row as a Category; its count follows the current date filter, as the calendar test
     * shows.
     */
    private int count(int row) {
        return ((Category) nav.getAdapter().getItem(row)).getCount();
    }

    @Test
    public void tabsListEventsAndOffersAndRowsOpen() throws Exception {
        installBrowser();
        start("anna@example.com", "sunshine");
        ((TabLayout) find(main, R.id.tablayout)).getTabAt(1).select();
        // Tab 1 lists offers: two titled offers, then the untitled row.
        waitFor(() -> titles(list()).equals(asList("Two for One Lunch", "Snorkel Discount", "")));

        // The untitled row starts an outside activity whose data is its link, read back through
        // getNextStartedActivity. A titled row opens the item's own page instead.
        clickRow(list(), 2);
        assertEquals("https://ads.example/rum", shadowOf(main).getNextStartedActivity().getDataString());
        clickRow(list(), 0);
        assertEquals("Two for One Lunch", text(R.id.viewTitle));
    }

    @Test
    public void drawerShowsCountsAndFilters() throws Exception {
        start("anna@example.com", "sunshine");
        String[] names = {"Events on today", "All Categories", "Food", "Nightlife", "Outdoor Activities"};
        // Counts pair with names by index: today 1, All Categories 0, Food 2, Nightlife 1, Outdoor
        // Activities 2, so All Categories itself reports 0.
        int[] counts = {1, 0, 2, 1, 2};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((Category) nav.getAdapter().getItem(i)).getName());
            assertEquals(counts[i], count(i));
        }
        // The buddy badge shows anna's pending request count, here 1.
        TextView badge = find(main, R.id.buddyCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        // Row 4 (Outdoor Activities) leaves only Sunset Cruise; row 0 (today) leaves only Fish
        // Fry, each followed by the untitled row.
        clickRow(nav, 4);
        waitFor(() -> titles(list()).equals(asList("Sunset Cruise", "")));
        clickRow(nav, 0);
        waitFor(() -> titles(list()).equals(asList("Fish Fry", "")));
    }

    @Test
    public void badgeShowsAgainWhenRequestsArrive() throws Exception {
        start("ben@example.com", "coral");
        TextView badge = find(main, R.id.buddyCount);
        // ben has no pending requests, so the badge is hidden rather than showing 0.
        assertEquals(View.GONE, badge.getVisibility());
        // Sends a request as another user to id "2"; the badge check below only passes if ben is
        // user 2.
        actAs("fay@example.com", "lagoon", () -> ServerUtils.sendRequest(context(), "2"));
        // Reloads the drawer data that drives the badge.
        main.loadDraw();
        waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
    }

    @Test
    public void searchFiltersTheListAndClosingClearsIt() throws Exception {
        start("anna@example.com", "sunshine");
        SearchView search = (SearchView) ((Toolbar) find(main, R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // The search view must be expanded before a query is set on it.
        search.setIconified(false);
        // The query is submitted. "MOONLIGHT" is not in the title "Jazz Night", so the match comes
        // from more than the title text.
        search.setQuery("MOONLIGHT", true);
        waitFor(() -> titles(list()).equals(asList("Jazz Night", "")));
        search.setQuery("nothing like this", true);
        waitFor(() -> find(main, R.id.noevents).getVisibility() == View.VISIBLE);

        // Clears the query without submitting it, then collapses the view; closing alone must
        // reset the search to null and bring back all events.
        search.setQuery("", false);
        search.setIconified(true);
        assertNull(main.getSearch());
        waitFor(() -> titles(list()).toString().equals(ALL_EVENTS));
    }

    @Test
    public void calendarDayFiltersListAndCountsAndAllDaysClears() throws Exception {
        start("anna@example.com", "sunshine");
        clickText(main.getWindow().getDecorView(), "Calendar");
        CalendarView calendar = find(main, R.id.calendarView);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        // Takes the date listener the app set, from the CalendarView's private delegate fields,
        // and calls it directly with a day three days ahead. This depends on those private field
        // names.
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        listener.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Only Jazz Night falls on that day, and the drawer counts follow the date: Outdoor
        // Activities drops from 2 to 0 and Food from 2 to 1.
        waitFor(() -> titles(list()).equals(asList("Jazz Night", "")) && count(4) == 0 && count(2) == 1);

        clickText(main.getWindow().getDecorView(), "Calendar");
        clickText(main.getWindow().getDecorView(), "All days");
        assertNull(main.getDate());
        // "All days" clears the date, and Outdoor Activities returns to 2.
        waitFor(() -> titles(list()).toString().equals(ALL_EVENTS) && count(4) == 2);
    }

    @Test
    public void eventPageShowsDetailsLinksBuddiesAndMap() throws Exception {
        installBrowser();
        start("anna@example.com", "sunshine");
        clickRow(list(), 1);
        assertEquals("Sunset Cruise", text(R.id.viewTitle));
        assertEquals("Business Reef Tours", text(R.id.viewBusiness));
        assertEquals("Category Outdoor Activities", text(R.id.viewCategory));
        assertEquals("Bay Street, Bridgetown", text(R.id.viewAddress));
        assertEquals("246 555 0102", text(R.id.viewPhone));
        assertEquals("ATTEND", text(R.id.useButtonText));

        // Terms text starts hidden, and each tcsButton click flips its visibility.
        View tcs = find(main, R.id.tcsText);
        assertEquals(View.GONE, tcs.getVisibility());
        find(main, R.id.tcsButton).performClick();
        assertEquals(View.VISIBLE, tcs.getVisibility());
        assertEquals("Book a seat.", text(R.id.tcsText));
        find(main, R.id.tcsButton).performClick();
        assertEquals(View.GONE, tcs.getVisibility());

        find(main, R.id.viewWeb).performClick();
        assertEquals("https://reeftours.example", shadowOf(main).getNextStartedActivity().getDataString());
        find(main, R.id.viewLogo).performClick();
        // The logo click starts an activity that carries the image URL under Keys.URL, built on
        // ServerUtils.SERVER.
        assertEquals(ServerUtils.SERVER + "images/tours.png", shadowOf(main).getNextStartedActivity().getStringExtra(Keys.URL));

        // The heading counts buddies attending; one here, and the list's first buddy is named
        // below.
        waitFor(() -> text(R.id.attendingTitle).equals("Who's Attending (1 Attending)"));
        assertEquals("Carla Drakes", ((Buddy) ((ListView) find(main, R.id.whosattending)).getAdapter().getItem(0)).getFullName());
        // This event has coordinates: the camera sits there at zoom 15 with a marker on the same
        // point.
        waitFor(() -> map().contains("(13.0975,-59.6167) zoom 15.0") && map().contains("marker lat/lng: (13.0975,-59.6167)"));

        main.onBackPressed();
        assertTrue(main.getCurrentFragment() instanceof EventsFragment);
        waitFor(() -> titles(list()).toString().equals(ALL_EVENTS));
        clickRow(list(), 2);
        // Jazz Night (row 2) shows a camera at another point at zoom 10 and has no marker line.
        waitFor(() -> map().contains("(13.1883872,-59.5649757) zoom 10.0"));
        assertFalse(map().contains("marker"));
    }

    @Test
    public void attendAndUseToggleThroughTheServer() throws Exception {
        start("anna@example.com", "sunshine");
        clickRow(list(), 0);
        // Each click flips attendance, and the change is read back from the server for user "1".
        // Attending also raises a thank-you dialog.
        find(main, R.id.useButton).performClick();
        waitFor(() -> text(R.id.useButtonText).equals("ATTENDING"));
        assertEquals("Thank you for attending, we look forward to seeing you.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.thanks)).getText().toString());
        assertTrue(ServerUtils.getAttendingUsing("1", context()).contains("Fish Fry"));
        find(main, R.id.useButton).performClick();
        waitFor(() -> text(R.id.useButtonText).equals("ATTEND"));
        assertFalse(ServerUtils.getAttendingUsing("1", context()).contains("Fish Fry"));

        main.onBackPressed();
        ((TabLayout) find(main, R.id.tablayout)).getTabAt(1).select();
        waitFor(() -> titles(list()).size() == 3);
        clickRow(list(), 0);
        find(main, R.id.useButton).performClick();
        waitFor(() -> text(R.id.useButtonText).equals("USING"));
        assertEquals("Done!\nNow go get your offer.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.thanks)).getText().toString());

        // Overwrites the stored token, so the next use request is refused.
        prefs().edit().putString(Keys.TOKEN, "expired").commit();
        find(main, R.id.useButton).performClick();
        // On the refused request the app shows a toast, hides the loading view and keeps the label
        // at USING.
        waitFor(() -> "An error occurred".equals(toast()));
        waitFor(() -> find(main, R.id.attendingLoading).getVisibility() != View.VISIBLE);
        assertEquals("USING", text(R.id.useButtonText));
    }

    @Test
    public void businessPageShowsDetailsMapAndItsItems() throws Exception {
        start("anna@example.com", "sunshine");
        // Row 1's business id is 2; that business's page opens next.
        assertEquals(2, ((EventOffer) list().getAdapter().getItem(1)).getBusiness().getId());
        clickRow(list(), 1);
        find(main, R.id.viewBusiness).performClick();
        assertEquals("Reef Tours", text(R.id.viewTitle));
        assertEquals("Outdoor Activities", text(R.id.viewCategory));
        assertEquals("Boat trips to the reef.", text(R.id.description));
        assertEquals("https://reeftours.example", text(R.id.viewWeb));
        waitFor(() -> map().contains("marker lat/lng: (13.0975,-59.6167)"));
        // The business page lists only its own event and offer.
        assertEquals(asList("Sunset Cruise"), titles(find(main, R.id.eventsList)));
        ListView offers = find(main, R.id.offersList);
        assertEquals(asList("Snorkel Discount"), titles(offers));

        clickRow(offers, 0);
        assertEquals("Snorkel Discount", text(R.id.viewTitle));
        assertEquals("Business Reef Tours", text(R.id.viewBusiness));

        // Back from a business page opened from an offer lands on CategoryFragment.
        find(main, R.id.viewBusiness).performClick();
        main.onBackPressed();
        assertTrue(main.getCurrentFragment() instanceof CategoryFragment);

        clickText(main.getWindow().getDecorView(), "Home");
        waitFor(() -> titles(list()).toString().equals(ALL_EVENTS));
        clickRow(list(), 1);
        // Passes leaveWhileServerWaits two steps: one opens the business page and runs the pending
        // main-looper work, the other presses back. Both return null as the helper's lambdas
        // require.
        leaveWhileServerWaits(() -> {
            find(main, R.id.viewBusiness).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return null;
        }, () -> {
            main.onBackPressed();
            return null;
        });
    }

    @Test
    public void homeClearsDateSearchAndAttendingMode() throws Exception {
        start("anna@example.com", "sunshine");
        // Stacks three filters on the list: the Food row, today's date and the search "fish". Only
        // Fish Fry passes, the event on today from the drawer test.
        clickRow(nav, 2);
        main.changeDate(System.currentTimeMillis());
        main.search("fish");
        waitFor(() -> titles(list()).equals(asList("Fish Fry", "")));
        main.findViewById(R.id.tab0).performClick();
        // Attending-only mode lists Jazz Night with no untitled row after it.
        find(main, R.id.showattendingusing).performClick();
        assertTrue(main.shouldShowUsing());
        waitFor(() -> titles(list()).equals(asList("Jazz Night")));

        // Home must undo all three filters and the attending mode, and select drawer row 1 (All
        // Categories).
        clickText(main.getWindow().getDecorView(), "Home");
        assertNull(main.getDate());
        assertNull(main.getSearch());
        assertFalse(main.shouldShowUsing());
        assertEquals(1, main.navAdapter.selected);
        waitFor(() -> titles(list()).toString().equals(ALL_EVENTS));
    }

    @Test
    public void homeWorksWhileTheDrawerIsEmpty() throws Exception {
        signIn("anna@example.com", "sunshine");
        // The server is stopped after sign-in, so the new activity gets no data and shows the
        // no-events view.
        server.stop();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> find(main, R.id.noevents).getVisibility() == View.VISIBLE);
        // Home must still select row 1 while the drawer has no rows.
        clickText(main.getWindow().getDecorView(), "Home");
        assertEquals(1, main.navAdapter.selected);
        waitFor(() -> find(main, R.id.noevents).getVisibility() == View.VISIBLE);
    }
}
