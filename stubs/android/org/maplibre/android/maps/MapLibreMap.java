// Stand-in for the MapLibre Android SDK class org.maplibre.android.maps.MapLibreMap (camera, style, listeners, queries).
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;

/**
 * The map of one MapView. Camera changes apply at once (animations have no duration here) and tell the camera
 * listeners: move-started, move, then the callback's onFinish, then idle. setStyle loads the style JSON on a
 * message posted to the main looper, as the SDK loads it asynchronously, then calls OnStyleLoaded.
 */
public final class MapLibreMap {
  static final double MIN_ZOOM = 0;
  static final double MAX_ZOOM = 25.5;
  static final double MAX_TILT = 60;

  private final MapView mapView;
  private final UiSettings uiSettings = new UiSettings();
  private final Projection projection = new Projection(this);
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
  private final List<OnCameraMoveStartedListener> moveStartedListeners = new CopyOnWriteArrayList<>();
  private final List<OnCameraMoveListener> moveListeners = new CopyOnWriteArrayList<>();
  private final List<OnCameraIdleListener> idleListeners = new CopyOnWriteArrayList<>();

  private LatLng target = new LatLng();
  private double zoom;
  private double bearing;
  private double tilt;
  private double[] padding = {0, 0, 0, 0};
  private double maxZoom = MAX_ZOOM;
  private boolean cameraSet;
  @Nullable private Style style;
  private int styleRequest;

  MapLibreMap(@NonNull MapView mapView) {
    this.mapView = mapView;
  }

  // ---- settings ----

  @NonNull
  public UiSettings getUiSettings() {
    return uiSettings;
  }

  /** The camera never zooms in past this; a camera closer than it is pulled back at once. */
  public void setMaxZoomPreference(double maxZoom) {
    this.maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoom));
    if (zoom > this.maxZoom) {
      zoom = this.maxZoom;
    }
  }

  // ---- camera ----

  @NonNull
  public CameraPosition getCameraPosition() {
    return new CameraPosition(target, zoom, tilt, bearing, padding.clone());
  }

  @NonNull
  public Projection getProjection() {
    return projection;
  }

  public void moveCamera(@NonNull CameraUpdate update) {
    moveCamera(update, null);
  }

  public void moveCamera(@NonNull CameraUpdate update, @Nullable CancelableCallback callback) {
    applyCamera(update.getCameraPosition(this), callback);
  }

  public void animateCamera(@NonNull CameraUpdate update) {
    animateCamera(update, null);
  }

  public void animateCamera(@NonNull CameraUpdate update, @Nullable CancelableCallback callback) {
    applyCamera(update.getCameraPosition(this), callback);
  }

  /**
   * The camera that shows the bounds inside the view less the padding (left, top, right, bottom px), at the
   * current bearing and tilt: target at the bounds' Mercator centre, the largest zoom that fits (capped by the
   * zoom range), and the padding.
   */
  @Nullable
  public CameraPosition getCameraForLatLngBounds(@NonNull LatLngBounds latLngBounds, @NonNull int[] padding) {
    double world = projection.worldSize(0);
    double west = Projection.mercatorX(latLngBounds.longitudeWest, world);
    double east = Projection.mercatorX(latLngBounds.longitudeEast, world);
    if (east < west) east += world;
    double north = Projection.mercatorY(latLngBounds.latitudeNorth, world);
    double south = Projection.mercatorY(latLngBounds.latitudeSouth, world);
    double angle = Math.toRadians(bearing);
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (double[] corner : new double[][] {{west, north}, {east, north}, {east, south}, {west, south}}) {
      double x = corner[0] * cos + corner[1] * sin;
      double y = -corner[0] * sin + corner[1] * cos;
      minX = Math.min(minX, x);
      maxX = Math.max(maxX, x);
      minY = Math.min(minY, y);
      maxY = Math.max(maxY, y);
    }
    double width = width() - padding[0] - padding[2];
    double height = height() - padding[1] - padding[3];
    double scale = Math.min(maxX > minX ? width / (maxX - minX) : Double.MAX_VALUE,
        maxY > minY ? height / (maxY - minY) : Double.MAX_VALUE);
    double fitZoom = scale > 0 ? Math.log(scale) / Math.log(2) : MIN_ZOOM;
    fitZoom = Math.max(MIN_ZOOM, Math.min(maxZoom, fitZoom));
    double cx = (minX + maxX) / 2;
    double cy = (minY + maxY) / 2;
    double x = cx * cos - cy * sin;
    double y = cx * sin + cy * cos;
    LatLng center = new LatLng(Projection.latitudeOf(y, world), Projection.longitudeOf(x, world));
    return new CameraPosition(center, fitZoom, tilt, bearing,
        new double[] {padding[0], padding[1], padding[2], padding[3]});
  }

  // ---- style ----

  /**
   * Loads the builder's style on a message posted to the main looper; the previous style is spent at once. A style
   * that cannot be read is logged and OnStyleLoaded is not called, as in the SDK.
   */
  public void setStyle(@NonNull Style.Builder builder, @Nullable Style.OnStyleLoaded callback) {
    if (style != null) {
      style.setFullyLoaded(false);
      style = null;
    }
    int request = ++styleRequest;
    handler.post(() -> {
      if (request != styleRequest || mapView.isDestroyed()) return;
      Style loaded = new Style();
      loaded.setFullyLoaded(true);
      try {
        String uri = builder.getUri();
        if (uri == null) throw new IllegalArgumentException("Style.Builder has no uri");
        loaded.setUri(uri);
        JsonObject root = StyleJson.load(mapView.getContext(), loaded, StyleJson.read(mapView.getContext(), uri));
        if (!cameraSet) applyStyleCamera(root);
      } catch (Exception e) {
        loaded.setFullyLoaded(false);
        Log.e("MapLibreMap", "Failed to load style " + builder.getUri(), e);
        return;
      }
      style = loaded;
      if (callback != null) callback.onStyleLoaded(loaded);
    });
  }

  /** The loaded style, or null while none is loaded. */
  @Nullable
  public Style getStyle() {
    return style;
  }

  // ---- queries ----

  @NonNull
  public List<Feature> queryRenderedFeatures(@NonNull PointF coordinates, @Nullable String... layerIds) {
    return queryRenderedFeatures(coordinates, null, layerIds);
  }

  @NonNull
  public List<Feature> queryRenderedFeatures(@NonNull PointF coordinates, @Nullable Expression filter,
                                             @Nullable String... layerIds) {
    return RenderedFeatures.query(this, new RectF(coordinates.x, coordinates.y, coordinates.x, coordinates.y),
        filter, layerIds);
  }

  @NonNull
  public List<Feature> queryRenderedFeatures(@NonNull RectF coordinates, @Nullable String... layerIds) {
    return queryRenderedFeatures(coordinates, null, layerIds);
  }

  @NonNull
  public List<Feature> queryRenderedFeatures(@NonNull RectF coordinates, @Nullable Expression filter,
                                             @Nullable String... layerIds) {
    return RenderedFeatures.query(this, coordinates, filter, layerIds);
  }

  // ---- listeners ----

  public void addOnMapClickListener(@NonNull OnMapClickListener listener) {
    mapClickListeners.add(listener);
  }

  public void removeOnMapClickListener(@NonNull OnMapClickListener listener) {
    mapClickListeners.remove(listener);
  }

  public void addOnCameraMoveStartedListener(@NonNull OnCameraMoveStartedListener listener) {
    moveStartedListeners.add(listener);
  }

  public void removeOnCameraMoveStartedListener(@NonNull OnCameraMoveStartedListener listener) {
    moveStartedListeners.remove(listener);
  }

  public void addOnCameraMoveListener(@NonNull OnCameraMoveListener listener) {
    moveListeners.add(listener);
  }

  public void removeOnCameraMoveListener(@NonNull OnCameraMoveListener listener) {
    moveListeners.remove(listener);
  }

  public void addOnCameraIdleListener(@NonNull OnCameraIdleListener listener) {
    idleListeners.add(listener);
  }

  public void removeOnCameraIdleListener(@NonNull OnCameraIdleListener listener) {
    idleListeners.remove(listener);
  }

  // ---- stand-in internals ----

  /** What a tap does: the place under the point goes to each click listener until one returns true. */
  boolean dispatchClick(@NonNull PointF point) {
    LatLng latLng = projection.fromScreenLocation(point);
    for (OnMapClickListener listener : mapClickListeners) {
      if (listener.onMapClick(latLng)) return true;
    }
    return false;
  }

  private void applyCamera(@Nullable CameraPosition position, @Nullable CancelableCallback callback) {
    if (position != null) {
      for (OnCameraMoveStartedListener listener : moveStartedListeners) {
        listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
      }
      setCamera(position);
      cameraSet = true;
      for (OnCameraMoveListener listener : moveListeners) {
        listener.onCameraMove();
      }
    }
    if (callback != null) callback.onFinish();
    if (position != null) {
      for (OnCameraIdleListener listener : idleListeners) {
        listener.onCameraIdle();
      }
    }
  }

  /** Takes what the position sets (see CameraUpdateFactory.newCameraPosition), within the camera's limits. */
  private void setCamera(CameraPosition position) {
    if (position.target != null) {
      double latitude = Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE, position.target.getLatitude()));
      target = new LatLng(latitude, position.target.getLongitude());
    }
    if (position.zoom >= 0) zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, position.zoom));
    if (position.tilt >= 0) tilt = Math.min(MAX_TILT, position.tilt);
    if (position.bearing >= 0) bearing = ((position.bearing % 360) + 360) % 360;
    if (position.padding != null && position.padding.length == 4) padding = position.padding.clone();
  }

  /** A style's own "center", "zoom", "bearing" and "pitch" place a camera nobody has set yet. */
  private void applyStyleCamera(JsonObject root) {
    LatLng center = null;
    if (root.has("center") && root.get("center").isJsonArray()) {
      JsonArray c = root.getAsJsonArray("center");
      center = new LatLng(c.get(1).getAsDouble(), c.get(0).getAsDouble());
    }
    setCamera(new CameraPosition(center,
        root.has("zoom") ? root.get("zoom").getAsDouble() : -1,
        root.has("pitch") ? root.get("pitch").getAsDouble() : -1,
        root.has("bearing") ? root.get("bearing").getAsDouble() : -1, null));
  }

  LatLng target() {
    return target;
  }

  double zoom() {
    return zoom;
  }

  double bearing() {
    return bearing;
  }

  double[] padding() {
    return padding;
  }

  float width() {
    return mapView.getWidth();
  }

  float height() {
    return mapView.getHeight();
  }

  float pixelRatio() {
    return mapView.getResources().getDisplayMetrics().density;
  }

  // ---- callback types ----

  /** Told when a camera change has finished, or was cancelled. */
  public interface CancelableCallback {
    void onCancel();

    void onFinish();
  }

  /** Told of a tap on the map; returning true stops the remaining listeners. */
  public interface OnMapClickListener {
    boolean onMapClick(@NonNull LatLng point);
  }

  /** Told when the camera starts to move and why. */
  public interface OnCameraMoveStartedListener {
    int REASON_API_GESTURE = 1;
    int REASON_DEVELOPER_ANIMATION = 2;
    int REASON_API_ANIMATION = 3;

    void onCameraMoveStarted(int reason);
  }

  /** Told while the camera moves. */
  public interface OnCameraMoveListener {
    void onCameraMove();
  }

  /** Told when the camera has stopped. */
  public interface OnCameraIdleListener {
    void onCameraIdle();
  }
}
