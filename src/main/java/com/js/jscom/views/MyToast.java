/*
 * Shows a short animated tip panel in the bottom-right corner of the main activity, holding a text
 * and a view supplied by the caller, and hides it when the animation ends. The panel is kept in a
 * static field and reused while the main activity instance stays the same. Calls less than 100 ms
 * apart are dropped.
 */
package com.js.jscom.views;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.js.jscom.App;
import com.js.jscom.MainActivity;
import com.js.jscom.R;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MyToast {
	private static LinearLayout toastLayout;
	private static long LastShowTime;


	public static void show(String tipText,View imageView) {
		// 判断间距,防止重复
		long offTime = System.currentTimeMillis() - LastShowTime;
		if (offTime < 100) return;
		LastShowTime = System.currentTimeMillis();
		
		// A panel built for an earlier main activity is left behind and a new one is built.
		if (toastLayout == null || toastLayout.getContext() != MainActivity.getInstance()) {
			toastLayout = (LinearLayout) View.inflate(MainActivity.getInstance(), R.layout.toast_layout, null);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
			params.bottomMargin = (int) App.convertDpi(165);
			MainActivity.getInstance().addContentView(toastLayout, params);
		} else {
			// Removes the view at index 2, where the previous call's image sits if the layout has
			// two children of its own, before the new image is added.
			if (toastLayout.getChildCount() > 2)
				toastLayout.removeViewAt(2);
			toastLayout.setVisibility(View.VISIBLE);
		}
		TextView tv = (TextView) toastLayout.findViewById(android.R.id.text1);
		tv.setText(tipText);
		// The supplied view is added 160 dp wide and must not already belong to another parent.
		toastLayout.addView(imageView, new LinearLayout.LayoutParams((int) App.convertDpi(160), WRAP_CONTENT));

		// 加载动画，结束后隐藏
		Animation animation = AnimationUtils.loadAnimation(MainActivity.getInstance(), R.anim.toast);
		toastLayout.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The panel is hidden rather than removed, so the next call can reuse it.
				toastLayout.setVisibility(View.GONE);
				
			}
		});

	}

}
