import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Key 0 opens the bag, whose choice selects the item, and the action key uses the chosen
 * item's ability: link (slot 1), throw (2), jump (3), floating (4) and blow (5). Everything runs in
 * stage 3, whose opening script (19) is played through first. The bag's sound (1) plays with sound
 * on, but MicroEmulator's players report no state, so it is not asserted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagTest {
	static final GameWorld world = GameHarness.canvas.world;

	static {
		GameHarness.loadStage(3);
		GameHarness.untilControl();
	}

	static Player2 lead() {
		return world.players[0];
	}

	/**
	 * Setup: all six items owned, no link or floating left from an earlier test, player 0 idle at
	 * x, y facing dir (0 up, 1 down, 2 left, 3 right).
	 */
	static void place(final int x, final int y, final int dir) {
		GameHarness.serially(new Runnable() {
			public void run() {
				GameCanvas.maxSlot = 5;
				GameWorld.linking = false;
				world.floating = false;
			}
		});
		GameHarness.place(x, y, dir);
		GameHarness.frames(1);
	}

	/** Opens the bag, moves the cursor from slot 0 to the slot and chooses it. */
	static void choose(int slot) {
		GameHarness.tap(48);
		assertEquals(30, GameCanvas.currentState);
		for (int i = 0; i < slot; i++) {
			GameHarness.tap(-4);
		}
		GameHarness.tap(-5);
		assertEquals(7, GameCanvas.currentState);
		assertEquals(slot, GameCanvas.selectedSlot);
	}

	/** Paints until player 0 is idle again, when the ability's one-shot state has run. */
	static void untilIdle() {
		for (int i = 0; i < 40 && lead().state != 5; i++) {
			GameHarness.frames(1);
		}
	}

	@Test
	public void a_bagOpensOnlyWhenIdleWithAnItemOwned() {
		assertEquals(7, GameCanvas.currentState);
		assertFalse(world.sceneLocked);
		place(768, 528, 3);
		// Nothing owned: no bag.
		GameCanvas.maxSlot = -1;
		GameHarness.tap(48);
		assertEquals(7, GameCanvas.currentState);
		// Walking: no bag.
		GameCanvas.maxSlot = 5;
		GameHarness.press(-4);
		GameHarness.frames(1);
		assertEquals(4, lead().state);
		GameHarness.tap(48);
		assertEquals(7, GameCanvas.currentState);
		GameHarness.release(-4);
		GameHarness.frames(1);
	}

	@Test
	public void b_bagCursorWrapsOverTheOwnedSlotsAndSelectChooses() {
		place(768, 528, 3);
		GameCanvas.maxSlot = 3;
		GameHarness.tap(48);
		assertEquals(30, GameCanvas.currentState);
		assertEquals(0, GameCanvas.menuIndex);
		GameHarness.tap(-4);
		GameHarness.tap(54);
		assertEquals(2, GameCanvas.menuIndex);
		// Three steps left from 2 wrap past 0 to the last owned slot.
		GameHarness.tap(-3);
		GameHarness.tap(-3);
		GameHarness.tap(52);
		assertEquals(3, GameCanvas.menuIndex);
		assertEquals(0, GameCanvas.selectedSlot);
		GameHarness.tap(53);
		assertEquals(7, GameCanvas.currentState);
		assertEquals(3, GameCanvas.selectedSlot);
	}

	@Test
	public void c_noAbilityActsWithoutItsItemChosen() {
		// The spots of the tests below, with item 0 in use: the type-47 box, the type-77 box, the
		// type-49 area and open floor.
		int[][] spots = {{720, 150, 3}, {128, 170, 0}, {672, 536, 3}, {768, 528, 3}};
		for (int i = 0; i < spots.length; i++) {
			place(spots[i][0], spots[i][1], spots[i][2]);
			choose(0);
			GameHarness.tap(-5);
			assertEquals(5, lead().state);
			assertFalse(GameWorld.linking);
			assertEquals(spots[i][0], lead().x);
			assertEquals(spots[i][1], lead().y);
		}
	}

	@Test
	public void d_linkLaysAChainOverTheType49Area() {
		// Stage 3's type-49 area at (688, 560), 32 x 64, lies right ahead: the chain may grow only
		// inside it, one tile a step.
		place(672, 536, 3);
		choose(1);
		GameHarness.tap(-5);
		assertTrue(GameWorld.linking);
		assertEquals(39, lead().state);
		assertEquals(688, GameMap.walkers[0][0]);
		GameHarness.tap(-4);
		assertEquals(1, world.map.linkIndex);
		assertEquals(704, GameMap.walkers[1][0]);
		// The next step would leave the area: refused.
		GameHarness.tap(-4);
		assertEquals(1, world.map.linkIndex);
		GameHarness.tap(-5);
		assertFalse(GameWorld.linking);
		GameHarness.frames(8);
		assertEquals(5, lead().state);
		// Ending the link sets the map's link blocks (GameMap.linkBlocks) to mode 0, which puts them on
		// the chain's links.
		for (int i = 0; i < 2; i++) {
			assertEquals(0, GameMap.linkBlocks[i][2]);
			assertEquals(GameMap.walkers[i][0], GameMap.linkBlocks[i][0]);
			assertEquals(GameMap.walkers[i][1], GameMap.linkBlocks[i][1]);
		}
	}

	@Test
	public void e_throwPullsThePlayerPastTheType47Box() {
		// Stage 3's type-47 box at (736, 160), 64 wide, starts one pixel ahead.
		place(720, 150, 3);
		choose(2);
		GameHarness.tap(-5);
		assertEquals(25, lead().state);
		untilIdle();
		assertTrue(lead().x >= 736 + 64);
		assertEquals(150, lead().y);
	}

	@Test
	public void f_jumpCarriesThePlayerOverTheType77Box() {
		// Stage 3's type-77 box at (112, 160) covers y 128..160, just above.
		place(128, 170, 0);
		choose(3);
		GameHarness.tap(-5);
		assertEquals(26, lead().state);
		assertEquals("the jump's frame, not the idle one", 4, lead().frameId);
		untilIdle();
		assertTrue(lead().y <= 128);
		assertEquals(128, lead().x);
	}

	@Test
	public void g_floatingStartsFromTheBagAndLandsOnlyInTheOpen() {
		place(768, 528, 3);
		choose(4);
		assertTrue(world.floating);
		assertEquals(42, lead().state);
		GameHarness.press(-4);
		GameHarness.frames(3);
		assertEquals(43, lead().state);
		assertTrue(lead().x > 768);
		GameHarness.release(-4);
		GameHarness.frames(1);
		assertEquals(42, lead().state);
		// Beside the border wall (column 0) it cannot land; on open floor it can.
		GameHarness.serially(new Runnable() {
			public void run() {
				lead().x = 16;
			}
		});
		GameHarness.tap(-5);
		assertTrue(world.floating);
		GameHarness.serially(new Runnable() {
			public void run() {
				lead().x = 768;
			}
		});
		GameHarness.tap(-5);
		assertFalse(world.floating);
		assertEquals(5, lead().state);
	}

	@Test
	public void h_blowRecoilsThePlayerFromTheGust() {
		place(768, 528, 3);
		choose(5);
		GameHarness.tap(-5);
		assertEquals(8, lead().state);
		untilIdle();
		// The recoil opposite the facing runs on while the push decays.
		GameHarness.frames(8);
		assertTrue(lead().x < 768);
		assertEquals(528, lead().y);
	}
}
