// Replaces an outside library (com.blahti.drag); a small stand-in written from this app's callers.
package com.blahti.drag;

public class DragController {

	/**
	 * What a drag does with what it drags.
	 */
	public enum DragBehavior {
		/** The dragged thing moves with the finger. */
		MOVE
	}
}
