import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level's map of 16 x 16 tiles and the view onto it. The view's figures are static, as the
 * game reads them from everywhere; all are world pixels.
 * <p>
 * /res/mapdata.map: the level count (unsigned byte), then for each level the image chunk of its
 * tiles (unsigned byte), the column count (unsigned byte), the row count (short) and one unsigned
 * byte a cell, row by row from the top: the tile's number in its image, left to right and top to
 * bottom, or 255 for none.
 */
public final class TileMap {
    private static final int TILE = 16;
    private static final int SCREEN_W = 176;
    private static final int SCREEN_H = 320;

    /**
     * viewX is the x the view follows (the player's), viewY the view's top, which stops at 0,
     * the top of the map.
     */
    public static int viewX;
    public static int viewY;
    /**
     * Top-left of what is drawn.
     */
    public static int camX;
    public static int camY;
    public static int mapWidth;
    /**
     * The map's height.
     */
    public static int mapLimit;
    /**
     * How far the view's top lies below the top of the map, of scrollLength, the map's height.
     */
    public static int scrollOffset;
    public static int scrollLength;

    private int tileChunk;
    private int columns;
    private int rows;
    private byte[] cells;

    /**
     * Reads the level's map and puts the view's top at startY, following x.
     */
    public void load(String path, int level, int x, int startY) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            in.read();
            for (int i = 0; i <= level; i++) {
                tileChunk = in.read();
                columns = in.read();
                rows = in.readShort();
                cells = new byte[columns * rows];
                in.readFully(cells);
            }
            in.close();
        } catch (IOException ex) {
            System.out.println(ex + "  error in   map " + path);
            return;
        }
        mapWidth = columns * TILE;
        mapLimit = rows * TILE;
        scrollLength = mapLimit;
        viewX = x;
        viewY = startY;
        follow(x, startY);
    }

    /**
     * Draws the tiles in view with the level's tile images.
     */
    public void render(Graphics g, int x, int y, Image[] tileImages) {
        follow(x, y);
        Image tiles = tileImages[tileChunk];
        int perRow = tiles.getWidth() / TILE;
        for (int r = camY / TILE; r <= (camY + SCREEN_H - 1) / TILE && r < rows; r++) {
            for (int c = camX / TILE; c <= (camX + SCREEN_W - 1) / TILE && c < columns; c++) {
                int tile = cells[r * columns + c] & 0xff;
                if (tile != 255) {
                    g.drawRegion(tiles, tile % perRow * TILE, tile / perRow * TILE, TILE, TILE, 0,
                            c * TILE - camX, r * TILE - camY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    private static void follow(int x, int y) {
        if (y < 0) {
            y = 0;
            viewY = 0;
        }
        camX = Math.max(0, Math.min(x - SCREEN_W / 2, mapWidth - SCREEN_W));
        camY = y;
        scrollOffset = y;
    }
}
