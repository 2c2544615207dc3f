// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.layers.FillLayer (filled polygons).
package org.maplibre.android.style.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import org.maplibre.android.style.expressions.Expression;

/** Polygons of a source, filled. */
public class FillLayer extends Layer {
  public FillLayer(@NonNull String layerId, @NonNull String sourceId) {
    super(layerId);
    this.sourceId = sourceId;
  }

  @NonNull
  public String getSourceId() {
    return sourceId;
  }

  public void setFilter(@NonNull Expression filter) {
    // The filter is only stored here; the real SDK passes it to its native layer.
    this.filter = filter;
  }

  @NonNull
  public FillLayer withFilter(@NonNull Expression filter) {
    setFilter(filter);
    return this;
  }

  @Nullable
  public Expression getFilter() {
    return filter;
  }

  @NonNull
  public FillLayer withProperties(@NonNull PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }
}
