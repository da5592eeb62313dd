import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3 to 5 in stage 0: a trigger runs its script through its dialogs, a pickup opens its scene,
 * sets its flag and plays its sound, and a pressure plate opens its gate while it is held.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TriggerTest {
	// Stage 0's sprite table (GameMap.loadLevel): the second clue pickup (type 75, scene 16, flag 13),
	// all four clue pickups, and the plate of group 10 with its gate (type 3).
	static final int PICKUP = 7;
	static final int[] PICKUPS = {6, 7, 8, 9};
	static final int PLATE = 76;
	static final int GATE = 77;

	GameWorld world;

	@Before
	public void startStageZero() {
		world = GameHarness.canvas.world;
		GameHarness.loadStage(0);
		GameHarness.untilControl();
	}

	Player2 lead() {
		return world.players[GameWorld.activePlayer];
	}

	void place(final int x, final int y) {
		GameHarness.serially(new Runnable() {
			public void run() {
				lead().x = x;
				lead().y = y;
			}
		});
	}

	void placeMover(final int mover, final int x, final int y) {
		GameHarness.serially(new Runnable() {
			public void run() {
				GameMap.movers[mover][0] = x;
				GameMap.movers[mover][1] = y;
			}
		});
	}

	/** Holds the key for up to max frames, stopping at the frame a scene starts or a dialog opens. */
	void walk(int key, int max) {
		GameHarness.press(key);
		for (int i = 0; i < max && GameCanvas.currentState == 7 && !world.sceneLocked; i++) {
			GameHarness.frames(1);
		}
		GameHarness.release(key);
	}

	/** Walks up onto the pickup from below, closing other dialogs on the way; ends in its dialog. */
	void takePickup(int sprite) {
		place(GameMap.sprites[sprite][0], GameMap.sprites[sprite][1] + 30);
		for (int i = 0; i < 20 && GameMap.sprites[sprite][3] == 0; i++) {
			if (GameCanvas.currentState == 10) {
				GameHarness.tap(-5);
			}
			walk(-1, 12);
		}
	}

	@Test
	public void a_triggerRunsItsScriptThroughItsDialogs() {
		// The item trigger at 80,448 gives slot 0 and runs script 1 (scenes 11, 12, 13).
		place(100, 490);
		walk(-1, 15);
		assertTrue(world.sceneLocked);
		assertEquals(0, GameCanvas.maxSlot);
		GameHarness.paintWhile(7, 100);
		assertEquals(10, GameCanvas.currentState);
		assertEquals(11, GameCanvas.dialogChapter);
		GameHarness.tap(-5);
		assertTrue(world.sceneLocked);
		GameHarness.paintWhile(7, 100);
		assertEquals(12, GameCanvas.dialogChapter);
		GameHarness.untilControl();
		int x = lead().x;
		walk(-4, 4);
		assertTrue(lead().x > x);
	}

	/**
	 * MicroEmulator 2.0.4 gives no sign of a sound: its players report state 0 whatever they do,
	 * and the setLoopCount(1) of SoundPlayer's constructor has already played each clip to its end,
	 * so start() plays nothing and sends no event. A player that records start() stands in for
	 * sound 2 (getitem) instead, and sound 3 is missing, as when its file failed to load.
	 */
	@Test
	public void b_pickupOpensItsSceneSetsItsFlagAndPlaysItsSound() throws Exception {
		final boolean[] started = new boolean[1];
		Player recorder = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						started[0] |= method.getName().equals("start");
						return method.getReturnType() == int.class ? Integer.valueOf(Player.PREFETCHED) : null;
					}
				});
		Field field = SoundPlayer.class.getDeclaredField("players");
		field.setAccessible(true);
		Player[] players = (Player[]) field.get(null);
		Player sound = players[2];
		Player other = players[3];
		players[2] = recorder;
		players[3] = null;
		try {
			takePickup(PICKUP);
		} finally {
			players[2] = sound;
			players[3] = other;
		}
		assertEquals(10, GameCanvas.currentState);
		assertEquals(GameMap.sprites[PICKUP][4], GameCanvas.dialogChapter);
		assertEquals(1, GameWorld.flags[GameMap.sprites[PICKUP][5]][1]);
		assertTrue(started[0]);
		GameHarness.tap(-5);
		assertEquals(7, GameCanvas.currentState);
	}

	@Test
	public void c_plateOpensItsGateWhileStoodOnAndClosesItWhenLeft() {
		assertEquals(1, GameMap.sprites[GATE][3]);
		place(560, 470);
		walk(-3, 9);
		assertEquals(1, GameMap.sprites[PLATE][3]);
		assertEquals(0, GameMap.sprites[GATE][3]);
		walk(-4, 12);
		GameHarness.frames(1);
		assertEquals(0, GameMap.sprites[PLATE][3]);
		assertEquals(1, GameMap.sprites[GATE][3]);
	}

	@Test
	public void d_triggerAndPickupFireOnlyOnce() {
		place(100, 490);
		walk(-1, 15);
		GameHarness.untilControl();
		// Back into the trigger box: nothing starts again.
		place(100, 420);
		walk(-2, 5);
		GameHarness.frames(2);
		assertFalse(world.sceneLocked);
		assertEquals(7, GameCanvas.currentState);
		takePickup(PICKUP);
		GameHarness.tap(-5);
		place(GameMap.sprites[PICKUP][0], GameMap.sprites[PICKUP][1] + 30);
		walk(-1, 12);
		assertEquals(7, GameCanvas.currentState);
		assertFalse(world.sceneLocked);
	}

	@Test
	public void e_doorTurnsBackUntilAllFourCluesThenEndsTheStage() {
		// The door at 560,176 is not one-shot while flag 11 (all of flags 12..15) is missing.
		for (int n = 0; n < 2; n++) {
			place(530, 170);
			walk(-4, 10);
			assertTrue(world.sceneLocked);
			assertEquals(10, world.nextScript);
			assertEquals(0, GameWorld.flags[10][1]);
			GameHarness.untilControl();
		}
		for (int i = 0; i < PICKUPS.length; i++) {
			takePickup(PICKUPS[i]);
			GameHarness.tap(-5);
		}
		assertEquals(1, GameWorld.flags[11][1]);
		place(530, 170);
		walk(-4, 10);
		assertEquals(9, world.nextScript);
		for (int i = 0; i < 400 && GameCanvas.currentState != 15; i++) {
			GameHarness.playThroughDialogs(1);
		}
		assertEquals(15, GameCanvas.currentState);
		GameHarness.frames(1);
		assertEquals(1, world.stage);
	}

	@Test
	public void f_moverHoldsThePlateAndTheGateDoesNotCloseOnAPlayer() {
		placeMover(0, GameMap.sprites[PLATE][0], GameMap.sprites[PLATE][1]);
		GameHarness.frames(1);
		assertEquals(0, GameMap.sprites[GATE][3]);
		// The player stands in the open gate when the plate is let go.
		place(GameMap.sprites[GATE][0] + 2, GameMap.sprites[GATE][1] - 4);
		placeMover(0, 96, 400);
		GameHarness.frames(2);
		assertEquals(0, GameMap.sprites[PLATE][3]);
		assertEquals(0, GameMap.sprites[GATE][3]);
		walk(-4, 8);
		GameHarness.frames(1);
		assertEquals(1, GameMap.sprites[GATE][3]);
	}
}
