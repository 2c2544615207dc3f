/*
 * Turns pointer spread into scale callbacks, in two modes. Normally span is the hypotenuse of the
 * doubled summed x and y distances from the superclass focal point. After a double-tap down, a
 * one-finger mode measures the doubled vertical distance from the tap point instead. onMove takes
 * the first span after reset as a baseline and begins once the change reaches minSpanDelta and
 * onScaleBegin accepts, then reports onScale; onEnd reports onScaleEnd and leaves one-finger mode.
 */
package app.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Set;

public class ScaleDetector extends MultiTouchDetector {

  private static final Set supportedActions;

  static {
    supportedActions = new HashSet();
      supportedActions.add(1);
      supportedActions.add(15);
  }

  private float initialSpan;

  private boolean inProgress;

  private float sumDeltaX;

  private float sumDeltaY;

  private float initialSumX;

  private float initialSumY;

  private float span;

  private float prevSpan;

  private float prevSumX;

  private float prevSumY;

  private float scaleFactor;

  private float spanDelta;

  private float minSpanDelta;

  private final GestureDetector gestureDetector;

  /**
   * Set by the double-tap listener; cleared by onEnd, or by handleTouchEvent when an inactive
   * gesture sees up, cancel or another pointer.
   */
  private boolean useFocus;

  private PointF focusPoint;

  private float computeScaleFactor() {
    boolean scaleUp;
    float progression;
    if (useFocus) {
      scaleUp = (getCurrentEvent().getY() < focusPoint.y && span < prevSpan)
        || (getCurrentEvent().getY() > focusPoint.y && span > prevSpan);
      // One-finger mode halves the relative change and takes its direction from the finger's side
      // of the tap point: span 120 after 100 gives 0.1, so 1.1 or 0.9.
      progression = Math.abs(1
          - (span / prevSpan)) * 0.5f;
      if (prevSpan <= 0) {
        return 1;
      } else {
        return scaleUp
          ? 1 + progression
          : 1 - progression;
      }
    } else {
      // Two-finger mode uses the plain ratio, so span 150 after 100 gives 1.5; a zero previous
      // span gives 1.
      return prevSpan > 0
        ? span / prevSpan
        : 1;
    }

  }

  public ScaleDetector(Context context, GestureConfig config) {
    super(context, config);
    GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDoubleTapEvent(MotionEvent v) {
        int action = v.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
          useFocus = true;
          focusPoint = new PointF(v.getX(), v.getY());
        }
        return true;
      }
    };
    gestureDetector = new GestureDetector(context, listener);
  }

  @Override
  protected Set getTrackedActions() {
    return supportedActions;
  }

  public float getSpan() {
    return span;
  }

  public float getPrevSpan() {
    return prevSpan;
  }

  public float getScaleFactor() {
    return scaleFactor;
  }

  public boolean isInProgress() {
    return inProgress;
  }

  public void setMinSpanDelta(float minSpanDelta) {
    this.minSpanDelta = minSpanDelta;
  }

  public void setMinSpanDeltaFromRes(int minSpanDeltaRes) {
    setMinSpanDelta(context.getResources().getDimension(minSpanDeltaRes));
  }

  @Override
  protected boolean handleTouchEvent(MotionEvent v) {
    int action = v.getActionMasked();

    if (useFocus) {
      switch (action) {
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_CANCEL:
          if (isActive()) {
            interrupt();
          } else {
            useFocus = false;
          }
          break;
        case MotionEvent.ACTION_UP:
          if (!isActive()) {
            useFocus = false;
          }
      }
    }

    // The non-short-circuit | lets both the superclass and the double-tap detector see every
    // event.
    return super.handleTouchEvent(v) | gestureDetector.onTouchEvent(v);
  }

  @Override
  protected boolean onMove() {
    super.onMove();

    boolean handled = false;
    if (isActive() && useFocus && getPointerCount() > 1) {
      onEnd();
      return false;
    }

    PointF midpoint = useFocus
      ? focusPoint
      : getFocalPoint();

    sumDeltaX = 0;
    sumDeltaY = 0;
    for (int i = 0; i < getPointerCount(); i++) {
      sumDeltaX += Math.abs(getCurrentEvent().getX(i) - midpoint.x);
      sumDeltaY += Math.abs(getCurrentEvent().getY(i) - midpoint.y);
    }
    // Example: pointers at x 100 and 300 around midpoint 200 give (100 + 100) * 2 = 400.
    sumDeltaX *= 2;
    sumDeltaY *= 2;

    span = useFocus
      ? sumDeltaY
      : (float) Math.hypot(sumDeltaX, sumDeltaY);

    // A zero initialSpan, as reset leaves it, marks the first move, whose values become the
    // baseline for spanDelta.
    if (initialSpan == 0) {
      initialSpan = span;
      initialSumX = sumDeltaX;
      initialSumY = sumDeltaY;
    }

    spanDelta = Math.abs(initialSpan - span);
    scaleFactor = computeScaleFactor();

    inProgress = scaleFactor < 1;
    // Once active, every move with a positive span goes to onScale; otherwise action code 15 gates
    // one-finger mode and 1 gates two-finger mode.
    if (isActive() && span > 0) {
      handled = ((ScaleListener) callback).onScale(this);
    } else if (isActionEnabled(useFocus ? 15 : 1)
        && spanDelta >= minSpanDelta) {
      handled = ((ScaleListener) callback).onScaleBegin(this);
      if (handled) {
        startProgress();
      }
    }

    // Stored even when nothing was handled, so the first onScale compares against the last span
    // before the start.
    prevSpan = span;
    prevSumX = sumDeltaX;
    prevSumY = sumDeltaY;
    return handled;
  }

  @Override
  protected int getRequiredPointers() {
    // While active, one-finger mode needs 1 pointer and two-finger mode needs 2; an idle detector
    // needs 1.
    if (isActive()) {
      return useFocus
        ? 1
        : 2;
    } else {
      return 1;
    }
  }

  @Override
  protected boolean shouldCancel() {
    return super.shouldCancel()
      || (!useFocus && getPointerCount() < 2);
  }

  @Override
  protected void reset() {
    super.reset();
    // useFocus is not cleared here; only onEnd and handleTouchEvent clear it.
    initialSpan = 0;
    spanDelta = 0;
    span = 0;
    prevSpan = 0;
    scaleFactor = 1;
  }

  @Override
  protected void onEnd() {
    super.onEnd();
    ((ScaleListener) callback).onScaleEnd(this, velocityX, velocityY);
    useFocus = false;
  }

  /**
   * Declares no methods, so subclasses still implement all three listener methods.
   */
  public static abstract class ScaleAdapter implements ScaleListener {

  }

  public interface ScaleListener {

    boolean onScaleBegin(ScaleDetector detector);

    boolean onScale(ScaleDetector detector);

    void onScaleEnd(ScaleDetector detector, float vX, float vY);
  }
}
