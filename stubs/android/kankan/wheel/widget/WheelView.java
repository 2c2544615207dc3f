// Stand-in for kankan.wheel.widget.WheelView (android-wheel): a vertical picker wheel that shows its adapter's items, the current one in the middle.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * The item views of the rows around the current item are children of the wheel, laid out one item height apart
 * and shifted by the scroll offset. A drag or fling moves them; each whole item passed changes the current item,
 * and when the motion stops the wheel settles on the item nearest the middle.
 */
public class WheelView extends ViewGroup {

    private static final int SETTLE_MILLIS = 300;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = 5;
    private int itemHeight;
    /** How far the items are moved down from their resting place, in pixels. */
    private int scrollingOffset;
    private boolean scrollingPerformed;
    private boolean settling;
    private int lastScrollY;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    /** The item index each child shows, in child order. */
    private final List<Integer> childItems = new ArrayList<>();
    private Map<Integer, View> shownViews = new HashMap<>();

    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final Paint centerPaint = new Paint();

    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            if (more && !scroller.isFinished()) {
                postOnAnimation(this);
            } else if (settling) {
                settling = false;
                finishScrolling();
            } else {
                settle();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        scroller = new Scroller(context);
        centerPaint.setColor(0x40000000);
        centerPaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                settling = false;
                lastScrollY = 0;
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                postOnAnimation(animationStep);
                return true;
            }
        });
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    /**
     * The adapter is not observed here, so a later change to its data shows only after the next
     * rebuild (a new adapter, visible count or current item); android-wheel registers a data-set
     * observer on the adapter and redraws when the data changes.
     */
    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        shownViews.clear();
        rebuildItems();
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuildItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Makes item index the current one and tells the changing listeners; animated, the wheel scrolls there item by
     * item instead. An index outside the adapter's items is ignored.
     */
    public void setCurrentItem(int index, boolean animated) {
        // Indexes outside the items are always dropped here, while android-wheel wraps them around
        // when the wheel is set cyclic, a setting this stub has no member for.
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
            return;
        }
        if (animated && itemHeight > 0) {
            startScrolling();
            abortMotion();
            lastScrollY = 0;
            scroller.startScroll(0, 0, 0, (currentItem - index) * itemHeight - scrollingOffset, SETTLE_MILLIS);
            postOnAnimation(animationStep);
            return;
        }
        scrollingOffset = 0;
        moveTo(index);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    private void moveTo(int index) {
        int old = currentItem;
        currentItem = index;
        rebuildItems();
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    /** Moves the items by delta pixels (down when positive), passing to the next items on the way. */
    private void doScroll(int delta) {
        if (viewAdapter == null || itemHeight == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        scrollingOffset += delta;
        int target = currentItem - scrollingOffset / itemHeight;
        target = Math.max(0, Math.min(count - 1, target));
        scrollingOffset -= (currentItem - target) * itemHeight;
        // At either end the wheel gives at most one item height, and settles back.
        if (target == 0) {
            scrollingOffset = Math.min(scrollingOffset, itemHeight);
        }
        if (target == count - 1) {
            scrollingOffset = Math.max(scrollingOffset, -itemHeight);
        }
        if (target != currentItem) {
            moveTo(target);
        } else {
            placeChildren();
            invalidate();
        }
    }

    /** Scrolls to rest on the item nearest the middle, then ends the scrolling. */
    private void settle() {
        if (scrollingOffset == 0 || itemHeight == 0 || viewAdapter == null) {
            scrollingOffset = 0;
            finishScrolling();
            return;
        }
        int delta = -scrollingOffset;
        if (scrollingOffset > itemHeight / 2 && currentItem > 0) {
            delta = itemHeight - scrollingOffset;
        } else if (scrollingOffset < -itemHeight / 2 && currentItem < viewAdapter.getItemsCount() - 1) {
            delta = -itemHeight - scrollingOffset;
        }
        settling = true;
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, delta, SETTLE_MILLIS);
        postOnAnimation(animationStep);
    }

    private void abortMotion() {
        scroller.forceFinished(true);
        removeCallbacks(animationStep);
        settling = false;
    }

    private void startScrolling() {
        if (!scrollingPerformed) {
            scrollingPerformed = true;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (scrollingPerformed) {
            scrollingPerformed = false;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            abortMotion();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        gestureDetector.onTouchEvent(event);
        // A tap on a row other than the middle one does nothing here, while android-wheel reports
        // such a tap to its click listeners, which this stub has no way to add.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            settle();
        }
        return true;
    }

    /** Makes the child views for the rows around the current item, reusing the ones already shown. */
    private void rebuildItems() {
        Map<Integer, View> previous = shownViews;
        shownViews = new HashMap<>();
        removeAllViews();
        childItems.clear();
        if (viewAdapter != null) {
            int half = visibleItems / 2 + 1;
            int count = viewAdapter.getItemsCount();
            for (int i = Math.max(0, currentItem - half); i <= Math.min(count - 1, currentItem + half); i++) {
                View view = previous.remove(i);
                if (view == null) {
                    view = viewAdapter.getItem(i, null, this);
                }
                if (view != null) {
                    addView(view);
                    childItems.add(i);
                    shownViews.put(i, view);
                }
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(unspecified, unspecified);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
        }
        int width = resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), unspecified);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        if (maxHeight > 0) {
            itemHeight = maxHeight;
        }
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeChildren();
    }

    private void placeChildren() {
        int centerTop = (getPaddingTop() + getHeight() - getPaddingBottom() - itemHeight) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int top = centerTop + (childItems.get(i) - currentItem) * itemHeight + scrollingOffset
                    + (itemHeight - child.getMeasuredHeight()) / 2;
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());
        }
    }

    /** Lines above and below the middle row mark the current item. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Two thin lines are all that mark the middle row here, while android-wheel paints a
        // centre-item drawable and fading shadows at the top and bottom.
        super.dispatchDraw(canvas);
        if (itemHeight > 0) {
            float top = (getPaddingTop() + getHeight() - getPaddingBottom() - itemHeight) / 2f;
            canvas.drawLine(0, top, getWidth(), top, centerPaint);
            canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, centerPaint);
        }
    }
}
