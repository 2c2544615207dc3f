// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.layers.PropertyValue (a named layer property).
package org.maplibre.android.style.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Arrays;
import org.maplibre.android.style.expressions.Expression;

/** A style property by its style-spec name ("icon-size", "visibility" ...) and its value or expression. */
public class PropertyValue<T> {
  @NonNull public final String name;
  @Nullable public final T value;

  public PropertyValue(@NonNull String name, @Nullable T value) {
    this.name = name;
    this.value = value;
  }

  public boolean isExpression() {
    return value instanceof Expression;
  }

  @Nullable
  public Expression getExpression() {
    return isExpression() ? (Expression) value : null;
  }

  @Nullable
  public T getValue() {
    return isExpression() ? null : value;
  }

  @NonNull
  @Override
  public String toString() {
    return "PropertyValue{name='" + name + "', value="
        + (value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value)) + "}";
  }
}
