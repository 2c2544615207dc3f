package com.norrator.getweatherAPP.report;

import com.norrator.getweatherAPP.R;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class WeatherIconMapper2 {
    public static final WeatherIconMapper2 instance = new WeatherIconMapper2();
    private static final List dayIcons;
    private static final List pinIcons;
    private static final Map dayIconsByName;
    private static final Map pinIconsByName;
    private static final int defaultIcon;

    private WeatherIconMapper2() {
    }

    public final List getDayIcons() {
        return dayIcons;
    }

    public final List getPinIcons() {
        return pinIcons;
    }

    public final String toIconKey(String wx, boolean hasMedia) {
        // Any name missing from the day table becomes "多雲". Keys of posts with media add the "_p"
        // suffix, so "晴" with media gives "晴_p".
        String name = dayIconsByName.containsKey(wx) ? wx : "多雲";
        return hasMedia ? name + "_p" : name;
    }

    public final int getDayIconRes(String name) {
        Integer val = (Integer) dayIconsByName.get(name);
        return val == null ? defaultIcon : val;
    }

    public final int getIconRes(String iconKey) {
        // Only the "_p" branch reads the pin table. Null and all other keys go to the day
        // lookup, and a name unknown to the table used returns defaultIcon.
        if (iconKey != null && StringsKt.endsWith(iconKey, "_p", false)) {
            String base = StringsKt.removeSuffix(iconKey, "_p");
            Integer val = (Integer) pinIconsByName.get(base);
            return val == null ? defaultIcon : val;
        } else {
            return getDayIconRes(iconKey);
        }
    }

    public final String getIconNameAt(int index) {
        // The index counts from 1. When no pair comes back, an empty string is returned.
        Pair kv = (Pair) CollectionsKt.getOrNull(dayIcons, index - 1);
        String name = kv != null ? (String) kv.getFirst() : null;
        return name != null ? name : "";
    }

    static {
       // The day and pin tables must list the same names. toIconKey checks only the day table,
       // so a name absent from the pin table would get defaultIcon, a day drawable, with media.
       List days = CollectionsKt.listOf(new Pair[]{TuplesKt.to("晴", R.drawable.map_sunny), TuplesKt.to("多雲", R.drawable.map_cloudy), TuplesKt.to("陰", R.drawable.map_overcast), TuplesKt.to("零星小雨", R.drawable.map_scattered_light_rain), TuplesKt.to("小雨", R.drawable.map_light_rain), TuplesKt.to("大雨", R.drawable.map_moderate_rain), TuplesKt.to("豪雨", R.drawable.map_heavy_rain), TuplesKt.to("雷雨", R.drawable.map_thunderstorm), TuplesKt.to("霧", R.drawable.map_fog), TuplesKt.to("小雪", R.drawable.map_light_snow), TuplesKt.to("大雪", R.drawable.map_heavy_snow), TuplesKt.to("冰雹", R.drawable.map_hail)});
        dayIcons = days;
        List pins = CollectionsKt.listOf(new Pair[]{TuplesKt.to("晴", R.drawable.map_sunny_p), TuplesKt.to("多雲", R.drawable.map_cloudy_p), TuplesKt.to("陰", R.drawable.map_overcast_p), TuplesKt.to("零星小雨", R.drawable.map_scattered_light_rain_p), TuplesKt.to("小雨", R.drawable.map_light_rain_p), TuplesKt.to("大雨", R.drawable.map_moderate_rain_p), TuplesKt.to("豪雨", R.drawable.map_heavy_rain_p), TuplesKt.to("雷雨", R.drawable.map_thunderstorm_p), TuplesKt.to("霧", R.drawable.map_fog_p), TuplesKt.to("小雪", R.drawable.map_light_snow_p), TuplesKt.to("大雪", R.drawable.map_heavy_snow_p), TuplesKt.to("冰雹", R.drawable.map_hail_p)});
        pinIcons = pins;
        dayIconsByName = MapsKt.toMap(days);
        pinIconsByName = MapsKt.toMap(pins);
        defaultIcon = R.drawable.map_cloudy;
    }
}
