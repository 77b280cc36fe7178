/*
 * Every server request is built by the private post method. Each public method names an API path
 * and its form fields, and post adds the sign-in fields, encodes the body, sends it and reads the
 * whole answer as text. login, register and forgotPass pass no context, so they go out without a
 * user or token; all other calls pass their context, which makes post require a stored user id.
 * Timeouts, HTTP error statuses and I/O failures are caught and give "", which callers meet as a
 * JSON parse failure.
 */
package com.valtelor.yiga.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valtelor.yiga.Keys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Blocking calls to the Yiga server; run them off the UI thread. Every answer is the server's JSON
 * text, or "" when the call failed.
 */
public class ServerUtils {

    /** Base address of the server and its images, set with the system property yiga.server. */
    public static final String SERVER = System.getProperty("yiga.server", "https://app.example/laravel/public/");

    public static String login(Context context, String email, String pass) {
        // The context is not passed on, so no user or token is added.
        return post(null, "login", "email", email, "password", pass);
    }

    public static String register(Context context, String email, String pass, String name, String sname, String dob, String gender, String island) {
        return post(null, "register", "email", email, "password", pass, "first_name", name, "last_name", sname, "dob", dob, "gender", gender, "island", island);
    }

    public static String forgotPass(Context context, String email) {
        return post(null, "forgot", "email", email);
    }

    public static String getCategories(String date, Context context) {
        return post(context, "categories", "date", date);
    }

    /** type is "event" or "offer"; category -2 is today's events, -1 all categories. */
    public static String getEvents(Context context, String type, int category, String date, String search) {
        // category is sent as decimal text; a null date or search is left out of the body.
        return post(context, "events", "type", type, "category", String.valueOf(category), "date", date, "search", search);
    }

    public static String getAttendingUsing(String userId, Context context) {
        return post(context, "attending", "id", userId);
    }

    public static String getBuddiesForEvent(Context context, String id) {
        return post(context, "event/buddies", "id", id);
    }

    public static String getBuddiesForOffer(Context context, String id) {
        return post(context, "offer/buddies", "id", id);
    }

    public static String useEvent(String id, Context context) {
        return post(context, "event/use", "id", id);
    }

    public static String useOffer(String id, Context context) {
        return post(context, "offer/use", "id", id);
    }

    public static String getBuddies(Context context) {
        // Sends no fields except the user and token that post adds.
        return post(context, "buddies");
    }

    public static String getRequests(Context context) {
        return post(context, "requests");
    }

    public static String searchBuddies(String query, Context context) {
        return post(context, "users/search", "query", query);
    }

    public static String sendRequest(Context context, String id) {
        return post(context, "buddy/request", "id", id);
    }

    public static String acceptBuddy(Context context, String id) {
        return post(context, "buddy/accept", "id", id);
    }

    public static String rejectBuddy(Context context, String id) {
        return post(context, "buddy/reject", "id", id);
    }

    public static String removeBuddy(Context context, String id) {
        return post(context, "buddy/remove", "id", id);
    }

    public static String getIslandCategories(Context context) {
        return post(context, "island/categories");
    }

    public static String getBusinesses(Context context, int category) {
        return post(context, "island/businesses", "category", String.valueOf(category));
    }

    /** image is a Base64 PNG; it becomes the signed-in user's profile picture. */
    public static String uploadPicture(Context context, String image) {
        // The Base64 text can be large, and URLEncoder escapes its '+', '/' and '=' for the form
        // body.
        return post(context, "picture", "image", image);
    }

    public static String geocode(String address, Context context) {
        return post(context, "geocode", "address", address);
    }

    public static SSLSocketFactory getFactory(Context context) {
        // Returns the platform's default factory whatever the context.
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    /**
     * POSTs the name/value pairs (null values left out) form-encoded to SERVER + "api/" + path.
     * With a context the call is signed with the stored user and token, and without a stored user
     * it is not made.
     */
    private static String post(Context context, String path, String... params) {
        try {
            StringBuilder body = new StringBuilder();
            // With a null context the call is sent unsigned.
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences(Keys.PREF, Context.MODE_PRIVATE);
                String user = prefs.getString(Keys.USER_ID, null);
                if (user == null) {
                    // Returns before any network use when no one is signed in.
                    return "";
                }
                // A missing token is sent as an empty value.
                body.append("user=").append(URLEncoder.encode(user, "UTF-8"))
                        .append("&token=").append(URLEncoder.encode(prefs.getString(Keys.TOKEN, ""), "UTF-8"));
            }
            // Pairs are read two at a time, and with an odd count the last name is dropped.
            // Example: ("type", "offer", "date", null) gives "type=offer", or "&type=offer" after
            // the user and token.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] != null) {
                    // Names are written unencoded, so they must already be form-safe; values are
                    // percent-encoded as UTF-8.
                    body.append(body.length() > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
            }

            // Example: the path "island/businesses" gives SERVER + "api/island/businesses".
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "api/" + path).openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(getFactory(context));
            }
            connection.setRequestMethod("POST");
            // Allows 10 seconds to connect and 20 seconds for each read; hitting either limit
            // throws, and the call returns "".
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // For an HTTP error status this throws, so the server's error body is not returned.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                result.write(buffer, 0, n);
            }
            in.close();
            // The answer is decoded as UTF-8 whatever charset the response declares.
            return result.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
