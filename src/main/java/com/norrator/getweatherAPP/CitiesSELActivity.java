/*
 * Lets the user choose a Taiwan county and district on two linked wheels and returns the choice to
 * the caller. onCreate fills the county wheel and hooks listeners so the district wheel is rebuilt
 * from TaiwanRegionData.districts whenever the county changes. A boolean shared between the
 * listeners delays that rebuild until a fling ends. ButtonMethod uses both wheel positions as
 * indexes into three parallel TaiwanRegionData arrays to build the result.
 */
package com.norrator.getweatherAPP;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norrator.base.TaiwanRegionData;
import com.norrator.base.SystemBarUtils;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CitiesSELActivity extends Activity {

    // Scrolling flag
    private boolean scrolling = false;

    /**
     * Updates the city wheel
     */
    private void setupCityWheel(WheelView wheel, String[][] citylist, int countriesNum) {
        // The county index picks one row of the two-dimensional list, so each county has its own
        // district list.
        AbstractWheelTextAdapter cityAdapter =
                new ArrayWheelAdapter<>(this, citylist[countriesNum]);
        cityAdapter.setTextSize(18);
        wheel.setViewAdapter(cityAdapter);
        // Centers the district wheel on the middle of the list; for example, with 12 districts it
        // starts on item 6.
        wheel.setCurrentItem(citylist[countriesNum].length/2);
    }

    /**
     * Views other than the cancel and ok ids fall through and do nothing.
     */
    public void ButtonMethod(View view) {
        int i=view.getId();
        if (i == R.id.cancel) {
            finish();
        } else if (i == R.id.ok) {
            Intent intentReturnData = new Intent();
            // The county wheel index selects the county name here and the district row in the next
            // two extras, and the district wheel index selects the entry in that row. The three
            // arrays must stay aligned.
            intentReturnData.putExtra( "setdefaultcountry", TaiwanRegionData.counties[countryWheel.getCurrentItem()] );
            intentReturnData.putExtra( "setdefaultcity", TaiwanRegionData.districts[countryWheel.getCurrentItem()][cityWheel.getCurrentItem()] );
            intentReturnData.putExtra( "lonlat", TaiwanRegionData.districtCoordinates[countryWheel.getCurrentItem()][cityWheel.getCurrentItem()] );
            setResult(Activity.RESULT_OK, intentReturnData);
            finish();
        }
    }

    // Wheel views
    private WheelView countryWheel;
    private WheelView cityWheel;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.citiessel_layout);

        SystemBarUtils.fillStatusBar(this, Color.rgb(33, 98, 159));

        countryWheel = findViewById(R.id.country);
        countryWheel.setVisibleItems(5);
        countryWheel.setViewAdapter(new CountryAdapter(this));

        cityWheel = findViewById(R.id.city);
        cityWheel.setVisibleItems(5);

        // While a fling is under way the district wheel is left alone, so it is not rebuilt for
        // every county passed; the scroll listener below rebuilds it once scrolling stops.
        OnWheelChangedListener onCountryChanged = (wheel, oldValue, newValue) -> {
            if (!scrolling) {
                setupCityWheel(cityWheel,TaiwanRegionData.districts,newValue);
            }
        };
        countryWheel.addChangingListener(onCountryChanged);

        OnWheelScrollListener countryWheelScrollListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }
            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                // Rebuilds from the final county position, because changes made during the scroll
                // were skipped.
                setupCityWheel(cityWheel,TaiwanRegionData.districts,countryWheel.getCurrentItem());
            }
        };
        countryWheel.addScrollingListener(countryWheelScrollListener);

        // Runs after the listeners are registered, so that moving off the first county rebuilds
        // the district wheel. The next line then overrides the centered district position.
        countryWheel.setCurrentItem(1);
        cityWheel.setCurrentItem(3);
    }

    /**
     * Adapter for countries
     */
    private static class CountryAdapter extends AbstractWheelTextAdapter {
        // Countries flags
        private final int[] resourceFlagArray = {R.drawable.north,R.drawable.north,R.drawable.north,R.drawable.north,R.drawable.north,R.drawable.north,R.drawable.north, R.drawable.central,R.drawable.central,R.drawable.central,R.drawable.central,R.drawable.central, R.drawable.south,R.drawable.south,R.drawable.south,R.drawable.south,R.drawable.south, R.drawable.east,R.drawable.east, R.drawable.isand,R.drawable.isand,R.drawable.isand};

        protected CountryAdapter(Context context) {
            // Each row is inflated from a layout. The county name goes into R.id.country_name, and
            // getItem adds the region image.
            super(context, R.layout.country_layout, NO_RESOURCE);
            setItemTextResource(R.id.country_name);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);

            ImageView img = view.findViewById(R.id.flag);
            // The image is picked by the same index as the county name, so this array needs one
            // entry per county in TaiwanRegionData.counties.
            img.setImageResource(resourceFlagArray[index]);
            return view;
        }

        @Override
        public int getItemsCount() {
            return TaiwanRegionData.counties.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return TaiwanRegionData.counties[index];
        }
    }
}
