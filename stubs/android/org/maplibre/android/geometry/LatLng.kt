// Stand-in for the MapLibre Android SDK class org.maplibre.android.geometry.LatLng (a checked latitude/longitude pair).
package org.maplibre.android.geometry

/** A WGS84 position in degrees. Like the SDK, it refuses NaN, infinite and out-of-range values. */
class LatLng() {
    var latitude: Double = 0.0
        set(value) {
            require(!value.isNaN()) { "latitude must not be NaN" }
            require(value >= -90.0 && value <= 90.0) { "latitude must be between -90 and 90" }
            field = value
        }

    var longitude: Double = 0.0
        set(value) {
            require(!value.isNaN()) { "longitude must not be NaN" }
            require(!value.isInfinite()) { "longitude must not be infinite" }
            field = value
        }

    constructor(latitude: Double, longitude: Double) : this() {
        this.latitude = latitude
        this.longitude = longitude
    }

    override fun equals(other: Any?): Boolean =
        other is LatLng && other.latitude.compareTo(latitude) == 0 && other.longitude.compareTo(longitude) == 0

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "LatLng [latitude=$latitude, longitude=$longitude]"
}
