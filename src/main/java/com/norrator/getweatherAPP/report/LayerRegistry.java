package com.norrator.getweatherAPP.report;

import com.norrator.getweatherAPP.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class LayerRegistry {
   public static final LayerRegistry instance = new LayerRegistry();
   private static final List layers;

   static {
      // The order of the entries added here is the order getVisibleLayers returns them in.
      List builder = CollectionsKt.c();
      builder.add(new MapLayerConfig("report", R.drawable.map_camera, "報天氣", false, false, 24, null));
      builder.add(new MapLayerConfig("radar", R.drawable.ic_layer_radar, "雷達回波", false, false, 24, null));
      builder.add(new MapLayerConfig("typhoon", R.drawable.ic_layer_typhoon, "颱風資訊", false, false, 24, null));
      builder.add(new MapLayerConfig("lightning", R.drawable.ic_layer_lightning, "閃電", false, false, 24, null));
      builder.add(new MapLayerConfig("live", R.drawable.ic_layer_live, "交通實況", false, false, 24, null));
      // Adds seven entries, sat_1 through sat_7. They share one icon and label and are built with
      // the five-argument constructor, unlike the layers above.
      for (int i = 1; i < 8; i++) {
         builder.add(new MapLayerConfig("sat_" + i, R.drawable.ic_layer_satellite, "衛星雲圖", false, true));
      }
      layers = CollectionsKt.a(builder);
   }

   private LayerRegistry() {
   }

   /**
    * Builds a new list on each call, so changing the returned list leaves the registry untouched.
    */
   public final List getVisibleLayers() {
      ArrayList visible = new ArrayList<>();
      for (Object layer : (Iterable) layers) {
         if (!((MapLayerConfig) layer).isHidden()) {
            visible.add(layer);
         }
      }
      return visible;
   }
}
