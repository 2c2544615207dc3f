// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.layers.RasterLayer (an image or raster source shown).
package org.maplibre.android.style.layers;

import androidx.annotation.NonNull;

/** Shows a raster or image source; it has no features, so queries never return anything from it. */
public class RasterLayer extends Layer {
  public RasterLayer(@NonNull String layerId, @NonNull String sourceId) {
    super(layerId);
    this.sourceId = sourceId;
  }

  @NonNull
  public String getSourceId() {
    return sourceId;
  }

  @NonNull
  public RasterLayer withProperties(@NonNull PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }
}
