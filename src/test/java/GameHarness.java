import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run as the emulator starts it (GameMIDlet in the headless
 * emulator), then drives it on the emulator's event thread, where the emulator also delivers
 * paints and keys: each frame is one paint() on an off-screen image.
 */
public final class GameHarness {
	static GameCanvas canvas;
	static final Image screen;

	static {
		// The tests paint the frames themselves, so the MIDlet's repaint loop is slowed down.
		GameMIDlet.repaintInterval = Short.MAX_VALUE;
		Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
		canvas = GameCanvas.instance;
		screen = Image.createImage(176, 220);
	}

	private GameHarness() {
	}

	static void serially(final Runnable job) {
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
			public void run() {
				try {
					job.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				try {
					done.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		} else if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}

	static void frames(final int n) {
		serially(new Runnable() {
			public void run() {
				for (int i = 0; i < n; i++) {
					canvas.paint(screen.getGraphics());
				}
			}
		});
	}

	static void press(final int key) {
		serially(new Runnable() {
			public void run() {
				canvas.keyPressed(key);
			}
		});
	}

	static void release(final int key) {
		serially(new Runnable() {
			public void run() {
				canvas.keyReleased(key);
			}
		});
	}

	/** A press, one frame, the release and one frame, as a short tap on the phone. */
	static void tap(int key) {
		press(key);
		frames(1);
		release(key);
		frames(1);
	}

	/** Loads stage n through the canvas and paints until it plays (state 7, 10 or 15). */
	static void loadStage(final int n) {
		serially(new Runnable() {
			public void run() {
				canvas.loadStage(n);
			}
		});
		paintWhile(1, 100);
	}

	/** Paints while the canvas is in the given state, at most max frames; returns the frames. */
	static int paintWhile(int state, int max) {
		int n = 0;
		while (GameCanvas.currentState == state && n < max) {
			frames(1);
			n++;
		}
		return n;
	}

	/** Closes each dialog that opens, until the world has played for the given frames. */
	static void playThroughDialogs(int max) {
		for (int i = 0; i < max; i++) {
			if (GameCanvas.currentState == 10) {
				tap(-5);
			} else {
				frames(1);
			}
		}
	}

	/** Closes each dialog until the scene has ended and the player has control again (state 7). */
	static void untilControl() {
		GameWorld world = canvas.world;
		for (int i = 0; i < 600 && (world.sceneLocked || GameCanvas.currentState != 7); i++) {
			playThroughDialogs(1);
		}
		Assert.assertEquals(7, GameCanvas.currentState);
		Assert.assertFalse(world.sceneLocked);
	}

	/** Setup: player 0 idle at x, y (its bottom edge) facing dir (0 up, 1 down, 2 left, 3 right). */
	static void place(final int x, final int y, final int dir) {
		serially(new Runnable() {
			public void run() {
				Player2 p = canvas.world.players[0];
				p.x = x;
				p.y = y;
				p.dirX = (byte) dir;
				p.setState((byte) 5);
			}
		});
	}
}
