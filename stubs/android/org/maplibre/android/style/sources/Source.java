// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.sources.Source (a style's data source).
package org.maplibre.android.style.sources;

import androidx.annotation.NonNull;

/** A named data source that layers draw from. */
public abstract class Source {
  private final String id;

  protected Source(@NonNull String id) {
    this.id = id;
  }

  @NonNull
  public String getId() {
    return id;
  }
}
