/*
 * Tracks a two-pointer gesture whose "rotation" is the horizontal movement of the two pointers'
 * midpoint between consecutive events. onMove adds each step to totalRotation. isActionEnabled
 * also needs that total to reach minDistance in either direction. shouldCancel drops the gesture
 * once the pair stops being roughly vertically aligned, and reset zeroes the total. Only action
 * code 14 is tracked.
 */
package app.gesture;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class RotateDetector extends MultiTouchDetector {

  private static final Set actionCodes;

  static {
    actionCodes = new HashSet();
    actionCodes.add(14);
  }

  private float angleThreshold;

  private float minDistance;

  float lastRotation;

  float totalRotation;

  public RotateDetector(Context context, GestureConfig config) {
    super(context, config);
  }

  @Override
  protected Set getTrackedActions() {
    return actionCodes;
  }

  /**
   * Looks up the first two tracked pointer ids by findPointerIndex in each event, since one id can
   * sit at different indices. Example: a midpoint moving from (100+200)/2 = 150 to (110+220)/2 =
   * 165 gives 15.
   */
  float computeMidpointDeltaX() {
    float startX =
        (getPreviousEvent().getX(getPreviousEvent().findPointerIndex((Integer) pointerIds.get(0)))
            + getPreviousEvent().getX(getPreviousEvent().findPointerIndex((Integer) pointerIds.get(1))))
            / 2;
    float endX =
        (getCurrentEvent().getX(getCurrentEvent().findPointerIndex((Integer) pointerIds.get(0)))
            + getCurrentEvent().getX(getCurrentEvent().findPointerIndex((Integer) pointerIds.get(1))))
            / 2;
    return endX - startX;
  }

  boolean isNearPerpendicular() {
    double degrees;
    PointerVector v = (PointerVector) pointerVectors.get(new PointerPair(
        (Integer) pointerIds.get(0),
        (Integer) pointerIds.get(1)
    ));
    // The absolute atan2 lies between 0 and 180 degrees; a pair offset by dx 10 and dy 100 gives
    // about 84.3, inside a threshold of 10.
    degrees = Math.toDegrees(Math.abs(Math.atan2(v.getDeltaY(), v.getDeltaX())));
    return Math.abs(degrees - 90) <= angleThreshold;
  }

  public void setAngleThreshold(float threshold) {
    angleThreshold = threshold;
  }

  public void setMinDistance(float minDistance) {
    this.minDistance = minDistance;
  }

  public void setMinDistanceFromRes(int minDistanceRes) {
    setMinDistance(context.getResources().getDimension(minDistanceRes));
  }

  @Override
  protected boolean isActionEnabled(int actionCode) {
    // Uses the absolute total, so leftward and rightward movement both count toward minDistance.
    return Math.abs(totalRotation) >= minDistance && super.isActionEnabled(actionCode);
  }

  @Override
  protected boolean onMove() {
    super.onMove();

    lastRotation = computeMidpointDeltaX();
    totalRotation += lastRotation;

    if (isActive() && lastRotation != 0.0f) {
      android.support.v4.media.session.b_2.a(callback);
      throw null;
    }

    if (isActionEnabled(14)) {
      android.support.v4.media.session.b_2.a(callback);
      throw null;
    }

    return false;
  }

  @Override
  protected boolean shouldCancel() {
    return super.shouldCancel()
      || !isNearPerpendicular();
  }

  @Override
  protected void reset() {
    super.reset();
    totalRotation = 0f;
  }

  @Override
  protected void onEnd() {
    super.onEnd();
    android.support.v4.media.session.b_2.a(callback);
    throw null;
  }
}
