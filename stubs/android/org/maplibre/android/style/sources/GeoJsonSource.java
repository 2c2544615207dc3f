// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.sources.GeoJsonSource (features from GeoJSON).
package org.maplibre.android.style.sources;

import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.expressions.ExpressionEvaluator;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.gson.GeometryGeoJson;

/** Holds the features of the GeoJSON last set: a FeatureCollection, a Feature or a bare geometry. */
public class GeoJsonSource extends Source {
  private List<Feature> features = Collections.emptyList();

  public GeoJsonSource(@NonNull String id) {
    super(id);
  }

  /** Replaces the features; text that is not GeoJSON is logged and leaves the source as it was. */
  public void setGeoJson(@NonNull String json) {
    try {
      JsonElement root = JsonParser.parseString(json);
      String type = root.getAsJsonObject().get("type").getAsString();
      if ("FeatureCollection".equals(type)) {
        setGeoJson(FeatureCollection.fromJson(json));
      } else if ("Feature".equals(type)) {
        setGeoJson(Feature.fromJson(json));
      } else {
        setGeoJson(Feature.fromGeometry(GeometryGeoJson.fromJson(json)));
      }
    } catch (RuntimeException e) {
      Log.e("GeoJsonSource", "Invalid GeoJSON for source " + getId(), e);
    }
  }

  public void setGeoJson(@NonNull Feature feature) {
    features = Collections.singletonList(feature);
  }

  public void setGeoJson(@NonNull FeatureCollection featureCollection) {
    List<Feature> list = featureCollection.features();
    features = list != null ? new ArrayList<>(list) : Collections.emptyList();
  }

  /** The source's features that pass the filter (all of them for null), in source order. */
  @NonNull
  public List<Feature> querySourceFeatures(@Nullable Expression filter) {
    List<Feature> result = new ArrayList<>();
    for (Feature feature : features) {
      if (ExpressionEvaluator.matches(filter, feature, Double.NaN)) {
        result.add(feature);
      }
    }
    return result;
  }
}
