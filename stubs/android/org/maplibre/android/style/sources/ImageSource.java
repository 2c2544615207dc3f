// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.sources.ImageSource (a picture laid on four corners).
package org.maplibre.android.style.sources;

import android.graphics.Bitmap;
import androidx.annotation.NonNull;
import org.maplibre.android.geometry.LatLngQuad;

/** A bitmap laid on the map between four corners. */
public class ImageSource extends Source {
  private LatLngQuad coordinates;
  private Bitmap bitmap;

  public ImageSource(@NonNull String id, @NonNull LatLngQuad coordinates, @NonNull Bitmap bitmap) {
    super(id);
    this.coordinates = coordinates;
    this.bitmap = bitmap;
  }

  public void setImage(@NonNull Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public void setCoordinates(@NonNull LatLngQuad latLngQuad) {
    this.coordinates = latLngQuad;
  }

  /** Stand-in only (not in the SDK): the bitmap now shown, for tests. */
  @NonNull
  public Bitmap getBitmap() {
    return bitmap;
  }

  /** Stand-in only (not in the SDK): the corners now used, for tests. */
  @NonNull
  public LatLngQuad getCoordinates() {
    return coordinates;
  }
}
