/*
 * Shows a rotating text banner that slides down from above, stays, slides back up, and opens its
 * link when tapped. Entries are read from the banners.dat asset at construction. If any load, a
 * runnable that reposts itself on the handler starts after FIRST_DELAY and alternates between
 * showBanner and hideBanner. The TextView exists only after the first onSizeChanged, so a show
 * before layout fails and is retried. RandomHolder picks entries so that each appears once per
 * round, and cleanup stops the reposting.
 */
package by.rendanor.piano.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Banner extends RelativeLayout {

	/**
	 * All delays are in milliseconds; SHOW_HIDE_TIME is the length of each slide and is added to
	 * the display and switch pauses so that they count from the end of the slide.
	 */
	private static final long FIRST_DELAY = 10*1000;
	private static final long SHOW_HIDE_TIME = 2*1000;
	private static final long DISPLAY_TIME = 15*1000;
	private static final long SWITCH_TIME = 5*1000;
	private static final long ERROR_TIME = 1000;
	
	private Handler handler = new Handler();
	private TextView textView;
	private int width;
	private int height;
	private List<BannerData> banners = new ArrayList<BannerData>();
	/**
	 * The url of this entry is what a tap opens; it stays set while the banner is hidden, which is
	 * why the click handler also checks visibility.
	 */
	private BannerData currentBanner;
	/**
	 * Null when no rotation was scheduled, which also makes showBanner refuse.
	 */
	private RandomHolder randomHolder;

	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Banner(Context context) {
		this(context, null);
	}

	/**
	 * Each record in the asset is three lines: title, url and a separator line that is skipped.
	 * Reading stops at end of stream or at an empty title line. A read error is swallowed and
	 * skips the scheduling after the loop, so no rotation starts even if some entries were read.
	 */
	private void init() {
		InputStream is = null;
		try {
			is = getContext().getAssets().open("banners.dat");
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf8"));
			BannerData banner;
			while (true) {
				banner = new BannerData();
				banner.title = br.readLine();
				if (banner.title == null || banner.title.length() == 0)
					break;
				banner.url = br.readLine();
				banners.add(banner);
				br.readLine();
			}
			if (!banners.isEmpty()) {
				randomHolder = new RandomHolder(banners.size());
				handler.postDelayed(new BannerRunnable(), FIRST_DELAY);
			}
		} catch (Exception e) {
			// ignore
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
		}
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// The TextView is built only on the first size change; later calls just resize it to the
		// new bounds.
		if (textView == null) {
			textView = new TextView(getContext());
			textView.setBackgroundColor(Color.rgb(50, 50, 50));
			textView.setTextColor(Color.rgb(255, 255, 255));
			textView.setPadding(5, 2, 5, 2);
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps while hidden do nothing, and a failure to start the viewer, such as no
					// activity handling the link, is ignored.
					if (textView.getVisibility() == View.VISIBLE && currentBanner != null) {
						try {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(currentBanner.url));
							getContext().startActivity(browserIntent);
						} catch (Exception ex) {
							// ignore
						}

					}
				}
			});
			addView(textView);
			// Starting INVISIBLE lets the first show pass the visibility check in showBanner.
			textView.setVisibility(View.INVISIBLE);
		}
		LayoutParams lp = new LayoutParams(width, height);
		lp.setMargins(0, 0, 0, 0);
		textView.setLayoutParams(lp);
	}

	private boolean showBanner() {
		if (textView != null && textView.getVisibility() != View.VISIBLE && randomHolder != null) {
			currentBanner = banners.get(randomHolder.next());
			textView.setText(currentBanner.title);
			// Slides from one full height above down to the resting place; setFillAfter holds the
			// end position, and the end listener then resets the layout to full size.
			TranslateAnimation a = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, -height, Animation.ABSOLUTE, 0);
			a.setDuration(SHOW_HIDE_TIME);
			a.setFillAfter(true);
			a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// ignore
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					//ignore
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					LayoutParams lp = new LayoutParams(width, height);
					lp.setMargins(0, 0, 0, 0);
					textView.setLayoutParams(lp);
				}
			});
			textView.setVisibility(View.VISIBLE);
			textView.startAnimation(a);
			return true;
		} else {
			return false;
		}
	}
	
	private boolean hideBanner() {
		if (textView != null && textView.getVisibility() != View.INVISIBLE) {
			// This is the reverse slide, ending fully above. The view becomes INVISIBLE only when
			// the slide finishes, so a hide in progress still counts as visible.
			TranslateAnimation a = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -height);
			a.setDuration(SHOW_HIDE_TIME);
			a.setFillAfter(true);
			a.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// ignore
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					//ignore
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					LayoutParams lp = new LayoutParams(width, height);
					lp.setMargins(0, 0, 0, 0);
					textView.setLayoutParams(lp);
					textView.setVisibility(View.INVISIBLE);
				}
			});
			textView.startAnimation(a);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Toggles show before acting; if the action fails, it flips back and retries the same action
	 * after ERROR_TIME. Example: a successful show waits 15000 + 2000 = 17000 ms before hiding,
	 * and a successful hide waits 5000 + 2000 = 7000 ms before the next show.
	 */
	private class BannerRunnable implements Runnable {

		private boolean show;
		
		@Override
		public void run() {
			show = !show;
			boolean result = show ? showBanner() : hideBanner();
			if (result) {
				handler.postDelayed(this, show ? DISPLAY_TIME + SHOW_HIDE_TIME : SWITCH_TIME + SHOW_HIDE_TIME);
			} else {
				show = !show;
				handler.postDelayed(this, ERROR_TIME);
			}
		}
	}
	
	private class BannerData {
		public String title;
		public String url;
	}
	
	/**
	 * Draws indexes without repetition: list[0..len) holds the indexes not yet drawn, and a drawn
	 * slot is overwritten by the last live one. With size 3, drawing slot 1 from [0,1,2] returns 1
	 * and leaves [0,2] with len 2; at len 0 the list is refilled for a new round.
	 */
	private class RandomHolder {
		
		private Random random = new Random(System.currentTimeMillis());
		private final int[] list;
		private int len;
		
		public RandomHolder(int size) {
			list = new int[size];
		}

		public int next() {
			if (len == 0) {
				len = list.length;
				for (int i = 0; i < len; i++)
					list[i] = i;
			}
			int id = random.nextInt(len);
			int out = list[id];
			list[id] = list[--len];
			return out;
		}
	}
	
	/**
	 * Removes every pending post on this handler, which stops the rotation; nothing here restarts
	 * it.
	 */
	public void cleanup() {
		handler.removeCallbacksAndMessages(null);
	}
}
