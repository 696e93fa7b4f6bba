/*
 * Holds one note's decoded audio as a list of sample chunks. Each chunk keeps the first half of
 * the array it was given. write sends a chunk, or its tail, to an AudioTrack, and markReady
 * records that loading finished.
 */
package by.rendanor.piano.piano;

import android.media.AudioTrack;

import java.util.ArrayList;

public class AudioBuffer {

	private boolean ready;
	private ArrayList<short[]> parts;
	
	public AudioBuffer() {
		parts=new ArrayList<short[]>();
	}
	
	public void addPart(short[] part) {
		int len=part.length/2;
		short[] p=new short[len];
		for(int i=0; i<len; i++) {
			p[i]=part[i];
		}
		parts.add(p);
	}
	
	public void write(AudioTrack audioTrack, int part) {
		short[] data=parts.get(part);
		audioTrack.write(data, 0, data.length);
	}
	
	/**
	 * The offset is a fraction of the chunk: with 1152 samples and progress 0.25, offs is 288 and
	 * the last 864 samples are written.
	 */
	public void write(AudioTrack audioTrack, int part, float progress) {
		short[] data=parts.get(part);
		int offs=(int)(data.length*progress);
		audioTrack.write(data, offs, data.length-offs);
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public void markReady() {
		ready=true;
	}
	
	public int getPartCount() {
		return parts.size();
	}
	
}
