/*
 * Exercises the buddies tab of MainActivity, signed in as anna, against the test server. Each test
 * opens the tab with openBuddies and then polls with waitFor until the list adapter holds the
 * expected full names, because the app loads rows on its own threads and posts the results to the
 * main looper. Tab index 0 of the tab layout lists buddies and tab index 1 lists requests.
 * Accepting, declining, searching, sending a request and removing a buddy all finish through
 * confirm(). The last test leaves the tab with tab0 while the server holds back its answer, so
 * late results meet a screen that is gone.
 */
package com.valtelor.yiga;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtelor.yiga.activities.MainActivity;
import com.valtelor.yiga.objects.Buddy;
import com.valtelor.yiga.util.ServerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuddiesTest extends AppTest {
    /**
     * Set by openBuddies, so every helper below reads it and must run after it.
     */
    MainActivity main;

    /**
     * tab1 is the buddies tab; tab0 is clicked elsewhere to leave it.
     */
    private void openBuddies() throws Exception {
        main = signIn("anna@example.com", "sunshine");
        main.findViewById(R.id.tab1).performClick();
    }

    /**
     * The view is found again on each call rather than kept, so it follows whatever view holds the
     * id at that moment; after a remove it can briefly be null, which the wait in the remove test
     * allows for.
     */
    private ListView list() {
        return find(main, R.id.buddyList);
    }

    /**
     * Keeps the adapter's order, so the equality checks below also fix the order of the rows.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(((Buddy) list().getAdapter().getItem(i)).getFullName());
        }
        return names;
    }

    /**
     * Builds a fresh row with a null convert view and reads one of its text views; for example,
     * rowText(0, R.id.buddyBuddies) gives "2 Yiga! Buddies" for the first buddy.
     */
    private String rowText(int position, int id) {
        return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(id)).getText().toString();
    }

    /** Clicks the confirm button of the buddy dialog shown last. */
    private void confirm() {
        // Accept, decline, send request and remove all confirm through the button with the id
        // remove.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
    }

    @Test
    public void requestsAreAcceptedOrDeclined() throws Exception {
        // Anna's user id is "1" (AccountTest checks it), so Fay's request to "1" makes the extra
        // entry that the requests tab shows; actAs puts anna's sign-in back before the tab opens.
        actAs("fay@example.com", "lagoon", () -> ServerUtils.sendRequest(context(), "1"));
        openBuddies();
        waitFor(() -> names().equals(asList("Ben Clarke", "Carla Drakes")));
        assertEquals("2 Yiga! Buddies", rowText(0, R.id.buddyBuddies));
        assertEquals("2 Offers/Events used", rowText(0, R.id.buddyOffers));

        ((TabLayout) find(main, R.id.tablayout)).getTabAt(1).select();
        // Dev's request was already there; Fay's comes from the actAs call above.
        waitFor(() -> names().equals(asList("Dev Evans", "Fay Greaves")));
        // Accepting Dev takes his row off the requests list and, checked below, adds him to the
        // buddies.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.accept).performClick();
        confirm();
        waitFor(() -> names().equals(asList("Fay Greaves")));
        // Declining the last request leaves the list empty, so the nobuddies view shows "No
        // Requests".
        list().getAdapter().getView(0, null, list()).findViewById(R.id.decline).performClick();
        confirm();
        waitFor(() -> ((TextView) find(main, R.id.nobuddies)).getText().toString().equals("No Requests"));
        ((TabLayout) find(main, R.id.tablayout)).getTabAt(0).select();
        // Dev is now a buddy; Fay was declined and does not appear.
        waitFor(() -> names().equals(asList("Ben Clarke", "Carla Drakes", "Dev Evans")));

        // Leaving and coming back reloads the tab, and the count view is expected to end up
        // hidden.
        main.findViewById(R.id.tab0).performClick();
        main.findViewById(R.id.tab1).performClick();
        waitFor(() -> find(main, R.id.buddyCount).getVisibility() == View.GONE);
    }

    @Test
    public void searchFindsUsersAndSendsARequestOnce() throws Exception {
        openBuddies();
        // A search in upper case for the signed-in user's own name must end with the empty view
        // shown.
        main.search("ANNA");
        waitFor(() -> ((TextView) find(main, R.id.nobuddies)).getVisibility() == View.VISIBLE);
        main.search("fay");
        waitFor(() -> names().equals(asList("Fay Greaves")));

        // The second tap on the same row must be refused with the "already been sent" toast rather
        // than sending a second request.
        clickRow(list(), 0);
        confirm();
        waitFor(() -> "Request sent".equals(toast()));
        clickRow(list(), 0);
        confirm();
        waitFor(() -> "A request has already been sent".equals(toast()));
    }

    @Test
    public void buddyPageShowsWhatTheyUseAndRemovesThem() throws Exception {
        openBuddies();
        waitFor(() -> names().size() == 2);
        // The rows' picture downloads finish first, so the page reads a whole cached copy.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("Thread-\\d+")));
        // The first row is Ben; tapping it replaces the list with his page.
        clickRow(list(), 0);
        assertEquals("Ben Clarke", ((TextView) find(main, R.id.name)).getText().toString());
        assertEquals("2 Yiga! Buddies", ((TextView) find(main, R.id.buddies)).getText().toString());
        ImageView picture = find(main, R.id.buddyImage);
        // 64 is the width the downloaded picture is expected to have once it has loaded.
        waitFor(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64);
        ListView used = find(main, R.id.attendingusing);
        waitFor(() -> titles(used).equals(asList("Fish Fry", "Two for One Lunch")));
        assertEquals("Is Using", ((TextView) used.getAdapter().getView(1, null, used).findViewById(R.id.isattending)).getText().toString());

        // A row of the items a buddy uses opens that item's own page.
        clickRow(used, 1);
        assertEquals("Two for One Lunch", ((TextView) find(main, R.id.viewTitle)).getText().toString());
        // Back on the list, Ben's page is opened again, where useButton removes him after confirm.
        main.findViewById(R.id.tab1).performClick();
        waitFor(() -> names().size() == 2);
        clickRow(list(), 0);
        find(main, R.id.useButton).performClick();
        confirm();
        // The toast alone is not enough: the list must also be back before names() can read it.
        waitFor(() -> "Buddy has been removed".equals(toast()) && list() != null);
        waitFor(() -> names().equals(asList("Carla Drakes")));
    }

    @Test
    public void refusedRemoveShowsAnErrorAndTheButtonAgain() throws Exception {
        openBuddies();
        waitFor(() -> names().size() == 2);
        // Carla is row 1. Carla removes anna on the server first, so anna's own remove is refused;
        // the page must then show the error, show the button again and hide the spinner.
        clickRow(list(), 1);
        actAs("carla@example.com", "breeze", () -> ServerUtils.removeBuddy(context(), "1"));
        find(main, R.id.useButton).performClick();
        confirm();
        waitFor(() -> "An error occurred".equals(toast()));
        assertEquals(View.VISIBLE, ((View) find(main, R.id.useButtonText).getParent()).getVisibility());
        assertEquals(View.GONE, find(main, R.id.attendingLoading).getVisibility());
    }

    @Test
    public void leavingWhileAnAcceptRequestOrRemoveRunsDoesNotCrash() throws Exception {
        openBuddies();
        ((TabLayout) find(main, R.id.tablayout)).getTabAt(1).select();
        // Only Dev is waiting, since this test sends no request from Fay.
        waitFor(() -> names().equals(asList("Dev Evans")));
        // Each of the three blocks starts one server call (accept, send request, remove) and
        // leaves through tab0 while the server holds the answer; any crashed app thread fails the
        // test.
        leaveWhileServerWaits(() -> {
            list().getAdapter().getView(0, null, list()).findViewById(R.id.accept).performClick();
            confirm();
            return null;
        }, () -> main.findViewById(R.id.tab0).performClick());

        main.findViewById(R.id.tab1).performClick();
        main.search("fay");
        waitFor(() -> names().equals(asList("Fay Greaves")));
        leaveWhileServerWaits(() -> {
            clickRow(list(), 0);
            confirm();
            return null;
        }, () -> main.findViewById(R.id.tab0).performClick());

        // Clearing the search first makes tab1 show the buddies list again rather than search
        // results.
        main.search(null);
        main.findViewById(R.id.tab1).performClick();
        ((TabLayout) find(main, R.id.tablayout)).getTabAt(0).select();
        // Dev is listed, so the accept went through on the server even though the tab was left
        // before its answer came.
        waitFor(() -> names().equals(asList("Ben Clarke", "Carla Drakes", "Dev Evans")));
        clickRow(list(), 0);
        leaveWhileServerWaits(() -> {
            find(main, R.id.useButton).performClick();
            confirm();
            return null;
        }, () -> main.findViewById(R.id.tab0).performClick());
    }
}
