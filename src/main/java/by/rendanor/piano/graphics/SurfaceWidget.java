/*
 * SurfaceView that paints a repeating background bitmap and brackets each frame with a locked
 * canvas. Callers use beginScene, then clear and draw on the returned canvas, then endScene, which
 * posts only if the lock succeeded. Each surfaceChanged sets the background bounds and forwards
 * the new size to the CreateCallback, along with the blocked flag. block() only takes effect after
 * the callback has run at least once, so the owner always receives one unblocked size.
 */
package by.rendanor.piano.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import by.rendanor.piano.R;

public class SurfaceWidget extends SurfaceView implements SurfaceHolder.Callback
{
	private Canvas canvas;
	private CreateCallback callback;
	private BitmapDrawable bgr;
	/**
	 * Once set, this is never cleared here, so every later surfaceChanged reports blocked.
	 */
	private boolean blocked;
	/**
	 * Set only after the callback has run, and not when the callback is missing.
	 */
	private boolean callbackCalled;
	
	public SurfaceWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		getHolder().addCallback(this);
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.bgr);
		bgr = new BitmapDrawable(context.getResources(), bmp);		
		bgr.setTileModeX(Shader.TileMode.REPEAT);
		bgr.setTileModeY(Shader.TileMode.REPEAT);
	}
	
	public void setCreateCallback(CreateCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		if (this.callback != null) 
		{
			// Bounds are set to the full surface so the repeating tiles cover it completely.
			bgr.setBounds(0, 0, width, height);
			this.callback.onCreate(width, height, this.blocked);
			callbackCalled = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
	
	public Canvas beginScene()
	{
		// Resetting first means a failed lock returns null, and endScene and clear then skip the
		// stale canvas instead of posting it again.
		this.canvas = null;
		SurfaceHolder holder = getHolder();
		
		try
		{
			// lockCanvas is attempted only on a valid surface. Any exception leaves the canvas
			// null.
			if (holder.getSurface().isValid()) this.canvas = holder.lockCanvas();
		}
		catch (Exception e) {}
		return this.canvas;
	}
	
	public void endScene()
	{
		if (this.canvas != null)
		{
			getHolder().unlockCanvasAndPost(this.canvas);
		}
	}
	
	public void clear()
	{
		if (this.canvas != null)
		{
			bgr.draw(canvas);
		}
	}
	
	public void block()
	{
		if (callbackCalled) this.blocked = true;
	}
}
