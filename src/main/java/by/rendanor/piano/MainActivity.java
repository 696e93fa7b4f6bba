/*
 * Full-screen activity that connects a drawn piano keyboard to touch input and sound.
 * SurfaceWidget reports its size through CreateCallback, and only then is a Piano built and the
 * layout spinner enabled. Each touch update is mapped to keys and diffed against the keys' stored
 * states, which toggles notes on the sound player and redraws. Changing the instrument or layout
 * also calls a throttled routine that shows either an ad or the MissionManager store prompt. The
 * Piano, keyStates and surface size are shared between the callbacks, so keyStates must be
 * reallocated whenever the Piano is replaced.
 */
package by.rendanor.piano;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import by.rendanor.piano.graphics.CreateCallback;
import by.rendanor.piano.graphics.SurfaceWidget;
import by.rendanor.piano.piano.AudioTrackSoundPlayer;
import by.rendanor.piano.piano.Piano;
import by.rendanor.piano.piano.PianoKey;
import by.rendanor.piano.widget.Banner;
import by.rendanor.piano.widget.ListAdapter;
import by.rendanor.piano.widget.TouchManager;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class MainActivity extends Activity
{
	/**
	 * Pairs a synth resource name with an optional loop value; every entry built here passes null
	 * for loop.
	 */
	private class SynthData
	{
		public SynthData(String _name, Float _loop)
		{
			name = _name;
			loop = _loop;
		}
		public String name;
		public Float loop;
	}
	private AudioTrackSoundPlayer soundPlayer;
	private TouchManager touchManager = new TouchManager();
	private SurfaceWidget surface;
	private Piano piano;
	/**
	 * Scratch array with one slot per key of the current Piano, rebuilt from scratch on each touch
	 * update.
	 */
	private boolean[] keyStates;
	private ProgressBar progressBar;
	private Spinner instruments;
	private Spinner pianoType;
	/**
	 * Vertical distance from the top of the screen to the top of the surface, used to move touch
	 * coordinates into surface space.
	 */
	private int offsetY;
	private int surfaceWidth, surfaceHeight;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_main);
		
		progressBar = findViewById(R.id.progress);
		progressBar.setVisibility(View.GONE);
		soundPlayer = new AudioTrackSoundPlayer(this, progressBar, 36);
		// Starts with the base piano, which is the synth at index 0 in fillInstruments.
		soundPlayer.setSynth("piano_base", null);
		
		instruments = findViewById(R.id.instruments);
		fillInstruments();
		
		pianoType = findViewById(R.id.pianoType);
		// Kept disabled until the surface reports its size, because the selection listener needs a
		// Piano and the surface dimensions.
		pianoType.setEnabled(false);
		fillPianoTypes();
		// Index 1 matches the layout type of the first Piano built in the surface callback.
		pianoType.setSelection(1);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		final int screenHeight = displaymetrics.heightPixels;
		
		surface = findViewById(R.id.surface);
		surface.setCreateCallback(new CreateCallback() {

			@Override
			public void onCreate(int width, int height, boolean blocked)
			{
				// When blocked, the existing Piano is kept and only redrawn. Until block() has
				// been called after a first surfaceChanged, this branch always runs.
				if (!blocked)
				{
					surfaceWidth = width;
					surfaceHeight = height;
					// Assumes the surface sits at the bottom of the screen. For example, with a
					// 1280-pixel screen and an 800-pixel surface, offsetY is 480, so a touch at
					// y=600 becomes 120 on the surface.
					offsetY = screenHeight - surfaceHeight;
					piano = new Piano(getResources(), surfaceWidth, surfaceHeight, 1);
					pianoType.setEnabled(true);
					keyStates = new boolean[piano.getKeyCount()];
				}
				redrawSurface();
			}
			
		});
		
		// missionManager is always null at this point in a new instance, so the
		// language-to-package table is filled once per activity.
		if (missionManager == null)
		{
			missionManager = new MissionManager(this);
			missionManager.add("pt", "by.rendanor.novotestamento");
			missionManager.add("es", "by.rendanor.nuevotestamento");
			missionManager.add("en", "by.rendanor.kjv");
			missionManager.add("fr", "by.rendanor.nouveautestament");
			missionManager.add("de", "by.rendanor.neuestestament");
			missionManager.add("ru", "by.rendanor.jbible");
			missionManager.add("ja", "by.rendanor.jptestament");
		}
		
		AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
		AdBuddiz.cacheAds(this);
		adsLastTime = 0L;
		random = new Random(System.currentTimeMillis());
		missionShowed = false;
	}
	
	private long adsLastTime;
	private Random random;
	private boolean missionShowed;
	private void showAds()
	{
		long time = System.currentTimeMillis();
		
		// adsLastTime starts at 0, so the first call always passes. After that, calls within 10
		// seconds of the last shown item do nothing.
		if (time - adsLastTime >= 10000L)
		{
			adsLastTime = time;
			
			// The store prompt can appear at most once per activity instance. Before it does, each
			// passing call has a 25% chance to show it instead of an ad.
			if (missionShowed)
			{
				AdBuddiz.showAd(this);
			}
			else
			{
				if (random.nextFloat() < 0.25f)
				{
					missionManager.show();
					missionShowed = true;
				}
				else
				{
					AdBuddiz.showAd(this);
				}
			}
		}
	}
	
	private MissionManager missionManager;
	
	 @Override
     protected void onResume()
	 {
         super.onResume();
         redrawSurface();
     }
     
     @Override
     protected void onDestroy()
     {
         super.onDestroy();
         ((Banner)findViewById(R.id.banner)).cleanup();
     }

     @Override
     protected void onPause()
     {
    	 super.onPause();
    	 // Marks the surface as blocked, so the next size change after resuming redraws the
    	 // current Piano instead of rebuilding it and losing its key states.
    	 if (surface != null) surface.block();
     }
	
	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	// Draws the scene three times in a row, stopping at the first failure
	private void redrawSurface()
	{
		for (int i=0; i<3; i++)
		{
			try
			{
				// If the Piano has not been built yet, piano.draw throws a NullPointerException,
				// and the loop stops without drawing.
				Canvas canvas = surface.beginScene();
				surface.clear();
				piano.draw(canvas);
				surface.endScene();
			}
			catch (Exception e)
			{
				break;
			}
		}
	}
	
	private void fillInstruments()
	{
		final ArrayList<SynthData> keys = new ArrayList<SynthData>();
		final ArrayList<String> values = new ArrayList<String>();
				
		for (int i=0; i<Local.SYNTH_NAMES.length; i++)
		{
			values.add(Local.SYNTH_NAMES[i]);
		}
		
		keys.add(new SynthData("piano_base", null));
		keys.add(new SynthData("piano_concert", null));
		keys.add(new SynthData("piano_grand", null));
		keys.add(new SynthData("piano_realistic", null));
		keys.add(new SynthData("piano_electric", null));
		
		ListAdapter dataAdapter = new ListAdapter(this, android.R.layout.simple_spinner_item, values);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		instruments.setAdapter(dataAdapter);
		
        instruments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			{
				// keys and values share indexes, so pos picks the synth whose label was chosen.
				SynthData synth = keys.get(pos);
				if (synth == null) synth = keys.get(0);
				soundPlayer.setSynth(synth.name, synth.loop);
				showAds();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
				// Falls back to the first synth, the same one set in onCreate.
				SynthData synth = keys.get(0);
				soundPlayer.setSynth(synth.name, synth.loop);
			}
			
        });
	}

	private void fillPianoTypes()
	{		
		final ArrayList<String> values = new ArrayList<String>();
				
		for (int i=0; i<Local.PIANO_TYPES.length; i++)
		{
			values.add(Local.PIANO_TYPES[i]);
		}
		
		ListAdapter dataAdapter = new ListAdapter(this, android.R.layout.simple_spinner_item, values);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pianoType.setAdapter(dataAdapter);
		
        pianoType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			{
				// Before the surface callback has run there is no Piano or size, so the selection
				// is ignored. The first Piano is later built with type 1 regardless of this
				// choice.
				if (piano != null)
				{
					// Releases the old Piano before replacing it. keyStates is then resized to the
					// new key count so the touch loop cannot index past either array.
					piano.cleanup();
					piano = new Piano(getResources(), surfaceWidth, surfaceHeight, pos);
					keyStates = new boolean[piano.getKeyCount()];
					redrawSurface();
					showAds();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
			
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		try
		{
			// onTouch reports whether the set of tracked points changed. If nothing changed, key
			// states and sound are left alone.
			boolean updated = touchManager.onTouch(event);
			
			if (updated && keyStates != null)
			{
				// Key states are rebuilt from the current points, so a key stays down only while
				// some point is still over it.
				Arrays.fill(keyStates, false);

				for (PointF p : touchManager.getPoints())
				{
					int x = (int)(p.x);
					int y = (int)(p.y);

					// Scans from the last key to the first and stops at the first hit. Where keys
					// overlap, the one with the higher index wins, and each point presses at most
					// one key.
					for (int buttonIndex=piano.getKeyCount()-1; buttonIndex>=0; buttonIndex--)
					{
						PianoKey key = piano.getKey(buttonIndex);
	
						if (key.isInside(x, y - offsetY))
						{
							keyStates[buttonIndex] = true;
							break;
						}
					}
				}

				boolean redraw = false;
				
				// Sound is toggled only for keys whose state differs from the Piano's stored
				// state, so a held key does not retrigger its note.
				for (int i=0; i<keyStates.length; i++)
				{
					if (piano.getKey(i).state != keyStates[i])
					{
						piano.getKey(i).state = keyStates[i];
						soundPlayer.toggleButtonSound(piano.getKey(i).note, keyStates[i]);
						redraw = true;
					}
				}
				
				if (redraw)
				{
					// Redraws over the previous frame without clearing the background.
					piano.draw(surface.beginScene());
					surface.endScene();
				}
			}
			
			// Touches are always reported as consumed, including when an exception is swallowed
			// below.
			return true;
		}
		catch (Exception e) {}
		
		return true; 
	}
}
