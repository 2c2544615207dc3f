// Stand-in for the MapLibre Android SDK class org.maplibre.android.geometry.VisibleRegion (the corners of the map view).
package org.maplibre.android.geometry;

import androidx.annotation.NonNull;

/** The positions under the view's corners ("far" is the top edge) and the box around them. */
public class VisibleRegion {
  @NonNull public final LatLng farLeft;
  @NonNull public final LatLng farRight;
  @NonNull public final LatLng nearLeft;
  @NonNull public final LatLng nearRight;
  @NonNull public final LatLngBounds latLngBounds;

  public VisibleRegion(@NonNull LatLng farLeft, @NonNull LatLng farRight, @NonNull LatLng nearLeft,
                       @NonNull LatLng nearRight, @NonNull LatLngBounds latLngBounds) {
    this.farLeft = farLeft;
    this.farRight = farRight;
    this.nearLeft = nearLeft;
    this.nearRight = nearRight;
    this.latLngBounds = latLngBounds;
  }
}
