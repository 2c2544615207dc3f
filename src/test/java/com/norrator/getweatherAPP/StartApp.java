package com.norrator.getweatherAPP;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: launches SplashActivity as the launcher would (the device in Taipei's Da'an
 * district unless -Dplace=lat,lon), follows the screens it opens, prints what each shows and saves a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = AppRun.app();
        String[] place = System.getProperty("place", "25.0262,121.5436").split(",");
        AppRun.placeDevice(Double.parseDouble(place[0]), Double.parseDouble(place[1]));
        Activity activity = Robolectric.buildActivity(SplashActivity.class, AppRun.launcherIntent(app)).setup().get();
        for (int screens = 0; activity != null && screens < 4; screens++) {
            AppRun.settle();
            AppRun.show(activity);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
    }
}
