/*
 * Keeps the current position of each active touch pointer, keyed by pointer id, and onTouch
 * reports whether a redraw is needed. Down events add the pointer at the action index, up events
 * remove it, cancel clears all, and moves update the stored points in place. getPoints returns the
 * map's live value view, so callers see later changes.
 */
package by.rendanor.piano.widget;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import java.util.Collection;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class TouchManager {

	private static final float MIN_SPEED = 1.0f; // point movement 1.0 or more from last touch point is different
	private HashMap<Integer, PointF> touchPoints = new HashMap<Integer, PointF>();

	public boolean onTouch(MotionEvent event) {
		boolean update = false;
		switch (MotionEventCompat.getActionMasked(event)) {
		case MotionEvent.ACTION_MOVE:
			update = captureMove(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEventCompat.ACTION_POINTER_UP:
			update = captureUp(event);
			break;
		case MotionEvent.ACTION_DOWN:
		case MotionEventCompat.ACTION_POINTER_DOWN:
			update = captureDown(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			touchPoints.clear();
			update = true;
			break;
		}
		return update;
	}

	/**
	 * Only the pointer that caused the event is added; a repeated id overwrites its old point.
	 */
	private boolean captureDown(MotionEvent event) {
		int i = MotionEventCompat.getActionIndex(event);
		int pointerId = MotionEventCompat.getPointerId(event, i);
		touchPoints.put(pointerId, new PointF(
			MotionEventCompat.getX(event, i), 
			MotionEventCompat.getY(event, i)
		));
		return true;
	}

	private boolean captureUp(MotionEvent event) {
		int i = MotionEventCompat.getActionIndex(event);
		int pointerId = MotionEventCompat.getPointerId(event, i);
		touchPoints.remove(pointerId);
		return true;
	}

	/**
	 * Updates each tracked pointer's point and returns true only if at least one moved by
	 * MIN_SPEED or more on either axis; for example, (10, 10) to (10.5, 11.2) counts. A pointer
	 * with no stored point yields null, and the exception this causes is caught, so that pointer
	 * is skipped.
	 */
	private boolean captureMove(MotionEvent event) {
		int pointerCount = MotionEventCompat.getPointerCount(event);
		boolean upd = false;
		for (int i = 0; i < pointerCount; i++) {
			int pointerId = MotionEventCompat.getPointerId(event, i);
			try {
				PointF p = touchPoints.get(pointerId);
				float newX = MotionEventCompat.getX(event, i);
				float newY = MotionEventCompat.getY(event, i);
				if (Math.abs(p.x - newX) >= MIN_SPEED || Math.abs(p.y - newY) >= MIN_SPEED) {
					upd = true;
				}
				p.set(newX, newY);
			} catch (Exception ex) {
				// ignore
			}
		}
		return upd;
	}

	public Collection<PointF> getPoints() {
		return touchPoints.values();
	}
}
