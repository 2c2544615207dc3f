// Stand-in for Google Maps' GoogleMap: camera, markers, UI settings and the map click listener of a stand-in MapView.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    private OnMapClickListener clickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = Math.max(2, Math.min(21, update.zoom));
        view.invalidate();
    }

    /**
     * This stub keeps only the position of the options, while the real map also applies title,
     * icon and the other marker options.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /**
     * In this stub, only MapView's tap handling calls this; the real GoogleMap has no such method.
     */
    void click(LatLng point) {
        if (clickListener != null) clickListener.onMapClick(point);
    }
}
