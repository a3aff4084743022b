// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the members the
// game calls: both draw for real on the MIDP Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Fills the triangle in the colour's RGB; MIDP draws it opaque. */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int old = g.getColor();
        g.setColor(argbColor & 0xffffff);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }

    /** Draws 444 RGB or 4444 ARGB pixels, flipped as the manipulation asks. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xffff;
                int a = format == TYPE_USHORT_4444_ARGB ? (p >> 12) & 15 : 15;
                if (!transparency) {
                    a = 15;
                }
                int r = (p >> 8) & 15, gr = (p >> 4) & 15, b = p & 15;
                int dx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int dy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                argb[dy * width + dx] = (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | b * 17;
            }
        }
        g.drawRGB(argb, 0, width, x, y, width, height, true);
    }
}
