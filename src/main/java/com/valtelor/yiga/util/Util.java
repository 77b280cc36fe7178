/*
 * Static helpers used across the app: a circular crop for profile pictures, English day suffixes,
 * debug logging, sizing a list to its full content, and reading the stored user id.
 */
package com.valtelor.yiga.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valtelor.yiga.Keys;

public class Util {

    /**
     * Cuts the largest centred circle out of the bitmap; the corners become transparent.
     */
    public static Bitmap makeCircle(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // With SRC_IN the bitmap is kept only where the circle was already drawn, leaving the rest
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Example: a 200×100 bitmap gives size 100, left 50 and top 0, so the middle 100×100
        // square is drawn into the circle.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * Day of the month with its English suffix: 1st, 2nd, 3rd, 4th, 11th, 12th, 13th, 21st...
     */
    public static String addDateExtension(int day) {
        // 11, 12 and 13, and likewise 111 to 113, take "th" whatever their last digit, so this
        // check must come before the switch.
        if (day % 100 >= 11 && day % 100 <= 13) {
            return day + "th";
        }
        // Otherwise the last digit decides: 22 gives 22nd, 103 gives 103rd and 20 gives 20th.
        switch (day % 10) {
            case 1:
                return day + "st";
            case 2:
                return day + "nd";
            case 3:
                return day + "rd";
            default:
                return day + "th";
        }
    }

    public static void log(String message) {
        // String.valueOf turns a null message into "null" instead of failing.
        Log.d("Yiga", String.valueOf(message));
    }

    /**
     * Gives a list inside a scroll view the height of all its rows, so it shows them all instead
     * of scrolling on its own.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no recycled view, so the adapter's getView runs once
            // more for every row.
            View item = adapter.getView(i, null, listView);
            item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 3 rows of 50 with a divider of 2 give 154, and an empty
        // list gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static String getLoginID(Context context) {
        // Returns null when no one is signed in.
        return context.getSharedPreferences(Keys.PREF, Context.MODE_PRIVATE).getString(Keys.USER_ID, null);
    }
}
