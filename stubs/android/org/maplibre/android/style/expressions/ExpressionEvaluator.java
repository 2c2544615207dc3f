// Stand-in only (no such class in the MapLibre Android SDK): evaluates Expression trees as the SDK's renderer would.
package org.maplibre.android.style.expressions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.maplibre.geojson.Feature;

/**
 * Computes style-spec expressions for one feature at one zoom, so queryRenderedFeatures can honour layer
 * filters and data-driven sizes. Values are null, Boolean, Double, String, List or Map. App code does not call
 * this class (the real SDK has none); stand-in classes and tests do.
 */
public final class ExpressionEvaluator {
  private ExpressionEvaluator() {
  }

  /** True when the filter is absent or evaluates to true for the feature at the zoom. */
  public static boolean matches(@Nullable Expression filter, @Nullable Feature feature, double zoom) {
    return filter == null || Boolean.TRUE.equals(evaluate(filter, feature, zoom));
  }

  /**
   * The value of an Expression, or of a plain property value (Float, String, Float[] ...), for the feature at the
   * zoom; a string value has its {property} tokens replaced, as icon-image and text-field do.
   */
  @Nullable
  public static Object evaluate(@Nullable Object value, @Nullable Feature feature, double zoom) {
    if (value instanceof Expression) {
      return eval(((Expression) value).toArray(), feature, zoom);
    }
    if (value instanceof String && feature != null) {
      return replaceTokens((String) value, feature);
    }
    return plain(value);
  }

  private static Object eval(Object node, Feature feature, double zoom) {
    if (!(node instanceof Object[])) {
      return plain(node);
    }
    Object[] e = (Object[]) node;
    String op = String.valueOf(e[0]);
    switch (op) {
      case "literal":
        return plain(e[1]);
      case "get": {
        String key = String.valueOf(eval(e[1], feature, zoom));
        JsonObject props = feature != null ? feature.properties() : null;
        return props != null && props.has(key) ? fromJson(props.get(key)) : null;
      }
      case "has": {
        String key = String.valueOf(eval(e[1], feature, zoom));
        JsonObject props = feature != null ? feature.properties() : null;
        return props != null && props.has(key);
      }
      case "zoom":
        return zoom;
      case "geometry-type":
        return feature != null && feature.geometry() != null ? feature.geometry().type() : null;
      case "==":
        return same(eval(e[1], feature, zoom), eval(e[2], feature, zoom));
      case "!=":
        return !same(eval(e[1], feature, zoom), eval(e[2], feature, zoom));
      case "<":
      case ">":
      case "<=":
      case ">=":
        return compare(op, eval(e[1], feature, zoom), eval(e[2], feature, zoom));
      case "!":
        return !Boolean.TRUE.equals(eval(e[1], feature, zoom));
      case "all":
        for (int i = 1; i < e.length; i++) {
          if (!Boolean.TRUE.equals(eval(e[i], feature, zoom))) return false;
        }
        return true;
      case "any":
        for (int i = 1; i < e.length; i++) {
          if (Boolean.TRUE.equals(eval(e[i], feature, zoom))) return true;
        }
        return false;
      case "in": {
        Object needle = eval(e[1], feature, zoom);
        Object haystack = eval(e[2], feature, zoom);
        if (haystack instanceof String) {
          return needle != null && ((String) haystack).contains(toText(needle));
        }
        if (haystack instanceof List) {
          for (Object item : (List<?>) haystack) {
            if (same(needle, item)) return true;
          }
        }
        return false;
      }
      case "match": {
        Object input = eval(e[1], feature, zoom);
        for (int i = 2; i + 1 < e.length; i += 2) {
          Object label = eval(e[i], feature, zoom);
          boolean hit = false;
          if (label instanceof List) {
            for (Object item : (List<?>) label) {
              hit |= same(input, item);
            }
          } else {
            hit = same(input, label);
          }
          if (hit) return eval(e[i + 1], feature, zoom);
        }
        return eval(e[e.length - 1], feature, zoom);
      }
      case "case":
        for (int i = 1; i + 1 < e.length; i += 2) {
          if (Boolean.TRUE.equals(eval(e[i], feature, zoom))) return eval(e[i + 1], feature, zoom);
        }
        return eval(e[e.length - 1], feature, zoom);
      case "coalesce":
        for (int i = 1; i < e.length; i++) {
          Object v = eval(e[i], feature, zoom);
          if (v != null) return v;
        }
        return null;
      case "to-string":
        return toText(eval(e[1], feature, zoom));
      case "to-number":
        for (int i = 1; i < e.length; i++) {
          Double number = toNumber(eval(e[i], feature, zoom));
          if (number != null) return number;
        }
        return null;
      case "to-boolean": {
        Object v = eval(e[1], feature, zoom);
        return v != null && !Boolean.FALSE.equals(v) && !"".equals(v)
            && !(v instanceof Double && ((Double) v == 0 || ((Double) v).isNaN()));
      }
      case "to-color":
        // The argument comes back unchanged, with no conversion or check, whereas the style spec
        // turns a string into a colour and fails on a value that is not one.
        return eval(e[1], feature, zoom);
      case "rgb":
      case "rgba": {
        List<Object> parts = new ArrayList<>();
        for (int i = 1; i < e.length; i++) parts.add(eval(e[i], feature, zoom));
        double alpha = parts.size() > 3 && parts.get(3) instanceof Double ? (Double) parts.get(3) : 1.0;
        // Colours come out as text built with toText, so Expression.color of opaque red gives
        // "rgba(255, 0, 0, 1)"; in the style spec a colour is its own type, not a string.
        return String.format(Locale.US, "rgba(%s, %s, %s, %s)", toText(parts.get(0)), toText(parts.get(1)),
            toText(parts.get(2)), toText(alpha));
      }
      case "*":
      case "+": {
        double result = op.equals("*") ? 1 : 0;
        for (int i = 1; i < e.length; i++) {
          Double v = toNumber(eval(e[i], feature, zoom));
          if (v == null) return null;
          result = op.equals("*") ? result * v : result + v;
        }
        return result;
      }
      case "-": {
        Double a = toNumber(eval(e[1], feature, zoom));
        if (e.length == 2) return a == null ? null : -a;
        Double b = toNumber(eval(e[2], feature, zoom));
        return a == null || b == null ? null : a - b;
      }
      case "/": {
        Double a = toNumber(eval(e[1], feature, zoom));
        Double b = toNumber(eval(e[2], feature, zoom));
        return a == null || b == null ? null : a / b;
      }
      case "step": {
        Double input = toNumber(eval(e[1], feature, zoom));
        Object output = e[2];
        for (int i = 3; i + 1 < e.length && input != null; i += 2) {
          Double stop = toNumber(eval(e[i], feature, zoom));
          if (stop == null || input < stop) break;
          output = e[i + 1];
        }
        return eval(output, feature, zoom);
      }
      case "interpolate":
        return interpolate(e, feature, zoom);
      // Any operator not listed above gives null here, whereas the real renderer fails to parse an
      // expression whose operator it does not know.
      default:
        return null;
    }
  }

  private static Object interpolate(Object[] e, Feature feature, double zoom) {
    Object[] kind = (Object[]) e[1];
    double base = "exponential".equals(kind[0]) ? toNumber(eval(kind[1], feature, zoom)) : 1.0;
    Double input = toNumber(eval(e[2], feature, zoom));
    int first = 3;
    int last = e.length - 2;
    if (input == null || last < first) return null;
    if (input <= toNumber(eval(e[first], feature, zoom))) return eval(e[first + 1], feature, zoom);
    if (input >= toNumber(eval(e[last], feature, zoom))) return eval(e[last + 1], feature, zoom);
    for (int i = first; i < last; i += 2) {
      double lower = toNumber(eval(e[i], feature, zoom));
      double upper = toNumber(eval(e[i + 2], feature, zoom));
      if (input >= lower && input <= upper) {
        double span = upper - lower;
        double progress = input - lower;
        double t = span == 0 ? 0 : base == 1.0 ? progress / span
            : (Math.pow(base, progress) - 1) / (Math.pow(base, span) - 1);
        return mix(eval(e[i + 1], feature, zoom), eval(e[i + 3], feature, zoom), t);
      }
    }
    return null;
  }

  /** Numbers and lists of numbers blend; anything else takes the lower stop's value. */
  private static Object mix(Object a, Object b, double t) {
    if (a instanceof Double && b instanceof Double) {
      return (Double) a + ((Double) b - (Double) a) * t;
    }
    if (a instanceof List && b instanceof List && ((List<?>) a).size() == ((List<?>) b).size()) {
      List<Object> out = new ArrayList<>();
      for (int i = 0; i < ((List<?>) a).size(); i++) {
        out.add(mix(((List<?>) a).get(i), ((List<?>) b).get(i), t));
      }
      return out;
    }
    return a;
  }

  private static boolean same(Object a, Object b) {
    if (a == null || b == null) return a == b;
    if (a instanceof Double && b instanceof Double) return ((Double) a).doubleValue() == (Double) b;
    return a.equals(b);
  }

  private static boolean compare(String op, Object a, Object b) {
    int c;
    if (a instanceof Double && b instanceof Double) {
      c = Double.compare((Double) a, (Double) b);
    } else if (a instanceof String && b instanceof String) {
      c = ((String) a).compareTo((String) b);
    } else {
      // A number compared with a string, or with null, gives false here, whereas the style spec
      // treats such a comparison as an evaluation error.
      return false;
    }
    switch (op) {
      case "<":
        return c < 0;
      case ">":
        return c > 0;
      case "<=":
        return c <= 0;
      default:
        return c >= 0;
    }
  }

  @Nullable
  private static Double toNumber(Object v) {
    if (v instanceof Double) return (Double) v;
    if (v instanceof Boolean) return (Boolean) v ? 1.0 : 0.0;
    if (v == null) return null;
    if (v instanceof String) {
      try {
        return Double.parseDouble(((String) v).trim());
      } catch (NumberFormatException ignored) {
        return null;
      }
    }
    return null;
  }

  /** As the style spec prints values: 3.0 as "3", null as "". */
  @NonNull
  private static String toText(Object v) {
    if (v == null) return "";
    if (v instanceof Double) {
      double d = (Double) v;
      return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }
    return String.valueOf(v);
  }

  private static String replaceTokens(String text, Feature feature) {
    if (!text.contains("{")) return text;
    StringBuilder out = new StringBuilder();
    int i = 0;
    while (i < text.length()) {
      int open = text.indexOf('{', i);
      int close = open < 0 ? -1 : text.indexOf('}', open);
      if (open < 0 || close < 0) {
        out.append(text.substring(i));
        break;
      }
      out.append(text, i, open);
      String key = text.substring(open + 1, close);
      JsonObject props = feature.properties();
      out.append(props != null && props.has(key) ? toText(fromJson(props.get(key))) : "");
      i = close + 1;
    }
    return out.toString();
  }

  /** Plain Java values in the evaluator's domain: numbers as Double, arrays as List. */
  private static Object plain(Object v) {
    if (v instanceof Number) return ((Number) v).doubleValue();
    if (v instanceof Object[]) {
      Object[] items = (Object[]) v;
      if (items.length == 2 && "literal".equals(items[0])) return plain(items[1]);
      List<Object> list = new ArrayList<>();
      for (Object item : items) list.add(plain(item));
      return list;
    }
    if (v instanceof JsonElement) return fromJson((JsonElement) v);
    return v;
  }

  private static Object fromJson(JsonElement element) {
    if (element == null || element.isJsonNull()) return null;
    if (element.isJsonPrimitive()) {
      JsonPrimitive p = element.getAsJsonPrimitive();
      if (p.isBoolean()) return p.getAsBoolean();
      if (p.isNumber()) return p.getAsDouble();
      return p.getAsString();
    }
    if (element.isJsonArray()) {
      List<Object> list = new ArrayList<>();
      for (JsonElement item : (JsonArray) element) list.add(fromJson(item));
      return list;
    }
    Map<String, Object> map = new LinkedHashMap<>();
    for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
      map.put(entry.getKey(), fromJson(entry.getValue()));
    }
    return map;
  }
}
