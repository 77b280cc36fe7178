/*
 * Lets the signed-in user replace their profile picture. reloadImage shows a placeholder and then
 * the server's current picture. The choose button opens the system content picker, and
 * onActivityResult decodes the chosen image, shows it cropped to a circle and passes the full
 * bitmap to upload, which sends it on a worker thread. The host learns the outcome through
 * changedPicture: false when the user cancels, and true once the server accepts the picture. A
 * rejected upload instead re-enables choose and shows a toast.
 */
package com.valtelor.yiga.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.valtelor.yiga.DownloadImageTask;
import com.valtelor.yiga.R;
import com.valtelor.yiga.util.ServerUtils;
import com.valtelor.yiga.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Shows the current profile picture and uploads one picked from the device's images.
 */
public class ChoosePictureFragment extends Fragment {
    /**
     * Request code matched in onActivityResult to recognise the picker's answer.
     */
    static final int PICK_IMAGE = 1;

    ImageView imageView;
    Button choose, cancel;
    ChoosePictureFragmentCallback callback;

    public interface ChoosePictureFragmentCallback {
        void changedPicture(boolean wasSet);
    }

    public void init(ChoosePictureFragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_choose_picture, container, false);
        imageView = root.findViewById(R.id.profileImage);
        choose = root.findViewById(R.id.choose);
        cancel = root.findViewById(R.id.cancel);

        Typeface opensans = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");
        choose.setTypeface(opensans);
        cancel.setTypeface(opensans);

        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Started from the fragment so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(Intent.createChooser(intent, "Choose a picture"), PICK_IMAGE);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.changedPicture(false);
            }
        });
        return root;
    }

    /**
     * Shows the signed-in user's current picture; call after the view exists.
     */
    public void reloadImage(Context context) {
        // The placeholder stays until the download replaces it.
        imageView.setImageResource(R.drawable.buddy);
        // The picture's path is built from the stored login id.
        new DownloadImageTask(getActivity(), imageView, true, false)
                .execute(ServerUtils.SERVER + "images/user/" + Util.getLoginID(context) + "/profile.png");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request, a cancelled pick or an empty answer leaves the picture unchanged.
        if (requestCode != PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            InputStream in = getContext().getContentResolver().openInputStream(data.getData());
            // decodeStream gives null for data it cannot decode; makeCircle then throws, and the
            // catch shows the toast.
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // Only the preview is circular; upload receives the uncropped bitmap.
            imageView.setImageBitmap(Util.makeCircle(bitmap));
            upload(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Could not open that picture", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the picture as a Base64 PNG; on success the callback returns to the card.
     */
    void upload(final Bitmap bitmap) {
        // Blocks another pick while this one uploads; choose is re-enabled only on failure.
        choose.setEnabled(false);
        // Read once on the UI thread, so the worker and the error toast keep this context even if
        // the fragment detaches meanwhile.
        final Context context = getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The quality value has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                String result = ServerUtils.uploadPicture(context, Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                boolean success = false;
                try {
                    // optBoolean gives false when the key is absent, and an empty answer throws in
                    // the constructor, so success also stays false.
                    success = new JSONObject(result).optBoolean("success");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (success) {
                    callback.changedPicture(true);
                } else if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            choose.setEnabled(true);
                            Toast.makeText(context, "An error occurred", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
