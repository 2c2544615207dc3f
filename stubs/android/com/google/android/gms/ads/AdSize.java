// Stand-in for com.google.android.gms.ads.AdSize: banner sizes in dp, with the anchored adaptive sizes the app asks for.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A full-width banner for the screen's current orientation: the standard 320x50 shape scaled to the width,
     * kept between 50 and 90 dp and within 15% of the screen height.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return anchored(context, width, 50, 90, 0.15f);
    }

    /** As above with the larger 320x100 shape: between 50 and 150 dp, within 20% of the screen height. */
    public static AdSize getLargeAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return anchored(context, width, 100, 150, 0.20f);
    }

    private static AdSize anchored(Context context, int width, int heightAt320, int maxHeight, float maxShare) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeightDp = (int) (metrics.heightPixels / metrics.density);
        int height = Math.round(width * heightAt320 / 320f);
        height = Math.min(height, Math.min(maxHeight, (int) (screenHeightDp * maxShare)));
        return new AdSize(width, Math.max(50, height));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getWidthInPixels(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}
