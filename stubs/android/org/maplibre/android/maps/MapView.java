// Stand-in for the MapLibre Android SDK class org.maplibre.android.maps.MapView (the map's view, without a renderer).
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.exceptions.MapLibreConfigurationException;
import org.maplibre.android.geometry.LatLng;

/**
 * A plain FrameLayout with a flat background in place of the GL surface. It makes one MapLibreMap, sized by this
 * view. As in the SDK, MapLibre.getInstance must come first, and getMapAsync callbacks run only after onCreate:
 * each on its own message posted to the main looper. The camera survives onSaveInstanceState/onCreate.
 */
public class MapView extends FrameLayout {
  private static final String STATE_CAMERA = "maplibre_camera";

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<OnMapReadyCallback> pending = new ArrayList<>();
  @Nullable private MapLibreMap map;
  private boolean created;
  private boolean destroyed;

  public MapView(@NonNull Context context) {
    this(context, null);
  }

  public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    if (!isInEditMode() && !MapLibre.hasInstance()) {
      throw new MapLibreConfigurationException();
    }
    setBackgroundColor(Color.rgb(0xE4, 0xE7, 0xEB));
  }

  /** Hands the map to the callback on a posted message, once onCreate has run. */
  public void getMapAsync(@NonNull OnMapReadyCallback callback) {
    if (created) {
      deliver(callback);
    } else {
      pending.add(callback);
    }
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    created = true;
    if (savedInstanceState != null) {
      double[] camera = savedInstanceState.getDoubleArray(STATE_CAMERA);
      if (camera != null && camera.length == 6) {
        map().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
            .target(new LatLng(camera[0], camera[1])).zoom(camera[2]).bearing(camera[3]).tilt(camera[4]).build()));
      }
    }
    for (OnMapReadyCallback callback : pending) {
      deliver(callback);
    }
    pending.clear();
  }

  public void onStart() {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onStop() {
  }

  public void onLowMemory() {
  }

  /** Keeps the camera for a recreated view. */
  public void onSaveInstanceState(@NonNull Bundle outState) {
    if (map != null) {
      CameraPosition camera = map.getCameraPosition();
      LatLng target = camera.target != null ? camera.target : new LatLng();
      outState.putDoubleArray(STATE_CAMERA, new double[] {target.getLatitude(), target.getLongitude(), camera.zoom,
          camera.bearing, camera.tilt, 0});
    }
  }

  /** After this no map callback runs and the style is spent. */
  public void onDestroy() {
    destroyed = true;
    pending.clear();
    handler.removeCallbacksAndMessages(null);
    if (map != null && map.getStyle() != null) {
      map.getStyle().setFullyLoaded(false);
    }
  }

  /**
   * Stand-in only (no such method in the SDK): what a finger tapping the map at this view point (px) would do. The
   * place under it goes to the map's OnMapClickListeners until one returns true; returns whether one did. False
   * while the map is not made yet.
   */
  public boolean simulateClick(@NonNull PointF point) {
    return map != null && !destroyed && map.dispatchClick(point);
  }

  boolean isDestroyed() {
    return destroyed;
  }

  private MapLibreMap map() {
    if (map == null) {
      map = new MapLibreMap(this);
    }
    return map;
  }

  private void deliver(OnMapReadyCallback callback) {
    handler.post(() -> {
      if (!destroyed) callback.onMapReady(map());
    });
  }
}
