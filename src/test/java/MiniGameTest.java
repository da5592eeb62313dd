import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The mini-games of stages 2, 4, 5 and 7, each won and lost through its keys. A stage ends in
 * state 15 with GameWorld.levelLost false when won and true when lost, and the stage-over screen
 * then loads the next stage or the same one again. The credits of stage 9 end on the title.
 */
public class MiniGameTest {
	/** The keys of grid row kinds 0..3 in stage 2: up, left, right, select. */
	static final int[] ROW_KEYS = {50, 52, 54, 53};

	static GameWorld world() {
		return GameHarness.canvas.world;
	}

	/** Paints until the condition holds, at most max frames. */
	static void paintUntil(BooleanSupplier condition, int max) {
		for (int n = 0; n < max && !condition.getAsBoolean(); n++) {
			GameHarness.frames(1);
		}
	}

	static void pressSelect() {
		GameHarness.press(53);
		GameHarness.release(53);
	}

	/** The stage has ended, won or lost; the stage-over screen then starts loading the given stage. */
	static void assertStageOver(boolean lost, int stageLoaded) {
		assertEquals(15, GameCanvas.currentState);
		assertEquals(lost, world().levelLost);
		GameHarness.frames(1);
		assertEquals(1, GameCanvas.currentState);
		assertEquals(stageLoaded, world().stage);
	}

	@Test
	public void stage2IsWonByPressingEachRowsKeyInTimeAndLostWithoutKeys() {
		GameHarness.loadStage(2);
		GameHarness.paintWhile(7, 1300);
		assertStageOver(true, 2);

		GameHarness.paintWhile(1, 100);
		final GameWorld w = world();
		for (int n = 0; n < 1300 && GameCanvas.currentState == 7; n++) {
			// A row still waiting for its key (state 1) that has come down to 0..8 px above the cycle.
			for (int i = 0; i < w.gridSprites.length; i++) {
				short[] row = w.gridSprites[i];
				if (row[3] == 1 && row[2] < 4 && w.runnerY - row[1] >= 0 && w.runnerY - row[1] <= 8) {
					GameHarness.press(ROW_KEYS[row[2]]);
					GameHarness.release(ROW_KEYS[row[2]]);
				}
			}
			GameHarness.frames(1);
		}
		assertStageOver(false, 3);
	}

	@Test
	public void stage4IsWonByDodgingTheLeapsAndHittingTheEnemyAndLostWhenItLandsOnThePlayer() {
		GameHarness.loadStage(4);
		GameHarness.paintWhile(7, 200);
		assertStageOver(true, 4);

		GameHarness.paintWhile(1, 100);
		final GameWorld w = world();
		final Enemy enemy = w.enemies[0];
		// The enemy leaps twice at the player, who runs right while it is in the air (mode 4).
		for (int leap = 0; leap < 2; leap++) {
			paintUntil(() -> enemy.kind == 4, 200);
			GameHarness.press(54);
			paintUntil(() -> enemy.kind != 4, 20);
			GameHarness.release(54);
			assertEquals(7, GameCanvas.currentState);
		}
		// Then it stands open to a throw (mode 87): select starts the marker sweeping along the bottom,
		// select stops it under the enemy, and select stops the growing ring at half 96 px, so the
		// throw comes down on the enemy's head (25..50 px above its feet).
		paintUntil(() -> enemy.kind == 87, 200);
		pressSelect();
		paintUntil(() -> GameMap.viewX + 8 + (w.hurlTick <= 20 ? w.hurlTick : 40 - w.hurlTick) * 8 >= enemy.x + 22, 40);
		pressSelect();
		paintUntil(() -> w.hurlAnim == 16, 48);
		pressSelect();
		GameHarness.paintWhile(7, 100);
		assertEquals(14, enemy.kind);
		assertStageOver(false, 5);
	}

	/** The ring's select: a marker inside the ring lands on the ring above it, one outside is pulled onto its side. */
	@Test
	public void stage4RingPlacesTheThrowOnTheRing() {
		GameHarness.loadStage(4);
		final GameWorld w = world();
		final Player2 p = w.players[0];
		GameHarness.serially(new Runnable() {
			public void run() {
				w.hurlPhase = true;
				w.hurlAnim = 0;
				w.hurlTargetX = (short) (p.x + 8);
			}
		});
		pressSelect();
		assertEquals(p.x + 8, w.hurlTargetX);
		assertEquals(p.y - 16 - 32, w.hurlTargetY);
		GameHarness.serially(new Runnable() {
			public void run() {
				w.hurlPhase = true;
				w.hurlAnim = 0;
				w.hurlTargetX = (short) (p.x + 8 + 100);
			}
		});
		pressSelect();
		assertEquals(p.x + 8 + 32, w.hurlTargetX);
		assertEquals(p.y - 16, w.hurlTargetY);
	}

	@Test
	public void stage5IsWonByThrowingStraightUpAtFullPowerPastTheTopThenStage6PlaysAndLostToWeakThrows() {
		// Stopping the angle and the power at once each time gives the weakest hops, and enemy 0,
		// rising from below, comes within 40 px of the player.
		GameHarness.loadStage(5);
		final GameWorld w = world();
		for (int n = 0; n < 500 && GameCanvas.currentState == 7; n++) {
			if (w.aiming || w.hurlPhase) {
				pressSelect();
			}
			GameHarness.frames(1);
		}
		assertTrue(w.enemies[0].y - 40 <= w.players[0].y);
		assertStageOver(true, 5);

		// Setup: the player starts one throw below the top, beside the top hazard.
		GameHarness.paintWhile(1, 100);
		GameHarness.serially(() -> {
			w.players[0].y = 40;
			w.players[0].x = GameMap.sprites[0][0] >= 80 ? 20 : 130;
		});
		paintUntil(() -> w.hurlTick == 9, 40);
		pressSelect();
		paintUntil(() -> w.hurlAnim == 24, 50);
		pressSelect();
		assertEquals(90, w.aim[0]);
		paintUntil(() -> w.players[0].state != 44, 20);
		assertTrue(w.players[0].y <= 0);
		GameHarness.paintWhile(7, 200);
		assertStageOver(false, 6);

		// The flight's velocity does not carry into stage 6: its player walks there, and only on x.
		GameHarness.paintWhile(1, 100);
		GameHarness.untilControl();
		Player2 p = w.players[0];
		int x = p.x;
		int y = p.y;
		GameHarness.tap(-4);
		TileStageTest.hold(-4, 10);
		assertTrue(p.x > x);
		assertEquals(y, p.y);
	}

	@Test
	public void stage7IsWonByDivingWithSelectHeldAndLostWhenTimeRunsOut() {
		GameHarness.loadStage(7);
		GameHarness.paintWhile(7, 400);
		assertTrue(world().players[0].y < 1750);
		assertStageOver(true, 7);

		GameHarness.paintWhile(1, 100);
		GameHarness.press(53);
		GameHarness.paintWhile(7, 400);
		assertTrue(world().players[0].y >= 1750);
		assertStageOver(false, 8);
		GameHarness.release(53);
	}

	@Test
	public void stage9CreditsEndOnTheTitle() {
		GameHarness.loadStage(9);
		GameHarness.paintWhile(7, 200);
		assertEquals(15, GameCanvas.currentState);
		assertTrue(GameWorld.levelEnded);
		GameHarness.frames(1);
		assertEquals(0, GameCanvas.currentState);
	}
}
