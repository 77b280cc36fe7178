package com.valtelor.yiga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valtelor.yiga.activities.Login;
import com.valtelor.yiga.activities.MainActivity;
import com.valtelor.yiga.objects.EventOffer;
import com.valtelor.yiga.util.ServerUtils;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import backend.YigaServer;

/** Starts the stand-in server for each test and points the app at it. */
public abstract class AppTest {
    protected YigaServer server;

    @Before
    public void startServer() throws Exception {
        // ServerUtils reads yiga.server once, so every test after the first reuses its port.
        String url = System.getProperty("yiga.server");
        // Port 0 lets the server pick a free port. Later tests reopen on the port the first test
        // published, because ServerUtils read the property only once.
        server = new YigaServer(url == null ? 0 : URI.create(url).getPort());
        System.setProperty("yiga.server", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, where the app's threads post their results, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Waits at most 15 s. fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs whatever the app's threads have posted so far, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            // The short sleep gives the background threads time to move between checks.
            Thread.sleep(20);
        }
    }

    /**
     * Makes the call while the server holds back its answers, waits until the app threads it
     * started are waiting for the server, leaves, then lets the server answer and waits for those
     * threads. Fails if one of them crashed, as that crashes the app.
     */
    protected void leaveWhileServerWaits(Callable<?> call, Callable<?> leave) throws Exception {
        // Threads alive before the call are left out, so only the ones the call starts are
        // tracked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        List<Thread> started = new ArrayList<>();
        List<Throwable> crashes = new ArrayList<>();
        // Holding the server's lock is what holds back its answers, until this block ends.
        synchronized (server) {
            call.call();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // "Thread-N" is the default name of a plain new Thread. This picks the app's own
                // threads and skips named looper or library threads.
                if (!before.contains(thread) && thread.getName().matches("Thread-\\d+")) {
                    // The handler is set while the thread is still blocked, so a crash after the
                    // leave is recorded.
                    thread.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
                    started.add(thread);
                }
            }
            for (Thread thread : started) {
                // A thread counts as waiting once HttpURLConnection is on its stack. A thread that
                // has already ended is not waited for.
                while (thread.isAlive() && !Arrays.toString(thread.getStackTrace()).contains("HttpURLConnection")) {
                    Thread.sleep(5);
                }
            }
            // Leaving happens while answers are still held, so every result arrives after the
            // screen is gone.
            leave.call();
        }
        for (Thread thread : started) {
            thread.join(15000);
        }
        // Runs the results the threads posted to the main looper, after the screen was left.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    /** Signs in through the Login screen and starts the app as Login does. */
    protected static MainActivity signIn(String email, String password) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.emailBox)).setText(email);
        ((EditText) login.findViewById(R.id.passBox)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        // Login finishes only once the sign-in succeeded.
        waitFor(() -> login.isFinishing());
        return next(login, MainActivity.class);
    }

    protected static <T extends View> T find(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Clicks a row of a list, as a tap on it does. */
    protected static void clickRow(ListView list, int position) {
        // The row id passed is its position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The titles an events list shows ("" for an ad). */
    protected static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Gives an empty list while the list has no adapter yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((EventOffer) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Runs the action signed in as another user; the stored sign-in is put back afterwards. */
    protected static void actAs(String email, String password, Callable<?> action) throws Exception {
        // Signs in straight against the server, so only the stored account changes and no screen
        // opens.
        JSONObject other = new JSONObject(ServerUtils.login(context(), email, password));
        String user = prefs().getString(Keys.USER_ID, null);
        String token = prefs().getString(Keys.TOKEN, null);
        // commit writes at once, so the app reads the other user's account on its next call.
        prefs().edit().putString(Keys.USER_ID, other.getString("user")).putString(Keys.TOKEN, other.getString("token")).commit();
        action.call();
        prefs().edit().putString(Keys.USER_ID, user).putString(Keys.TOKEN, token).commit();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences(Keys.PREF, Context.MODE_PRIVATE);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks the view that shows this text (buttons bound by android:onClick have no id). */
    protected static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match and throws if nothing shows the text.
        found.get(0).performClick();
    }

    /** Clicks a button of the dialog shown last. */
    protected static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the work the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets https links resolve, as a browser on a device does. */
    protected static void installBrowser() {
        // Only the intent filter matters for resolving links, so the component need not exist.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packageManager = shadowOf(context().getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, filter);
    }

    /** The activity the given one started last, built and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Throws if nothing was started; checks the class before building the activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
