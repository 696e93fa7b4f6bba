/*
 * Checks when a sound choice leads to an ad or to a store page, and how MissionManager decides
 * whether to open that page. The first test counts ad requests through their log lines and reads
 * started activities from the shadow activity, moving Robolectric's clock in 10 s steps between
 * choices. The second test builds a MissionManager on a bare Activity and changes installed
 * packages, resolvable intents and network state between calls to show().
 */
package by.rendanor.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PromptTest
{
	@Test
	@Config(qualifiers = "es", instrumentedPackages = "by.rendanor.piano")
	public void choicesOpenTheMissionPageOnceAtMostEveryTenSecondsThenAdsOnly()
	{
		// showAds reads the wall clock, which the instrumented package takes from Robolectric's.
		SystemClock.setCurrentTimeMillis(1800000000000L);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		((ShadowSurfaceView.FakeSurfaceHolder)((SurfaceView)activity.findViewById(R.id.surface)).getHolder()).emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 400);
		Spinner types = (Spinner)activity.findViewById(R.id.pianoType);
		// The sound chooser's first selection has just shown an ad or the mission page.
		long ads = ads();
		Intent mission = shadowOf(activity).getNextStartedActivity();
		// Exactly one of the two outcomes happened: either an ad log line or a started activity.
		assertEquals(1, ads + (mission == null ? 0 : 1));
		// A choice within 10 s does nothing.
		choose(types, 2);
		assertEquals(ads, ads());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Up to 60 rounds, each 10 s after the last, with positions alternating between 3 and 4 so
		// every call really changes the selection; each round that opens no page must log exactly
		// one ad.
		for (int i = 0; i < 60 && mission == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			choose(types, 3 + i % 2);
			mission = shadowOf(activity).getNextStartedActivity();
			if (mission == null) ads++;
			assertEquals(ads, ads());
		}
		assertEquals("market://details?id=by.rendanor.nuevotestamento", mission.getDataString());
		// Eight more rounds, alternating 5 and 6, each log one ad and never start an activity, so
		// the page opens at most once.
		for (int i = 0; i < 8; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			choose(types, 5 + i % 2);
			assertEquals(++ads, ads());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	private static void choose(Spinner spinner, int position)
	{
		spinner.setSelection(position);
		// Selection callbacks run from the main looper, so idling it delivers the choice before
		// the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long ads()
	{
		// Counts showAd lines logged under the ad tag; callers compare running totals.
		return ShadowLog.getLogsForTag("AdBuddiz").stream().filter(log -> log.msg.equals("showAd")).count();
	}

	@Test
	public void missionOpensTheStorePageOnlyForALanguageWithAnEntryWhenMissingAndOnline()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		MissionManager missionManager = new MissionManager(activity);
		// Only a German entry exists and the test runs in Robolectric's default English locale, so
		// show() starts nothing.
		missionManager.add("de", "by.rendanor.neuestestament");
		missionManager.show();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Nothing handles market links: the web page opens.
		missionManager.add("en", "by.rendanor.kjv");
		// From here startActivity succeeds only for intents with a registered resolver, and only
		// the web URI has one.
		shadowOf(activity.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=by.rendanor.kjv");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		missionManager.show();
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());

		PackageInfo installed = new PackageInfo();
		installed.packageName = "by.rendanor.kjv";
		// Installing the package is the only change, and while it is present show() starts
		// nothing.
		shadowOf(activity.getPackageManager()).installPackage(installed);
		missionManager.show();
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(activity.getPackageManager()).deletePackage("by.rendanor.kjv");
		// After removal, a null active network alone makes show() start nothing.
		shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		missionManager.show();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
