// Stand-in helper (no such class in the MapLibre Android SDK): answers queryRenderedFeatures from the sources' features.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.expressions.ExpressionEvaluator;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.GeometryCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.MultiLineString;
import org.maplibre.geojson.MultiPoint;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

/**
 * Hit-tests the features of GeoJSON sources as their layers would draw them: symbols as their icon's box (icon
 * image size times icon-size, moved by icon-offset; 24 dp square without an image), circles by circle-radius plus
 * stroke, lines by half their line-width (at least 2 px), fills by containing the query area. Layers that are
 * hidden, out of their zoom range or filtered out give nothing. Results run from the top layer down; within a layer
 * the feature drawn last (highest symbol-sort-key, then last in the source) comes first.
 */
final class RenderedFeatures {
  private final MapLibreMap map;
  private final Style style;
  private final double zoom;
  private final float density;

  private RenderedFeatures(MapLibreMap map, Style style) {
    this.map = map;
    this.style = style;
    this.zoom = map.zoom();
    this.density = map.pixelRatio();
  }

  @NonNull
  static List<Feature> query(@NonNull MapLibreMap map, @NonNull RectF area, @Nullable Expression filter,
                             @Nullable String... layerIds) {
    Style style = map.getStyle();
    if (style == null) return Collections.emptyList();
    return new RenderedFeatures(map, style).run(area, filter, layerIds);
  }

  private List<Feature> run(RectF area, Expression filter, String[] layerIds) {
    Set<String> wanted = layerIds == null || layerIds.length == 0 ? null : new HashSet<>(Arrays.asList(layerIds));
    List<Feature> result = new ArrayList<>();
    List<Layer> layers = style.layersInOrder();
    for (int i = layers.size() - 1; i >= 0; i--) {
      Layer layer = layers.get(i);
      if (wanted != null && !wanted.contains(layer.getId())) continue;
      if ("none".equals(layer.getVisibility().getValue())) continue;
      if (zoom < layer.getMinZoom() || zoom >= layer.getMaxZoom()) continue;
      String sourceId;
      Expression layerFilter;
      if (layer instanceof SymbolLayer) {
        sourceId = ((SymbolLayer) layer).getSourceId();
        layerFilter = ((SymbolLayer) layer).getFilter();
      } else if (layer instanceof CircleLayer) {
        sourceId = ((CircleLayer) layer).getSourceId();
        layerFilter = ((CircleLayer) layer).getFilter();
      } else if (layer instanceof LineLayer) {
        sourceId = ((LineLayer) layer).getSourceId();
        layerFilter = ((LineLayer) layer).getFilter();
      } else if (layer instanceof FillLayer) {
        sourceId = ((FillLayer) layer).getSourceId();
        layerFilter = ((FillLayer) layer).getFilter();
      } else {
        // Layer types other than symbol, circle, line and fill give nothing here, unlike MapLibre,
        // which also returns features from layers such as fill-extrusion.
        continue;
      }
      Source source = style.getSource(sourceId);
      // Only GeoJSON sources are hit-tested in this stub, so layers drawn from vector or other
      // tiled sources give no features, unlike MapLibre, which returns rendered features whatever
      // the source type.
      if (!(source instanceof GeoJsonSource)) continue;
      List<Feature> features = ((GeoJsonSource) source).querySourceFeatures(null);
      List<Feature> hits = new ArrayList<>();
      for (Feature feature : features) {
        if (feature.geometry() == null) continue;
        if (!ExpressionEvaluator.matches(layerFilter, feature, zoom)) continue;
        if (!ExpressionEvaluator.matches(filter, feature, zoom)) continue;
        if (hit(layer, feature, feature.geometry(), area)) hits.add(feature);
      }
      Collections.reverse(hits);
      if (layer instanceof SymbolLayer && ((SymbolLayer) layer).getSymbolSortKey().value != null) {
        Object key = ((SymbolLayer) layer).getSymbolSortKey().value;
        hits.sort((a, b) -> Double.compare(number(key, b, 0), number(key, a, 0)));
      }
      for (Feature hit : hits) result.add(copy(hit));
    }
    return result;
  }

  private boolean hit(Layer layer, Feature feature, Geometry geometry, RectF area) {
    if (geometry instanceof GeometryCollection) {
      for (Geometry part : ((GeometryCollection) geometry).geometries()) {
        if (hit(layer, feature, part, area)) return true;
      }
      return false;
    }
    if (layer instanceof SymbolLayer || layer instanceof CircleLayer) {
      List<Point> points = geometry instanceof Point ? Collections.singletonList((Point) geometry)
          : geometry instanceof MultiPoint ? ((MultiPoint) geometry).coordinates() : Collections.emptyList();
      for (Point point : points) {
        PointF at = screen(point);
        if (layer instanceof CircleLayer) {
          CircleLayer circle = (CircleLayer) layer;
          double r = (number(circle.getCircleRadius().value, feature, 5)
              + number(circle.getCircleStrokeWidth().value, feature, 0)) * density;
          if (distance(area, at.x, at.y) <= r) return true;
        } else {
          // Symbols are hit by their icon box alone in this stub; a symbol's text label is not
          // tested, unlike MapLibre, whose query also covers the text.
          RectF box = symbolBox((SymbolLayer) layer, feature, at);
          if (distance(box, area.centerX(), area.centerY()) == 0
              || box.intersects(area.left, area.top, area.right, area.bottom)) {
            return true;
          }
        }
      }
      return false;
    }
    if (layer instanceof LineLayer) {
      double half = Math.max(number(((LineLayer) layer).getLineWidth().value, feature, 1) * density / 2, 2);
      for (List<Point> line : lines(geometry)) {
        for (int i = 0; i + 1 < line.size(); i++) {
          PointF a = screen(line.get(i));
          PointF b = screen(line.get(i + 1));
          if (segmentDistance(area, a, b) <= half) return true;
        }
      }
      return false;
    }
    if (layer instanceof FillLayer) {
      List<List<List<Point>>> polygons = geometry instanceof Polygon
          ? Collections.singletonList(((Polygon) geometry).coordinates())
          : geometry instanceof MultiPolygon ? ((MultiPolygon) geometry).coordinates() : Collections.emptyList();
      for (List<List<Point>> polygon : polygons) {
        if (polygonHit(polygon, area)) return true;
      }
    }
    return false;
  }

  /** The icon's screen box: the image's size at the display density times icon-size, centred on the offset point. */
  private RectF symbolBox(SymbolLayer layer, Feature feature, PointF at) {
    double size = number(layer.getIconSize().value, feature, 1);
    Object name = ExpressionEvaluator.evaluate(layer.getIconImage().value, feature, zoom);
    Bitmap image = name instanceof String ? style.getImage((String) name) : null;
    double w;
    double h;
    if (image != null) {
      int bitmapDensity = image.getDensity() > 0 ? image.getDensity() : Math.round(density * DisplayMetrics.DENSITY_DEFAULT);
      double scale = density * DisplayMetrics.DENSITY_DEFAULT / bitmapDensity * size;
      w = image.getWidth() * scale;
      h = image.getHeight() * scale;
    } else {
      w = 24 * density * size;
      h = w;
    }
    double dx = 0;
    double dy = 0;
    Object offset = ExpressionEvaluator.evaluate(layer.getIconOffset().value, feature, zoom);
    if (offset instanceof List && ((List<?>) offset).size() == 2
        && ((List<?>) offset).get(0) instanceof Double && ((List<?>) offset).get(1) instanceof Double) {
      dx = (Double) ((List<?>) offset).get(0) * size * density;
      dy = (Double) ((List<?>) offset).get(1) * size * density;
    }
    float cx = (float) (at.x + dx);
    float cy = (float) (at.y + dy);
    return new RectF((float) (cx - w / 2), (float) (cy - h / 2), (float) (cx + w / 2), (float) (cy + h / 2));
  }

  private double number(Object value, Feature feature, double fallback) {
    Object v = ExpressionEvaluator.evaluate(value, feature, zoom);
    return v instanceof Double ? (Double) v : fallback;
  }

  private PointF screen(Point point) {
    return map.getProjection().toScreenLocation(new LatLng(point.latitude(), point.longitude()));
  }

  private static List<List<Point>> lines(Geometry geometry) {
    if (geometry instanceof LineString) return Collections.singletonList(((LineString) geometry).coordinates());
    if (geometry instanceof MultiLineString) return ((MultiLineString) geometry).coordinates();
    if (geometry instanceof Polygon) return ((Polygon) geometry).coordinates();
    if (geometry instanceof MultiPolygon) {
      List<List<Point>> rings = new ArrayList<>();
      for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) rings.addAll(polygon);
      return rings;
    }
    return Collections.emptyList();
  }

  /** Distance from the point to the area (0 inside it). */
  private static double distance(RectF area, double x, double y) {
    double dx = Math.max(Math.max(area.left - x, 0), x - area.right);
    double dy = Math.max(Math.max(area.top - y, 0), y - area.bottom);
    return Math.hypot(dx, dy);
  }

  /** Distance from the segment to the area (0 when they meet). */
  private static double segmentDistance(RectF area, PointF a, PointF b) {
    if (area.contains(a.x, a.y) || area.contains(b.x, b.y)) return 0;
    float[][] corners = {{area.left, area.top}, {area.right, area.top}, {area.right, area.bottom}, {area.left, area.bottom}};
    double best = Math.min(distance(area, a.x, a.y), distance(area, b.x, b.y));
    for (int i = 0; i < 4; i++) {
      float[] p = corners[i];
      float[] q = corners[(i + 1) % 4];
      if (area.width() > 0 || area.height() > 0) {
        if (segmentsCross(a.x, a.y, b.x, b.y, p[0], p[1], q[0], q[1])) return 0;
      }
      best = Math.min(best, pointSegment(p[0], p[1], a, b));
    }
    return best;
  }

  private static double pointSegment(double x, double y, PointF a, PointF b) {
    double vx = b.x - a.x;
    double vy = b.y - a.y;
    double len = vx * vx + vy * vy;
    double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * vx + (y - a.y) * vy) / len));
    return Math.hypot(a.x + t * vx - x, a.y + t * vy - y);
  }

  private static boolean segmentsCross(double ax, double ay, double bx, double by,
                                       double cx, double cy, double dx, double dy) {
    double d1 = cross(cx, cy, dx, dy, ax, ay);
    double d2 = cross(cx, cy, dx, dy, bx, by);
    double d3 = cross(ax, ay, bx, by, cx, cy);
    double d4 = cross(ax, ay, bx, by, dx, dy);
    return d1 * d2 <= 0 && d3 * d4 <= 0 && !(d1 == 0 && d2 == 0);
  }

  private static double cross(double ax, double ay, double bx, double by, double px, double py) {
    return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
  }

  /** The polygon (outer ring less holes, even-odd) holds a corner or the centre of the area, or an edge crosses it. */
  private boolean polygonHit(List<List<Point>> rings, RectF area) {
    List<PointF[]> screenRings = new ArrayList<>();
    for (List<Point> ring : rings) {
      PointF[] pts = new PointF[ring.size()];
      for (int i = 0; i < pts.length; i++) pts[i] = screen(ring.get(i));
      screenRings.add(pts);
    }
    float[][] probes = {{area.centerX(), area.centerY()}, {area.left, area.top}, {area.right, area.top},
        {area.right, area.bottom}, {area.left, area.bottom}};
    for (float[] probe : probes) {
      if (inside(screenRings, probe[0], probe[1])) return true;
    }
    for (PointF[] ring : screenRings) {
      for (int i = 0; i + 1 < ring.length; i++) {
        if (segmentDistance(area, ring[i], ring[i + 1]) == 0) return true;
      }
    }
    return false;
  }

  private static boolean inside(List<PointF[]> rings, float x, float y) {
    boolean in = false;
    for (PointF[] ring : rings) {
      for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
        if ((ring[i].y > y) != (ring[j].y > y)
            && x < (ring[j].x - ring[i].x) * (y - ring[i].y) / (ring[j].y - ring[i].y) + ring[i].x) {
          in = !in;
        }
      }
    }
    return in;
  }

  /** A fresh feature, as the SDK returns new objects from each query. */
  private static Feature copy(Feature feature) {
    JsonObject properties = feature.properties();
    return Feature.fromGeometry(feature.geometry(), properties != null ? properties.deepCopy() : new JsonObject(), feature.id());
  }
}
