/*
 * Plays piano notes decoded from MP3 assets with JLayer, using one AudioTrack per sounding note.
 * setSynth starts a LoadThread that decodes every note of the chosen folder into the shared
 * buffers array. playNote starts a PlayThread that plays from that buffer once it is ready, and
 * otherwise decodes the asset itself while playing. threadMap links each sounding note to its
 * thread, and stopNote asks that thread to finish with a short fade. When loop is set, a held note
 * repeats from a fractional point of its buffered frames.
 */
package by.rendanor.piano.piano;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.View;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.HashMap;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

@SuppressLint("UseSparseArrays")
public class AudioTrackSoundPlayer {

	/**
	 * Frames dropped from the end of a looping note before the loop point is computed.
	 */
	private static final int LOOP_CUT_FRAMES=2;
	/**
	 * Frames a note plays even when it is released at once.
	 */
	private static final int MIN_FRAMES=5;
	
	private final AudioBuffer[] buffers;
	
	private LoadThread loadThread;
	/**
	 * True while a LoadThread runs; setSynth waits on it so that only one loader fills buffers at
	 * a time.
	 */
	private volatile boolean loadLock;
	private final int notesCount;
	private String synthName;
	/**
	 * Loop point as a fraction of the buffered frames; null means the note plays once and ends.
	 */
	private Float loop;
	private Activity context;
	private ProgressBar progress;
	private HashMap<Integer,PlayThread> threadMap;
	
	public AudioTrackSoundPlayer(Activity context, ProgressBar progress, int notesCount) {
		this.context=context;
		this.progress=progress;
		this.notesCount=notesCount;
		threadMap=new HashMap<Integer, PlayThread>();
		buffers=new AudioBuffer[notesCount];
	}
	
	/**
	 * Stops any running loader, then busy-waits in 10 ms steps until loadLock clears before
	 * starting a new one.
	 */
	public void setSynth(String synthName, Float loop) {
		this.synthName=synthName;
		this.loop=loop;
		if (loadThread!=null) {
			if (loadLock) loadThread.requestStop();
		}
		while (loadLock) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {}
		}
		loadLock=true;
		loadThread=new LoadThread();
		loadThread.start();
	}
	
	private class LoadThread extends Thread {
		
		private volatile boolean stop;

		@Override
		public void run() {
			setProgress(true);
			// Every slot gets a fresh, not-ready buffer first, so a PlayThread started during
			// loading streams from the asset instead.
			for(int i=0; i<notesCount; i++) buffers[i]=new AudioBuffer();
			for(int i=0; i<notesCount; i++) {
				InputStream audioStream = null;
				Bitstream bitStream = null;
				try {
					AssetManager assetManager=context.getAssets();
					audioStream=assetManager.open(getNotePath(i));
					bitStream=new Bitstream(audioStream);
					
					Decoder decoder=new Decoder();
			        while(!stop) {
			        	Header header=bitStream.readFrame();
			        	if (header==null) break;
			        	SampleBuffer samples=(SampleBuffer)decoder.decodeFrame(header, bitStream);
			        	bitStream.closeFrame();
			        	buffers[i].addPart(samples.getBuffer());
			        }
			        // Not reached if decoding throws, so that note's buffer stays not ready.
			        buffers[i].markReady();
				} catch(Exception e) {
				} finally {
					if (bitStream!=null) try {
						bitStream.close();
					} catch(Exception e) {}
					if (audioStream!=null) try {
						audioStream.close();
					} catch(Exception e) {}
				}
				if (stop) break;
			}
			setProgress(false);
			loadLock=false;
		}

		private void setProgress(final boolean visible) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(visible?View.VISIBLE:View.GONE);
				}
			});
		}

		public synchronized void requestStop() {
			stop=true;
		}
		
	}
	
	/**
	 * A note that is already sounding is not restarted.
	 */
	public void playNote(int note) {
		if (!isNotePlaying(note)) {
			PlayThread thread=new PlayThread(note);
			thread.start();
			threadMap.put(note, thread);
		}
	}
	
	public void stopNote(int note) {
		PlayThread thread=threadMap.get(note);
		if (thread!=null) {
			thread.requestStop();
			threadMap.remove(note);
		}
	}
	
	public boolean isNotePlaying(int note) {
		return threadMap.containsKey(note);
	}
	
	public void toggleButtonSound(int note, boolean down) {
		if (down) {
			if (!isNotePlaying(note)) playNote(note);
		} else stopNote(note);
	}
	
	/**
	 * Octave 0, 1 and anything higher map to a, b and c; note 14 gives oct 1, so the path is
	 * synthName/b3.mp3.
	 */
	private String getNotePath(int note) {
		StringBuilder sb=new StringBuilder(30).append(synthName).append("/");
		int oct=note/12;
		if (oct==0) sb.append("a");
		else if (oct==1) sb.append("b");
		else sb.append("c");
		return sb.append(note-oct*12+1).append(".mp3").toString();
	}
	
	private class PlayThread extends Thread {
		
		private volatile boolean stop;
		private int note;
		
		public PlayThread(int note) {
			this.note=note;
		}

		@Override
		public void run() {
			InputStream audioStream = null;
			Bitstream bitStream = null;
			AudioTrack audioTrack=null;
			try {
				int bufSize=AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// Mono 16-bit stream at 44100 Hz, with twice the minimum buffer size.
				audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize*2, AudioTrack.MODE_STREAM);
				audioTrack.play();
				audioTrack.setStereoVolume(1.0f, 1.0f);
				AudioBuffer buf=buffers[note];
				int frame=0;
				if (buf.isReady()) {
					int framesTotal=buf.getPartCount();
					if (loop!=null) framesTotal-=LOOP_CUT_FRAMES;
					// Keeps writing until stop is set, but never fewer than MIN_FRAMES frames.
					while(!stop || frame<MIN_FRAMES) {
						buf.write(audioTrack, frame++);
						if (frame>=framesTotal) {
							if (loop!=null) {
								// jump back to the loop point, starting mid-frame
								float fp=framesTotal*loop;
								int fr=(int)fp;
								float progress=fp-fr;
								frame=fr+1;
								buf.write(audioTrack, fr, progress);
							} else break;
						}
					}
					// short fade-out after release
					if (frame<framesTotal) {
						// The same frame is written four times at falling volume; this is skipped
						// when play already reached framesTotal.
						audioTrack.setStereoVolume(0.75f, 0.75f);
						buf.write(audioTrack, frame);
						audioTrack.setStereoVolume(0.5f, 0.5f);
						buf.write(audioTrack, frame);
						audioTrack.setStereoVolume(0.25f, 0.25f);
						buf.write(audioTrack, frame);
						audioTrack.setStereoVolume(0.1f, 0.1f);
						buf.write(audioTrack, frame);
					}
				} else {
					// Buffer not ready yet, so frames are decoded and written straight from the
					// asset, with no looping.
					AssetManager assetManager=context.getAssets();
					audioStream=assetManager.open(getNotePath(note));
					bitStream=new Bitstream(audioStream);
					Decoder decoder=new Decoder();
					boolean eof=false;
			        while(true) {
			        	// Reads another frame only while not stopped or still under MIN_FRAMES; an
			        	// empty frame or the end of the stream sets eof.
			        	if (!stop || frame<MIN_FRAMES) {
				        	Header header=bitStream.readFrame();
				        	if (header==null) {
				        		eof=true;
				        		break;
				        	}
							SampleBuffer samples=(SampleBuffer)decoder.decodeFrame(header, bitStream);
				        	bitStream.closeFrame();
				        	short[] buffer=samples.getBuffer();
				        	int len=buffer.length/2;
				        	if (len>0) {
								audioTrack.write(buffer, 0, len);
								frame++;
								continue;
				        	} else eof=true;
			        	}
		        		break;
			        }
			        // After a release before the end, the next frame is played four times at
			        // falling volume.
			        if (!eof) {
			        	Header header=bitStream.readFrame();
			        	if (header!=null) {
			        		SampleBuffer samples=(SampleBuffer)decoder.decodeFrame(header, bitStream);
			        		bitStream.closeFrame();
			        		short[] buffer=samples.getBuffer();
			        		int len=buffer.length/2;
			        		if (len>0) {
			        			audioTrack.setStereoVolume(0.75f, 0.75f);
			        			audioTrack.write(buffer, 0, len);
			        			audioTrack.setStereoVolume(0.5f, 0.5f);
			        			audioTrack.write(buffer, 0, len);
			        			audioTrack.setStereoVolume(0.25f, 0.25f);
			        			audioTrack.write(buffer, 0, len);
			        			audioTrack.setStereoVolume(0.1f, 0.1f);
			        			audioTrack.write(buffer, 0, len);
			        		}
			        	}
			        }
				}
				// Mutes the track before stop and release in the finally block.
				audioTrack.setStereoVolume(0.0f, 0.0f);
			} catch(Exception e) {
			} finally {
				if (audioTrack!=null) {
					try {
						audioTrack.stop();
					} catch(Exception e) {}
					try {
						audioTrack.release();
					} catch(Exception e) {}
				}
				if (bitStream!=null) try {
					bitStream.close();
				} catch(Exception e) {}
				if (audioStream!=null) try {
					audioStream.close();
				} catch(Exception e) {}
			}
		}
		
		public synchronized void requestStop() {
			stop=true;
		}
		
	}
	
}
