// Stand-in for the MapLibre Android SDK class org.maplibre.android.maps.Style (a loaded style: images, sources, layers).
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.maplibre.android.style.layers.CannotAddLayerException;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.CannotAddSourceException;
import org.maplibre.android.style.sources.Source;

/**
 * The map's style: named images, sources and layers in drawing order (last = top). It starts with what the style
 * JSON declares. Once the map loads another style this one is spent and, as in the SDK, its methods throw.
 */
public class Style {
  private final Map<String, Bitmap> images = new HashMap<>();
  private final Map<String, Source> sources = new LinkedHashMap<>();
  private final List<Layer> layers = new ArrayList<>();
  private boolean fullyLoaded;
  private String uri = "";

  Style() {
  }

  /** The URI the style was loaded from. */
  @NonNull
  public String getUri() {
    return uri;
  }

  void setUri(@NonNull String uri) {
    this.uri = uri;
  }

  // ---- images ----

  public void addImage(@NonNull String name, @NonNull Bitmap image) {
    addImage(name, image, false);
  }

  /** An sdf image is drawn as a mask tinted by icon-color; the stand-in keeps the bitmap. */
  public void addImage(@NonNull String name, @NonNull Bitmap bitmap, boolean sdf) {
    validateState("addImage");
    images.put(name, bitmap);
  }

  /** A stretchable image for icon-text-fit; the stand-in keeps the bitmap. */
  public void addImage(@NonNull String name, @NonNull Bitmap bitmap, @NonNull List<ImageStretches> stretchX,
                       @NonNull List<ImageStretches> stretchY, @Nullable ImageContent content) {
    addImage(name, bitmap, false);
  }

  @Nullable
  public Bitmap getImage(@NonNull String id) {
    validateState("getImage");
    return images.get(id);
  }

  // ---- sources ----

  public void addSource(@NonNull Source source) {
    validateState("addSource");
    if (sources.containsKey(source.getId())) {
      throw new CannotAddSourceException("Source " + source.getId() + " already exists");
    }
    sources.put(source.getId(), source);
  }

  @Nullable
  public Source getSource(@NonNull String id) {
    validateState("getSource");
    return sources.get(id);
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public <T extends Source> T getSourceAs(@NonNull String sourceId) {
    return (T) getSource(sourceId);
  }

  // ---- layers ----

  /** Adds the layer on top of all others. */
  public void addLayer(@NonNull Layer layer) {
    addLayerAt(layer, layers.size(), "addLayer");
  }

  /** Adds the layer right under the named one, which must exist. */
  public void addLayerBelow(@NonNull Layer layer, @NonNull String below) {
    addLayerAt(layer, indexOf(below), "addLayerBelow");
  }

  /** Adds the layer right over the named one, which must exist. */
  public void addLayerAbove(@NonNull Layer layer, @NonNull String above) {
    addLayerAt(layer, indexOf(above) + 1, "addLayerAbove");
  }

  @Nullable
  public Layer getLayer(@NonNull String id) {
    validateState("getLayer");
    for (Layer layer : layers) {
      if (layer.getId().equals(id)) return layer;
    }
    return null;
  }

  public boolean isFullyLoaded() {
    return fullyLoaded;
  }

  // ---- stand-in internals ----

  private int indexOf(String id) {
    validateState("getLayer");
    for (int i = 0; i < layers.size(); i++) {
      if (layers.get(i).getId().equals(id)) return i;
    }
    throw new CannotAddLayerException("Could not find layer " + id + ".");
  }

  private void addLayerAt(Layer layer, int index, String method) {
    validateState(method);
    if (getLayer(layer.getId()) != null) {
      throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
    }
    layers.add(index, layer);
  }

  private void validateState(String method) {
    if (!fullyLoaded) {
      throw new IllegalStateException("Calling " + method + " when a newer style is loading/has loaded.");
    }
  }

  /** Layers bottom to top. */
  List<Layer> layersInOrder() {
    return Collections.unmodifiableList(layers);
  }

  void setFullyLoaded(boolean loaded) {
    fullyLoaded = loaded;
  }

  /** Called when the style's layers are drawn. */
  public interface OnStyleLoaded {
    void onStyleLoaded(@NonNull Style style);
  }

  /** What style to load: an "asset://name.json" or "file:///path" URI. */
  public static class Builder {
    @Nullable private String styleUri;

    @NonNull
    public Builder fromUri(@NonNull String uri) {
      styleUri = uri;
      return this;
    }

    @Nullable
    String getUri() {
      return styleUri;
    }
  }
}
