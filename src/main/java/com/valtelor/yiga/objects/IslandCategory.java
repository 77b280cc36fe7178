/*
 * Holds an island category's id, which is sent to the server when its businesses are fetched, and
 * its name, and gives the island drawable as its picture.
 */
package com.valtelor.yiga.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valtelor.yiga.R;

/**
 * A "My Island" category of businesses.
 */
public class IslandCategory {
    int id;
    String name;

    public IslandCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Decodes a new bitmap on each call, the same picture for every category.
     */
    public Bitmap getImage(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.island);
    }
}
