import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the game's 176x208 logical screen at 2x on the 352x416 display: positions and sizes are
 * doubled. Every call, static or made through an instance, draws to one current Graphics, which
 * attach sets. Images are already double size, so only their position is doubled.
 */
public class Painter {
    private static Graphics target;

    /**
     * Makes t the current Graphics and returns this Painter. paint attaches the screen each frame;
     * an off-screen HUD image stays the target until the next attach.
     */
    public final Painter attach(Graphics t) {
        target = t;
        return this;
    }

    /** The current Graphics, for direct drawing in physical (doubled) coordinates. */
    public static Graphics getGraphics() {
        return target;
    }

    public static void setColor(int rgb) {
        target.setColor(rgb);
    }

    public static void setColor(int red, int green, int blue) {
        target.setColor(red, green, blue);
    }

    public static void setClip(int x, int y, int w, int h) {
        target.setClip(x * 2, y * 2, w * 2, h * 2);
    }

    public static void clipRect(int x, int y, int w, int h) {
        target.clipRect(x * 2, y * 2, w * 2, h * 2);
    }

    /** The clip getters return logical values, so a saved clip can be restored with setClip. */
    public static int getClipX() {
        return target.getClipX() / 2;
    }

    public static int getClipY() {
        return target.getClipY() / 2;
    }

    public static int getClipWidth() {
        return target.getClipWidth() / 2;
    }

    public static int getClipHeight() {
        return target.getClipHeight() / 2;
    }

    public static void translate(int x, int y) {
        target.translate(x * 2, y * 2);
    }

    public static void fillRect(int x, int y, int w, int h) {
        target.fillRect(x * 2, y * 2, w * 2, h * 2);
    }

    /** A one-pixel outline; callers draw thicker edges themselves. */
    public static void drawRect(int x, int y, int w, int h) {
        target.drawRect(x * 2, y * 2, w * 2, h * 2);
    }

    /**
     * Draws the line two pixels thick: a level or upright line covers the 2x2 block of every
     * logical pixel on it, end points included; any other line gets a copy one pixel lower
     * (mostly level lines) or one pixel to the right (mostly upright lines).
     */
    public static void drawLine(int x1, int y1, int x2, int y2) {
        if (x1 == x2 || y1 == y2) {
            target.fillRect(Math.min(x1, x2) * 2, Math.min(y1, y2) * 2,
                    Math.abs(x2 - x1) * 2 + 2, Math.abs(y2 - y1) * 2 + 2);
            return;
        }
        target.drawLine(x1 * 2, y1 * 2, x2 * 2, y2 * 2);
        if (Math.abs(x2 - x1) >= Math.abs(y2 - y1)) {
            target.drawLine(x1 * 2, y1 * 2 + 1, x2 * 2, y2 * 2 + 1);
        } else {
            target.drawLine(x1 * 2 + 1, y1 * 2, x2 * 2 + 1, y2 * 2);
        }
    }

    public static void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        target.fillArc(x * 2, y * 2, w * 2, h * 2, startAngle, arcAngle);
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        target.drawImage(img, x * 2, y * 2, anchor);
    }

    public static void drawString(String s, int x, int y, int anchor) {
        target.drawString(s, x * 2, y * 2, anchor);
    }
}
