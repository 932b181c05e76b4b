// Replaces an outside library (com.bossturban.webviewmarker); a small stand-in written from this app's callers.
package com.bossturban.webviewmarker;

/**
 * Gets what the page's selection script reports through {@link TextSelectionController}.
 * Calls come on the WebView's JavaScript bridge thread.
 */
public interface TextSelectionControlListener {

	void startSelectionMode();

	void endSelectionMode();

	/**
	 * @param range the selection as "anchorPath:offset|focusPath:offset", paths being child
	 *            indexes from the page's body joined by '.'
	 * @param text the selected text
	 * @param handleBounds "startX,startY,endX,endY": the bottom of the selection's two ends, in
	 *            page CSS pixels from the document's top left
	 * @param isReallyEnded false while a drag of one end goes on
	 */
	void selectionChanged(String range, String text, String handleBounds, boolean isReallyEnded);

	/**
	 * @param contentWidth width of the page shown in the WebView, in CSS pixels
	 */
	void setContentWidth(float contentWidth);

	void jsError(String error);

	void jsLog(String message);
}
