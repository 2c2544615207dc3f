// Stand-in for the MapLibre Android SDK class org.maplibre.android.geometry.LatLngBounds (a north/east/south/west box).
package org.maplibre.android.geometry

import org.maplibre.android.exceptions.InvalidLatLngBoundsException

/** A box of latitudes and longitudes; west may exceed east when the box crosses the antimeridian. */
class LatLngBounds internal constructor(
    @JvmField val latitudeNorth: Double,
    @JvmField val longitudeEast: Double,
    @JvmField val latitudeSouth: Double,
    @JvmField val longitudeWest: Double
) {
    /** True when the point lies inside the box, edges included. */
    fun contains(latLng: LatLng): Boolean {
        val lat = latLng.latitude
        val lon = latLng.longitude
        if (lat < latitudeSouth || lat > latitudeNorth) return false
        return if (longitudeWest <= longitudeEast) lon >= longitudeWest && lon <= longitudeEast
        else lon >= longitudeWest || lon <= longitudeEast
    }

    override fun toString(): String =
        "N:$latitudeNorth; E:$longitudeEast; S:$latitudeSouth; W:$longitudeWest"

    /** Collects points; build() needs at least two of them, as in the SDK. */
    class Builder {
        private val latLngList = ArrayList<LatLng>()

        fun include(latLng: LatLng): Builder {
            latLngList.add(latLng)
            return this
        }

        fun build(): LatLngBounds {
            if (latLngList.size < 2) throw InvalidLatLngBoundsException(latLngList.size)
            return LatLngBounds(
                latLngList.maxOf { it.latitude }, latLngList.maxOf { it.longitude },
                latLngList.minOf { it.latitude }, latLngList.minOf { it.longitude }
            )
        }
    }

    companion object {
        /** Bounds from north, east, south and west, in that order. */
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double): LatLngBounds {
            require(!latNorth.isNaN() && !latSouth.isNaN()) { "latitude must not be NaN" }
            require(!lonEast.isNaN() && !lonWest.isNaN()) { "longitude must not be NaN" }
            require(!lonEast.isInfinite() && !lonWest.isInfinite()) { "longitude must not be infinite" }
            require(latNorth in -90.0..90.0 && latSouth in -90.0..90.0) { "latitude must be between -90 and 90" }
            require(latNorth >= latSouth) { "latNorth cannot be less than latSouth" }
            return LatLngBounds(latNorth, lonEast, latSouth, lonWest)
        }
    }
}
