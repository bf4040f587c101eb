// Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
// polygon fill that PlaneGame calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Fills the polygon whose corners are (xPoints[i] + xOffset, yPoints[i] + yOffset), blending
     * the ARGB colour over what is already drawn.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
