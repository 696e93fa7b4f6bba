/*
 * Builds Piano layouts at a fixed size of 2100 by 600 pixels from the app's resources and checks,
 * through isInside, the note each key index carries and where the keys lie. Type 0 places three
 * cells side by side; types 16 and 7 show stacked cells and a four-cell arrangement.
 */
package by.rendanor.piano.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PianoTest
{
	private static Piano piano(int type)
	{
		return new Piano(RuntimeEnvironment.getApplication().getResources(), 2100, 600, type);
	}

	@Test
	public void threeCellsAcrossHoldEachNoteOnceInOneRow()
	{
		Piano piano = piano(0);
		assertEquals(36, piano.getKeyCount());
		boolean[] seen = new boolean[36];
		// Marks each key's note; with 36 keys and 36 notes, every note from 0 to 35 must turn up
		// exactly once.
		for (int i = 0; i < 36; i++) seen[piano.getKey(i).note] = true;
		for (int i = 0; i < 36; i++) assertTrue(seen[i]);
		// Whites come first in each cell, C to B, then the blacks.
		assertEquals(0, piano.getKey(0).note);
		assertEquals(7, piano.getKey(7).note);
		assertEquals(12, piano.getKey(12).note);
		// Keys stand at the bottom, a hundred pixels wide: the first C and the last B.
		assertTrue(piano.getKey(0).isInside(50, 599));
		// 21 white keys across 2100 px are 100 px each, so key 30, the seventh white key of the
		// third cell, is centred at 2050.
		assertTrue(piano.getKey(30).isInside(2050, 599));
		assertFalse(piano.getKey(0).isInside(50, 10));
	}

	@Test
	public void cellsDownTakeARowEachInTheirOctaveOrder()
	{
		Piano piano = piano(16);
		assertEquals(36, piano.getKeyCount());
		assertEquals(24, piano.getKey(0).note);
		assertEquals(12, piano.getKey(12).note);
		assertEquals(0, piano.getKey(24).note);
		// Three rows share 600 px at 200 each, so y 199 lies in the first row and 201 does not.
		assertTrue(piano.getKey(0).isInside(50, 199));
		assertFalse(piano.getKey(0).isInside(50, 201));
		assertTrue(piano.getKey(12).isInside(50, 399));
		assertTrue(piano.getKey(24).isInside(50, 599));

		piano = piano(7);
		// Four cells of 12 keys; keys 12 and 24 both carry note 12, so one note can appear in more
		// than one cell.
		assertEquals(48, piano.getKeyCount());
		assertEquals(12, piano.getKey(12).note);
		assertEquals(12, piano.getKey(24).note);
		// x 1075 lies 25 px right of the middle and y 299 just above it, so the third cell's first
		// key reaches the upper right quarter.
		assertTrue(piano.getKey(24).isInside(1075, 299));
	}
}
