// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.layers.CannotAddLayerException.
package org.maplibre.android.style.layers;

/** Thrown when a layer id is taken, or the layer named to add it above or below does not exist. */
public class CannotAddLayerException extends RuntimeException {
  public CannotAddLayerException(String message) {
    super(message);
  }
}
