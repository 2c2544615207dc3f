// Stand-in helper (no such class in the MapLibre Android SDK): reads a style JSON's sources and layers into a Style.
package org.maplibre.android.maps;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;

/**
 * Loads a style of the MapLibre style specification: GeoJSON sources get their features (inline "data" or an
 * asset:// / file:// URL); other sources are kept by id only. Layers keep type, source, zoom range, filter (also in
 * the legacy filter form) and layout/paint properties. The style's center/zoom/bearing/pitch are returned for the
 * map's first camera.
 */
final class StyleJson {
  private StyleJson() {
  }

  /** The text behind an asset:// or file:// URI. */
  @NonNull
  static String read(@NonNull Context context, @NonNull String uri) throws IOException {
    InputStream in;
    if (uri.startsWith("asset://")) {
      in = context.getAssets().open(uri.substring("asset://".length()));
    } else if (uri.startsWith("file://")) {
      in = new FileInputStream(uri.substring("file://".length()));
    } else {
      throw new IOException("The stand-in loads asset:// and file:// styles only: " + uri);
    }
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = stream.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /** Fills the style from the JSON and returns its root object. */
  @NonNull
  static JsonObject load(@NonNull Context context, @NonNull Style style, @NonNull String json) throws IOException {
    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
    if (root.has("sources")) {
      for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("sources").entrySet()) {
        style.addSource(source(context, entry.getKey(), entry.getValue().getAsJsonObject()));
      }
    }
    // The style's sprite and glyphs entries are not read in this stub, so an icon named by a layer
    // exists only after addImage, unlike MapLibre, which loads the sprite sheet with the style.
    if (root.has("layers")) {
      for (JsonElement element : root.getAsJsonArray("layers")) {
        style.addLayer(layer(element.getAsJsonObject()));
      }
    }
    return root;
  }

  private static Source source(Context context, String id, JsonObject spec) throws IOException {
    String type = spec.has("type") ? spec.get("type").getAsString() : "";
    if (!"geojson".equals(type)) {
      // Vector, raster and other sources that are not GeoJSON hold no data in this stub, unlike
      // MapLibre, which loads their tiles, so layers on them never answer queryRenderedFeatures.
      return new OtherSource(id);
    }
    GeoJsonSource source = new GeoJsonSource(id);
    JsonElement data = spec.get("data");
    if (data != null && data.isJsonObject()) {
      source.setGeoJson(data.toString());
    } else if (data != null && data.isJsonPrimitive()) {
      source.setGeoJson(read(context, data.getAsString()));
    }
    return source;
  }

  private static Layer layer(JsonObject spec) {
    String id = spec.get("id").getAsString();
    String type = spec.get("type").getAsString();
    String sourceId = spec.has("source") ? spec.get("source").getAsString() : "";
    Expression filter = spec.has("filter") ? filter(spec.get("filter")) : null;
    Layer layer;
    switch (type) {
      case "symbol":
        layer = new SymbolLayer(id, sourceId);
        if (filter != null) ((SymbolLayer) layer).setFilter(filter);
        break;
      case "circle":
        layer = new CircleLayer(id, sourceId);
        if (filter != null) ((CircleLayer) layer).setFilter(filter);
        break;
      case "line":
        layer = new LineLayer(id, sourceId);
        if (filter != null) ((LineLayer) layer).setFilter(filter);
        break;
      case "fill":
        layer = new FillLayer(id, sourceId);
        if (filter != null) ((FillLayer) layer).setFilter(filter);
        break;
      case "raster":
        layer = new RasterLayer(id, sourceId);
        break;
      default:
        // Background, fill-extrusion, heatmap and hillshade layers become bare layers known by id
        // in this stub, unlike MapLibre, which builds each as its own layer class.
        layer = new OtherLayer(id);
    }
    if (spec.has("minzoom")) layer.setMinZoom(spec.get("minzoom").getAsFloat());
    if (spec.has("maxzoom")) layer.setMaxZoom(spec.get("maxzoom").getAsFloat());
    for (String group : new String[] {"layout", "paint"}) {
      if (!spec.has(group)) continue;
      for (Map.Entry<String, JsonElement> entry : spec.getAsJsonObject(group).entrySet()) {
        layer.setProperties(new PropertyValue<>(entry.getKey(), propertyValue(entry.getKey(), entry.getValue())));
      }
    }
    return layer;
  }

  /** Numbers as Float, number arrays as Float[], string arrays (text-font) as String[], operator arrays as Expression. */
  @Nullable
  private static Object propertyValue(String name, JsonElement value) {
    if (value.isJsonPrimitive()) {
      JsonPrimitive p = value.getAsJsonPrimitive();
      return p.isNumber() ? (Object) p.getAsFloat() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
    }
    if (value.isJsonArray()) {
      JsonArray array = value.getAsJsonArray();
      boolean numbers = true;
      boolean strings = true;
      for (JsonElement item : array) {
        numbers &= item.isJsonPrimitive() && item.getAsJsonPrimitive().isNumber();
        strings &= item.isJsonPrimitive() && item.getAsJsonPrimitive().isString();
      }
      if (numbers) {
        Float[] out = new Float[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsFloat();
        return out;
      }
      if (strings && "text-font".equals(name)) {
        String[] out = new String[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsString();
        return out;
      }
      return expression(array);
    }
    return value.isJsonNull() ? null : value.toString();
  }

  /** A filter in expression form, or in the legacy form (["==", "key", value], ["in", "key", a, b], ...). */
  @NonNull
  static Expression filter(@NonNull JsonElement element) {
    JsonArray array = element.getAsJsonArray();
    String op = array.get(0).getAsString();
    boolean keyFirst = array.size() > 1 && array.get(1).isJsonPrimitive() && array.get(1).getAsJsonPrimitive().isString();
    switch (op) {
      case "all":
      case "any":
      case "none": {
        Expression[] parts = new Expression[array.size() - 1];
        for (int i = 1; i < array.size(); i++) parts[i - 1] = filter(array.get(i));
        Expression joined = new Expression(op.equals("all") ? "all" : "any", parts);
        return op.equals("none") ? new Expression("!", joined) : joined;
      }
      case "has":
      case "!has":
        if (keyFirst) {
          Expression has = Expression.has(array.get(1).getAsString());
          return op.equals("has") ? has : new Expression("!", has);
        }
        return expression(array);
      case "==":
      case "!=":
      case "<":
      case ">":
      case "<=":
      case ">=":
        if (keyFirst && array.size() == 3 && !array.get(2).isJsonArray()) {
          return new Expression(op, legacyKey(array.get(1).getAsString()), literal(array.get(2)));
        }
        return expression(array);
      case "in":
      case "!in":
        if (keyFirst && array.size() > 2 && !array.get(2).isJsonArray()) {
          Expression[] any = new Expression[array.size() - 2];
          for (int i = 2; i < array.size(); i++) {
            any[i - 2] = new Expression("==", legacyKey(array.get(1).getAsString()), literal(array.get(i)));
          }
          Expression in = new Expression("any", any);
          return op.equals("in") ? in : new Expression("!", in);
        }
        return expression(array);
      default:
        return expression(array);
    }
  }

  private static Expression legacyKey(String key) {
    return "$type".equals(key) ? new Expression("geometry-type") : Expression.get(key);
  }

  /** An expression array; match labels that are arrays become literal arrays. */
  @NonNull
  private static Expression expression(@NonNull JsonArray array) {
    String op = array.get(0).getAsString();
    if ("literal".equals(op)) {
      return literal(array.get(1));
    }
    Expression[] args = new Expression[array.size() - 1];
    for (int i = 1; i < array.size(); i++) {
      JsonElement arg = array.get(i);
      boolean matchLabel = "match".equals(op) && i >= 2 && i < array.size() - 1 && i % 2 == 0;
      args[i - 1] = arg.isJsonArray() && !matchLabel && arg.getAsJsonArray().size() > 0
          && arg.getAsJsonArray().get(0).isJsonPrimitive() && arg.getAsJsonArray().get(0).getAsJsonPrimitive().isString()
          ? expression(arg.getAsJsonArray()) : literal(arg);
    }
    return new Expression(op, args);
  }

  private static Expression literal(JsonElement element) {
    if (element.isJsonArray()) {
      JsonArray array = element.getAsJsonArray();
      Object[] items = new Object[array.size()];
      for (int i = 0; i < items.length; i++) items[i] = plain(array.get(i));
      return Expression.literal(items);
    }
    Object value = plain(element);
    return value == null ? Expression.literal("") : Expression.literal(value);
  }

  @Nullable
  private static Object plain(JsonElement element) {
    if (element.isJsonNull()) return null;
    if (element.isJsonPrimitive()) {
      JsonPrimitive p = element.getAsJsonPrimitive();
      return p.isNumber() ? (Object) p.getAsDouble() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
    }
    return element.toString();
  }

  /** A source the stand-in does not read (vector, raster, image ...): known by id only. */
  static final class OtherSource extends Source {
    OtherSource(String id) {
      super(id);
    }
  }

  /** A layer type the stand-in does not draw or query (background, heatmap ...): known by id only. */
  static final class OtherLayer extends Layer {
    OtherLayer(String id) {
      super(id);
    }
  }
}
