/*
 * Drives MainActivity through Robolectric with two shadows: every SurfaceView holder draws into
 * one shared bitmap, and every AudioTrack short write is copied into a per-track list instead of
 * being passed on. start() builds the activity, measures the surface, sizes the bitmap and reports
 * the surface size, and then settle() waits until no thread nested in AudioTrackSoundPlayer is
 * alive. Tests dispatch multi-finger touches in surface coordinates through touch() and read key
 * colours with pixel() and runs(). They identify which sound played by matching recorded writes
 * against MP3 frames decoded with JLayer. Static shadow state is reset in start() because it
 * outlives each test.
 */
package by.rendanor.piano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Spinner;

import by.rendanor.piano.graphics.SurfaceWidget;
import by.rendanor.piano.piano.AudioTrackSoundPlayer;
import by.rendanor.piano.widget.TouchManagerTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays MainActivity as a person would: the surface reports its size, fingers touch the keys, the
 * choosers change sound and layout. The keyboard is drawn into a bitmap and each AudioTrack's PCM
 * is kept.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { PlayTest.PcmAudioTrack.class, PlayTest.BitmapSurfaceView.class })
public class PlayTest
{
	// Exact ARGB pixels the assertions compare against: white and black keys up and pressed, and
	// the background above the keys; changing the drawn colours means changing these.
	private static final int WHITE_UP = 0xFFF4F4F4, WHITE_DOWN = 0xFF9CC8FF, BLACK_UP = 0xFF202020, BLACK_DOWN = 0xFFC03030, BGR = 0xFF5A3A1A;

	// Replaces native_write_short so each write is copied and kept under its AudioTrack instance,
	// in first-write order; returning size makes the caller see the whole write as accepted.
	@Implements(AudioTrack.class)
	public static class PcmAudioTrack extends ShadowAudioTrack
	{
		/**
		 * Shared between player threads and the test thread, so every access here and in the tests
		 * goes through this map's monitor, which is also the monitor hold waits on.
		 */
		static final Map<AudioTrack, List<short[]>> writes = Collections.synchronizedMap(new LinkedHashMap<AudioTrack, List<short[]>>());
		/**
		 * While true, writers block before recording anything; a test releases them by clearing it
		 * and calling notifyAll while holding writes, or the waiting threads would not wake.
		 */
		static boolean hold;
		@RealObject AudioTrack track;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) throws InterruptedException
		{
			synchronized (writes)
			{
				while (hold) writes.wait();
				if (!writes.containsKey(track)) writes.put(track, new ArrayList<short[]>());
				// Copies only the written range, so later changes to the caller's array cannot
				// alter what was recorded.
				writes.get(track).add(Arrays.copyOfRange(data, offset, offset + size));
			}
			return size;
		}
	}

	// Gives each SurfaceView a holder whose surface reports itself valid and whose lockCanvas
	// draws straight into the static bitmap, so whatever the app renders can be read back pixel by
	// pixel.
	@Implements(SurfaceView.class)
	public static class BitmapSurfaceView extends ShadowSurfaceView
	{
		/**
		 * Set by start() before the first surface change is emitted, so the first drawing already
		 * has its target; one bitmap serves every surface.
		 */
		static Bitmap bitmap;
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder()
		{
			@Override
			public Surface getSurface()
			{
				// A new Surface on each call, with isValid overridden so code that checks validity
				// before drawing goes ahead.
				return new Surface() { @Override public boolean isValid() { return true; } };
			}

			@Override
			public Canvas lockCanvas()
			{
				return new Canvas(bitmap);
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder()
		{
			return holder;
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowSurfaceView.FakeSurfaceHolder holder;
	private int width, height, top;

	@Before
	public void start() throws Exception
	{
		// The shadows' fields are static and survive from the previous test, so recordings and any
		// left-over hold are cleared first.
		PcmAudioTrack.writes.clear();
		PcmAudioTrack.hold = false;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		SurfaceWidget surface = (SurfaceWidget)activity.findViewById(R.id.surface);
		// The laid-out size becomes the bitmap size and the reference for every coordinate the
		// tests use.
		width = surface.getWidth();
		height = surface.getHeight();
		int[] location = new int[2];
		surface.getLocationInWindow(location);
		// Vertical offset of the surface in the window; touch() adds it because events are
		// dispatched to the whole activity.
		top = location[1];
		BitmapSurfaceView.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		holder = (ShadowSurfaceView.FakeSurfaceHolder)surface.getHolder();
		// Reporting the size makes the app draw; settle() then waits for the player's threads, so
		// each test starts with none alive.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
		settle();
	}

	@Test
	public void keyboardIsDrawnOverBackgroundAndKeptAfterPause()
	{
		// Type [1][2]: fourteen white keys across, their tops at half the height at most.
		assertEquals(BGR, pixel(width / 28, height / 5));
		// width / 28 is the middle of the first of 14 white keys and height - 3 is near the bottom
		// edge; width / 2 + width / 28 is the middle of the eighth, the first key of the second
		// cell.
		assertEquals(WHITE_UP, pixel(width / 28, height - 3));
		assertEquals(WHITE_UP, pixel(width / 2 + width / 28, height - 3));
		// width / 14 is the border between the first two white keys; at 60% of the height the
		// first black key covers it.
		assertEquals(BLACK_UP, pixel(width / 14, height * 6 / 10));

		controller.pause();
		// Erasing to green first means a white pixel afterwards can only come from a new draw,
		// here made while paused and for a new reported height.
		BitmapSurfaceView.bitmap.eraseColor(Color.GREEN);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height / 2);
		assertEquals(WHITE_UP, pixel(width / 28, height - 3));

		// Erased again, so the check after resume proves that resume itself redraws.
		BitmapSurfaceView.bitmap.eraseColor(Color.GREEN);
		controller.resume();
		assertEquals(WHITE_UP, pixel(width / 28, height - 3));
	}

	@Test
	public void fingersPlayTheirOwnNotesAndLiftStopsOnlyItsOwn() throws Exception
	{
		// Blocks every writer before it records, so both presses and the lift all reach the player
		// before any PCM is recorded.
		PcmAudioTrack.hold = true;
		touch(MotionEvent.ACTION_DOWN, 0, width / 28, height - 3);
		// Finger 0 stays on the first white key while finger 1 presses the first white key of the
		// second cell; ids 0 and 1 follow the argument order.
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, width / 28, height - 3, width / 2 + width / 28, height - 3);
		assertEquals(WHITE_DOWN, pixel(width / 28, height - 3));
		assertEquals(WHITE_DOWN, pixel(width / 2 + width / 28, height - 3));
		// Lifts pointer index 0 only; the event still carries both pointers, as real pointer-up
		// events do.
		touch(MotionEvent.ACTION_POINTER_UP, 0, width / 28, height - 3, width / 2 + width / 28, height - 3);
		assertEquals(WHITE_UP, pixel(width / 28, height - 3));
		// Hold is cleared and writers woken under the map's monitor, matching the wait in
		// native_write_short.
		synchronized (PcmAudioTrack.writes)
		{
			PcmAudioTrack.hold = false;
			PcmAudioTrack.writes.notifyAll();
		}
		settle();

		assertEquals(2, PcmAudioTrack.writes.size());
		// The lifted note: five frames at least, then the fade writes the next frame four times.
		List<short[]> lifted = played("piano_base/a1.mp3");
		// 9 = 5 matched frames + 4 fade writes, so indices 5 to 8 must all equal index 5.
		assertEquals(9, lifted.size());
		for (int i = 6; i < 9; i++) assertArrayEquals(lifted.get(5), lifted.get(i));
		// The held note plays to its end.
		assertEquals(decode("piano_base/b1.mp3").size(), played("piano_base/b1.mp3").size());
	}

	@Test
	public void cancelledGestureReleasesEveryKey()
	{
		touch(MotionEvent.ACTION_DOWN, 0, width / 28, height - 3);
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, width / 28, height - 3, width / 2 + width / 28, height - 3);
		// ACTION_CANCEL carries both pointers; both keys must return to the up colour although
		// neither finger was lifted.
		touch(MotionEvent.ACTION_CANCEL, 0, width / 28, height - 3, width / 2 + width / 28, height - 3);
		assertEquals(WHITE_UP, pixel(width / 28, height - 3));
		assertEquals(WHITE_UP, pixel(width / 2 + width / 28, height - 3));
	}

	@Test
	public void blackKeyWinsOverWhiteAndEachFingerPressesOneKeyAtMost() throws Exception
	{
		// One finger where C# lies over C, another above the keys.
		touch(MotionEvent.ACTION_DOWN, 0, width / 14, height * 6 / 10);
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, width / 14, height * 6 / 10, width / 28, height / 5);
		// The overlap point shows a pressed black key while the first white key stays up, so the
		// white key under it was not pressed as well.
		assertEquals(BLACK_DOWN, pixel(width / 14, height * 6 / 10));
		assertEquals(WHITE_UP, pixel(width / 28, height - 3));
		settle();
		// One track only: the finger above the keyboard at height / 5 played nothing.
		assertEquals(1, PcmAudioTrack.writes.size());
		played("piano_base/a8.mp3");
	}

	@Test
	public void soundChooserLoadsAndPlaysTheChosenSound() throws Exception
	{
		View progress = activity.findViewById(R.id.progress);
		((Spinner)activity.findViewById(R.id.instruments)).setSelection(2);
		// Progress shows and hides through main-looper tasks while loading runs on another thread,
		// so tasks run one at a time with short sleeps to catch the visible state before a later
		// task hides it; the limit is about 4 s of sleeping.
		for (int i = 0; i < 2000 && progress.getVisibility() != View.VISIBLE; i++)
		{
			if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(2);
		}
		assertEquals(View.VISIBLE, progress.getVisibility());
		settle();
		// Once the loading thread has ended and the looper is idle, the progress view must be
		// gone.
		assertEquals(View.GONE, progress.getVisibility());

		touch(MotionEvent.ACTION_DOWN, 0, width / 28, height - 3);
		settle();
		// The whole grand-piano note is written: its frame count equals that of the decoded file.
		assertEquals(decode("piano_grand/a1.mp3").size(), played("piano_grand/a1.mp3").size());
	}

	@Test
	public void layoutChooserRebuildsTheKeyboard() throws Exception
	{
		((Spinner)activity.findViewById(R.id.pianoType)).setSelection(0);
		// Selection callbacks run from the main looper, so it is idled to deliver the choice and
		// redraw before the bitmap is read.
		shadowOf(Looper.getMainLooper()).idle();
		// [1][2][3]: 21 white keys and 15 black ones.
		assertEquals(21, runs(height - 3, WHITE_UP));
		assertEquals(15, runs(height * 6 / 10, BLACK_UP));
		// The third cell's C plays the third octave's first note.
		touch(MotionEvent.ACTION_DOWN, 0, width * 2 / 3 + width / 42, height - 3);
		settle();
		played("piano_base/c1.mp3");
	}

	private int pixel(int x, int y)
	{
		return BitmapSurfaceView.bitmap.getPixel(x, y);
	}

	private int runs(int y, int color)
	{
		// Counts maximal horizontal stretches of exactly that colour on row y: a pixel starts a
		// run when it is at x 0 or its left neighbour differs. A row reading white, gap, white
		// gives 2, so keys are counted apart only when another colour separates them.
		int count = 0;
		for (int x = 0; x < width; x++)
		{
			if (pixel(x, y) == color && (x == 0 || pixel(x - 1, y) != color)) count++;
		}
		return count;
	}

	/** Touches the window with one point a pointer id from 0, in surface coordinates; index is the action's pointer. */
	private void touch(int action, int index, float... xy)
	{
		// Pointer ids are 0, 1, ... in argument order, so a finger must keep its place in the list
		// across calls to keep its id.
		int[] ids = new int[xy.length / 2];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = i;
			// Shifts each y from surface to window coordinates, writing into the varargs array
			// that each call creates.
			xy[i * 2 + 1] += top;
		}
		// Dispatching to the activity sends the event through the window to the view under it, as
		// a real touch would be.
		activity.dispatchTouchEvent(TouchManagerTest.event(action, index, ids, xy));
	}

	/** The frames written to the one track whose PCM matches that asset. */
	private static List<short[]> played(String asset) throws Exception
	{
		// A track matches when its first five writes equal the first five decoded frames; the
		// first match in recording order is returned.
		List<short[]> expected = decode(asset);
		for (List<short[]> frames : PcmAudioTrack.writes.values())
		{
			boolean same = true;
			for (int i = 0; i < 5; i++) same &= Arrays.equals(expected.get(i), frames.get(i));
			if (same) return frames;
		}
		throw new AssertionError("no track played " + asset);
	}

	private static List<short[]> decode(String asset) throws Exception
	{
		Bitstream stream = new Bitstream(org.robolectric.RuntimeEnvironment.getApplication().getAssets().open(asset));
		Decoder decoder = new Decoder();
		List<short[]> frames = new ArrayList<short[]>();
		// readFrame returns null at the end of the stream; closeFrame must follow each decoded
		// frame before the next one is read.
		for (Header header = stream.readFrame(); header != null; header = stream.readFrame())
		{
			short[] buffer = ((SampleBuffer)decoder.decodeFrame(header, stream)).getBuffer();
			stream.closeFrame();
			// Keeps the first half of each decoded buffer, one list entry per MP3 frame, which is
			// the shape compared with the recorded writes.
			frames.add(Arrays.copyOf(buffer, buffer.length / 2));
		}
		return frames;
	}

	/** Waits for the player's loading and playing threads, running the main looper meanwhile. */
	private static void settle() throws InterruptedException
	{
		// At most 1000 rounds of 10 ms, about 10 s; each round idles the main looper so callbacks
		// the player posts can run while its threads work.
		for (int i = 0; i < 1000 && busy(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A final idle runs whatever the last thread posted before it ended.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!busy());
	}

	private static boolean busy()
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			// Player threads are recognised as live threads whose class is declared inside
			// AudioTrackSoundPlayer, whether nested or anonymous.
			if (thread.getClass().getEnclosingClass() == AudioTrackSoundPlayer.class && thread.isAlive()) return true;
		}
		return false;
	}
}
