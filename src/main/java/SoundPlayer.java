/*
 * Loads six WAV clips into prefetched media players when the constructor runs, then shares them
 * through static methods. Playing a clip first stops every other loaded player, stopAll halts all
 * of them, and release closes them.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
	static String[] soundFiles={
	"select.wav",
	"openbag.wav",
	"getitem.wav",
	"movestone.wav",
	"bow.wav",
	"intowall.wav"};
	static String[] mimeTypes={
	"audio/x-wav",
	"audio/x-wav",
	"audio/x-wav",
	"audio/x-wav",
	"audio/x-wav",
	"audio/x-wav"
	};
	private static Player[] players=new Player[6];
	static int muted = 0;
	static int pendingIndex = 0;
	public SoundPlayer() {
		for(int i = 0;i<players.length;i++) {
			// Index i ties soundFiles, mimeTypes and players together, so all three arrays need
			// the same length and order.
			InputStream is = getClass().getResourceAsStream("/"+soundFiles[i]);
			try {
				players[i] = Manager.createPlayer(is, mimeTypes[i]);
				players[i].realize();
				players[i].prefetch();
				players[i].setLoopCount(1);
			} catch (Exception e) {
				e.printStackTrace();
				// A stream that no player took is closed here.
				if (players[i] == null) try { is.close(); } catch (Exception e2) {}
			}
		}		
	}
	/**
	 * Needs the constructor to have run; if clip i failed to load, its null player throws inside
	 * the try and that error is swallowed, so nothing plays.
	 */
	public static void play(int i) {
		// Play is ignored unless muted is zero.
		if (muted==0) {
			stopOthers(i);
			try {
				// A clip that is already playing is left running rather than started again.
				if (players[i].getState() != Player.STARTED)
					players[i].start(); 
			} catch (MediaException e) {			
			} catch (Exception e2) {}
		}
	}
	public static final void stop(int i) {
		try {
			players[i].stop();    
		} catch (MediaException e) {			
		}
	}
	public static final void stopOthers(int i) {
		for (int j = 0; j<players.length;j++)
			if(j!=i && players[j]!=null) {
				try {
					players[j].stop();    
				} catch (MediaException e) {			
				}
			}
	}
	public static final void stopAll() {
		for (int j = 0; j<players.length;j++)
			if (players[j]!=null) try {
				players[j].stop();    
			} catch (MediaException e) {}
	}
	public static final void release() {
		for (int j = 0; j<players.length;j++)
			if (players[j]!=null) players[j].close();
	}
}
