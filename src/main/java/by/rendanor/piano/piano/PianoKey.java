/*
 * One key's rectangle, note number and pressed state; draw picks the bitmap for state, and
 * isInside hit-tests with inclusive edges.
 */
package by.rendanor.piano.piano;

import android.graphics.Canvas;

import by.rendanor.piano.graphics.BitmapState;
import by.rendanor.piano.graphics.Graphics;

public class PianoKey {

	private final BitmapState bitmaps;
	private final int x1, x2, y1, y2;
	public boolean state;
	public final int note;
	
	public PianoKey(int x, int y, BitmapState bitmaps, int note) {
		this.bitmaps=bitmaps;
		this.note=note;
		x1=x;
		y1=y;
		// The bounds use the size of the bitmap returned for false.
		x2=bitmaps.getBitmap(false).getWidth()+x;
		y2=bitmaps.getBitmap(false).getHeight()+y;
	}
	
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmaps.getBitmap(state), x1, y1, Graphics.DEFAULT_PAINT);
	}
	
	public boolean isInside(int x, int y) {
		return x>=x1 && x<=x2 && y>=y1 && y<=y2;
	}
	
}
