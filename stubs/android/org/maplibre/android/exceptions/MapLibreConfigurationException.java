// Stand-in for the MapLibre Android SDK class org.maplibre.android.exceptions.MapLibreConfigurationException.
package org.maplibre.android.exceptions;

import android.util.AndroidRuntimeException;

/** Thrown when a MapView is created before MapLibre.getInstance(Context) was called. */
public class MapLibreConfigurationException extends AndroidRuntimeException {
  public MapLibreConfigurationException() {
    super("Using MapView requires calling MapLibre.getInstance(Context) before inflating or creating the view.");
  }
}
