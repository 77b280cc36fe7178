// Stand-in for Google Maps (needs Google Play services, which no machine here has): keeps the camera
// and the markers and shows them as text on the map's view instead of drawing a map.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {
    private final TextView view;
    private LatLng target;
    private float zoom;
    private final ArrayList<Marker> markers = new ArrayList<>();

    GoogleMap(TextView view) {
        this.view = view;
        show();
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        show();
        return marker;
    }

    private void show() {
        StringBuilder text = new StringBuilder("Map");
        if (target != null) {
            text.append(" at ").append(target).append(" zoom ").append(zoom);
        }
        for (Marker marker : markers) {
            text.append("\nmarker ").append(marker.getPosition());
        }
        view.setText(text);
    }
}
