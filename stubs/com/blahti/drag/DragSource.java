// Replaces an outside library (com.blahti.drag); a small stand-in written from this app's callers.
package com.blahti.drag;

/**
 * Something whose content the user drags; handed to {@link DragListener#onDragStart}.
 */
public interface DragSource {
}
