/*
 * Builds and draws an on-screen keyboard. The screen is split into a grid chosen from 17 fixed
 * layouts, and each cell shows one octave of 7 white and 5 black keys. Key bitmaps are scaled once
 * for the cell size and shared through BitmapState objects. Callers hit-test and toggle keys
 * through getKey, and must call cleanup to recycle the bitmaps.
 */
package by.rendanor.piano.piano;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;

import by.rendanor.piano.R;
import by.rendanor.piano.graphics.BitmapState;

public class Piano {

	/**
	 * Key height is clamped to between 50 and 95 percent of a cell's height.
	 */
	private static final float MIN_HEIGHT_COEF=0.5f;
	private static final float MAX_HEIGHT_COEF=0.95f;
	
	private BitmapState whiteState;
	private BitmapState leftState;
	private BitmapState centerState;
	private BitmapState rightState;
	private PianoKey[] keys;
	private Resources resources;
	private Bitmap whiteUp, whiteDown;
	private Bitmap leftUp, leftDown;
	private Bitmap centerUp, centerDown;
	private Bitmap rightUp, rightDown;
	private int screenHeight;
	/**
	 * Each layout gives the octave (1 to 3) shown in each grid cell; type indexes this array, so
	 * it must be 0 to 16.
	 */
	private Layout[] types = new Layout[17];
	
	public Piano(Resources resources, int screenWidth, int screenHeight, int type) {
		types[0]=new Layout(3, 1);
		types[0].set(0, 0, 1);
		types[0].set(1, 0, 2);
		types[0].set(2, 0, 3);
		types[1]=new Layout(2, 1);
		types[1].set(0, 0, 1);
		types[1].set(1, 0, 2);
		types[2]=new Layout(2, 1);
		types[2].set(0, 0, 2);
		types[2].set(1, 0, 3);
		types[3]=new Layout(2, 1);
		types[3].set(0, 0, 1);
		types[3].set(1, 0, 3);
		types[4]=new Layout(1, 1);
		types[4].set(0, 0, 1);
		types[5]=new Layout(1, 1);
		types[5].set(0, 0, 2);
		types[6]=new Layout(1, 1);
		types[6].set(0, 0, 3);
		types[7]=new Layout(2, 2);
		types[7].set(0, 0, 1);
		types[7].set(1, 0, 2);
		types[7].set(0, 1, 2);
		types[7].set(1, 1, 3);
		types[8]=new Layout(2, 2);
		types[8].set(0, 0, 2);
		types[8].set(1, 0, 3);
		types[8].set(0, 1, 1);
		types[8].set(1, 1, 2);
		types[9]=new Layout(1, 2);
		types[9].set(0, 0, 1);
		types[9].set(0, 1, 2);
		types[10]=new Layout(1, 2);
		types[10].set(0, 0, 2);
		types[10].set(0, 1, 1);
		types[11]=new Layout(1, 2);
		types[11].set(0, 0, 2);
		types[11].set(0, 1, 3);
		types[12]=new Layout(1, 2);
		types[12].set(0, 0, 3);
		types[12].set(0, 1, 2);
		types[13]=new Layout(1, 2);
		types[13].set(0, 0, 1);
		types[13].set(0, 1, 3);
		types[14]=new Layout(1, 2);
		types[14].set(0, 0, 3);
		types[14].set(0, 1, 1);
		types[15]=new Layout(1, 3);
		types[15].set(0, 0, 1);
		types[15].set(0, 1, 2);
		types[15].set(0, 2, 3);
		types[16]=new Layout(1, 3);
		types[16].set(0, 0, 3);
		types[16].set(0, 1, 2);
		types[16].set(0, 2, 1);
		this.resources=resources;
		this.screenHeight=screenHeight;
		Layout lay=types[type];
		// Scale is computed for one grid cell, not the whole screen.
		PointF scale=getScale(screenWidth/lay.cx, screenHeight/lay.cy);
		whiteUp=loadBitmap(resources, R.drawable.white_up, scale);
		whiteDown=loadBitmap(resources, R.drawable.white_down, scale);
		leftUp=loadBitmap(resources, R.drawable.black_left_up, scale);
		leftDown=loadBitmap(resources, R.drawable.black_left_down, scale);
		centerUp=loadBitmap(resources, R.drawable.black_center_up, scale);
		centerDown=loadBitmap(resources, R.drawable.black_center_down, scale);
		rightUp=loadBitmap(resources, R.drawable.black_right_up, scale);
		rightDown=loadBitmap(resources, R.drawable.black_right_down, scale);
		whiteState=new BitmapState(whiteUp, whiteDown);
		leftState=new BitmapState(leftUp, leftDown);
		centerState=new BitmapState(centerUp, centerDown);
		rightState=new BitmapState(rightUp, rightDown);
		createKeys(lay);
	}
	
	/**
	 * Width fits 7 white keys, and height follows the same scale unless it falls outside the
	 * clamp. Example: a 700 px cell width and a 50x300 bitmap give scaleX 2 and h 600; a cell
	 * height of 800 allows 400 to 760, so scaleY stays 2.
	 */
	private PointF getScale(int width, int height) {
		int kw=width/7;
		Bitmap bmp=BitmapFactory.decodeResource(resources, R.drawable.white_up);
		float scaleX=(float)kw/bmp.getWidth();
		float scaleY=scaleX;
		bmp.recycle();
		int h=(int)(bmp.getHeight()*scaleY);
		float min=height*MIN_HEIGHT_COEF;
		float max=height*MAX_HEIGHT_COEF;
		if (h<min) scaleY=min/bmp.getHeight();
		else if (h>max) scaleY=max/bmp.getHeight();
		return new PointF(scaleX, scaleY);
	}

	/**
	 * Each cell gets 12 keys: the 7 whites first, numbered from (oct-1)*12, then the 5 blacks.
	 * Octave 2 therefore has whites 12 to 18 and blacks 19 to 23. Whites come before blacks in the
	 * array, so blacks draw over them.
	 */
	private void createKeys(Layout lay) {
		int kw=whiteUp.getWidth();
		// Sideways shift of the left and right black shapes from a white key edge, taken from the
		// black bitmap's width.
		int dw=(int)(leftUp.getWidth()/9.25f);
		int halfBlackWidth=leftUp.getWidth()/2;
		keys=new PianoKey[lay.cx*lay.cy*12];
		int k=0;
		for(int x=0; x<lay.cx; x++) {
			int xpos=x*7*kw;
			for(int y=0; y<lay.cy; y++) {
				// The keys sit on the bottom edge of their grid row.
				int ypos=(y+1)*(screenHeight/lay.cy)-whiteUp.getHeight();
				int oct=lay.get(x, y);
				// Any octave outside 1 to 3 falls back to 1.
				if (oct<1 || oct>3) oct=1;
				int sk=(oct-1)*12;
				for(int i=0; i<7; i++) {
					keys[k++]=new PianoKey(xpos+i*kw, ypos, whiteState, sk++);
				}
				keys[k++]=new PianoKey(xpos+kw-dw-halfBlackWidth, ypos, leftState, sk++);
				keys[k++]=new PianoKey(xpos+kw*2+dw-halfBlackWidth, ypos, rightState, sk++);
				keys[k++]=new PianoKey(xpos+kw*4-dw-halfBlackWidth, ypos, leftState, sk++);
				keys[k++]=new PianoKey(xpos+kw*5-halfBlackWidth, ypos, centerState, sk++);
				keys[k++]=new PianoKey(xpos+kw*6+dw-halfBlackWidth, ypos, rightState, sk++);
			}
		}
	}

	/**
	 * Decodes at ARGB_8888 without dithering, scales with filtering, then recycles the unscaled
	 * source.
	 */
	private Bitmap loadBitmap(Resources resources, int id, PointF scale) {
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inPreferredConfig=Bitmap.Config.ARGB_8888;
		opt.inDither=false; 
		Bitmap bmp=BitmapFactory.decodeResource(resources, id, opt);
		Bitmap b=Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*scale.x), (int)(bmp.getHeight()*scale.y), true);
		bmp.recycle();
		return b;
	}
	
	public void draw(Canvas canvas) {
		for(int i=0; i<keys.length; i++) keys[i].draw(canvas);
	}
	
	public int getKeyCount() {
		return keys.length;
	}

	public PianoKey getKey(int id) {
		return keys[id];
	}
	
	/**
	 * Recycles every bitmap, so draw must not be called afterwards.
	 */
	public void cleanup() {
		whiteUp.recycle();
		whiteDown.recycle();
		leftUp.recycle();
		leftDown.recycle();
		centerUp.recycle();
		centerDown.recycle();
		rightUp.recycle();
		rightDown.recycle();
	}
	
}
