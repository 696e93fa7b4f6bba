/*
 * Starts MainActivity through Robolectric and checks the initial contents of the sound and layout
 * choosers, and that the options menu is created.
 */
package by.rendanor.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest
{
	@Test
	public void startShowsChoosersAndMenu()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		Spinner instruments = (Spinner)activity.findViewById(R.id.instruments);
		Spinner pianoType = (Spinner)activity.findViewById(R.id.pianoType);
		// Five sounds with the grand piano in third place; seventeen layouts with [1][2] selected
		// at start.
		assertEquals(5, instruments.getCount());
		assertEquals("Piano (grand)", instruments.getItemAtPosition(2));
		assertEquals(17, pianoType.getCount());
		assertEquals("[1][2]", pianoType.getSelectedItem());
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}
}
