package com.norrator.getweatherAPP.report;

import com.norrator.getweatherAPP.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.norrator.getweatherAPP.websnap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightningLayerTest {
    @Before
    public void deviceInDaan() {
        AppRun.placeDevice(25.0262, 121.5436);
    }

    @Test
    public void explore() {
        websnap web = LayerRun.home();
        LayerRun.bridge(web).openMapLayer("lightning", null);
        ReportMapActivity a = LayerRun.started(web).get();
        AppRun.show(a);
        System.out.println(LayerRun.style(a).getSourceAs("lightning-src") == null ? "no src" :
                ((org.maplibre.android.style.sources.GeoJsonSource) LayerRun.style(a).getSourceAs("lightning-src")).querySourceFeatures(null));
    }
}
