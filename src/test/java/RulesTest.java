import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the jobs rest on: the draw queue, the angle table, the loaders and the mirrored draw. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
	static {
		GameHarness.frames(1);
		// Stage 1: map1.dat is not square (a row/column mix-up shows) and all five roles load.
		GameHarness.loadStage(1);
		// These frames leave stage 1 in play before the first test paints or reads pixels.
		GameHarness.frames(3);
	}

	/**
	 * Reads a single pixel and masks off alpha, so an opaque 0xFFFF0000 compares as 0xFF0000.
	 */
	static int rgbAt(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	/**
	 * Queues a filled 10x10 box; it is drawn only by the next paint's flushQueue.
	 */
	static void box(int x, int y, int color, int layer) {
		SpriteRenderer.addBoxShape(SpriteRenderer.kind1, x, y, 10, 10, true, Graphics.TOP | Graphics.LEFT, color, layer);
	}

	static DataInputStream resource(String name) {
		return new DataInputStream(RulesTest.class.getResourceAsStream(name));
	}

	@Test
	public void a_queueDrawsByLayerThenQueueOrderAndIsEmptiedEachFrame() {
		GameHarness.serially(new Runnable() {
			public void run() {
				// Layers above the world's (at most 9999), in world coordinates inside the view.
				int x = GameMap.viewX + 120, y = GameMap.viewY + 20;
				// Red is queued first at the higher layer. The insertion sort moves it behind the
				// three layer-20000 boxes, so it is drawn last and ends up on top.
				box(x, y, 0xFF0000, 20001);
				box(x, y, 0x00FF00, 20000);
				box(x + 20, y, 0x00FF00, 20000);
				// Blue has the same spot and layer as the green queued before it. The sort moves
				// an entry only past strictly greater layers, so blue stays after green and covers
				// it.
				box(x + 20, y, 0x0000FF, 20000);
				GameHarness.canvas.paint(GameHarness.screen.getGraphics());
				// These are the box centres in screen pixels: x = viewX + 120 gives sx = 125.
				int sx = x + 5 - GameMap.viewX, sy = y + 5 - GameMap.viewY;
				assertEquals("the higher layer, queued first, is on top", 0xFF0000, rgbAt(GameHarness.screen, sx, sy));
				assertEquals("equal layers keep the queue order", 0x0000FF, rgbAt(GameHarness.screen, sx + 20, sy));
				assertEquals(0, SpriteRenderer.drawCount);
				// flushQueue has zeroed drawCount, so this paint does not queue the boxes again,
				// and the black fill and world render cover their pixels.
				GameHarness.canvas.paint(GameHarness.screen.getGraphics());
				assertNotEquals("drawn once only", 0xFF0000, rgbAt(GameHarness.screen, sx, sy));
				assertNotEquals("drawn once only", 0x0000FF, rgbAt(GameHarness.screen, sx + 20, sy));
			}
		});
	}

	@Test
	public void b_cosAndSinInThousandthsOverTheAnglesUsed() {
		GameCanvas c = GameHarness.canvas;
		for (int a = 0; a <= 180; a += 10) {
			int cos = c.cos(a), sin = c.sin(a);
			// The tolerance absorbs the table's rounding: at 30 degrees 866² + 500² = 999956, and
			// at 10 degrees 985² + 174² = 1000501.
			assertEquals("cos^2 + sin^2 at " + a, 1000000, cos * cos + sin * sin, 1000);
			// signum(90 - a) is 0 at 90, where cosTable[9] is 0.
			assertEquals("cos sign at " + a, Integer.signum(90 - a), Integer.signum(cos));
			assertEquals("sin sign at " + a, a % 180 == 0 ? 0 : 1, Integer.signum(sin));
			assertEquals("cos mirrors at " + a, -cos, c.cos(180 - a));
			assertEquals("sin mirrors at " + a, sin, c.sin(180 - a));
			assertTrue("cos falls at " + a, a == 0 || cos < c.cos(a - 10));
		}
		assertEquals(1000, c.cos(0));
		assertEquals(1000, c.sin(90));
		assertEquals(-1000, c.cos(180));
	}

	@Test
	public void c_stageLoadReadsTheMapAndItsTiles() throws Exception {
		DataInputStream file = resource("/map1.dat");
		// The test takes the first three bytes of map1.dat as columns, rows and tile size; each
		// read() gives 0..255.
		final int cols = file.read(), rows = file.read(), tile = file.read();
		file.close();
		// The tile package: marker, count, the names, (start, end) of each, then the PNG data.
		DataInputStream pkg = resource("/imgMapPackage.dat");
		pkg.readShort();
		final String[] names = new String[pkg.readShort()];
		for (int i = 0; i < names.length; i++) {
			byte[] name = new byte[pkg.read()];
			pkg.readFully(name);
			names[i] = new String(name, "UTF-8");
		}
		final int[] bounds = new int[names.length * 2];
		for (int i = 0; i < bounds.length; i++) {
			bounds[i] = pkg.readUnsignedShort();
		}
		final byte[] png = new byte[bounds[bounds.length - 1]];
		pkg.readFully(png);
		pkg.close();
		GameHarness.frames(1);
		GameHarness.serially(new Runnable() {
			public void run() {
				GameMap map = GameHarness.canvas.world.map;
				assertEquals(cols, GameMap.mapSize[0]);
				assertEquals(rows, GameMap.mapSize[1]);
				// Page 1 slot i holds the package image named by the map's tile name i.
				int wall = -1;
				for (int i = 0; i < map.tileNames.length; i++) {
					// Page 1 images start at index PAGE_SIZE, so tile name i is at PAGE_SIZE + i.
					Image image = SpriteRenderer.getPageImage(SpriteRenderer.PAGE_SIZE + i, 0);
					assertNotNull(map.tileNames[i], image);
					assertEquals(16, image.getWidth());
					assertEquals(16, image.getHeight());
					int k = Arrays.asList(names).indexOf(map.tileNames[i]);
					Image named = Image.createImage(png, bounds[2 * k], bounds[2 * k + 1] - bounds[2 * k]);
					assertEquals(map.tileNames[i], rgbAt(named, 8, 8), rgbAt(image, 8, 8));
					if (map.tileNames[i].equals("wall")) {
						wall = rgbAt(image, 8, 8);
					}
				}
				// The files are flat floor inside a one-tile wall border; the screen shows the same.
				int wallsSeen = 0;
				for (int c = 0; c < cols; c++) {
					for (int r = 0; r < rows; r++) {
						// This is the centre of tile (c, r) in world pixels. With 16-pixel tiles,
						// tile (2, 3) gives (40, 56).
						int x = c * tile + tile / 2, y = r * tile + tile / 2;
						boolean border = c == 0 || r == 0 || c == cols - 1 || r == rows - 1;
						String at = " at tile " + c + "," + r;
						assertEquals("walkable" + at, !border, map.isWalkable(x, y));
						assertEquals("open" + at, !border, map.isOpen(x, y));
						// isSafeSpot is checked only where no box stands.
						if (map.boxAt(x, y) == -1) {
							assertEquals("safe" + at, !border, map.isSafeSpot(x, y));
						}
						int sx = x - GameMap.viewX, sy = y - GameMap.viewY;
						// Only points inside the top 150 screen rows are compared with the drawn
						// screen.
						if (sx >= 0 && sx < 176 && sy >= 0 && sy < 150) {
							boolean showsWall = rgbAt(GameHarness.screen, sx, sy) == wall;
							assertTrue("no wall drawn inside" + at, border || !showsWall);
							wallsSeen += showsWall ? 1 : 0;
						}
					}
				}
				assertTrue("a border tile is on screen as a wall", wallsSeen > 0);
			}
		});
	}

	/**
	 * The cache is private, so it is read by reflection; the first index is the image id.
	 */
	static Image[][] imageCache() throws Exception {
		Field cache = SpriteRenderer.class.getDeclaredField("imageCache");
		cache.setAccessible(true);
		return (Image[][]) cache.get(null);
	}

	@Test
	public void d_stageLoadReadsRoleDataAndImagesAndNegativeIdsReachPast127() throws Exception {
		// A new load: each role's image is in the cache once it ends, before a frame has drawn it.
		GameHarness.loadStage(1);
		Player2[] players = GameHarness.canvas.world.players;
		int[] roleImages = {118, 121, 123, 125, 127};
		for (int p = 0; p < players.length; p++) {
			int role = players[p].role;
			// Images 118..127 serve roles 0..4. The loaded image must be cached once the load
			// ends, before any frame draws it.
			assertNotNull("image of role " + role, imageCache()[roleImages[role]][0]);
			short[][] clips = players[p].clipData[role];
			byte[][] frames = players[p].frameData[role];
			DataInputStream clipFile = resource("/role" + role + "ClipData.dat");
			DataInputStream frameFile = resource("/eFrame" + role + ".dat");
			// The clip file starts with its row count as a short, and the frame file with its
			// count as a byte.
			assertEquals("clip rows of role " + role, clipFile.readShort(), clips.length);
			assertEquals("frame rows of role " + role, frameFile.readByte(), frames.length);
			clipFile.close();
			frameFile.close();
			for (int i = 0; i < clips.length; i++) {
				assertTrue("clip " + i + " of role " + role + " has a size", clips[i][2] > 0 && clips[i][3] > 0);
			}
			// Each frame is 5-byte parts whose first byte picks a clip (unsigned for role 0).
			for (int f = 0; f < frames.length; f++) {
				assertEquals("frame " + f + " of role " + role, 0, frames[f].length % 5);
				for (int k = 0; k < frames[f].length; k += 5) {
					// For role 0 the byte is read unsigned, so 0x80..0xFF name clips 128..255. For
					// other roles it stays signed and must fall in 0..127.
					int clip = role == 0 ? frames[f][k] & 0xFF : frames[f][k];
					assertTrue("frame " + f + " of role " + role + " names a loaded clip", clip >= 0 && clip < clips.length);
				}
			}
		}
		// The negative ids the game draws (-2..-10, -13..-21) read the slots past 127.
		GameHarness.serially(new Runnable() {
			public void run() {
				// Ids -11 and -12 are left out. Each other -n must be the same object as slot 127
				// + n, e.g. -2 and 129.
				for (int n = 2; n <= 21; n++) {
					if (n != 11 && n != 12) {
						assertNotNull("image " + -n, SpriteRenderer.getImage(-n));
						assertSame("image " + -n, SpriteRenderer.getImage(127 + n), SpriteRenderer.getImage(-n));
					}
				}
			}
		});
	}

	@Test
	public void e_mirroredDrawShowsTheRegionReversed() {
		GameHarness.serially(new Runnable() {
			public void run() {
				// A 30x4 strip, red | green | blue, in slot 149 ("opwninfo": no file and no caller).
				int[] rgb = new int[30 * 4];
				for (int i = 0; i < rgb.length; i++) {
					// i % 30 / 10 gives the band of the column: 0..9 red, 10..19 green, 20..29
					// blue.
					rgb[i] = new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF}[i % 30 / 10];
				}
				try {
					imageCache()[149][0] = Image.createRGBImage(rgb, 30, 4, false);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				Image out = Image.createImage(40, 4);
				// The region red | green, mirrored, bottom-left anchored as the characters draw.
				SpriteRenderer.drawImageAnchored(out.getGraphics(), 149, 0, 4, 0, 0, 20, 4, Graphics.BOTTOM | Graphics.LEFT, 1);
				// Clearing slot 149 leaves no test image in the cache for later use.
				SpriteRenderer.clearImage(149);
				assertEquals(0x00FF00, rgbAt(out, 5, 1));
				assertEquals(0xFF0000, rgbAt(out, 15, 1));
				// A new mutable MIDP image is white, so column 25 stays 0xFFFFFF unless the draw
				// spilled past the region.
				assertEquals("nothing outside the region", 0xFFFFFF, rgbAt(out, 25, 1));
			}
		});
	}
}
