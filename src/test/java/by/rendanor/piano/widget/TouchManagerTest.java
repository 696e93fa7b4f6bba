/*
 * Checks that TouchManager keeps touch points by pointer id and reports moves only past a
 * threshold. event() builds multi-pointer MotionEvents with explicit ids and coordinates and is
 * shared with PlayTest; touch() feeds one to onTouch and returns its result.
 */
package by.rendanor.piano.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchManagerTest
{
	private final TouchManager touchManager = new TouchManager();

	/** An event with one point a pointer, ids given first; index is the action's pointer. */
	public static MotionEvent event(int action, int index, int[] ids, float... xy)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		// The pointer index is packed into the action with ACTION_POINTER_INDEX_SHIFT: for
		// ACTION_POINTER_DOWN and index 1 that is 5 | 1 << 8 = 261. Times, meta and button state,
		// device, edge flags, source and flags are 0, and both precisions are 1.
		return MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private boolean touch(int action, int index, int[] ids, float... xy)
	{
		return touchManager.onTouch(event(action, index, ids, xy));
	}

	@Test
	public void pointersAreKeptByIdFromDownToUp()
	{
		// Ids 3 and 5 differ from the indices 0 and 1, so the checks show that points are kept by
		// id.
		assertTrue(touch(MotionEvent.ACTION_DOWN, 0, new int[] { 3 }, 10, 20));
		assertTrue(touch(MotionEvent.ACTION_POINTER_DOWN, 1, new int[] { 3, 5 }, 10, 20, 30, 40));
		assertEquals(2, touchManager.getPoints().size());
		// The first finger lifts: the second keeps its point.
		assertTrue(touch(MotionEvent.ACTION_POINTER_UP, 0, new int[] { 3, 5 }, 10, 20, 30, 40));
		assertEquals(1, touchManager.getPoints().size());
		PointF left = touchManager.getPoints().iterator().next();
		assertEquals(30f, left.x, 0f);
		assertEquals(40f, left.y, 0f);
		// ACTION_UP of the last finger leaves no points.
		assertTrue(touch(MotionEvent.ACTION_UP, 0, new int[] { 5 }, 30, 40));
		assertTrue(touchManager.getPoints().isEmpty());
	}

	@Test
	public void movesReportOnlyFromOneUnitOnEitherAxis()
	{
		touch(MotionEvent.ACTION_DOWN, 0, new int[] { 0 }, 10, 20);
		// A move of 0.5 on both axes is under one unit, so onTouch returns false.
		assertFalse(touch(MotionEvent.ACTION_MOVE, 0, new int[] { 0 }, 10.5f, 20.5f));
		// The point still follows the small move, so the next one counts from 10.5.
		assertFalse(touch(MotionEvent.ACTION_MOVE, 0, new int[] { 0 }, 11.2f, 20.5f));
		// From 10.5, 20.5 the x change is 0.7 and the y change exactly 1.0, which counts: one unit
		// on either axis is enough.
		assertTrue(touch(MotionEvent.ACTION_MOVE, 0, new int[] { 0 }, 11.2f, 21.5f));
		assertEquals(21.5f, touchManager.getPoints().iterator().next().y, 0f);
	}
}
