/*
 * Runs a MIDlet whose constructor starts a background thread that repaints the canvas every 80
 * milliseconds, forever; startApp shows that canvas, and quit exits through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	static GameMIDlet instance; // singleton
	GameCanvas screen = new GameCanvas();
	Thread thread;
	static short repaintInterval = 80; //milliseconds

	public GameMIDlet() {
		instance = this;	
		thread = new Thread(this);
		thread.start ();
	}
	public void startApp() {
		Display.getDisplay(this).setCurrent(screen);
	}
	public void pauseApp() {
	}
	public void destroyApp(boolean unconditional) {
	}
	/**
	 * Needs instance set by the constructor; after it returns instance is null, so a second call
	 * throws.
	 */
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	public void run() {
		for (;;) {
			try	{
				thread.sleep(repaintInterval);
				screen.repaint();
			} catch (Exception e) {
			} // end catch
		} // end for
	} // end runnable
}
