/*
 * Holds the fixed, ordered list of map layers, built once in a static block, and hands out the
 * entries not marked hidden.
 */
package com.norrator.getweatherAPP.report;

import com.norrator.getweatherAPP.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LayerRegistry {
   public static final LayerRegistry instance = new LayerRegistry();
   /**
    * Wrapped as unmodifiable at the end of the static block, so the list itself cannot be altered
    * after class loading.
    */
   private static final List<MapLayerConfig> layers;

   static {
      List<MapLayerConfig> builder = new ArrayList<>();
      builder.add(new MapLayerConfig("report", R.drawable.map_camera, "報天氣", true, false));
      builder.add(new MapLayerConfig("radar", R.drawable.ic_layer_radar, "雷達回波", true, false));
      builder.add(new MapLayerConfig("typhoon", R.drawable.ic_layer_typhoon, "颱風資訊", true, false));
      builder.add(new MapLayerConfig("lightning", R.drawable.ic_layer_lightning, "閃電", true, false));
      builder.add(new MapLayerConfig("live", R.drawable.ic_layer_live, "交通實況", true, false));
      // Adds seven entries, sat_1 through sat_7. They share one icon and label and, unlike the
      // layers above, are disabled and hidden.
      for (int i = 1; i < 8; i++) {
         builder.add(new MapLayerConfig("sat_" + i, R.drawable.ic_layer_satellite, "衛星雲圖", false, true));
      }
      layers = Collections.unmodifiableList(builder);
   }

   private LayerRegistry() {
   }

   /**
    * Walks layers in registration order and copies those whose isHidden is false into a fresh
    * ArrayList, so each call returns a new list that callers may modify without affecting the
    * registry.
    */
   public final List<MapLayerConfig> getVisibleLayers() {
      ArrayList<MapLayerConfig> visible = new ArrayList<>();
      for (MapLayerConfig layer : layers) {
         if (!layer.isHidden()) {
            visible.add(layer);
         }
      }
      return visible;
   }
}
