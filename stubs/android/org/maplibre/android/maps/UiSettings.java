// Stand-in for the MapLibre Android SDK class org.maplibre.android.maps.UiSettings (map ornaments and gestures on/off).
package org.maplibre.android.maps;

/** Which ornaments show and which gestures work; the stand-in draws no ornaments and keeps the choices. */
public final class UiSettings {
  private boolean compassEnabled = true;
  private boolean logoEnabled = true;
  private boolean attributionEnabled = true;
  private boolean rotateGesturesEnabled = true;
  private boolean tiltGesturesEnabled = true;

  UiSettings() {
  }

  public void setCompassEnabled(boolean enabled) {
    compassEnabled = enabled;
  }

  public boolean isCompassEnabled() {
    return compassEnabled;
  }

  public void setLogoEnabled(boolean enabled) {
    logoEnabled = enabled;
  }

  public boolean isLogoEnabled() {
    return logoEnabled;
  }

  public void setAttributionEnabled(boolean enabled) {
    attributionEnabled = enabled;
  }

  public boolean isAttributionEnabled() {
    return attributionEnabled;
  }

  public void setRotateGesturesEnabled(boolean rotateGesturesEnabled) {
    this.rotateGesturesEnabled = rotateGesturesEnabled;
  }

  public boolean isRotateGesturesEnabled() {
    return rotateGesturesEnabled;
  }

  public void setTiltGesturesEnabled(boolean tiltGesturesEnabled) {
    this.tiltGesturesEnabled = tiltGesturesEnabled;
  }

  public boolean isTiltGesturesEnabled() {
    return tiltGesturesEnabled;
  }
}
