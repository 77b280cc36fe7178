/*
 * Loads an image from a URL into an ImageView on a background thread, with an optional file cache
 * in app-private storage and an optional circle crop. execute starts a thread that runs download.
 * download reads the cache or the network and passes each decoded Bitmap to onPostExecute.
 * onPostExecute crops the bitmap when circle is set and posts it to the view with runOnUiThread.
 * With a stale cache entry the view is set twice: first with the cached copy, then with the fresh
 * download.
 */
package com.valtelor.yiga;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import com.valtelor.yiga.util.ServerUtils;
import com.valtelor.yiga.util.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class DownloadImageTask {
    ImageView imageView;
    /**
     * circle turns on the square crop and circle step in onPostExecute; cache turns on both
     * reading and writing the private cache file.
     */
    boolean circle, cache;
    Activity activity;

    public DownloadImageTask(Activity activity, ImageView imageView, boolean circle, boolean cache) {
        this.imageView = imageView;
        this.circle = circle;
        this.cache = cache;
        this.activity = activity;
    }

    /**
     * Returns at once and starts a new thread on each call, with no cancelling, so two calls on
     * the same view can finish in either order.
     */
    public void execute(final String url){
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url);
            }
        }).start();
    }

    public void download(String url) {
        try {
            final String fileName = URLEncoder.encode(url, "UTF-8");
            if(cache) {
                // When the cache file is missing, openFileInput throws; the empty catch swallows
                // that and control falls through to the download.
                try (FileInputStream fis = activity.openFileInput(fileName)) {
                    // An entry modified within the last 1440000 ms counts as fresh: it is shown
                    // and no network request is made.
                    if(activity.getFileStreamPath(fileName).lastModified() > System.currentTimeMillis() - 1440000L) {
                        onPostExecute(BitmapFactory.decodeStream(fis));
                        return;
                    }
                    else {
                        // Show the stale cached image, then download a fresh copy
                        onPostExecute(BitmapFactory.decodeStream(fis));
                    }
                } catch (Exception e){}
            }
            try {
                InputStream in;
                // Only URLs beginning with "https" get the socket factory from ServerUtils. Both
                // branches use 3000 ms connect and read timeouts and turn off the HTTP cache.
                if(url.startsWith("https")) {
                    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                    connection.setSSLSocketFactory(ServerUtils.getFactory(activity));
                    connection.setUseCaches(false);
                    connection.setReadTimeout(3000);
                    connection.setConnectTimeout(3000);
                    connection.setDoInput(true);
                    in = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // The cache copy is always JPEG at quality 100, whatever format the server
                    // sent.
                    if(cache) {
                        OutputStream out = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    }
                    onPostExecute(bitmap);
                } else {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setUseCaches(false);
                    connection.setReadTimeout(3000);
                    connection.setConnectTimeout(3000);
                    connection.setDoInput(true);
                    in = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if(cache) {
                        OutputStream out = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    }
                    onPostExecute(bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the download thread, so the crop also runs off the UI thread; only setImageBitmap is
     * posted back.
     */
    protected void onPostExecute(Bitmap result) {
        if(result == null)
            return;

        if(circle) {
            // Takes the centre square of the shorter side before Util.makeCircle, e.g. 300x200
            // becomes 200x200; OPTIONS_RECYCLE_INPUT recycles the uncropped bitmap.
            int dimension = Math.min(result.getWidth(), result.getHeight());
            result = Util.makeCircle(ThumbnailUtils.extractThumbnail(result, dimension, dimension, ThumbnailUtils.OPTIONS_RECYCLE_INPUT));
        }
        // Also guards against a null coming out of the crop and circle step.
        if(result==null)
            return;
        // result is reassigned above, so the anonymous Runnable needs this final copy to capture
        // it.
        final Bitmap finalResult = result;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(finalResult);
            }
        });

    }
}
