/*
 * Tests the card tab (tab0), the island tab (tab2) and the news tab (tab3) of MainActivity, signed
 * in as anna. Native graphics mode makes bitmaps decode with real pixels, so centre() can compare
 * the colour in the middle of a shown picture with ANNA or BEN. The picture-change test uploads
 * the ben.png test resource and then expects the card to show BEN. Island and news links are
 * checked through the intent the activity starts, with installBrowser letting https links resolve.
 */
package com.valtelor.yiga;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtelor.yiga.activities.ImageViewer;
import com.valtelor.yiga.activities.MainActivity;
import com.valtelor.yiga.fragments.ChoosePictureFragment;
import com.valtelor.yiga.fragments.IslandFragment;
import com.valtelor.yiga.fragments.YigaFragment;
import com.valtelor.yiga.objects.Business;
import com.valtelor.yiga.objects.IslandCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTest extends AppTest {
    /**
     * The centre pixel, as an ARGB int, expected when anna's profile picture is shown.
     */
    static final int ANNA = 0xffe57373;
    /**
     * The centre pixel expected of /backend/images/ben.png, which the upload test picks.
     */
    static final int BEN = 0xff81c784;

    MainActivity main;

    private void openCard() throws Exception {
        main = signIn("anna@example.com", "sunshine");
        main.findViewById(R.id.tab0).performClick();
    }

    private String text(int id) {
        return ((TextView) find(main, id)).getText().toString();
    }

    /** The colour in the middle of the picture an image view shows. */
    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Integer halves, so a picture 64 pixels wide is sampled at column 32; the cast fails
        // unless the view holds a BitmapDrawable.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void cardShowsTheStoredAccountAndThePicture() throws Exception {
        openCard();
        assertEquals("Anna Best", text(R.id.name));
        assertEquals("Barbados", text(R.id.island));
        assertEquals("YG-1001", text(R.id.number));
        // The picture arrives later than the texts, so only it is waited for.
        waitFor(() -> centre(find(main, R.id.profileImage)) == ANNA);
    }

    @Test
    public void attendingModeListsOwnItemsAndBackLeavesIt() throws Exception {
        openCard();
        // Attending mode lists only anna's own items; in that mode the second tab shows "Nothing
        // listed".
        find(main, R.id.showattendingusing).performClick();
        waitFor(() -> titles(find(main, R.id.eventsList)).equals(asList("Jazz Night")));
        ((TabLayout) find(main, R.id.tablayout)).getTabAt(1).select();
        waitFor(() -> text(R.id.noevents).equals("Nothing listed") && find(main, R.id.noevents).isShown());

        // Back leaves attending mode instead of the activity, and the normal list returns with an
        // ad ("") as its last row.
        main.onBackPressed();
        assertFalse(main.shouldShowUsing());
        waitFor(() -> titles(find(main, R.id.eventsList)).equals(asList("Two for One Lunch", "Snorkel Discount", "")));
    }

    @Test
    public void changePictureUploadsThePickedImageAndCancelKeepsIt() throws Exception {
        openCard();
        // Opening the picture chooser keeps the current picture shown, and cancel returns to
        // YigaFragment with it unchanged.
        find(main, R.id.changePic).performClick();
        waitFor(() -> centre(find(main, R.id.profileImage)) == ANNA);
        find(main, R.id.cancel).performClick();
        waitFor(() -> main.getCurrentFragment() instanceof YigaFragment);
        waitFor(() -> centre(find(main, R.id.profileImage)) == ANNA);

        find(main, R.id.changePic).performClick();
        assertEquals(ChoosePictureFragment.class, main.getCurrentFragment().getClass());
        // The choose button starts a chooser that wraps the real GET_CONTENT request for images,
        // so the test unwraps EXTRA_INTENT to check it.
        find(main, R.id.choose).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A real file in the cache dir is given back as the picked image, so the app reads,
        // uploads and then shows BEN.
        File picked = new File(main.getCacheDir(), "picked.png");
        try (InputStream in = AppTest.class.getResourceAsStream("/backend/images/ben.png")) {
            Files.copy(in, picked.toPath());
        }
        // The result is sent for the chooser's own intent, which lets Robolectric match it to the
        // request code the activity used.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> "Picture has been set".equals(toast()));
        waitFor(() -> main.getCurrentFragment() instanceof YigaFragment && centre(find(main, R.id.profileImage)) == BEN);
    }

    @Test
    public void imageViewerShowsThePictureOfItsUrl() throws Exception {
        openCard();
        find(main, R.id.profileImage).performClick();
        ImageViewer viewer = next(main, ImageViewer.class);
        ImageView image = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // The drawable is null until the download ends, so it is checked before centre() reads it.
        waitFor(() -> image.getDrawable() != null && centre(image) == ANNA);
    }

    @Test
    public void myIslandWalksCategoriesBusinessesAndBack() throws Exception {
        // Needed here so the ad row's https link has an activity to start.
        installBrowser();
        main = signIn("anna@example.com", "sunshine");
        main.findViewById(R.id.tab2).performClick();
        ListView categories = find(main, R.id.islandList);
        // Two categories; row 0 opens Restaurants, whose businesses replace the categories in the
        // same islandList.
        waitFor(() -> categories.getAdapter().getCount() == 2);
        assertEquals("Tours", ((IslandCategory) categories.getAdapter().getItem(1)).getName());
        clickRow(categories, 0);

        ListView businesses = find(main, R.id.islandList);
        assertEquals("Restaurants", text(R.id.islandTitle));
        waitFor(() -> businesses.getAdapter().getCount() == 3);
        assertEquals("Moonlight Bar", ((Business) businesses.getAdapter().getItem(1)).getName());
        // Row 2 is an ad and opens its link; row 0 opens the business page with its own events
        // list.
        clickRow(businesses, 2);
        assertEquals("https://ads.example/rum", shadowOf(main).getNextStartedActivity().getDataString());
        clickRow(businesses, 0);
        assertEquals("Sea Breeze Cafe", text(R.id.viewTitle));
        assertEquals(asList("Fish Fry"), titles(find(main, R.id.eventsList)));

        // The first back returns to the businesses, which load again, and the second to
        // IslandFragment.
        main.onBackPressed();
        assertEquals("Restaurants", text(R.id.islandTitle));
        waitFor(() -> ((ListView) find(main, R.id.islandList)).getAdapter().getCount() == 3);
        main.onBackPressed();
        assertEquals(IslandFragment.class, main.getCurrentFragment().getClass());
    }

    @Test
    public void islandNewsAsksThenOpensTheBrowser() throws Exception {
        installBrowser();
        main = signIn("anna@example.com", "sunshine");
        main.findViewById(R.id.tab3).performClick();
        // The news tab first asks in a dialog and opens the link only after the positive button.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://www.islandnews.example/news/1", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
