// Stand-in for the MapLibre Android SDK class org.maplibre.android.maps.ImageStretches (a stretchable span of an image).
package org.maplibre.android.maps;

/** A span, in image pixels, that may be stretched when the image is fitted around text. */
public class ImageStretches {
  private final float first;
  private final float second;

  public ImageStretches(float first, float second) {
    this.first = first;
    this.second = second;
  }

  public float getFirst() {
    return first;
  }

  public float getSecond() {
    return second;
  }
}
