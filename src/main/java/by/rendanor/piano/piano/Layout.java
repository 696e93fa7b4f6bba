/*
 * A cx-by-cy grid of ints indexed by column and row; Piano stores an octave number in each cell.
 */
package by.rendanor.piano.piano;

public class Layout {

	public final int cx, cy;
	private final int[][] octave;
	
	public Layout(int cx, int cy) {
		this.cx=cx;
		this.cy=cy;
		octave=new int[cx][];
		for(int x=0; x<cx; x++) octave[x]=new int[cy];
	}
	
	public void set(int x, int y, int oct) {
		octave[x][y]=oct;
	}
	
	public int get(int x, int y) {
		return octave[x][y];
	}
	
}
