// Stand-in for the MapLibre Android SDK class org.maplibre.android.camera.CameraUpdateFactory.
package org.maplibre.android.camera;

import androidx.annotation.NonNull;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

/** Factories of camera updates; each keeps what it does not name from the map's current camera. */
public final class CameraUpdateFactory {
  private CameraUpdateFactory() {
  }

  /** Moves to the position; a field left unset (null target, negative zoom/tilt/bearing, null padding) stays. */
  @NonNull
  public static CameraUpdate newCameraPosition(@NonNull CameraPosition cameraPosition) {
    return map -> {
      CameraPosition now = map.getCameraPosition();
      return new CameraPosition(
          cameraPosition.target != null ? cameraPosition.target : now.target,
          cameraPosition.zoom >= 0 ? cameraPosition.zoom : now.zoom,
          cameraPosition.tilt >= 0 ? cameraPosition.tilt : now.tilt,
          cameraPosition.bearing >= 0 ? cameraPosition.bearing : now.bearing,
          cameraPosition.padding != null ? cameraPosition.padding : now.padding);
    };
  }

  @NonNull
  public static CameraUpdate newLatLng(@NonNull LatLng latLng) {
    return newCameraPosition(new CameraPosition.Builder().target(latLng).build());
  }

  @NonNull
  public static CameraUpdate newLatLngZoom(@NonNull LatLng latLng, double zoom) {
    return newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(zoom).build());
  }

  /** Fits the bounds in the view less the padding (px on every side), at the current bearing and tilt. */
  @NonNull
  public static CameraUpdate newLatLngBounds(@NonNull LatLngBounds bounds, int padding) {
    return map -> map.getCameraForLatLngBounds(bounds, new int[] {padding, padding, padding, padding});
  }

  @NonNull
  public static CameraUpdate zoomIn() {
    return map -> {
      CameraPosition now = map.getCameraPosition();
      return new CameraPosition(now.target, now.zoom + 1, now.tilt, now.bearing, now.padding);
    };
  }

  @NonNull
  public static CameraUpdate zoomOut() {
    return map -> {
      CameraPosition now = map.getCameraPosition();
      return new CameraPosition(now.target, now.zoom - 1, now.tilt, now.bearing, now.padding);
    };
  }
}
