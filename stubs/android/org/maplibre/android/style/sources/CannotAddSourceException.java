// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.sources.CannotAddSourceException.
package org.maplibre.android.style.sources;

/** Thrown when a style already holds a source with the same id. */
public class CannotAddSourceException extends RuntimeException {
  public CannotAddSourceException(String message) {
    super(message);
  }
}
