// Replaces an outside library (com.bossturban.webviewmarker); a small stand-in written from this app's callers.
package com.bossturban.webviewmarker;

import android.webkit.JavascriptInterface;

/**
 * The page side of text selection: added to the page as a JavaScript object, whose methods the
 * selection script injected by {@link TextSelectionSupport} calls. Each call goes to the listener.
 */
public class TextSelectionController {

	private TextSelectionControlListener mListener;

	/**
	 * @param listener may be null; {@link TextSelectionSupport#support} sets it later
	 */
	public TextSelectionController(TextSelectionControlListener listener) {
		mListener = listener;
	}

	public void setListener(TextSelectionControlListener listener) {
		mListener = listener;
	}

	@JavascriptInterface
	public void startSelectionMode() {
		if (mListener != null) mListener.startSelectionMode();
	}

	@JavascriptInterface
	public void endSelectionMode() {
		if (mListener != null) mListener.endSelectionMode();
	}

	@JavascriptInterface
	public void selectionChanged(String range, String text, String handleBounds, boolean isReallyEnded) {
		if (mListener != null) mListener.selectionChanged(range, text, handleBounds, isReallyEnded);
	}

	@JavascriptInterface
	public void setContentWidth(float contentWidth) {
		if (mListener != null) mListener.setContentWidth(contentWidth);
	}

	@JavascriptInterface
	public void jsError(String error) {
		if (mListener != null) mListener.jsError(error);
	}

	@JavascriptInterface
	public void jsLog(String message) {
		if (mListener != null) mListener.jsLog(message);
	}
}
