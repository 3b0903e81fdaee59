/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: it wraps a MIDP 2.0
 * Graphics so that DirectGraphics flips go through Graphics.drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean flipH = (manipulation & 0x2000) != 0;
                boolean flipV = (manipulation & 0x4000) != 0;
                // Rotation bits are ignored, unlike Nokia's DirectGraphics.
                int transform = Sprite.TRANS_NONE;
                if (flipH && flipV) {
                    transform = Sprite.TRANS_ROT180;
                } else if (flipH) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (flipV) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
