/*
 * Wraps a ViewPager2 whose own touch input is turned off, and turns pages by fake-dragging it with
 * touches this frame intercepts. A move that is clearly horizontal is intercepted unless the
 * optional DragGate reports that the child can still scroll that way. If the gate forbids paging
 * in that direction, the gesture is taken away from the child but does not page. Each down event
 * resets the per-gesture state (down point, last x, flags, velocity tracker), and up or cancel
 * clears it again.
 */
package com.js.jscom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

public class WebViewPager2 extends FrameLayout {
    private float downX, downY;
    /**
     * This is the platform's scaled touch slop in pixels; interception needs twice this distance
     * horizontally.
     */
    private int touchSlop;
    private ViewPager2 viewPager;
    /**
     * isDragging means this frame has claimed the gesture for paging. isFakeDragging means
     * beginFakeDrag has been called and endFakeDrag has not run yet.
     */
    private boolean isDragging, isFakeDragging;
    private float lastX;
    private VelocityTracker velocityTracker;
    private DragGate dragGate;

    public WebViewPager2(@NonNull Context context) {
        super(context);
        init(context);
    }

    public WebViewPager2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        viewPager = new ViewPager2(context);
        viewPager.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 初始化ViewPager2的设置...
        viewPager.setUserInputEnabled(false);
        // With the pager's user input turned off, it moves only through the fakeDragBy calls made
        // in onTouchEvent.
        addView(viewPager);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down event is never intercepted, so children always see the start of a gesture;
        // interception can only happen on a later move.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastX = ev.getX();
                isDragging = false;
                isFakeDragging = false;
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                float diffX = ev.getX() - downX;
                float diffY = ev.getY() - downY;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }
                // A move is intercepted only if it is over twice the slop horizontally and over
                // 1.5 times the vertical distance. With a slop of 8 px, a move of 20 across and 10
                // down passes (20 > 16 and 20 > 15), but 20 across and 14 down fails (21 would be
                // needed).
                if (!isDragging && Math.abs(diffX) > touchSlop * 2 && Math.abs(diffX) > Math.abs(diffY) * 1.5f) {
                    // A finger moving right (diffX > 0) asks the child about scrolling at -1,
                    // toward the left. If the child can still scroll, false is returned and the
                    // child keeps the gesture.
                    if (dragGate != null && dragGate.canScrollHorizontally(diffX > 0 ? -1 : 1)) {
                        return false;
                    }

                    // Intercepting without setting isDragging consumes the gesture so the child
                    // stops getting it, and onTouchEvent then does not page.
                    if (diffX > 0 && dragGate != null && !dragGate.canDragToLastPage()) {
                        return true;
                    }

                    // A finger moving left means the next page, which the gate can refuse in the
                    // same way.
                    if (diffX < 0 && dragGate != null && !dragGate.canDragToNextPage()) {
                        return true;
                    }
                    // Once set, this flag skips the checks above for the rest of the gesture.
                    isDragging = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // This clears state for gestures that were never intercepted; intercepted gestures
                // are cleared in onTouchEvent.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                isDragging = false;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A gesture the drag gate refused was intercepted without isDragging; it is
                // consumed here without paging.
                if (!isDragging) return true;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                // The move that triggers interception is not delivered here, so the first drag
                // covers the whole distance from the down point, and later drags use the step from
                // lastX. Example: down at x=100, intercepted at 70, next move at 65 drags by -35,
                // then a move at 60 drags by -5.
                if (!isFakeDragging) {
                    viewPager.beginFakeDrag();
                    isFakeDragging = true;
                    viewPager.fakeDragBy(event.getX() - downX);
                } else {
                    viewPager.fakeDragBy(event.getX() - lastX);
                }
                lastX = event.getX();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // endFakeDrag is called only when beginFakeDrag ran, and it lets the pager settle
                // on a page.
                if (isFakeDragging) {
                    viewPager.endFakeDrag();
                    isFakeDragging = false;
                }
                isDragging = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        // Returning true for every action, including a down event that no child took, keeps the
        // rest of the gesture coming to this view.
        return true;
    }

    public ViewPager2 getViewPager() {
        return viewPager;
    }

    /**
     * The gate is consulted only when a move passes the horizontal thresholds; with no gate set,
     * every such move pages.
     */
    public interface DragGate {
        boolean canDragToNextPage();

        boolean canDragToLastPage();

        /**
         * @param direction -1向左滑，1向右
         */
        boolean canScrollHorizontally(int direction);
    }

    public void setDragGate(DragGate dragGate) {
        this.dragGate = dragGate;
    }
}
