/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. Only the
 * member that the game calls: drawImage with a manipulation, drawn through MIDP 2.0's drawRegion
 * and the Sprite transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * Draws the whole image with a manipulation: 8192 mirrors it left-right, 16384 top-bottom,
	 * 180 turns it half round (the three may be combined; mirroring both ways is the half turn).
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		boolean flipX = (manipulation & 8192) != 0;
		boolean flipY = (manipulation & 16384) != 0;
		if ((manipulation & 0x1FFF) == 180) {
			flipX = !flipX;
			flipY = !flipY;
		}
		int transform = Sprite.TRANS_NONE;
		if (flipX && flipY) {
			transform = Sprite.TRANS_ROT180;
		} else if (flipX) {
			transform = Sprite.TRANS_MIRROR;
		} else if (flipY) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
