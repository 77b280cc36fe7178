/*
 * Shows the logged-in user's profile. onCreateView binds the views, sets fonts and wires the
 * clicks, then calls reload. reload fills the name, island and number from shared preferences and
 * downloads the profile picture from a server path built from the login id. Changing the picture
 * and showing the attending or using list are passed to the callback set through init. reload is
 * public and can be called again; it does nothing while no context is attached.
 */
package com.valtelor.yiga.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtelor.yiga.DownloadImageTask;
import com.valtelor.yiga.Keys;
import com.valtelor.yiga.R;
import com.valtelor.yiga.activities.ImageViewer;
import com.valtelor.yiga.util.ServerUtils;
import com.valtelor.yiga.util.Util;

public class YigaFragment extends Fragment{
    RelativeLayout root;
    TextView name, island, number, nameTitle, islandTitle, numberTitle, changePic;
    ImageView imageView;
    Button showAttendingUsing;
    Typeface opensans, opensansBold;
    /**
     * Must be set through init before changePic or the attending and using button is tapped, since
     * both call it directly.
     */
    YigaFragmentCallback callback;

    public void init(YigaFragmentCallback callback){
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            root = (RelativeLayout) inflater.inflate(R.layout.fragment_yiga, container, false);

            imageView = root.findViewById(R.id.profileImage);

            nameTitle = root.findViewById(R.id.nameTitle);
            name = root.findViewById(R.id.name);

            islandTitle = root.findViewById(R.id.islandTitle);
            island = root.findViewById(R.id.island);

            numberTitle = root.findViewById(R.id.numberTitle);
            number = root.findViewById(R.id.number);

            showAttendingUsing = root.findViewById(R.id.showattendingusing);

            changePic = root.findViewById(R.id.changePic);

            changePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePic();
                }
            });

            showAttendingUsing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.showAttendingUsing();
                }
            });

            imageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ImageViewer.class);
                    // Same server path as in reload, so the viewer opens the full picture the
                    // fragment shows.
                    intent.putExtra(Keys.URL, ServerUtils.SERVER + "images/user/" + Util.getLoginID(getContext()) + "/profile.png");
                    startActivity(intent);
                }
            });

            // Load fonts
            opensans = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");
            opensansBold = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Bold.ttf");

            //Set fonts
            nameTitle.setTypeface(opensans);
            name.setTypeface(opensans);
            islandTitle.setTypeface(opensans);
            island.setTypeface(opensans);
            numberTitle.setTypeface(opensans);
            number.setTypeface(opensans);
            showAttendingUsing.setTypeface(opensans);
            changePic.setTypeface(opensansBold);

            //When view is ready to load it reloads stuff
            reload();
        return root;
    }

    /**
     * Exits when the fragment is detached. The placeholder is set first so an earlier picture does
     * not linger while the download runs.
     */
    public void reload(){
        if(getContext() == null) return;
        imageView.setImageResource(R.drawable.buddy);
        SharedPreferences prefs = getContext().getSharedPreferences(Keys.PREF, Context.MODE_PRIVATE);

        // First name and surname are joined with a space, and missing keys become empty strings:
        // with only the first name "Sam" stored, the text is "Sam ".
        name.setText(prefs.getString(Keys.NAME,"") + " " + prefs.getString(Keys.SNAME,""));
        island.setText(prefs.getString(Keys.ISLAND,""));
        number.setText(prefs.getString(Keys.NUMBER,""));

        String id = Util.getLoginID(getContext());

        // The URL is the server base plus images/user/, the login id and /profile.png.
        new DownloadImageTask(getActivity(), imageView, true, false).execute(ServerUtils.SERVER + "images/user/" + id + "/profile.png");
    }

    /**
     * Passes the request to the host through the callback.
     */
    public void changePic(){
        callback.changePic();
    }

    /**
     * The host implements both actions and shows the relevant screen.
     */
    public interface YigaFragmentCallback {
        public void showAttendingUsing();
        public void changePic();
    }
}
