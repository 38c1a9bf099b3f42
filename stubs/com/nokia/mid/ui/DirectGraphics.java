// Stands in for the phone's Nokia UI interface com.nokia.mid.ui.DirectGraphics (not served by any
// registry), written on MIDP 2.0; only the members the game uses. Obtain it from DirectUtils.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_INT_8888_ARGB = 888;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Flips first, then rotates counter-clockwise, as Nokia defines; FLIP_VERTICAL is a mirror
     * turned by 180 degrees. The anchor is applied to the manipulated size here, and the region
     * drawn with TOP|LEFT, as MIDP's drawRegion anchors differ by a pixel on MicroEmulator.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        boolean mirror = flipV != ((manipulation & FLIP_HORIZONTAL) != 0);
        int quarters = ((flipV ? 2 : 0) + 4 - (manipulation & 511) / 90) & 3; // clockwise
        int w = img.getWidth(), h = img.getHeight();
        int dw = (quarters & 1) == 0 ? w : h, dh = (quarters & 1) == 0 ? h : w;
        if ((anchor & Graphics.RIGHT) != 0) x -= dw;
        else if ((anchor & Graphics.HCENTER) != 0) x -= dw / 2;
        if ((anchor & Graphics.BOTTOM) != 0) y -= dh;
        else if ((anchor & Graphics.VCENTER) != 0) y -= dh / 2;
        // javax.microedition.lcdui.game.Sprite TRANS_* values by clockwise quarter turns.
        int trans = (mirror ? "\2\7\1\4" : "\0\5\3\6").charAt(quarters);
        g.drawRegion(img, 0, 0, w, h, trans, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Only TYPE_INT_8888_ARGB data with no manipulation, as the game uses it. */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
    }

    /**
     * MIDP's Graphics does not reveal the image it draws on; MicroEmulator's Graphics does, so the
     * pixels are read from that image (Graphics coordinates, TYPE_INT_8888_ARGB).
     */
    public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        ((DisplayGraphics) g).getImage().getRGB(pixels, offset, scanlength,
                x + g.getTranslateX(), y + g.getTranslateY(), width, height);
    }
}
