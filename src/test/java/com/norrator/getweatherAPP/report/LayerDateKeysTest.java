/*
 * Checks LightningLayerController's date menu. getRecentDates() must yield fourteen (MM/dd,
 * yyyyMMdd) pairs for yesterday back to fourteen days ago. getDateLabel() shows a chosen key's
 * MM/dd, and falls back to 最近24小時 when the filter is null.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;

import com.norrator.getweatherAPP.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlinx.coroutines.GlobalScope;

/** The date menu's keys: the fourteen days before today as (MM/dd, yyyyMMdd), and the label a chosen key shows. */
@RunWith(RobolectricTestRunner.class)
public class LayerDateKeysTest {

    @Test
    public void recentDates_areTheFourteenDaysBeforeToday_newestFirst_andAKeyShowsAsItsLabel() {
        AppRun.app();
        // The controller takes a coroutine scope; GlobalScope is enough here because only its date
        // helpers are called.
        LightningLayerController lightning = new LightningLayerController(GlobalScope.INSTANCE);
        List<Pair<String, String>> dates = lightning.getRecentDates();
        assertEquals(14, dates.size());
        SimpleDateFormat key = new SimpleDateFormat("yyyyMMdd", Locale.US), label = new SimpleDateFormat("MM/dd", Locale.US);
        // For d = 1 the expected day is yesterday at index 0, and for d = 14 it is index 13, so
        // the newest date comes first.
        for (int d = 1; d <= 14; d++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, -d);
            assertEquals(label.format(day.getTime()), dates.get(d - 1).getFirst());
            assertEquals(key.format(day.getTime()), dates.get(d - 1).getSecond());
        }

        assertEquals("最近24小時", lightning.getDateLabel());
        // Index 13 is the oldest key, fourteen days back; the label must be its own MM/dd.
        lightning.setFilter(dates.get(13).getSecond());
        assertEquals(dates.get(13).getFirst(), lightning.getDateLabel());
        lightning.setFilter(null);
        assertEquals("最近24小時", lightning.getDateLabel());
    }
}
