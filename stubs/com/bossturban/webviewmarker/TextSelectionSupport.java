// Replaces an outside library (com.bossturban.webviewmarker); a small stand-in written from this app's callers.
package com.bossturban.webviewmarker;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.blahti.drag.DragController;
import com.blahti.drag.DragListener;
import com.blahti.drag.DragSource;

/**
 * Text selection in a WebView's page. A script injected into the page selects the word under the
 * long-press, moves an end of the selection where the finger drags it, and reports back through
 * the page's "local_obj" object, a {@link TextSelectionController}.
 */
public class TextSelectionSupport implements TextSelectionControlListener, View.OnTouchListener,
		View.OnLongClickListener, DragSource {

	public interface SelectionListener {
		void startSelection();

		void selectionChanged(String text);

		void endSelection();
	}

	private static final String TAG = "TextSelectionSupport";

	/** Installs window.__tss once per page; coordinates are page CSS pixels from the document's top left. */
	private static final String SCRIPT = "if(!window.__tss)window.__tss=(function(){"
			+ "var o=window.local_obj,s=getSelection();"
			+ "function path(n){var p=[];for(;n&&n!=document.body;n=n.parentNode){var i=0;for(var c=n;c=c.previousSibling;)i++;p.unshift(i);}return p.join('.');}"
			+ "function node(p){var n=document.body;if(p)p.split('.').forEach(function(i){n=n&&n.childNodes[i];});return n;}"
			+ "function caret(x,y){return document.caretRangeFromPoint(x-scrollX,y-scrollY);}"
			+ "function report(e){if(!s.rangeCount){o.endSelectionMode();return;}"
			+ "var r=s.getRangeAt(0),c=r.getClientRects(),a=c[0]||r.getBoundingClientRect(),b=c[c.length-1]||a;"
			+ "o.setContentWidth(window.visualViewport?visualViewport.width:innerWidth);"
			+ "o.selectionChanged(path(s.anchorNode)+':'+s.anchorOffset+'|'+path(s.focusNode)+':'+s.focusOffset,s.toString(),"
			+ "[a.left+scrollX,a.bottom+scrollY,b.right+scrollX,b.bottom+scrollY].join(),e);}"
			+ "function run(f){return function(){try{f.apply(null,arguments);}catch(x){o.jsError(String(x));}};}"
			+ "return{"
			+ "start:run(function(x,y){var c=caret(x,y);if(!c){o.jsLog('no text at '+x+','+y);return;}"
			+ "s.removeAllRanges();s.addRange(c);s.modify('move','backward','word');s.modify('extend','forward','word');"
			+ "o.startSelectionMode();report(true);}),"
			+ "drag:run(function(a,x,y,e){var c=caret(x,y),r;if(c&&s.rangeCount){r=s.getRangeAt(0);"
			+ "if(a)s.setBaseAndExtent(r.endContainer,r.endOffset,c.startContainer,c.startOffset);"
			+ "else s.setBaseAndExtent(r.startContainer,r.startOffset,c.startContainer,c.startOffset);}report(e);}),"
			+ "restore:run(function(g){var p=g.split(/[:|]/);s.setBaseAndExtent(node(p[0]),+p[1],node(p[2]),+p[3]);report(true);}),"
			+ "end:run(function(){s.removeAllRanges();})"
			+ "};})();";

	private final Activity mActivity;
	private final WebView mWebView;
	/** How near an end of the selection a touch must land to drag it, in view pixels. */
	private final float mTouchRadius;
	private final WindowManager.LayoutParams mDragParams = new WindowManager.LayoutParams();
	private SelectionListener mSelectionListener;
	private DragListener mDragListener;
	private boolean mInSelectionMode;
	private String mSelectedText;
	private String mRange;
	/** start x, start y, end x, end y of the selection, as the page last reported them */
	private float[] mHandles;
	/** view pixels per page CSS pixel */
	private float mScale;
	private float mDownX;
	private float mDownY;
	private boolean mDragging;
	private boolean mDragStart;

	private TextSelectionSupport(Activity activity, WebView webView) {
		mActivity = activity;
		mWebView = webView;
		mTouchRadius = 24 * activity.getResources().getDisplayMetrics().density;
		mScale = webView.getScale();
	}

	public static TextSelectionSupport support(Activity activity, WebView webView, TextSelectionController controller) {
		TextSelectionSupport support = new TextSelectionSupport(activity, webView);
		controller.setListener(support);
		webView.setOnTouchListener(support);
		return support;
	}

	public void setSelectionListener(SelectionListener listener) {
		mSelectionListener = listener;
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	public boolean isInSelectionMode() {
		return mInSelectionMode;
	}

	public String getSelectedText() {
		return mSelectedText;
	}

	/**
	 * Puts back in the page the selection it last reported, should something else have changed it.
	 */
	public void updateSelection() {
		if (mRange != null) eval("__tss.restore('" + mRange + "')");
	}

	public void onScaleChanged(float oldScale, float newScale) {
		mScale = newScale;
	}

	/**
	 * Selects the word under the last touch-down.
	 */
	@Override
	public boolean onLongClick(View v) {
		eval("__tss.start(" + pageX(mDownX) + "," + pageY(mDownY) + ")");
		return true;
	}

	/**
	 * In selection mode a touch that lands on an end of the selection drags that end.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mDragging = mInSelectionMode && mHandles != null && startDrag(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragging) dragTo(x, y, false);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				dragTo(x, y, true);
				mDragging = false;
				if (mDragListener != null) mDragListener.onDragEnd();
				return true;
			}
			break;
		}
		return mDragging;
	}

	private boolean startDrag(float x, float y) {
		float toStart = distance(x, y, 0), toEnd = distance(x, y, 2);
		if (Math.min(toStart, toEnd) > mTouchRadius) return false;
		mDragStart = toStart < toEnd;
		if (mDragListener != null) mDragListener.onDragStart(this, mDragStart ? "start" : "end", DragController.DragBehavior.MOVE);
		return true;
	}

	private float distance(float x, float y, int i) {
		return (float) Math.hypot(x - (mHandles[i] * mScale - mWebView.getScrollX()), y - (mHandles[i + 1] * mScale - mWebView.getScrollY()));
	}

	private void dragTo(float x, float y, boolean ended) {
		eval("__tss.drag(" + mDragStart + "," + pageX(x) + "," + pageY(y) + "," + ended + ")");
		mDragParams.x = (int) x;
		mDragParams.y = (int) y;
		if (mDragListener != null) mDragListener.onDraging(mDragParams);
	}

	private float pageX(float x) {
		return (x + mWebView.getScrollX()) / mScale;
	}

	private float pageY(float y) {
		return (y + mWebView.getScrollY()) / mScale;
	}

	private void eval(String js) {
		mWebView.evaluateJavascript(SCRIPT + js, null);
	}

	public void endSelectionMode() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!mInSelectionMode) return;
				mInSelectionMode = false;
				mSelectedText = null;
				mRange = null;
				mHandles = null;
				eval("__tss.end()");
				if (mSelectionListener != null) mSelectionListener.endSelection();
			}
		});
	}

	// The page's reports, from the JavaScript bridge thread.

	@Override
	public void startSelectionMode() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mInSelectionMode) return;
				mInSelectionMode = true;
				if (mSelectionListener != null) mSelectionListener.startSelection();
			}
		});
	}

	@Override
	public void selectionChanged(final String range, final String text, final String handleBounds, final boolean isReallyEnded) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!mInSelectionMode) return;
				mRange = range;
				mSelectedText = text;
				try {
					String[] b = handleBounds.split(",");
					mHandles = new float[] { Float.parseFloat(b[0]), Float.parseFloat(b[1]), Float.parseFloat(b[2]), Float.parseFloat(b[3]) };
				} catch (RuntimeException e) {
					mHandles = null;
					Log.e(TAG, "bad handle bounds: " + handleBounds);
				}
				if (isReallyEnded && mSelectionListener != null) mSelectionListener.selectionChanged(text);
			}
		});
	}

	@Override
	public void setContentWidth(final float contentWidth) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (contentWidth > 0 && mWebView.getWidth() > 0) mScale = mWebView.getWidth() / contentWidth;
			}
		});
	}

	@Override
	public void jsError(String error) {
		Log.e(TAG, error);
	}

	@Override
	public void jsLog(String message) {
		Log.d(TAG, message);
	}
}
