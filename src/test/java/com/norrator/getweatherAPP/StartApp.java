/*
 * Runs the app for a person rather than checking it. It starts at SplashActivity and walks at most
 * eight steps. At each step it settles, shows the current screen, and presses the positive or
 * neutral button of any open alert dialog. Otherwise it follows the next started activity.
 * CitiesActivity is treated as a picker that returns a result to the screen that opened it.
 */
package com.norrator.getweatherAPP;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command, not a test: launches SplashActivity as the launcher would (the device in Taipei's Da'an
 * district unless -Dplace=lat,lon), follows the screens it opens, prints what each shows and saves a PNG of it. Where a
 * screen waits for the user (the terms, the default-place picker), it answers as a first-time user would: agree, OK.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = AppRun.app();
        // The place property is split on the comma: "25.0262,121.5436" gives latitude 25.0262 and
        // longitude 121.5436. A value without a comma fails at place[1].
        String[] place = System.getProperty("place", "25.0262,121.5436").split(",");
        AppRun.placeDevice(Double.parseDouble(place[0]), Double.parseDouble(place[1]));
        ActivityController<? extends Activity> current =
                Robolectric.buildActivity(SplashActivity.class, AppRun.launcherIntent(app)).setup();
        // The cap of eight stops a loop of dialogs or screens from running forever. A pressed
        // dialog uses up a step without changing the current screen.
        for (int step = 0; step < 8; step++) {
            AppRun.settle();
            AppRun.show(current.get());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                // Some dialogs have no visible positive button, so the neutral one is pressed
                // instead.
                if (button == null || button.getVisibility() != android.view.View.VISIBLE) {
                    button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
                }
                System.out.println("  pressing: " + button.getText());
                button.performClick();
                continue;
            }
            Intent next = shadowOf(current.get()).getNextStartedActivity();
            // Ends the walk when the screen opened nothing, or opened an implicit intent with no
            // component to build.
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> child = Robolectric.buildActivity(type, next).setup();
            // The picker returns a result instead of replacing the screen. So the current screen
            // is paused while OK is pressed, gets the child's result code and intent, and is then
            // restarted and resumed.
            if (child.get() instanceof CitiesActivity) {
                current.pause().stop();
                AppRun.settle();
                AppRun.show(child.get());
                System.out.println("  pressing: 確定");
                child.get().findViewById(R.id.ok).performClick();
                shadowOf(current.get()).receiveResult(next, shadowOf(child.get()).getResultCode(),
                        shadowOf(child.get()).getResultIntent());
                child.destroy();
                current.restart().resume();
                continue;
            }
            // Any other screen becomes the one watched on the next step.
            current = child;
        }
    }
}
