// Stand-in for the MapLibre Android SDK class org.maplibre.android.exceptions.InvalidLatLngBoundsException.
package org.maplibre.android.exceptions;

/** Thrown by LatLngBounds.Builder.build() when fewer than two points were included. */
public class InvalidLatLngBoundsException extends RuntimeException {
  public InvalidLatLngBoundsException(int latLngsListSize) {
    super("Cannot create a LatLngBounds from " + latLngsListSize + " items");
  }
}
