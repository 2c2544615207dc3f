// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.layers.PropertyFactory (layer property values).
package org.maplibre.android.style.layers;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import java.util.Locale;
import org.maplibre.android.style.expressions.Expression;

/** Named property values for Layer.setProperties; colour ints are kept as "rgba(r, g, b, a)" strings, as the SDK does. */
public final class PropertyFactory {
  private PropertyFactory() {
  }

  @NonNull
  public static PropertyValue<String> visibility(@NonNull String value) {
    // Builds a plain PropertyValue, unlike the SDK, which returns a LayoutPropertyValue here and a
    // PaintPropertyValue for paint properties such as colours, widths and opacities, so an
    // instanceof check on those subclasses fails against this stub.
    return new PropertyValue<>("visibility", value);
  }

  @NonNull
  public static PropertyValue<String> iconImage(@NonNull String value) {
    return new PropertyValue<>("icon-image", value);
  }

  @NonNull
  public static PropertyValue<Expression> iconImage(@NonNull Expression value) {
    return new PropertyValue<>("icon-image", value);
  }

  @NonNull
  public static PropertyValue<Float> iconSize(Float value) {
    return new PropertyValue<>("icon-size", value);
  }

  @NonNull
  public static PropertyValue<Expression> iconSize(@NonNull Expression value) {
    return new PropertyValue<>("icon-size", value);
  }

  @NonNull
  public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
    return new PropertyValue<>("icon-allow-overlap", value);
  }

  @NonNull
  public static PropertyValue<Expression> iconAllowOverlap(@NonNull Expression value) {
    return new PropertyValue<>("icon-allow-overlap", value);
  }

  @NonNull
  public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
    return new PropertyValue<>("icon-ignore-placement", value);
  }

  @NonNull
  public static PropertyValue<Float[]> iconOffset(@NonNull Float[] value) {
    return new PropertyValue<>("icon-offset", value);
  }

  @NonNull
  public static PropertyValue<Expression> iconOffset(@NonNull Expression value) {
    return new PropertyValue<>("icon-offset", value);
  }

  @NonNull
  public static PropertyValue<Float> iconOpacity(Float value) {
    return new PropertyValue<>("icon-opacity", value);
  }

  @NonNull
  public static PropertyValue<String> iconColor(@ColorInt int value) {
    return new PropertyValue<>("icon-color", colorToRgbaString(value));
  }

  @NonNull
  public static PropertyValue<Expression> iconColor(@NonNull Expression value) {
    return new PropertyValue<>("icon-color", value);
  }

  @NonNull
  public static PropertyValue<String> iconTextFit(@NonNull String value) {
    return new PropertyValue<>("icon-text-fit", value);
  }

  @NonNull
  public static PropertyValue<Expression> textField(@NonNull Expression value) {
    return new PropertyValue<>("text-field", value);
  }

  @NonNull
  public static PropertyValue<Float> textSize(Float value) {
    return new PropertyValue<>("text-size", value);
  }

  @NonNull
  public static PropertyValue<Expression> textSize(@NonNull Expression value) {
    return new PropertyValue<>("text-size", value);
  }

  @NonNull
  public static PropertyValue<String> textColor(@ColorInt int value) {
    return new PropertyValue<>("text-color", colorToRgbaString(value));
  }

  @NonNull
  public static PropertyValue<String[]> textFont(@NonNull String[] value) {
    return new PropertyValue<>("text-font", value);
  }

  @NonNull
  public static PropertyValue<Float> textMaxWidth(Float value) {
    return new PropertyValue<>("text-max-width", value);
  }

  @NonNull
  public static PropertyValue<String> textAnchor(@NonNull String value) {
    return new PropertyValue<>("text-anchor", value);
  }

  @NonNull
  public static PropertyValue<Float[]> textOffset(@NonNull Float[] value) {
    return new PropertyValue<>("text-offset", value);
  }

  @NonNull
  public static PropertyValue<Expression> textOffset(@NonNull Expression value) {
    return new PropertyValue<>("text-offset", value);
  }

  @NonNull
  public static PropertyValue<Boolean> textAllowOverlap(Boolean value) {
    return new PropertyValue<>("text-allow-overlap", value);
  }

  @NonNull
  public static PropertyValue<Boolean> textIgnorePlacement(Boolean value) {
    return new PropertyValue<>("text-ignore-placement", value);
  }

  @NonNull
  public static PropertyValue<Boolean> textOptional(Boolean value) {
    return new PropertyValue<>("text-optional", value);
  }

  @NonNull
  public static PropertyValue<String> textHaloColor(@ColorInt int value) {
    return new PropertyValue<>("text-halo-color", colorToRgbaString(value));
  }

  @NonNull
  public static PropertyValue<Float> textHaloWidth(Float value) {
    return new PropertyValue<>("text-halo-width", value);
  }

  @NonNull
  public static PropertyValue<Float> textMaxAngle(Float value) {
    return new PropertyValue<>("text-max-angle", value);
  }

  @NonNull
  public static PropertyValue<String> symbolPlacement(@NonNull String value) {
    return new PropertyValue<>("symbol-placement", value);
  }

  @NonNull
  public static PropertyValue<Float> symbolSpacing(Float value) {
    return new PropertyValue<>("symbol-spacing", value);
  }

  @NonNull
  public static PropertyValue<Expression> symbolSortKey(@NonNull Expression value) {
    return new PropertyValue<>("symbol-sort-key", value);
  }

  @NonNull
  public static PropertyValue<String> lineCap(@NonNull String value) {
    return new PropertyValue<>("line-cap", value);
  }

  @NonNull
  public static PropertyValue<String> lineJoin(@NonNull String value) {
    return new PropertyValue<>("line-join", value);
  }

  @NonNull
  public static PropertyValue<String> lineColor(@ColorInt int value) {
    return new PropertyValue<>("line-color", colorToRgbaString(value));
  }

  @NonNull
  public static PropertyValue<String> lineColor(@NonNull String value) {
    return new PropertyValue<>("line-color", value);
  }

  @NonNull
  public static PropertyValue<Expression> lineColor(@NonNull Expression value) {
    return new PropertyValue<>("line-color", value);
  }

  @NonNull
  public static PropertyValue<Float> lineWidth(Float value) {
    return new PropertyValue<>("line-width", value);
  }

  @NonNull
  public static PropertyValue<Expression> lineWidth(@NonNull Expression value) {
    return new PropertyValue<>("line-width", value);
  }

  @NonNull
  public static PropertyValue<Expression> lineOffset(@NonNull Expression value) {
    return new PropertyValue<>("line-offset", value);
  }

  @NonNull
  public static PropertyValue<Float> lineOpacity(Float value) {
    return new PropertyValue<>("line-opacity", value);
  }

  @NonNull
  public static PropertyValue<Float[]> lineDasharray(@NonNull Float[] value) {
    return new PropertyValue<>("line-dasharray", value);
  }

  @NonNull
  public static PropertyValue<String> circleColor(@ColorInt int value) {
    return new PropertyValue<>("circle-color", colorToRgbaString(value));
  }

  @NonNull
  public static PropertyValue<Expression> circleColor(@NonNull Expression value) {
    return new PropertyValue<>("circle-color", value);
  }

  @NonNull
  public static PropertyValue<Float> circleRadius(Float value) {
    return new PropertyValue<>("circle-radius", value);
  }

  @NonNull
  public static PropertyValue<Expression> circleRadius(@NonNull Expression value) {
    return new PropertyValue<>("circle-radius", value);
  }

  @NonNull
  public static PropertyValue<Float> circleOpacity(Float value) {
    return new PropertyValue<>("circle-opacity", value);
  }

  @NonNull
  public static PropertyValue<String> circleStrokeColor(@ColorInt int value) {
    return new PropertyValue<>("circle-stroke-color", colorToRgbaString(value));
  }

  @NonNull
  public static PropertyValue<Float> circleStrokeWidth(Float value) {
    return new PropertyValue<>("circle-stroke-width", value);
  }

  @NonNull
  public static PropertyValue<String> fillColor(@ColorInt int value) {
    return new PropertyValue<>("fill-color", colorToRgbaString(value));
  }

  @NonNull
  public static PropertyValue<String> fillColor(@NonNull String value) {
    return new PropertyValue<>("fill-color", value);
  }

  @NonNull
  public static PropertyValue<Expression> fillColor(@NonNull Expression value) {
    return new PropertyValue<>("fill-color", value);
  }

  @NonNull
  public static PropertyValue<Float> fillOpacity(Float value) {
    return new PropertyValue<>("fill-opacity", value);
  }

  @NonNull
  public static PropertyValue<Expression> fillOpacity(@NonNull Expression value) {
    return new PropertyValue<>("fill-opacity", value);
  }

  @NonNull
  public static PropertyValue<String> fillOutlineColor(@ColorInt int value) {
    return new PropertyValue<>("fill-outline-color", colorToRgbaString(value));
  }

  @NonNull
  public static PropertyValue<Float> rasterOpacity(Float value) {
    return new PropertyValue<>("raster-opacity", value);
  }

  /** As the SDK writes a colour int for the style: rgba with red, green, blue 0-255 and alpha 0-1. */
  @NonNull
  static String colorToRgbaString(@ColorInt int color) {
    // The %.3f format keeps trailing zeros, so opaque white 0xFFFFFFFF gives "rgba(255, 255, 255,
    // 1.000)" and alpha 0x80 gives "0.502", whereas the SDK's ColorUtils formats alpha with the
    // pattern #.### and gives "1" and "0.502".
    String alpha = String.format(Locale.US, "%.3f", ((color >> 24) & 0xFF) / 255f);
    return String.format(Locale.US, "rgba(%d, %d, %d, %s)", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha);
  }
}
