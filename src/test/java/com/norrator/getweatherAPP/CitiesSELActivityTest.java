/*
 * Runs CitiesSELActivity on its own, with no intent extras, to check its two wheels and the result
 * it returns. The county wheel holds every entry of TaiwanRegionData.counties and starts at index
 * 1. The district wheel always lists the districts of the county currently selected, and is
 * refilled when the county changes. Pressing OK sets RESULT_OK with the county, district and
 * "lonlat" extras and finishes the activity.
 */
package com.norrator.getweatherAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norrator.base.TaiwanRegionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class CitiesSELActivityTest {

    @Test
    public void wheelsComeFromRegionData_andOkReturnsCountyDistrictAndLonLat() {
        CitiesSELActivity activity = Robolectric.buildActivity(CitiesSELActivity.class).setup().get();
        WheelView country = activity.findViewById(R.id.country);
        WheelView city = activity.findViewById(R.id.city);
        assertEquals(TaiwanRegionData.counties.length, country.getViewAdapter().getItemsCount());
        assertEquals(1, country.getCurrentItem());
        assertEquals(TaiwanRegionData.districts[1].length, city.getViewAdapter().getItemsCount());

        // Indexes come from the data itself, so reordering counties or districts does not break
        // the test.
        int taichung = Arrays.asList(TaiwanRegionData.counties).indexOf("臺中市");
        country.setCurrentItem(taichung);
        assertEquals(TaiwanRegionData.districts[taichung].length, city.getViewAdapter().getItemsCount());
        city.setCurrentItem(Arrays.asList(TaiwanRegionData.districts[taichung]).indexOf("西屯區"));
        activity.findViewById(R.id.ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("臺中市", result.getStringExtra("setdefaultcountry"));
        assertEquals("西屯區", result.getStringExtra("setdefaultcity"));
        // Compared as an exact string, so any change in decimal places or in the separator fails
        // here.
        assertEquals("120.625579,24.167277", result.getStringExtra("lonlat"));
        assertTrue(activity.isFinishing());
    }
}
