/*
 * Feeds events to a platform GestureDetector whose listener forwards each callback to the client
 * TapListener only when its action code is enabled; otherwise it returns false or does nothing.
 * Codes: scroll 0, single tap up 5, long press 6, fling 7, show press 8, down 9, double tap 10,
 * double-tap event 11, single tap confirmed 12.
 */
package app.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TapDetector extends TouchDetector {

  /**
   * Field initializers run after super(context, config) returns, so this listener exists before
   * the constructor builds detector with it.
   */
  final TapListener listener = new TapListener() {
    public boolean onDoubleTap(MotionEvent motionEvent) {
      return isActionEnabled(10) && ((TapListener) callback).onDoubleTap(motionEvent);
    }

    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
      return isActionEnabled(11) && ((TapListener) callback).onDoubleTapEvent(motionEvent);
    }

    public boolean onDown(MotionEvent motionEvent) {
      return isActionEnabled(9) && ((TapListener) callback).onDown(motionEvent);
    }

    public boolean onFling(
        MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return isActionEnabled(7) && ((TapListener) callback).onFling(e1, e2, velocityX, velocityY);
    }

    public void onLongPress(MotionEvent motionEvent) {
      if (isActionEnabled(6)) {
        ((TapListener) callback).onLongPress(motionEvent);
      }
    }

    public boolean onScroll(
        MotionEvent e1, MotionEvent e2, float dx, float dy) {
      return isActionEnabled(0) && ((TapListener) callback).onScroll(e1, e2, dx, dy);
    }

    public void onShowPress(MotionEvent motionEvent) {
      if (isActionEnabled(8)) {
        ((TapListener) callback).onShowPress(motionEvent);
      }
    }

    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
      return isActionEnabled(12) && ((TapListener) callback).onSingleTapConfirmed(motionEvent);
    }

    public boolean onSingleTapUp(MotionEvent motionEvent) {
      return isActionEnabled(5) && ((TapListener) callback).onSingleTapUp(motionEvent);
    }
  };

  /**
   * Gives defaults only for double tap, double-tap event, scroll and show press; subclasses still
   * supply onDown, onSingleTapUp, onLongPress, onFling and onSingleTapConfirmed.
   */
  public static abstract class GestureAdapter implements TapListener {

    public boolean onDoubleTap(MotionEvent motionEvent) {
      return false;
    }

    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
      return false;
    }

    public boolean onScroll(
        MotionEvent e1, MotionEvent e2, float dx, float dy) {
      return false;
    }

    public void onShowPress(MotionEvent motionEvent) {}
  }

  public interface TapListener extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

  }

  private final GestureDetector detector;

  public TapDetector(Context context, GestureConfig config) {
    super(context, config);
    detector = new GestureDetector(context, listener);
  }

  @Override
  protected boolean handleTouchEvent(MotionEvent v) {
    // Returns the GestureDetector's result, which for a down event includes the onDown answer.
    return detector.onTouchEvent(v);
  }
}
