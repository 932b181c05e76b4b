/*
 * Provides an overlay tinted with shadow_overlay that starts hidden and is shown or hidden through
 * 300 ms alpha fades. fadeIn makes the view visible and then fades it from transparent to opaque.
 * fadeOut runs the reverse fade, and the listener attached in init sets the view GONE only when
 * that fade ends. All three constructors share the same init.
 */
package com.js.jscom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.core.content.ContextCompat;

import com.js.jscom.R;

public class ShadowView extends View {
    Animation fadeInAnim;
    Animation fadeOutAnim;

    public ShadowView(Context context) {
        super(context);
        init();
    }

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.shadow_overlay));
        fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnim.setDuration(300);
        fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnim.setDuration(300);

        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding happens only after the fade has finished; setting GONE any earlier would
                // cut the fade-out short.
                setVisibility(View.GONE);
            }

        });


        // The overlay starts hidden, so it appears only after a call to fadeIn.
        setVisibility(View.GONE);
    }

    public void fadeIn() {
        // A GONE view is not drawn, so the view must be made visible before the fade-in starts, or
        // the animation would not be seen.
        setVisibility(View.VISIBLE);
        startAnimation(fadeInAnim);

    }

    public void fadeOut() {
        // The view keeps its current visibility during the fade; only the listener set up in init
        // hides it at the end.
        startAnimation(fadeOutAnim);
    }
}
