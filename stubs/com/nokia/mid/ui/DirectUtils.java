/*
 * Small stand-in for the Nokia UI API class of this name, written from its callers in this game
 * and the MIDP 2.0 API; it is not Nokia's code. Only the members the game calls are here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    /**
     * Gives a DirectGraphics that draws through g, with g's clip, translation and target.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new GraphicsAdapter(g);
    }

    /**
     * The manipulations handled are the ones the game passes: 0, FLIP_HORIZONTAL, FLIP_VERTICAL,
     * both flips and ROTATE_180.
     */
    private static final class GraphicsAdapter implements DirectGraphics {

        private final Graphics g;

        /** ARGB buffer for drawPixels, reused while large enough. */
        private int[] argb = new int[0];

        GraphicsAdapter(Graphics g) {
            this.g = g;
        }

        private static boolean mirrorX(int manipulation) {
            return ((manipulation & FLIP_HORIZONTAL) != 0) != ((manipulation & 0xfff) == ROTATE_180);
        }

        private static boolean mirrorY(int manipulation) {
            return ((manipulation & FLIP_VERTICAL) != 0) != ((manipulation & 0xfff) == ROTATE_180);
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            boolean mx = mirrorX(manipulation);
            boolean my = mirrorY(manipulation);
            if (!mx && !my) {
                this.g.drawImage(img, x, y, anchor);
                return;
            }
            int transform;
            if (mx && my) {
                transform = Sprite.TRANS_ROT180;
            } else if (mx) {
                transform = Sprite.TRANS_MIRROR;
            } else {
                transform = Sprite.TRANS_MIRROR_ROT180;
            }
            this.g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        /** format is always TYPE_USHORT_4444_ARGB in this game. */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            if (this.argb.length < width * height) {
                this.argb = new int[width * height];
            }
            boolean mx = mirrorX(manipulation);
            boolean my = mirrorY(manipulation);
            for (int row = 0; row < height; row++) {
                int src = offset + row * scanlength;
                int dst = (my ? height - 1 - row : row) * width;
                for (int col = 0; col < width; col++) {
                    int p = pixels[src + col] & 0xffff;
                    int c = ((p >> 12) * 0x11 << 24)
                            | ((p >> 8) & 0xf) * 0x110000
                            | ((p >> 4) & 0xf) * 0x1100
                            | (p & 0xf) * 0x11;
                    this.argb[dst + (mx ? width - 1 - col : col)] = c;
                }
            }
            // Drawn as an image, not with Graphics.drawRGB: the emulator's drawRGB ignores the
            // clip and translation and writes pixels of alpha 0 as opaque ones.
            Image img = Image.createRGBImage(this.argb, width, height, transparency);
            this.g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
