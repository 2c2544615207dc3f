/*
 * Checks how MotionEstimator measures radar echo motion between frames served by ApiHost, which
 * shifts each frame by a known amount given by radarShift. Setup preloads the radar layer and
 * registers three frame times ten minutes apart with ApiHost. Each test fetches a frame through
 * RadarHttp, decodes it, and turns it into coarse and fine density grids with buildGrids. It then
 * passes the coarse grids to averageMotion or estimateMotion. Teardown resets ApiHost so the held
 * frames do not carry into later tests.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrator.getweatherAPP.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import standin.ApiHost;

/** The nowcast's motion on frames the stand-in moves by a known shift per frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarNowcastTest {
    /**
     * Frame times in yyyyMMddHHmm form, in ascending order; they are used both to register the
     * frames and to build their fetch paths.
     */
    private final String[] times = new String[3];
    /**
     * The tests read entries 0 and 1 as the per-frame shift in x and y pixels, and entry 2 as the
     * frame's side in pixels.
     */
    private final int[] shift = ApiHost.radarShift();

    @Before
    public void threeFramesTenMinutesApart() {
        RadarLayerController.Companion.preload(AppRun.app());
        // Starts one hour before now in the Asia/Taipei zone with seconds cleared, so all three
        // frames, at most twenty minutes apart, lie in the past.
        ZonedDateTime t = ZonedDateTime.now(ZoneId.of("Asia/Taipei")).minusHours(1).withSecond(0).withNano(0);
        // Rounds down to a ten-minute boundary: 14:37 becomes 14:30, giving frames at 14:30, 14:40
        // and 14:50.
        t = t.minusMinutes(t.getMinute() % 10);
        for (int i = 0; i < 3; i++) times[i] = t.plusMinutes(10L * i).format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
        ApiHost.holdRadarFrames(List.of(times));
    }

    @After
    public void serverData() {
        ApiHost.reset();
    }

    /**
     * Fetches the PNG bytes for the frame keyed by the time string, decodes them to a bitmap and
     * builds both density grids.
     */
    private static MotionEstimator.DensityGrids grids(String time) {
        byte[] png = RadarHttp.INSTANCE.fetchBytes("https://api.example/radar/" + time + ".png");
        return MotionEstimator.INSTANCE.buildGrids(BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    @Test
    public void servedFrames_giveTheirShiftInCoarseCells_eitherWay() {
        MotionEstimator.DensityGrids a = grids(times[0]), b = grids(times[1]), c = grids(times[2]);
        // A coarse cell is a 360th of the frame.
        double cell = shift[2] / 360.0;
        // Example with made-up numbers: a 720-pixel side gives 2-pixel cells, so a 4-pixel shift
        // per frame should give a dx of 2 cells, within 0.2.
        MotionEstimator.Motion m = MotionEstimator.INSTANCE.averageMotion(a.getCoarse(), b.getCoarse(), c.getCoarse());
        assertEquals(shift[0] / cell, m.getDx(), 0.2);
        assertEquals(shift[1] / cell, m.getDy(), 0.2);
        assertTrue(m.isReliable());

        // Feeding the frames in reverse order must give the same motion with both signs flipped.
        MotionEstimator.Motion back = MotionEstimator.INSTANCE.averageMotion(c.getCoarse(), b.getCoarse(), a.getCoarse());
        assertEquals(-shift[0] / cell, back.getDx(), 0.2);
        assertEquals(-shift[1] / cell, back.getDy(), 0.2);
    }

    @Test
    public void aFrameWithoutEcho_givesNoMotion() {
        MotionEstimator.DensityGrids echo = grids(times[0]);
        // A freshly created ARGB_8888 bitmap is fully transparent, so this frame has no echo at
        // all.
        Bitmap clear = Bitmap.createBitmap(shift[2], shift[2], Bitmap.Config.ARGB_8888);
        MotionEstimator.DensityGrids none = MotionEstimator.INSTANCE.buildGrids(clear);
        // Both the single-pair estimate and the three-frame average must return null, not a
        // motion, when one of the grids is empty.
        assertNull(MotionEstimator.INSTANCE.estimateMotion(echo.getCoarse(), none.getCoarse()));
        assertNull(MotionEstimator.INSTANCE.averageMotion(echo.getCoarse(), echo.getCoarse(), none.getCoarse()));
    }

    @Test
    public void aSideOfNoWholeNumberOfCells_keepsEachCellAMeanAlpha() {
        // 1200 is not a multiple of 360, so the coarse cells cannot each cover the same whole
        // number of pixels. An opaque black fill has alpha 1 everywhere, so every cell's mean
        // alpha should still be 1.
        Bitmap solid = Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888);
        solid.eraseColor(0xFF000000);
        MotionEstimator.DensityGrids g = MotionEstimator.INSTANCE.buildGrids(solid);
        // Reads the last index of each grid, 360×360−1 coarse and 1200×1200−1 fine; the second
        // shows the fine grid has one value per pixel.
        assertEquals(1f, g.getCoarse()[360 * 360 - 1], 1e-4f);
        assertEquals(1f, g.getFine()[1200 * 1200 - 1], 1e-4f);
    }
}
