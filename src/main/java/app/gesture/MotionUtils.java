/*
 * Static helpers for a MotionEvent's pointers. One averages all pointer positions. The others move
 * one pointer's view-local coordinate into screen space by adding the primary pointer's
 * raw-minus-local offset.
 */
package app.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

public abstract class MotionUtils {

  /**
   * Averages every pointer; with zero pointers both sums stay 0 and 0f/0 gives NaN.
   */
  public static PointF getCentroid(MotionEvent v) {
    int count = v.getPointerCount();

    float sumX = 0;
    float sumY = 0;
    for (int i = 0; i < count; i++) {
      sumX += v.getX(i);
      sumY += v.getY(i);
    }
    return new PointF(
      sumX / count,
      sumY / count
    );
  }

  /**
   * Example: getX() 50 and getRawX() 250 give an offset of 200, so a pointer at 80 maps to 280; an
   * index at or past the pointer count returns 0. getAdjustedY works the same way on y.
   */
  public static float getAdjustedX(MotionEvent v, int pointerIndex) {
    float touchX = v.getX();
    float rawX = v.getRawX();
    if (pointerIndex < v.getPointerCount()) {
      return rawX - touchX + v.getX(pointerIndex);
    }
    return 0;
  }

  public static float getAdjustedY(MotionEvent v, int pointerIndex) {
    float touchY = v.getY();
    float rawY = v.getRawY();
    if (pointerIndex < v.getPointerCount()) {
      return rawY - touchY + v.getY(pointerIndex);
    }
    return 0;
  }
}
