/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: image drawing with a
 * flip manipulation. Only the member the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's has more members.
 */
public interface DirectGraphics {

    /** manipulation: 0x2000 flips horizontally, 0x4000 vertically, both turn the image 180. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
