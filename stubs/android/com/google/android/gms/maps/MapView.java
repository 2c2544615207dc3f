// Stand-in for Google Maps' MapView (play-services-maps): a plain drawn map of the camera area with its markers, no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Draws a plain background, a 1° graticule and each marker at its Web Mercator place for the
 * camera; a tap (no drag) hands the tapped LatLng to the map's OnMapClickListener.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setClickable(true);
    }

    /**
     * The lifecycle calls do nothing in this stub, while the real MapView must get them to create,
     * run and release its map; the map here works without them.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** As the real one, the callback runs on the main thread after this call returns. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    // ---- Web Mercator, 256 px tiles; x/y in world pixels at the camera zoom ----

    private double worldSize() {
        return 256 * Math.pow(2, map.zoom) * getResources().getDisplayMetrics().density;
    }

    private double worldX(double lng) {
        return (lng + 180) / 360 * worldSize();
    }

    private double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize();
    }

    float screenX(LatLng p) {
        return (float) (worldX(p.longitude) - worldX(map.target.longitude) + getWidth() / 2.0);
    }

    float screenY(LatLng p) {
        return (float) (worldY(p.latitude) - worldY(map.target.latitude) + getHeight() / 2.0);
    }

    LatLng fromScreen(float x, float y) {
        double wx = worldX(map.target.longitude) + x - getWidth() / 2.0;
        double wy = worldY(map.target.latitude) + y - getHeight() / 2.0;
        double lng = wx / worldSize() * 360 - 180;
        double n = Math.PI - 2 * Math.PI * wy / worldSize();
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xE8, 0xEE, 0xE4));
        paint.setColor(Color.rgb(0xC8, 0xD0, 0xC4));
        paint.setStrokeWidth(1);
        LatLng nw = fromScreen(0, 0);
        LatLng se = fromScreen(getWidth(), getHeight());
        for (double lng = Math.ceil(nw.longitude); lng <= se.longitude; lng++) {
            float x = screenX(new LatLng(map.target.latitude, lng));
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
        for (double lat = Math.ceil(se.latitude); lat <= nw.latitude; lat++) {
            float y = screenY(new LatLng(lat, map.target.longitude));
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
        float r = 6 * getResources().getDisplayMetrics().density;
        for (Marker m : map.markers) {
            float x = screenX(m.getPosition());
            float y = screenY(m.getPosition());
            paint.setColor(Color.rgb(0xEA, 0x43, 0x35));
            canvas.drawCircle(x, y - r, r, paint);
            canvas.drawLine(x, y - r, x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a tap reaches the map in this stub; drags and pinches never move the camera or
        // change its zoom, unlike the real map's default gestures.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    performClick();
                    map.click(fromScreen(event.getX(), event.getY()));
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
