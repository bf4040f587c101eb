// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: hands out a
// DirectGraphics that draws through a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                                    int argbColor) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
                int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    left = Math.min(left, xPoints[i] + xOffset);
                    right = Math.max(right, xPoints[i] + xOffset);
                    top = Math.min(top, yPoints[i] + yOffset);
                    bottom = Math.max(bottom, yPoints[i] + yOffset);
                }
                int width = right - left, height = bottom - top;
                if (width <= 0 || height <= 0) {
                    return;
                }
                // Each pixel whose centre lies inside the polygon (even-odd rule) takes the colour;
                // the others stay fully transparent. Drawn as an image, the block blends over the
                // screen.
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, left + x + 0.5, top + y + 0.5)) {
                            pixels[y * width + x] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top,
                        Graphics.LEFT | Graphics.TOP);
            }
        };
    }

    private static boolean inside(int[] xs, int dx, int[] ys, int dy, int n, double px, double py) {
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = xs[i] + dx, yi = ys[i] + dy, xj = xs[j] + dx, yj = ys[j] + dy;
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
