/*
 * Shows the image whose URL arrives in the Keys.URL extra on a plain black full-screen view,
 * handing the download to DownloadImageTask together with the activity and the view it draws into.
 */
package com.valtelor.yiga.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.valtelor.yiga.DownloadImageTask;
import com.valtelor.yiga.Keys;

/**
 * Shows the image at the Keys.URL extra on the whole screen.
 */
public class ImageViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        setContentView(imageView);

        String url = getIntent().getStringExtra(Keys.URL);
        // Without the extra nothing is fetched, and the screen stays plain black.
        if (url != null) {
            new DownloadImageTask(this, imageView, false, true).execute(url);
        }
    }
}
