// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.layers.SymbolLayer (icons and labels).
package org.maplibre.android.style.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import org.maplibre.android.style.expressions.Expression;

/** Icons and text drawn at a source's features. */
public class SymbolLayer extends Layer {
  public SymbolLayer(@NonNull String layerId, @NonNull String sourceId) {
    super(layerId);
    this.sourceId = sourceId;
  }

  @NonNull
  public String getSourceId() {
    return sourceId;
  }

  /**
   * Only keeps the expression on this object, whereas the SDK hands it to the native layer, which
   * applies it when drawing and querying.
   */
  public void setFilter(@NonNull Expression filter) {
    this.filter = filter;
  }

  @NonNull
  public SymbolLayer withFilter(@NonNull Expression filter) {
    setFilter(filter);
    return this;
  }

  @Nullable
  public Expression getFilter() {
    return filter;
  }

  @NonNull
  public SymbolLayer withProperties(@NonNull PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }

  @NonNull
  public PropertyValue<String> getIconImage() {
    return property("icon-image", "");
  }

  @NonNull
  public PropertyValue<Float> getIconSize() {
    return property("icon-size", 1f);
  }

  @NonNull
  public PropertyValue<Float[]> getIconOffset() {
    return property("icon-offset", new Float[] {0f, 0f});
  }

  @NonNull
  public PropertyValue<Float> getIconOpacity() {
    return property("icon-opacity", 1f);
  }

  @NonNull
  public PropertyValue<Float> getSymbolSortKey() {
    return property("symbol-sort-key", null);
  }
}
