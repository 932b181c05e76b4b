// Replaces an outside library (com.blahti.drag); a small stand-in written from this app's callers.
package com.blahti.drag;

import android.view.WindowManager;

/**
 * Told when a drag starts, moves and ends.
 */
public interface DragListener {

	void onDragStart(DragSource source, Object info, DragController.DragBehavior behavior);

	void onDragEnd();

	/**
	 * @param lp x and y hold the point being dragged, in the dragged view's pixels
	 */
	void onDraging(WindowManager.LayoutParams lp);
}
