import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One entry of the sprite table `a`: the frames of a class image and the actions made of them. */
final class SpriteType {

    /** Per type: bit r set means the class image is loaded in global room r */
    static long[] levelMasks;
    /** Per type: 0x01 solid, 0x02 harmful, 0x04 absorbable, 0x08 breakable, 0x80 logged when removed */
    static int[] classFlags;
    /** Flip bits for drawFlippedImage: false means the device transform bits 0x2000/0x4000 */
    static boolean midpFlip;

    Image image;
    int flags;
    /** 4 shorts per frame: x, y, height, width in the image */
    short[] frameRects;
    /** Per action the frame numbers it shows, one a game frame */
    byte[][] actions;

    void load(DataInputStream stream) {
        // Layout: a flags int, the frame count, 4 shorts per frame, the action count, then per
        // action a length byte and its frame numbers.
        flags = GameCanvas.readInt(stream);
        int frameCount = GameCanvas.readUnsignedShort(stream);
        frameRects = new short[frameCount << 2];
        for (int i = 0; i < frameRects.length; i++) {
            frameRects[i] = GameCanvas.readShort(stream);
        }
        int actionCount = GameCanvas.readUnsignedByte(stream);
        actions = new byte[actionCount][];
        for (int i = 0; i < actionCount; i++) {
            actions[i] = new byte[GameCanvas.readUnsignedByte(stream)];
            for (int j = 0; j < actions[i].length; j++) {
                // Frame numbers are signed bytes, so only frames 0 to 127 can be named.
                actions[i][j] = GameCanvas.readSignedByte(stream);
            }
        }
    }

    /** Draw a frame with its top-left corner at screen (x, y). */
    void renderFrame(int frame, int x, int y, boolean flipH, boolean flipV) {
        if (image == null) {
            return;
        }
        int rect = frame << 2;
        int width = frameRects[rect + 3];
        int height = frameRects[rect + 2];
        // drawFlippedImage offsets the whole image, so the clip keeps only this frame; in play
        // it also stays below the 32 px top bar, which only the HUD draws on.
        int top = y;
        int clipHeight = height;
        // Example: a 40 px frame at y 20 is clipped to rows 32 to 59 (28 px) but still drawn from
        // y 20, so its lower part stays in place.
        if (!GameCanvas.drawingHud && top < 32) {
            clipHeight -= 32 - top;
            top = 32;
        }
        // A frame wholly inside the bar draws nothing.
        if (clipHeight <= 0) {
            return;
        }
        Graphics g = GameCanvas.screenGraphics;
        g.setClip(x, top, width, clipHeight);
        GameCanvas.drawFlippedImage(GameCanvas.directGraphics, image, frameRects[rect], frameRects[rect + 1], width, height,
                (flipH ? 0x2000 : 0) | (flipV ? 0x4000 : 0), x, y, g);
    }
}
