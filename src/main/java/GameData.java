import javax.microedition.lcdui.Graphics;

/**
 * The game's sprite, ammo and level tables. The animation, path and ammo tables are read from
 * /res by PlaneGame's loaders; the others are built in, and offsets, imageIndices and regionTiles
 * describe /res/mapdata.spg as it ships.
 * <p>
 * An animation set holds animations, an animation frames, and a frame {spriteRegions row, dx, dy}
 * triples: each part is drawn from PlaneGame.spriteImages centred at (x + dx, y + dy).
 */
public final class GameData {

    /**
     * playtimeMap[sprite][animation][tick] is the frame drawn on that tick.
     */
    public static byte[][][] playtimeMap;
    /**
     * actionMap[sprite][state][direction] is the sprite's animation.
     */
    public static byte[][][] actionMap;
    /**
     * pathMap[type] rows are {dx, dy}: the move of one path step.
     */
    public static byte[][][] pathMap;
    /**
     * ammoMap[group] rows, one bullet each: {sprite, mode, 0, damage, angle, acceleration, speed,
     * width, height, x offset, y offset, 0, life, follows its carrier}.
     */
    public static short[][][] ammoMap;
    /**
     * itemIndex[set][state * 8 + direction] is the set's animation.
     */
    public static short[][] itemIndex;
    /**
     * itemTable[set][animation][frame] holds the frame's parts.
     */
    public static short[][][][] itemTable;

    /**
     * The pieces of the player's explosion: {animation set, dx, dy, start delay}.
     */
    public static int[][][] itemData = {{{1, 0, 0, 0}, {2, -10, -8, 2}, {2, 10, 6, 4}, {1, 4, -10, 6},
            {2, -6, 10, 8}}};
    /**
     * spawnerData[plane][group] rows {ammo group, interval, count (-1 no limit), tick}: groups
     * 0..3 fire at power 0..3, 4 while a support charge runs, 5 while stats[26] is negative.
     */
    public static int[][][][] spawnerData = {{{{0, 3, -1, 0}}, {{1, 3, -1, 0}}, {{2, 3, -1, 0}},
            {{2, 3, -1, 0}, {3, 8, -1, 0}}, {{4, 3, -1, 0}}, {{5, 3, -1, 0}}}};
    /**
     * The briefings of levels 0..3; '#' breaks a line.
     */
    public static String[] texts = {
            "\u7b2c\u4e00\u5173#\u654c\u519b\u7a7a\u88ad\u90e8\u961f\u6b63\u5411\u6211\u65b9\u6d77\u5cb8\u903c\u8fd1\u3002#\u8d77\u98de\u62e6\u622a\uff0c\u51fb\u843d\u654c\u673a\uff0c\u6467\u6bc1\u654c\u519b\u6307\u6325\u673a\uff01",
            "\u7b2c\u4e8c\u5173#\u654c\u519b\u5728\u6c99\u6f20\u4e2d\u96c6\u7ed3\u4e86\u8f70\u70b8\u673a\u7fa4\u3002#\u6df1\u5165\u654c\u540e\uff0c\u6d88\u706d\u8f70\u70b8\u673a\u548c\u5b83\u4eec\u7684\u62a4\u822a\u6218\u673a\uff01",
            "\u7b2c\u4e09\u5173#\u591c\u5e55\u964d\u4e34\uff0c\u654c\u519b\u9632\u7a7a\u9635\u5730\u6212\u5907\u68ee\u4e25\u3002#\u5c0f\u5fc3\u5730\u9762\u70ae\u5854\u7684\u706b\u529b\uff0c\u7a81\u7834\u9632\u7ebf\uff01",
            "\u7b2c\u56db\u5173#\u654c\u519b\u7684\u4e3b\u529b\u5c31\u5728\u524d\u65b9\u3002#\u8fd9\u662f\u6700\u540e\u7684\u51b3\u6218\uff0c\u51fb\u6bc1\u654c\u519b\u65d7\u8230\uff01"};
    /**
     * spriteStats[type]: {animation set, kind (0 pickup, 1 enemy, 2 boss), score, hit points, hit
     * width, hit height, ammo group (-1 none), draw layer, 0, height, spawn mode, frames it takes
     * to explode, frames between shots, pickup drop chance in percent, what it gives when touched
     * (1 fire power, 2 score, 3 a support charge)}.
     */
    public static short[][] spriteStats = {{3, 1, 100, 2, 18, 18, 6, 2, 0, 21, 0, 8, 25, 20, 0},
            {4, 1, 150, 3, 18, 18, 7, 2, 0, 20, 0, 8, 30, 25, 0},
            {5, 1, 400, 12, 46, 22, 8, 2, 0, 24, 0, 10, 30, 60, 0},
            {6, 1, 200, 5, 26, 26, 7, 0, 0, 28, 0, 8, 40, 30, 0},
            {11, 0, 0, 1, 16, 16, -1, 2, 0, 14, 0, 1, 0, 0, 1},
            {12, 0, 500, 1, 16, 16, -1, 2, 0, 16, 0, 1, 0, 0, 2},
            {13, 0, 0, 1, 16, 16, -1, 2, 0, 14, 0, 1, 0, 0, 3},
            {7, 2, 5000, 120, 70, 50, 8, 2, 0, 57, 0, 45, 18, 0, 0},
            {8, 2, 6000, 140, 70, 50, 8, 2, 0, 52, 0, 45, 16, 0, 0},
            {9, 2, 7000, 160, 80, 90, 8, 2, 0, 102, 0, 45, 14, 0, 0},
            {10, 2, 8000, 180, 110, 110, 8, 2, 0, 123, 0, 45, 12, 0, 0}};
    /**
     * pathFrames[type] rows: {path row, frames, next step, fires during the step (1)}.
     */
    public static short[][][] pathFrames = {{{0, 40, 0, 1}},
            {{0, 30, 1, 1}, {1, 30, 0, 1}},
            {{0, 40, 0, 1}},
            {{0, 60, 0, 1}},
            {{0, 40, 0, 0}},
            {{0, 40, 0, 0}},
            {{0, 40, 0, 0}},
            {{0, 20, 1, 0}, {1, 30, 2, 1}, {2, 60, 3, 1}, {3, 30, 1, 1}},
            {{0, 20, 1, 0}, {1, 30, 2, 1}, {2, 60, 3, 1}, {3, 30, 1, 1}},
            {{0, 20, 1, 0}, {1, 30, 2, 1}, {2, 60, 3, 1}, {3, 30, 1, 1}},
            {{0, 20, 1, 0}, {1, 30, 2, 1}, {2, 60, 3, 1}, {3, 30, 1, 1}}};
    /**
     * Where each image of /res/mapdata.spg starts; the last entry is the file's size.
     */
    public static int[] offsets = {0, 166, 294, 412, 566, 681, 806, 912, 1073, 1185, 1321, 1644, 1960, 2093, 2351, 2509, 2611,
            2746, 2929, 3128, 3275, 3435, 3611, 3814, 3972, 4161, 4291, 4495, 4677, 4813, 4960,
            5103, 5220, 5339, 5457, 5621, 5777, 5897, 6006, 6237, 6459, 6592, 6745, 6937, 7178,
            7327};
    /**
     * The chunks of mapdata.spg decoded for each level.
     */
    public static byte[][] imageIndices = {{0, 4, 9, 11, 12, 13, 15, 16, 17, 19, 20, 23, 28, 31, 36, 37, 39, 40, 42},
            {0, 4, 5, 9, 11, 12, 15, 17, 18, 19, 20, 21, 23, 28, 31, 37, 39, 40, 42},
            {0, 4, 5, 9, 11, 12, 15, 17, 19, 22, 23, 26, 28, 31, 36, 37, 39, 40, 42},
            {0, 4, 5, 9, 11, 12, 15, 17, 19, 20, 23, 27, 28, 31, 36, 37, 39, 40, 42, 43}};
    /**
     * The image number (Midlet.spriteRegions column 0) each chunk holds.
     */
    public static byte[] regionTiles = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44};

    public static int animationId(int set, int state, int direction) {
        return itemIndex[set][state * 8 + direction];
    }

    /**
     * Draws the frame at screen (x, y) and returns the next one, 0 after the last.
     */
    public static int drawAnimation(Graphics g, int set, int anim, int x, int y, int frame) {
        short[][] frames = itemTable[set][anim];
        drawParts(g, frames[frame], x, y);
        return frame + 1 < frames.length ? frame + 1 : 0;
    }

    public static int frameIndex(int sprite, int state, int direction) {
        return actionMap[sprite][state][direction];
    }

    /**
     * Draws the frame of the tick at screen (x, y) and returns the next tick, 0 after the last.
     */
    public static int drawSprite(Graphics g, int sprite, int action, int x, int y, int tick) {
        byte[] ticks = playtimeMap[sprite][action];
        drawParts(g, itemTable[sprite][action][ticks[tick]], x, y);
        return tick + 1 < ticks.length ? tick + 1 : 0;
    }

    private static void drawParts(Graphics g, short[] parts, int x, int y) {
        for (int i = 0; i < parts.length; i += 3) {
            g.drawImage(PlaneGame.spriteImages[parts[i]], x + parts[i + 1], y + parts[i + 2],
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Rects are {left, top, right, bottom}.
     */
    public static boolean rectsOverlap(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * Whether (x, y) lies in the rect, its edges included.
     */
    public static boolean overlaps(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }
}
