// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.layers.Layer (id, properties, zoom range).
package org.maplibre.android.style.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;
import org.maplibre.android.style.expressions.Expression;

/** A style layer: its properties by style-spec name, its zoom range and, for data layers, source and filter. */
public abstract class Layer {
  private final String id;
  private final Map<String, PropertyValue<?>> properties = new HashMap<>();
  private float minZoom = Float.NEGATIVE_INFINITY;
  private float maxZoom = Float.POSITIVE_INFINITY;
  @Nullable String sourceId;
  @Nullable Expression filter;

  protected Layer(@NonNull String id) {
    this.id = id;
  }

  @NonNull
  public String getId() {
    return id;
  }

  /** Sets each property; a later value of the same name replaces an earlier one. */
  public void setProperties(@NonNull PropertyValue<?>... properties) {
    for (PropertyValue<?> property : properties) {
      this.properties.put(property.name, property);
    }
  }

  /** "visible" unless set to "none". */
  @NonNull
  public PropertyValue<String> getVisibility() {
    return property("visibility", "visible");
  }

  public float getMinZoom() {
    return minZoom;
  }

  public float getMaxZoom() {
    return maxZoom;
  }

  /** The layer shows from this zoom on. */
  public void setMinZoom(float zoom) {
    minZoom = zoom;
  }

  /** The layer shows below this zoom only. */
  public void setMaxZoom(float zoom) {
    maxZoom = zoom;
  }

  /** The property as set, or its style-spec default. */
  @SuppressWarnings("unchecked")
  @NonNull
  <T> PropertyValue<T> property(@NonNull String name, @Nullable T defaultValue) {
    PropertyValue<?> value = properties.get(name);
    return value != null ? (PropertyValue<T>) value : new PropertyValue<>(name, defaultValue);
  }
}
