// Stand-in for the MapLibre Android SDK class org.maplibre.android.maps.ImageContent (the part of an image text fits in).
package org.maplibre.android.maps;

/** The box, in image pixels, that text is fitted into. */
public class ImageContent {
  private final float left;
  private final float top;
  private final float right;
  private final float bottom;

  public ImageContent(float left, float top, float right, float bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  public float[] getContentArray() {
    return new float[] {left, top, right, bottom};
  }
}
