/*
 * Checks the two ways the app starts. Signed out, MainActivity hands over to Login and finishes
 * itself; signed in through signIn, it shows EventsFragment and its list fills from the server
 * with Fish Fry first.
 */
package com.valtelor.yiga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.valtelor.yiga.activities.Login;
import com.valtelor.yiga.activities.MainActivity;
import com.valtelor.yiga.fragments.EventsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void signedOutStartHandsOverToLogin() {
        // No sign-in is stored, so MainActivity has to start Login during setup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void signedInStartShowsTheEventsList() throws Exception {
        MainActivity main = signIn("anna@example.com", "sunshine");
        assertTrue(main.getCurrentFragment() instanceof EventsFragment);
        ListView list = find(main, R.id.eventsList);
        // The list fills on an app thread, so the first row can only be read once the count is
        // above zero.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("Fish Fry", ((com.valtelor.yiga.objects.EventOffer) list.getAdapter().getItem(0)).getTitle());
    }
}
