// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.layers.CircleLayer (circles at points).
package org.maplibre.android.style.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import org.maplibre.android.style.expressions.Expression;

/** Circles drawn at a source's point features. */
public class CircleLayer extends Layer {
  public CircleLayer(@NonNull String layerId, @NonNull String sourceId) {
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
  public CircleLayer withFilter(@NonNull Expression filter) {
    setFilter(filter);
    return this;
  }

  @Nullable
  public Expression getFilter() {
    return filter;
  }

  @NonNull
  public CircleLayer withProperties(@NonNull PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }

  @NonNull
  public PropertyValue<Float> getCircleRadius() {
    return property("circle-radius", 5f);
  }

  @NonNull
  public PropertyValue<Float> getCircleStrokeWidth() {
    return property("circle-stroke-width", 0f);
  }
}
