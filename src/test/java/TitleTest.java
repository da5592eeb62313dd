/*
 * These tests check the title screen, running in name order because each one goes on from the
 * state the previous one left. First the title shows, then sound is switched off and back on, then
 * a new game is entered, and then exit ends the MIDlet. The static block steps one frame before
 * the first test runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet starts on the title, whose entries start a game, switch sound and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	static {
		GameHarness.frames(1);
	}

	@Test
	public void a_startsOnTheTitle() {
		assertEquals(0, GameCanvas.currentState);
		assertTrue(GameHarness.canvas.isShown());
	}

	@Test
	public void b_soundEntrySwitchesSoundOffAndOn() {
		GameHarness.tap(-2);
		// Select on that entry turns sound off, and SoundPlayer.muted records it as 1.
		GameHarness.tap(-5);
		assertFalse(GameCanvas.soundOn);
		assertEquals(1, SoundPlayer.muted);
		GameHarness.tap(53);
		assertTrue(GameCanvas.soundOn);
		assertEquals(0, SoundPlayer.muted);
		GameHarness.tap(50);
	}

	@Test
	public void c_newGameLoadsStageZeroAndItsOpeningScript() {
		GameHarness.tap(-5);
		assertEquals(1, GameCanvas.currentState);
		GameHarness.paintWhile(1, 100);
		assertEquals(0, GameHarness.canvas.world.stage);
		// A new game starts with maxSlot at -1, meaning no slot is held yet.
		assertEquals(-1, GameCanvas.maxSlot);
		GameHarness.paintWhile(7, 200);
		assertEquals(10, GameCanvas.currentState);
		assertEquals(0, GameCanvas.dialogChapter);
	}

	@Test
	public void d_exitEndsTheMIDlet() {
		GameHarness.serially(new Runnable() {
			public void run() {
				// Setting state 0 inside serially puts the canvas back on the title before the two
				// key presses.
				GameCanvas.setState((byte) 0);
				GameHarness.canvas.keyPressed(-1);
				GameHarness.canvas.keyPressed(-5);
			}
		});
		assertNull(GameMIDlet.instance);
	}
}
