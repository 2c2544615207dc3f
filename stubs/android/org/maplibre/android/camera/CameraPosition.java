// Stand-in for the MapLibre Android SDK class org.maplibre.android.camera.CameraPosition (target, zoom, tilt, bearing, padding).
package org.maplibre.android.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Arrays;
import org.maplibre.android.geometry.LatLng;

/** An immutable camera: where it looks, how close, how tilted and turned, and the view padding in px. */
public final class CameraPosition {
  /** The position at the centre of the (padded) view; null in a position built without a target. */
  @Nullable public final LatLng target;
  /** Degrees clockwise from north that the top of the view points to. */
  public final double bearing;
  public final double tilt;
  public final double zoom;
  /** Left, top, right, bottom in px; null means "unchanged" when applied. */
  @Nullable public final double[] padding;

  public CameraPosition(@Nullable LatLng target, double zoom, double tilt, double bearing, @Nullable double[] padding) {
    this.target = target;
    this.zoom = zoom;
    this.tilt = tilt;
    this.bearing = bearing;
    this.padding = padding;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CameraPosition)) return false;
    CameraPosition other = (CameraPosition) o;
    return (target == null ? other.target == null : target.equals(other.target))
        && Double.compare(zoom, other.zoom) == 0 && Double.compare(tilt, other.tilt) == 0
        && Double.compare(bearing, other.bearing) == 0 && Arrays.equals(padding, other.padding);
  }

  @Override
  public int hashCode() {
    int result = target != null ? target.hashCode() : 0;
    result = 31 * result + Double.hashCode(zoom);
    result = 31 * result + Double.hashCode(tilt);
    result = 31 * result + Double.hashCode(bearing);
    return 31 * result + Arrays.hashCode(padding);
  }

  @NonNull
  @Override
  public String toString() {
    return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt
        + ", Padding:" + Arrays.toString(padding);
  }

  /** Builds a position, optionally starting from an existing one. */
  public static final class Builder {
    @Nullable private LatLng target;
    private double zoom = -1;
    private double tilt = -1;
    private double bearing = -1;
    @Nullable private double[] padding;

    public Builder() {
    }

    public Builder(@Nullable CameraPosition previous) {
      if (previous != null) {
        target = previous.target;
        zoom = previous.zoom;
        tilt = previous.tilt;
        bearing = previous.bearing;
        padding = previous.padding;
      }
    }

    @NonNull
    public Builder target(@Nullable LatLng location) {
      target = location;
      return this;
    }

    @NonNull
    public Builder zoom(double zoom) {
      this.zoom = zoom;
      return this;
    }

    @NonNull
    public Builder tilt(double tilt) {
      this.tilt = tilt;
      return this;
    }

    /** Degrees clockwise from north, kept within [0, 360). */
    @NonNull
    public Builder bearing(double bearing) {
      double direction = bearing % 360;
      this.bearing = direction < 0 ? direction + 360 : direction;
      return this;
    }

    @NonNull
    public CameraPosition build() {
      return new CameraPosition(target, zoom, tilt, bearing, padding);
    }
  }
}
