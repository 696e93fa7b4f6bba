/*
 * Shared static Paint objects: an unmodified default and an opaque black fill.
 */
package by.rendanor.piano.graphics;

import android.graphics.Paint;

public final class Graphics
{
	private Graphics() {}
	
	public static final Paint DEFAULT_PAINT = new Paint();
	public static final Paint BLACK_PAINT = new Paint();
	
	static
	{
		BLACK_PAINT.setARGB(0xFF, 0x00, 0x00, 0x00);
		BLACK_PAINT.setStyle(Paint.Style.FILL);
	}
}
