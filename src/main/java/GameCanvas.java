import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one Canvas of the game. GameMIDlet repaints it every 80 ms, and one paint() is one frame:
 * the world is updated and drawn from here. It also holds the title, dialog, bag and stage-over
 * screens, and the counters that the world and the players read.
 */
public final class GameCanvas extends Canvas {
	public static GameCanvas instance;
	/** The screen now shown. The world uses 7, 10 and 15 and Player2 30; 0 and 1 are the canvas's own. */
	public static byte currentState = 0;
	public static final byte STATE_TITLE = 0;
	public static final byte STATE_LOADING = 1;
	public static final byte STATE_PLAY = 7;
	public static final byte STATE_DIALOG = 10;
	public static final byte STATE_STAGE_OVER = 15;
	public static final byte STATE_BAG = 30;
	public static final int SCREEN_WIDTH = 176;
	public static final int SCREEN_HEIGHT = 220;
	public static boolean soundOn = true;
	SoundPlayer sound;
	/** The highest item slot owned, -1 for none. */
	public static byte maxSlot = -1;
	/** The item in use. Slot 4 is the floating form. */
	public static byte selectedSlot = 0;
	/** The bag's cursor. */
	public static byte menuIndex = 0;
	/** The title menu's cursor: 0 new game, 1 sound, 2 exit. */
	byte titleIndex = 0;
	/** The icon of each item slot in image 63 "item", as x, y, width, height. */
	byte[][] marbleRects = {{42, 0, 21, 17}, {105, 0, 21, 17}, {63, 0, 21, 17}, {0, 0, 21, 17},
			{84, 0, 21, 17}, {21, 0, 21, 17}};
	public static short dialogChapter = 0;
	public static byte dialogIndex = 0;
	/** Frames since the dialog opened; queueScene zeroes it. It blinks the dialog's next mark. */
	public static int animFrame = 0;
	/** Frames painted; stepLoad zeroes it. It moves the title arrow. */
	public static int frameTicks = 0;
	/** One line per chapter, read from /dialog.txt. */
	String[] dialogText;
	/** The intro script of each stage 0..9, -1 for none. */
	static final byte[] introScripts = {0, 14, -1, 19, -1, -1, 23, -1, 26, -1};
	/** cos in thousandths for 0, 10, .. 90 degrees. */
	static final short[] cosTable = {1000, 985, 940, 866, 766, 643, 500, 342, 174, 0};
	GameWorld world;

	public GameCanvas() {
		instance = this;
		setFullScreenMode(true);
		sound = new SoundPlayer();
		dialogText = readLines("/dialog.txt");
		// GameWorld's constructor reads instance, so the world comes after it.
		world = new GameWorld();
	}

	public static void setState(byte state) {
		currentState = state;
	}

	// Angle in degrees, 0 = +x, 90 = up; the result is in thousandths. Angles between steps of 10
	// take the step below.
	public int cos(int degrees) {
		degrees %= 360;
		if (degrees < 0) {
			degrees += 360;
		}
		if (degrees <= 90) {
			return cosTable[degrees / 10];
		} else if (degrees <= 180) {
			return -cosTable[(180 - degrees) / 10];
		} else if (degrees <= 270) {
			return -cosTable[(degrees - 180) / 10];
		}
		return cosTable[(360 - degrees) / 10];
	}

	public int sin(int degrees) {
		return cos(90 - degrees);
	}

	// Reads a UTF-8 text file of the jar into its lines.
	String[] readLines(String name) {
		Vector lines = new Vector();
		try {
			InputStream is = getClass().getResourceAsStream(name);
			InputStreamReader in = new InputStreamReader(is, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char)c);
				}
			}
			if (line.length() > 0) {
				lines.addElement(line.toString());
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] text = new String[lines.size()];
		lines.copyInto(text);
		return text;
	}

	// Starts loading stage n; paint then runs one stepLoad per frame.
	void loadStage(int n) {
		world.stage = (byte)n;
		world.loadPhase = 0;
		setState(STATE_LOADING);
	}

	public void paint(Graphics g) {
		++frameTicks;
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (currentState == STATE_STAGE_OVER) {
			if (GameWorld.levelEnded) {
				titleIndex = 0;
				setState(STATE_TITLE);
			} else if (world.levelLost) {
				// A lost mini-game: the same stage again.
				loadStage(world.stage);
			} else {
				loadStage(world.stage + 1);
			}
		}
		switch (currentState) {
		case STATE_TITLE:
			paintTitle(g);
			break;
		case STATE_LOADING:
			if (world.stepLoad()) {
				setState(STATE_PLAY);
				GameMap.setViewOrigin(world.map.clampViewX(world.players[GameWorld.activePlayer].x + 8), world.map.clampViewY(world.players[GameWorld.activePlayer].y - 8));
				if (introScripts[world.stage] >= 0) {
					world.nextScript = introScripts[world.stage];
					world.sceneLocked = true;
				}
			}
			g.setColor(0);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.setColor(0xFFFFFF);
			g.drawRect(37, 150, 101, 6);
			g.fillRect(39, 152, world.loadPhase * 98 / 42, 3);
			break;
		case STATE_PLAY:
		case STATE_DIALOG:
		case STATE_BAG:
			// The script timer stands still in a dialog, and updateFrame would queue the scene
			// again every frame, so only state 7 updates the world.
			if (currentState == STATE_PLAY) {
				world.updateFrame();
			}
			g.setColor(0);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			world.render(g);
			flushQueue(g);
			if (currentState == STATE_DIALOG) {
				paintDialog(g);
			} else if (currentState == STATE_BAG) {
				paintBag(g);
			}
			break;
		default:
			break;
		}
	}

	// Draws the frame's queued entries by layer, ascending. The insertion sort keeps the queue order
	// within a layer.
	void flushQueue(Graphics g) {
		int[] order = SpriteRenderer.drawOrder;
		short[] layer = SpriteRenderer.layer;
		int count = SpriteRenderer.drawCount;
		for (int i = 1; i < count; ++i) {
			int slot = order[i];
			int j = i - 1;
			while (j >= 0 && layer[order[j]] > layer[slot]) {
				order[j + 1] = order[j];
				--j;
			}
			order[j + 1] = slot;
		}
		for (int k = 0; k < count; ++k) {
			SpriteRenderer.drawSlot(g, order[k]);
		}
		SpriteRenderer.drawCount = 0;
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	void paintTitle(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(SpriteRenderer.getImage(74), 0, 0, Graphics.TOP | Graphics.LEFT);
		String[] items = {"New game", soundOn ? "Sound: on" : "Sound: off", "Exit"};
		for (int i = 0; i < items.length; ++i) {
			SpriteRenderer.drawText(g, items[i], SCREEN_WIDTH / 2, 130 + i * 22, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		}
		g.drawImage(SpriteRenderer.getImage(73), 40 + frameTicks / 3 % 2 * 2, 138 + titleIndex * 22, Graphics.VCENTER | Graphics.RIGHT);
	}

	// The box sits at the bottom of the screen with the line inside it.
	void paintDialog(Graphics g) {
		++animFrame;
		Image box = SpriteRenderer.getImage(78);
		int top = SCREEN_HEIGHT - box.getHeight();
		g.drawImage(box, SCREEN_WIDTH / 2, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.HCENTER);
		String line = dialogChapter < dialogText.length ? dialogText[dialogChapter] : "";
		SpriteRenderer.drawText(g, line, 10, top + 8, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
		if (animFrame / 4 % 2 == 0) {
			SpriteRenderer.drawText(g, ">", SCREEN_WIDTH - 10, SCREEN_HEIGHT - 4, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF);
		}
	}

	// The owned slots 0..maxSlot in a row, the cursor frame on menuIndex.
	void paintBag(Graphics g) {
		g.drawImage(SpriteRenderer.getImage(69), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
		for (int i = 0; i <= maxSlot; ++i) {
			byte[] r = marbleRects[i];
			SpriteRenderer.drawImageAnchored(g, 63, slotX(i), 102, r[0], r[1], r[2], r[3], Graphics.TOP | Graphics.LEFT, 0);
		}
		g.drawImage(SpriteRenderer.getImage(68), slotX(menuIndex) + 10, 110, Graphics.VCENTER | Graphics.HCENTER);
	}

	static int slotX(int slot) {
		return 13 + slot * 26;
	}

	// -1 for up or left, 1 for down or right, as arrows or 2/4/6/8; 0 for other keys.
	static int direction(int code) {
		if (code == -1 || code == -3 || code == 50 || code == 52) {
			return -1;
		} else if (code == -2 || code == -4 || code == 56 || code == 54) {
			return 1;
		}
		return 0;
	}

	static boolean isSelect(int code) {
		return code == -5 || code == 53;
	}

	protected void keyPressed(int code) {
		switch (currentState) {
		case STATE_TITLE:
			titleKey(code);
			break;
		case STATE_PLAY:
			world.handleKey(code);
			// Player2 opens the bag by writing currentState.
			if (currentState == STATE_BAG && soundOn) {
				SoundPlayer.play(1);
			}
			break;
		case STATE_DIALOG:
			// Each chapter is one line, so line 0 is its last.
			if (isSelect(code) && ++dialogIndex >= 1) {
				setState(STATE_PLAY);
			}
			break;
		case STATE_BAG:
			bagKey(code);
			break;
		default:
			break;
		}
	}

	protected void keyReleased(int code) {
		if (currentState == STATE_PLAY) {
			world.handleKeyRelease(code);
		}
	}

	void titleKey(int code) {
		titleIndex = (byte)((titleIndex + direction(code) + 3) % 3);
		if (!isSelect(code)) {
			return;
		}
		if (titleIndex == 1) {
			soundOn = !soundOn;
			// SoundPlayer plays only while muted is 0.
			SoundPlayer.muted = soundOn ? 0 : 1;
			if (!soundOn) {
				SoundPlayer.stopAll();
			}
		}
		if (soundOn) {
			SoundPlayer.play(0);
		}
		if (titleIndex == 0) {
			loadStage(0);
		} else if (titleIndex == 2) {
			GameMIDlet.quit();
		}
	}

	void bagKey(int code) {
		menuIndex = (byte)((menuIndex + direction(code) + maxSlot + 1) % (maxSlot + 1));
		if (!isSelect(code)) {
			return;
		}
		selectedSlot = menuIndex;
		setState(STATE_PLAY);
		// The floating form starts as the reverse of Player2's landing on the select key: in a tile
		// stage, with player 0 active and idle.
		byte stage = world.stage;
		Player2 lead = world.players[0];
		if (selectedSlot == 4 && (stage == 0 || stage == 1 || stage == 3 || stage == 6 || stage == 8)
				&& GameWorld.activePlayer == 0 && lead.state == 5 && !world.floating) {
			world.floating = true;
			lead.setState((byte)42);
		}
	}
}
