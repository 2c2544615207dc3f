// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.layers.LineLayer (stroked lines).
package org.maplibre.android.style.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import org.maplibre.android.style.expressions.Expression;

/** Lines drawn along a source's line and polygon features. */
public class LineLayer extends Layer {
  public LineLayer(@NonNull String layerId, @NonNull String sourceId) {
    super(layerId);
    this.sourceId = sourceId;
  }

  @NonNull
  public String getSourceId() {
    return sourceId;
  }

  /**
   * Only keeps the expression on this object, whereas the SDK hands it to the native layer, which
   * applies it when drawing.
   */
  public void setFilter(@NonNull Expression filter) {
    this.filter = filter;
  }

  @NonNull
  public LineLayer withFilter(@NonNull Expression filter) {
    setFilter(filter);
    return this;
  }

  @Nullable
  public Expression getFilter() {
    return filter;
  }

  @NonNull
  public LineLayer withProperties(@NonNull PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }

  @NonNull
  public PropertyValue<String> getLineColor() {
    return property("line-color", "#000000");
  }

  @NonNull
  public PropertyValue<Float> getLineWidth() {
    return property("line-width", 1f);
  }
}
