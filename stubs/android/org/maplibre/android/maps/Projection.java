// Stand-in for the MapLibre Android SDK class org.maplibre.android.maps.Projection (screen px <-> LatLng, Web Mercator).
package org.maplibre.android.maps;

import android.graphics.PointF;
import androidx.annotation.NonNull;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

/**
 * Web Mercator with MapLibre's 512-dp tiles: at zoom z the world is 512 * 2^z dp wide, i.e. that many dp times the
 * display density in px. The camera target sits at the centre of the view less its padding; the bearing turns the
 * map so that the top of the view points to it. Tilt is kept by the camera but not drawn in perspective.
 */
public class Projection {
  /** The latitude at which the Mercator world becomes square. */
  static final double MAX_LATITUDE = 85.051128779806604;
  static final double TILE_SIZE = 512;

  private final MapLibreMap map;

  Projection(@NonNull MapLibreMap map) {
    this.map = map;
  }

  /** Screen position in px of the place, from the view's top left corner. */
  @NonNull
  public PointF toScreenLocation(@NonNull LatLng location) {
    double world = worldSize(map.zoom());
    double dx = mercatorX(location.getLongitude(), world) - mercatorX(map.target().getLongitude(), world);
    double dy = mercatorY(location.getLatitude(), world) - mercatorY(map.target().getLatitude(), world);
    double bearing = Math.toRadians(map.bearing());
    double sx = dx * Math.cos(bearing) + dy * Math.sin(bearing);
    double sy = -dx * Math.sin(bearing) + dy * Math.cos(bearing);
    return new PointF((float) (centerX() + sx), (float) (centerY() + sy));
  }

  /** The place under the screen position in px. */
  @NonNull
  public LatLng fromScreenLocation(@NonNull PointF point) {
    double world = worldSize(map.zoom());
    double sx = point.x - centerX();
    double sy = point.y - centerY();
    double bearing = Math.toRadians(map.bearing());
    double dx = sx * Math.cos(bearing) - sy * Math.sin(bearing);
    double dy = sx * Math.sin(bearing) + sy * Math.cos(bearing);
    double x = mercatorX(map.target().getLongitude(), world) + dx;
    double y = mercatorY(map.target().getLatitude(), world) + dy;
    return new LatLng(latitudeOf(y, world), longitudeOf(x, world));
  }

  /** The places under the view's four corners and the box around them. */
  @NonNull
  public VisibleRegion getVisibleRegion() {
    float w = map.width();
    float h = map.height();
    LatLng farLeft = fromScreenLocation(new PointF(0, 0));
    LatLng farRight = fromScreenLocation(new PointF(w, 0));
    LatLng nearLeft = fromScreenLocation(new PointF(0, h));
    LatLng nearRight = fromScreenLocation(new PointF(w, h));
    LatLng[] corners = {farLeft, farRight, nearLeft, nearRight};
    double north = -90;
    double south = 90;
    double east = -Double.MAX_VALUE;
    double west = Double.MAX_VALUE;
    for (LatLng corner : corners) {
      north = Math.max(north, corner.getLatitude());
      south = Math.min(south, corner.getLatitude());
      east = Math.max(east, corner.getLongitude());
      west = Math.min(west, corner.getLongitude());
    }
    return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, LatLngBounds.from(north, east, south, west));
  }

  private float centerX() {
    double[] padding = map.padding();
    return (float) (padding[0] + (map.width() - padding[0] - padding[2]) / 2.0);
  }

  private float centerY() {
    double[] padding = map.padding();
    return (float) (padding[1] + (map.height() - padding[1] - padding[3]) / 2.0);
  }

  double worldSize(double zoom) {
    return TILE_SIZE * map.pixelRatio() * Math.pow(2, zoom);
  }

  static double mercatorX(double longitude, double world) {
    return (longitude + 180) / 360 * world;
  }

  static double mercatorY(double latitude, double world) {
    double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
    return (1 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / Math.PI) / 2 * world;
  }

  static double longitudeOf(double x, double world) {
    return x / world * 360 - 180;
  }

  static double latitudeOf(double y, double world) {
    double clamped = Math.max(0, Math.min(world, y));
    return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped / world))));
  }
}
