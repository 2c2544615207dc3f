// Stand-in for Google Maps' Marker: a marker placed on a stand-in map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    /** Stand-in only: made by GoogleMap.addMarker. */
    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
