// Stand-in for the MapLibre Android SDK interface org.maplibre.android.camera.CameraUpdate.
package org.maplibre.android.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import org.maplibre.android.maps.MapLibreMap;

/** A change of camera, resolved against the map's current camera when applied. */
public interface CameraUpdate {
  @Nullable
  CameraPosition getCameraPosition(@NonNull MapLibreMap maplibreMap);
}
