/*
 * Checks how LightningNearby.INSTANCE.summarize grades strikes around a fixed place at a fixed
 * clock. Each test fills the shared strike list with strikes placed by minutes ago, bearing and
 * distance, then summarizes from LAT/LNG at NOW and compares the level, title and info text.
 * Expected clock times come from the same Taipei-zone formatter as the strikes' own time strings,
 * so they match in any machine zone.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The nearby-lightning banner's rule: ALERT, WATCH and INFO tiers around a place. */
public class LightningNearbyTest {
    private static final double LAT = LightningLayerTest.LAT, LNG = LightningLayerTest.LNG;
    private static final long NOW = 1_750_000_000_000L;
    private final List<LightningStrike> strikes = new ArrayList<>();

    private static String ago(int minutes) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        // The product is computed as a long, so 2 minutes gives NOW − 120000 ms, printed as twelve
        // digits.
        return f.format(new Date(NOW - minutes * 60_000L));
    }

    private void strike(int minutesAgo, int kind, double bearing, double km) {
        double[] p = LightningLayerTest.toward(LAT, LNG, bearing, km);
        strikes.add(new LightningStrike(ago(minutesAgo), kind, p[0], p[1]));
    }

    private LightningNearby.Result summarize(boolean mapCentre) {
        return LightningNearby.INSTANCE.summarize(strikes, LAT, LNG, mapCentre, NOW);
    }

    private static String hhmm(int minutesAgo) {
        String t = ago(minutesAgo);
        // Characters 8–9 hold the hour and 10–11 the minute of the yyyyMMddHHmm string.
        return t.substring(8, 10) + ":" + t.substring(10, 12);
    }

    @Test
    public void threeStrikesWithin10kmIn10Minutes_alert() {
        strike(2, 1, 45, 3.0);
        strike(5, 2, 50, 6);
        strike(9, 1, 40, 9.5);
        // Only the three strikes from the last ten minutes are counted. This one is the closest at
        // 2 km but is 25 minutes old, so the nearest reported is the 3 km strike at bearing 45
        // (東北方), and the two kind-1 strikes give 2 次對地.
        strike(25, 2, 45, 2);
        LightningNearby.Result r = summarize(false);
        assertEquals(LightningNearby.Level.ALERT, r.getLevel());
        assertEquals("附近有閃電，請避開空曠處與大樹下", r.getTitle());
        assertEquals("東北方約 3 公里，10 分鐘內 3 次閃電（2 次對地），最近 " + hhmm(2), r.getInfo());
    }

    @Test
    public void fewerThanThreeClose_orAStrike10To20kmAway_watch() {
        // Two close strikes in ten minutes are not enough for ALERT: they count among the last half hour's.
        strike(3, 2, 180, 0.5);
        strike(20, 2, 180, 4);
        LightningNearby.Result r = summarize(false);
        assertEquals(LightningNearby.Level.WATCH, r.getLevel());
        assertEquals("周邊有閃電活動，請留意", r.getTitle());
        // Under a kilometre reads as 1 公里內, and with no kind-1 strike the 對地 part is left out.
        assertEquals("南方1 公里內，30 分鐘內 2 次閃電，最近 " + hhmm(3), r.getInfo());

        // A strike 10 to 20 km away in the last ten minutes comes first.
        strike(6, 1, 270, 15);
        r = summarize(true);
        assertEquals(LightningNearby.Level.WATCH, r.getLevel());
        // A true mapCentre adds （以地圖中心計算） to the end of the info.
        assertEquals("西方約 15 公里，10 分鐘內 1 次閃電（1 次對地），最近 " + hhmm(6) + "（以地圖中心計算）", r.getInfo());
    }

    @Test
    public void within30kmInAnHour_info_fartherOrOlder_nothing() {
        strike(50, 2, 135, 22.4);
        strike(40, 2, 315, 12);
        LightningNearby.Result r = summarize(false);
        assertEquals(LightningNearby.Level.INFO, r.getLevel());
        assertEquals("周邊 30 公里內 1 小時內有閃電", r.getTitle());
        // The nearest strike is the 12 km one to the north-west, and 最近 gives the newer time, 40
        // minutes ago.
        assertEquals("西北方約 12 公里，1 小時內 2 次閃電，最近 " + hhmm(40), r.getInfo());

        strikes.clear();
        strike(5, 1, 0, 31);
        strike(61, 1, 0, 2);
        // 31 km lies beyond the 30 km ring and 61 minutes is past the hour, so no tier applies and
        // the result is null.
        assertNull(summarize(false));
    }
}
