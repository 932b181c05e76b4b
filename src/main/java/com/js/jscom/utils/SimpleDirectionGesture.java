package com.js.jscom.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a fling on the view by its direction: 0 up, 1 right, 2 down, 3 left. Touches that are
 * no fling are left to the view, so its click still works.
 */
public abstract class SimpleDirectionGesture implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public SimpleDirectionGesture(View view) {
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The stronger axis decides the direction; a tie counts as vertical.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    // Positive velocity points right on x and down on y.
                    SimpleDirectionGesture.this.onFling(velocityX > 0 ? 1 : 3);
                } else {
                    SimpleDirectionGesture.this.onFling(velocityY > 0 ? 2 : 0);
                }
                // True marks the fling as handled, so onTouch reports it as consumed.
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector has to see every event from ACTION_DOWN on, or it cannot detect a fling.
        return gestureDetector.onTouchEvent(event);
    }

    public abstract void onFling(int direction);
}
