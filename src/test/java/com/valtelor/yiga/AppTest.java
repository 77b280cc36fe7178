package com.valtelor.yiga;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.valtelor.yiga.activities.Login;
import com.valtelor.yiga.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.concurrent.Callable;

import backend.YigaServer;

/** Starts the stand-in server for each test and points the app at it. */
public abstract class AppTest {
    protected YigaServer server;

    @Before
    public void startServer() throws Exception {
        // ServerUtils reads yiga.server once, so every test after the first reuses its port.
        String url = System.getProperty("yiga.server");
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
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Signs in through the Login screen and starts the app as Login does. */
    protected static MainActivity signIn(String email, String password) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.emailBox)).setText(email);
        ((EditText) login.findViewById(R.id.passBox)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> login.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    protected static <T extends View> T find(android.app.Activity activity, int id) {
        return activity.findViewById(id);
    }
}
