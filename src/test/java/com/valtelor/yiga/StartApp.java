/*
 * Launches MainActivity with a launcher intent and, when it starts another activity at once, as it
 * does when signed out, builds and shows that one instead. It then runs the main looper for two
 * seconds so loads can finish, draws the window's decor view into a bitmap and writes it as a PNG
 * file. With w360dp-h640dp and xhdpi (twice the base density) the picture comes out 720 by 1280
 * pixels.
 */
package com.valtelor.yiga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valtelor.yiga.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (left out of the test run): starts MainActivity as the launcher does, against
 * the stand-in server, and saves the screen it shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context(), MainActivity.class);
        Activity shown = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(shown).getNextStartedActivity();
        // Only the first started activity is followed, not any further one it starts.
        if (next != null) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // The condition turns true only after two seconds, so waitFor keeps idling the looper
        // every 20 ms until then, well inside its 15 second limit.
        long settle = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > settle);

        View screen = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + shown.getClass().getSimpleName() + " to target/screen.png");
    }
}
