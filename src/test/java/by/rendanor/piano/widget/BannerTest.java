/*
 * Checks Banner timing and content by advancing the main looper relative to the test's start time.
 * The first test runs the full MainActivity with its packaged banners.dat; the others give a plain
 * Banner a context whose assets hold only a banners.dat written by the test. The visibility of the
 * banner's first child, the title view, is read at chosen moments, and a next scheduled task time
 * of zero shows that no timer is left.
 */
package by.rendanor.piano.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import by.rendanor.piano.MainActivity;
import by.rendanor.piano.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BannerTest
{
	/**
	 * Captured when the test instance is created; idleUntil measures every target from here, so
	 * the times in the tests are offsets from the start.
	 */
	private long start = SystemClock.uptimeMillis();

	@Test
	public void bannerShowsATitleFromTheFileOpensItsUrlAndStopsWithTheActivity() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		TextView title = (TextView)((Banner)controller.get().findViewById(R.id.banner)).getChildAt(0);
		idleUntil(9000);
		assertEquals(View.INVISIBLE, title.getVisibility());
		idleUntil(11000);
		assertEquals(View.VISIBLE, title.getVisibility());

		// The url is the line after the shown title.
		BufferedReader file = new BufferedReader(new InputStreamReader(controller.get().getAssets().open("banners.dat"), "UTF-8"));
		// Reads lines until one equals the shown title, leaving the reader just before its URL
		// line.
		while (!title.getText().toString().equals(file.readLine())) {}
		title.performClick();
		assertEquals(file.readLine(), shadowOf(controller.get()).getNextStartedActivity().getDataString());

		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// After destroy and a minute of looper time nothing is left scheduled; a timer still
		// running would report a later time.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void readingStopsAtTheFirstEmptyTitleAndShowsAlternateWithHides() throws Exception
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The lines are One, its URL, an empty separator, an empty title, Two and its URL; reading
		// ends at the empty title, so Two never becomes an entry.
		Banner banner = new Banner(withBanners(activity, "One\nmarket://one\n\n\nTwo\nmarket://two\n\n"));
		activity.setContentView(banner);
		idleUntil(11000);
		TextView title = (TextView)banner.getChildAt(0);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("One", title.getText().toString());
		// Shown for 15 s after its 2 s slide, then hidden by a 2 s slide.
		idleUntil(26000);
		assertEquals(View.VISIBLE, title.getVisibility());
		// If the slide-in begins just after 9 s, it ends by 11 s, the 15 s showing runs to about
		// 26 s, and the slide out is done by about 28 s, before this check.
		idleUntil(30000);
		assertEquals(View.INVISIBLE, title.getVisibility());
		// 5 s later the next one slides in: the only entry again.
		idleUntil(35000);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("One", title.getText().toString());
	}

	@Test
	public void noEntriesStartNoTimer() throws Exception
	{
		new Banner(withBanners(Robolectric.setupActivity(Activity.class), "\nmarket://one\n\n"));
		// The only title line is empty, so no entry is read and nothing is scheduled.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	private void idleUntil(long millis)
	{
		// Clamped at zero in case the clock is already past the target.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, start + millis - SystemClock.uptimeMillis())));
	}

	/** A context whose assets hold only banners.dat with that text. */
	private static Context withBanners(Context context, String text) throws Exception
	{
		// A temporary zip laid out like an APK, holding the text as assets/banners.dat.
		File apk = File.createTempFile("banners", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk)))
		{
			out.putNextEntry(new ZipEntry("assets/banners.dat"));
			out.write(text.getBytes("UTF-8"));
		}
		// An AssetManager built on that path alone, so the wrapped context exposes no other
		// assets.
		final AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// Only getAssets is overridden; resources and everything else come from the wrapped
		// context.
		return new ContextWrapper(context)
		{
			@Override
			public AssetManager getAssets()
			{
				return assets;
			}
		};
	}
}
