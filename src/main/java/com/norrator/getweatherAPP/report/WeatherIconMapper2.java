package com.norrator.getweatherAPP.report;

import tuples.Tuples;

import com.norrator.getweatherAPP.R;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class WeatherIconMapper2 {
    public static final WeatherIconMapper2 instance = new WeatherIconMapper2();
    private static final List dayIcons;
    private static final List nightIcons;
    private static final Map dayIconsByName;
    private static final Map nightIconsByName;
    private static final int defaultIcon;

    private WeatherIconMapper2() {
    }

    public final List getDayIcons() {
        return dayIcons;
    }

    public final List getnightIcons() {
        return nightIcons;
    }

    public final String toIconKey(String wx, boolean isNight) {
        // Any name missing from the day table becomes "多雲". Night keys add the "_p" suffix, so "晴"
        // at night gives "晴_p".
        String name = dayIconsByName.containsKey(wx) ? wx : "多雲";
        return isNight ? name + "_p" : name;
    }

    public final int getDayIconRes(String name) {
        Integer val = (Integer) dayIconsByName.get(name);
        return val == null ? defaultIcon : val;
    }

    public final int getIconRes(String iconKey) {
        // Only the "_p" branch reads the night table. Null and all other keys go to the day
        // lookup, and a name unknown to the table used returns defaultIcon.
        if (iconKey != null && StringsKt.z(iconKey, "_p", false, 2, null)) {
            String base = StringsKt.B0(iconKey, "_p");
            Integer val = (Integer) nightIconsByName.get(base);
            return val == null ? defaultIcon : val;
        } else {
            return getDayIconRes(iconKey);
        }
    }

    public final String getIconNameAt(int index) {
        // The index counts from 1. When no pair comes back, an empty string is returned.
        Pair kv = (Pair) CollectionsKt.c0(dayIcons, index - 1);
        String var2 = kv != null ? (String) kv.c() : null;
        return var2 != null ? var2 : "";
    }

    static {
       // The day and night tables must list the same names. toIconKey checks only the day table,
       // so a name absent from the night table would get defaultIcon, a day drawable, at night.
       List days = CollectionsKt.p(new Pair[]{Tuples.pairOf("晴", R.drawable.map_sunny), Tuples.pairOf("多雲", R.drawable.map_cloudy), Tuples.pairOf("陰", R.drawable.map_overcast), Tuples.pairOf("零星小雨", R.drawable.map_scattered_light_rain), Tuples.pairOf("小雨", R.drawable.map_light_rain), Tuples.pairOf("大雨", R.drawable.map_moderate_rain), Tuples.pairOf("豪雨", R.drawable.map_heavy_rain), Tuples.pairOf("雷雨", R.drawable.map_thunderstorm), Tuples.pairOf("霧", R.drawable.map_fog), Tuples.pairOf("小雪", R.drawable.map_light_snow), Tuples.pairOf("大雪", R.drawable.map_heavy_snow), Tuples.pairOf("冰雹", R.drawable.map_hail)});
        dayIcons = days;
        List nights = CollectionsKt.p(new Pair[]{Tuples.pairOf("晴", R.drawable.map_sunny_p), Tuples.pairOf("多雲", R.drawable.map_cloudy_p), Tuples.pairOf("陰", R.drawable.map_overcast_p), Tuples.pairOf("零星小雨", R.drawable.map_scattered_light_rain_p), Tuples.pairOf("小雨", R.drawable.map_light_rain_p), Tuples.pairOf("大雨", R.drawable.map_moderate_rain_p), Tuples.pairOf("豪雨", R.drawable.map_heavy_rain_p), Tuples.pairOf("雷雨", R.drawable.map_thunderstorm_p), Tuples.pairOf("霧", R.drawable.map_fog_p), Tuples.pairOf("小雪", R.drawable.map_light_snow_p), Tuples.pairOf("大雪", R.drawable.map_heavy_snow_p), Tuples.pairOf("冰雹", R.drawable.map_hail_p)});
        nightIcons = nights;
        dayIconsByName = MapsKt.toMap((Iterable)days);
        nightIconsByName = MapsKt.toMap((Iterable)nights);
        defaultIcon = R.drawable.map_cloudy;
    }
}
