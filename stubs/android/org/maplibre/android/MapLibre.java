// Stand-in for the MapLibre Android SDK class org.maplibre.android.MapLibre (the SDK's process-wide entry point).
package org.maplibre.android;

import android.content.Context;
import androidx.annotation.NonNull;

/** Holds the application context; MapView refuses to exist before getInstance was called, as in the SDK. */
public final class MapLibre {
  private static MapLibre instance;
  private final Context context;

  private MapLibre(@NonNull Context context) {
    this.context = context;
  }

  @NonNull
  public static synchronized MapLibre getInstance(@NonNull Context context) {
    if (instance == null) {
      Context app = context.getApplicationContext();
      instance = new MapLibre(app != null ? app : context);
    }
    return instance;
  }

  public static synchronized boolean hasInstance() {
    return instance != null;
  }
}
