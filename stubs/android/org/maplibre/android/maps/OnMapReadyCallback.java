// Stand-in for the MapLibre Android SDK interface org.maplibre.android.maps.OnMapReadyCallback.
package org.maplibre.android.maps;

import androidx.annotation.NonNull;

/** Receives the map once the MapView has made it. */
public interface OnMapReadyCallback {
  void onMapReady(@NonNull MapLibreMap maplibreMap);
}
