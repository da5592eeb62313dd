/*
 * These tests cover walking into the wall border with the view following, the view holding player
 * 0 after the opening scripts of stages 3, 6 and 8, pushing and pulling a mover, and spikes in
 * stage 3. GameHarness loads a stage, steps frames and feeds key codes, and the asserts read
 * GameWorld, GameMap and player 0's fields. Each test begins with play, so it starts only once
 * player 0 has control. The state values these asserts rely on are 4 for walking, 5 for standing,
 * 87 for holding a mover, 10 for pushing and 11 for pulling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 2, 6 and 8 in the tile stages: walking into the wall border with the view following, from
 * the end of each opening script on, pushing and pulling a mover, and spikes sending player 0 back
 * through script 18.
 */
public class TileStageTest {
	static GameWorld world() {
		return GameHarness.canvas.world;
	}

	static Player2 lead() {
		return world().players[0];
	}

	/** Loads the stage and closes the intro script's dialogs until player 0 has control. */
	static void play(int stage) {
		GameHarness.loadStage(stage);
		// Waiting for control matters because lead() always reads players[0], so any other active
		// player would make every later assert about the wrong player.
		GameHarness.untilControl();
		assertEquals(0, GameWorld.activePlayer);
	}


	/** Holds a key for the given frames, then releases it. */
	static void hold(int key, int frames) {
		GameHarness.press(key);
		GameHarness.frames(frames);
		GameHarness.release(key);
		// The frame after the release lets the game see the key go up before the caller reads any
		// state.
		GameHarness.frames(1);
	}

	/** Setup: the first spike (sprite type 78) set to the given state with its counter at 0. */
	static short[] spike(final int state) {
		// This is a one-element array because the anonymous Runnable can only capture final
		// locals, so it writes the row it finds back through the array.
		final short[][] found = new short[1][];
		GameHarness.serially(new Runnable() {
			public void run() {
				// The search has no upper bound and stops at the first row whose column 2 is 78,
				// so the stage must hold such a sprite or the index runs past the table.
				for (int i = 0; found[0] == null; i++) {
					if (GameMap.sprites[i][2] == 78) {
						found[0] = GameMap.sprites[i];
					}
				}
				// The row itself is changed and returned, so the game and the test share it and
				// later reads see the game's updates.
				found[0][3] = (short) state;
				found[0][4] = 0;
			}
		});
		return found[0];
	}

	@Test
	public void walkingStopsAtTheWallWithTheViewFollowing() {
		play(1);
		int y = lead().y;
		GameHarness.tap(-4);
		// Tapping -4 while facing elsewhere only sets dirX to 3, so x is read afterwards as the
		// base for the walk.
		assertEquals("the first press only turns", 3, lead().dirX);
		int x = lead().x;
		GameHarness.press(-4);
		GameHarness.frames(20);
		assertEquals(4, lead().state);
		assertTrue(lead().x > x);
		assertTrue("the view moved along", GameMap.viewX > 0);
		// The player is 16 px wide, so the whole box must fit inside the view.
		assertTrue(GameMap.viewX <= lead().x && lead().x + 16 <= GameMap.viewX + GameMap.viewWidth);
		GameHarness.frames(250);
		// The last column is the border, at 16 px per tile, so a 40-column map puts the wall at
		// 624 and the player stops at 608.
		int wall = (GameMap.mapSize[0] - 1) * 16;
		assertEquals("flush against the border wall", wall - 16, lead().x);
		assertEquals(y, lead().y);
		assertEquals("blocked, so standing", 5, lead().state);
		// With 40 columns and a 176-wide view, the view parks at 640 - 176 = 464.
		assertEquals("the view parks at the map's edge", GameMap.mapSize[0] * 16 - GameMap.viewWidth, GameMap.viewX);
		GameHarness.release(-4);
		GameHarness.tap(-2);
		int viewY = GameMap.viewY;
		hold(-2, 20);
		assertTrue(lead().y > y);
		assertTrue("the view moved down along", GameMap.viewY > viewY);
		// Here y is the player's lower edge, so the box spans y-16 to y.
		assertTrue(GameMap.viewY <= lead().y - 16 && lead().y <= GameMap.viewY + GameMap.viewHeight);
	}

	@Test
	public void afterEachOpeningScriptTheViewHoldsPlayerZeroWalkingToEachWall() {
		int[] stages = {3, 6, 8};
		int[] keys = {-3, -4, -1, -2};
		for (int s = 0; s < stages.length; s++) {
			play(stages[s]);
			assertInView();
			for (int k = 0; k < keys.length; k++) {
				GameHarness.tap(keys[k]);
				GameHarness.press(keys[k]);
				// Each key gets at least one frame (n == 0) and then keeps running while the state
				// stays 4, up to 300 frames, so every loop ends once the wall stops the walk.
				for (int n = 0; n < 300 && (n == 0 || lead().state == 4); n++) {
					GameHarness.frames(1);
					assertInView();
				}
				GameHarness.release(keys[k]);
			}
		}
	}

	static void assertInView() {
		String where = "player " + lead().x + "," + lead().y + " view " + GameMap.viewX + "," + GameMap.viewY;
		// Only the player's x,y point is checked against a 176 by 220 area.
		assertTrue(where, GameMap.viewX <= lead().x && lead().x < GameMap.viewX + 176);
		assertTrue(where, GameMap.viewY <= lead().y && lead().y < GameMap.viewY + 220);
	}

	@Test
	public void aStepThatWouldEnterTheWallSnapsFlushToItOnEachSide() {
		play(1);
		int right = (GameMap.mapSize[0] - 1) * 16;
		int bottom = (GameMap.mapSize[1] - 1) * 16;
		// Each start is 2 px off the wall border (first/last tile row and column), so a full step
		// would enter it; the player must end flush with the wall, not short of it nor inside.
		GameHarness.place(right - 16 - 2, 128, 3);
		hold(-4, 3);
		// For example, with right = 624 the start is 606, and the step snaps to 608 rather than
		// 610.
		assertEquals(right - 16, lead().x);
		assertEquals(5, lead().state);
		GameHarness.place(16 + 2, 128, 2);
		hold(-3, 3);
		assertEquals(16, lead().x);
		assertEquals(5, lead().state);
		// Starting with the lower edge at 34 and the top wall ending at 16, flush means the top
		// reaches 16, so y = 32.
		GameHarness.place(80, 16 + 16 + 2, 0);
		hold(-1, 3);
		assertEquals(32, lead().y);
		assertEquals(5, lead().state);
		GameHarness.place(80, bottom - 2, 1);
		hold(-2, 3);
		// The value bottom is the top of the last row, so the lower edge meets it.
		assertEquals(bottom, lead().y);
		assertEquals(5, lead().state);
	}

	@Test
	public void selectGrabsAMoverThatThenIsPushedAndPulledAndLetGo() {
		play(1);
		int[] mover = GameMap.movers[3];
		// The player stands one tile left of the mover and faces it with direction 3, so select
		// (-5) can grab it and mover[7] turns 1.
		GameHarness.place(mover[0] - 16, mover[1], 3);
		GameHarness.tap(-5);
		assertEquals(87, lead().state);
		assertEquals(1, mover[7]);
		int start = mover[0];
		GameHarness.press(-4);
		GameHarness.frames(24);
		assertEquals("pushing", 10, lead().state);
		assertTrue(mover[0] > start);
		// The push carries on until mover[3] equals the mover's x plus 32 and then stops.
		assertEquals("stopped at the end of its track", mover[3], mover[0] + 32);
		GameHarness.release(-4);
		GameHarness.frames(8);
		assertEquals("released: holding again", 87, lead().state);
		int held = mover[0];
		GameHarness.press(-3);
		GameHarness.frames(8);
		assertEquals("pulling", 11, lead().state);
		assertTrue(mover[0] < held);
		GameHarness.release(-3);
		GameHarness.frames(8);
		assertEquals(87, lead().state);
		GameHarness.frames(2);
		held = mover[0];
		// After the pull, the mover sits right against the player's 16 px width.
		assertEquals("the mover stays against the player", lead().x + 16, held);
		GameHarness.frames(4);
		assertEquals(held, mover[0]);
		GameHarness.tap(-5);
		assertEquals("let go", 5, lead().state);
		assertEquals(0, mover[7]);
		int x = lead().x;
		hold(-4, 4);
		// Once let go, the mover is an obstacle, so walking right leaves x unchanged.
		assertEquals("the mover now blocks the way", x, lead().x);
		assertEquals(held, mover[0]);
	}

	@Test
	public void aMoverHeavierThanTheRoleCannotBeMoved() {
		play(1);
		int[] mover = GameMap.movers[3];
		// A weight equal to pushStrength still moves, while pushStrength + 1 is the first weight
		// that does not.
		mover[6] = GameWorld.pushStrength;
		GameHarness.place(mover[0] - 16, mover[1], 3);
		GameHarness.tap(-5);
		int start = mover[0];
		hold(-4, 8);
		assertTrue("as heavy as the role can move", mover[0] > start);
		GameHarness.frames(8);
		GameHarness.tap(-5);
		assertEquals(5, lead().state);
		mover[6] = GameWorld.pushStrength + 1;
		GameHarness.tap(-5);
		assertEquals("still grabbed", 87, lead().state);
		start = mover[0];
		int x = lead().x;
		GameHarness.press(-4);
		GameHarness.frames(16);
		// The push state is still entered, but neither the mover nor the player moves.
		assertEquals(10, lead().state);
		assertEquals(start, mover[0]);
		assertEquals(x, lead().x);
		GameHarness.release(-4);
	}

	@Test
	public void walkingOntoARaisedSpikeSendsPlayerZeroBack() {
		play(3);
		short[] spike = spike(1);
		// Starting 20 px left, four frames of walking carry the player onto the spike.
		GameHarness.place(spike[0] - 20, spike[1], 3);
		GameHarness.press(-4);
		GameHarness.frames(4);
		assertTrue(world().sceneLocked);
		assertEquals(18, world().nextScript);
		assertEquals("the walk stops on the spike", 5, lead().state);
		// The player must reach more than 2 px past the spike's left edge, into its inner box.
		assertTrue(lead().x + 16 > spike[0] + 2);
		GameHarness.release(-4);
		GameHarness.playThroughDialogs(80);
		assertEquals(46, GameCanvas.dialogChapter);
		assertEquals(7, GameCanvas.currentState);
		assertFalse(world().sceneLocked);
		// Script 18's return spot for stage 3, with the view snapped onto it.
		assertEquals(592, lead().x);
		assertEquals(480, lead().y);
		assertTrue(GameMap.viewX <= lead().x && lead().x + 16 <= GameMap.viewX + GameMap.viewWidth);
		assertTrue(GameMap.viewY <= lead().y - 16 && lead().y <= GameMap.viewY + GameMap.viewHeight);
	}

	@Test
	public void aSpikeHurtsOnlyWhenRaisedAndTouchingItsInnerBox() {
		play(3);
		short[] spike = spike(1);
		// Standing exactly one width left, the player touches the spike's edge but not its inner
		// box.
		GameHarness.place(spike[0] - 16, spike[1], 3);
		GameHarness.frames(3);
		assertFalse("beside the raised spike", world().sceneLocked);
		// This row is the one found before, so only its state and counter are reset, to lowered
		// and 0.
		spike(0);
		GameHarness.place(spike[0], spike[1], 3);
		GameHarness.frames(20);
		assertFalse("on the lowered spike", world().sceneLocked);
		GameHarness.frames(10);
		// The spike rises on its own somewhere between frame 20 and frame 30 and catches the
		// player standing on it.
		assertTrue("the spike rose", world().sceneLocked);
		assertEquals(18, world().nextScript);
	}
}
