/*
 * Immutable value type for a longitude/latitude box, with value equality and conversion to a
 * MapLibre LatLngQuad.
 */
package com.norrator.getweatherAPP.report;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngQuad;

public final class RadarBounds {
    private final double west;
    private final double south;
    private final double east;
    private final double north;

    public RadarBounds(double west, double south, double east, double north) {
        this.west = west;
        this.south = south;
        this.east = east;
        this.north = north;
    }

    public final double getNorth() {
        return this.north;
    }

    public final double getSouth() {
        return this.south;
    }

    /**
     * Corners go clockwise from the north-west: top-left, top-right, bottom-right, bottom-left.
     * For west 118, south 21, east 123, north 26 this gives (26,118), (26,123), (21,123),
     * (21,118).
     */
    public final LatLngQuad toLatLngQuad() {
        return new LatLngQuad(new LatLng(this.north, this.west), new LatLng(this.north, this.east), new LatLng(this.south, this.east), new LatLng(this.south, this.west));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RadarBounds)) return false;
        RadarBounds that = (RadarBounds) other;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching
        // Double.hashCode, so objects that are equal here also hash equally.
        return java.lang.Double.compare(this.west, that.west) == 0 && java.lang.Double.compare(this.south, that.south) == 0 && java.lang.Double.compare(this.east, that.east) == 0 && java.lang.Double.compare(this.north, that.north) == 0;
    }

    @Override
    public int hashCode() {
        // Folds the four coordinate hashes with multiplier 31 in the same field order that equals
        // compares them.
        return (((java.lang.Double.hashCode(this.west) * 31 + java.lang.Double.hashCode(this.south)) * 31 + java.lang.Double.hashCode(this.east)) * 31 + java.lang.Double.hashCode(this.north));
    }

    @Override
    public String toString() {
        return "RadarBounds(west=" + this.west + ", south=" + this.south + ", east=" + this.east + ", north=" + this.north + ")";
    }
}
