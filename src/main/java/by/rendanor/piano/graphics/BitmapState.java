/*
 * Holds the up and down bitmaps of one element and returns one of them for a pressed flag.
 */
package by.rendanor.piano.graphics;

import android.graphics.Bitmap;

public class BitmapState
{
	private Bitmap bitmapUp;
	private Bitmap bitmapDown;
	
	public BitmapState(Bitmap up, Bitmap down)
	{
		this.bitmapUp = up;
		this.bitmapDown = down;
	}
	
	public Bitmap getBitmap(boolean down)
	{
		return down ? this.bitmapDown : this.bitmapUp;
	}
}
