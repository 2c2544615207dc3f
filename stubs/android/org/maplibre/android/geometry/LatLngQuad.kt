// Stand-in for the MapLibre Android SDK class org.maplibre.android.geometry.LatLngQuad (the four corners of an image source).
package org.maplibre.android.geometry

/** Corners in the order top left, top right, bottom right, bottom left. */
class LatLngQuad(
    val topLeft: LatLng,
    val topRight: LatLng,
    val bottomRight: LatLng,
    val bottomLeft: LatLng
)
