package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.norrator.getweatherAPP.websnap;

import org.maplibre.android.maps.Style;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** What the radar and lightning tests share: the map screen reached from the home page's bridge, its map and time bar. */
final class LayerRun {
    private LayerRun() {
    }

    /** A returning user in Taipei's Da'an district opens the home page, whose page asks the bridge for the map. */
    static websnap home() {
        return MapRun.home(AppRun.returningUser());
    }

    /** The map screen the home page started, created and shown. */
    static ActivityController<ReportMapActivity> started(websnap web) {
        AppRun.settle();
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(ReportMapActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ReportMapActivity> map = Robolectric.buildActivity(ReportMapActivity.class, intent).setup();
        AppRun.settle(3000);
        return map;
    }

    static Style style(ReportMapActivity activity) {
        return MapRun.map(activity).getStyle();
    }

    /** The time bar's chips, in order. */
    static List<TextView> chips(ReportMapActivity activity) {
        LinearLayout bar = activity.findViewById(R.id.timeBar);
        List<TextView> out = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (v instanceof TextView) out.add((TextView) v);
            else if (v instanceof ViewGroup) out.addAll(textViews((ViewGroup) v));
        }
        return out;
    }

    private static List<TextView> textViews(ViewGroup g) {
        List<TextView> out = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof TextView) out.add((TextView) g.getChildAt(i));
        return out;
    }

    static List<String> labels(ReportMapActivity activity) {
        List<String> out = new ArrayList<>();
        for (TextView chip : chips(activity)) out.add(chip.getText().toString());
        return out;
    }

    static TextView chip(ReportMapActivity activity, String label) {
        for (TextView chip : chips(activity)) if (chip.getText().toString().equals(label)) return chip;
        throw new AssertionError("no chip " + label + " in " + labels(activity));
    }
}
