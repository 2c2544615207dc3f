/*
 * Enumerates two premium map features, each with an id returned by getId and a display name that
 * is stored but has no getter here.
 */
package com.norrator.getweatherAPP.report;

public enum PremiumFeature {
    TYPHOON_MODELS("typhoon_models", "多模式颱風路徑"),
    RADAR_CONV("radar_conv", "對流胞標記");

    private final String id;
    private final String displayName;

    PremiumFeature(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public final String getId() {
        return id;
    }
}
