/*
 * Application base that holds the chosen region snapshot and a loading flag that callers set and
 * clear. It also builds a device-info query fragment.
 */
package com.norrator.base;

import android.os.Build;

import app.BaseApplication;
import location.LocationSnapshot;

public abstract class RegionAwareBase extends BaseApplication {
    /**
     * Starts non-null, so getRegion has a value before any region is set.
     */
    private LocationSnapshot region = new LocationSnapshot("", "");
    private boolean loading = false;

    public LocationSnapshot getRegion() {
        return region;
    }

    public String getDeviceModel() {
        return Build.MODEL.replaceAll(" ", "_");
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE.replaceAll(" ", "_");
    }

    public String getDeviceInfoQuery() {
        // Spaces become underscores: model "A B" and release "C" give "&minf=A_B_C_v11".
        return "&minf=" + getDeviceModel() + "_" + getOsVersion() + "_v11";
    }

    public boolean isLoading() {
        return loading;
    }

    public void stopLoading() {
        loading = false;
    }

    public void setRegion(LocationSnapshot region) {
        this.region = region;
    }

    public void startLoading() {
        loading = true;
    }

    public void setSelectedRegion(String country, String subCntry) {
        Logger.info("GetWebApp", "setSelectedRegion(" + country + "/" + subCntry + ") invoked!!");
        this.region = new LocationSnapshot(country, subCntry);
    }
}
