import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy, pickup or boss. PlaneGame.spawnEnemy fills attrs from GameData.spriteStats and the
 * level's entry; its whole life then runs in render, the one call it gets each frame.
 * <p>
 * attrs beside those PlaneGame reads: [8] the score it gives, [13] the ammo group it fires (-1
 * none), [21] the frames between its shots, [22] the chance in percent that it drops a pickup
 * when destroyed, [23] what touching it gives the player (1 fire power, 2 score, 3 a support
 * charge; 0 for all but pickups).
 * <p>
 * Each path step is a row of pathFrame, {path row, frames, next step, fires}: the enemy moves by
 * the path row's {dx, dy} evenly over the step's frames, then goes on with the next step, and
 * fires only during steps whose last column is 1.
 */
public final class Enemy {

    public static Random random = new Random();
    public int index;
    public int[] attrs;
    private int[][] path;
    private int[][] pathFrame;
    /**
     * Frames the destroyed state lasts before the enemy is finished.
     */
    private int explosionFrames;
    private int step;
    private int stepTick;
    private int stepX;
    private int stepY;
    private boolean seen;
    private int state;

    public void init(int[] stats, int[][] path, int[][] pathFrame, int p) {
        attrs = stats;
        this.path = path;
        this.pathFrame = pathFrame;
        explosionFrames = p;
        stepX = attrs[1];
        stepY = attrs[2];
    }

    /**
     * 1 once the enemy has exploded, left the screen or been picked up.
     */
    public int getState() {
        return state;
    }

    public void hit(int damage) {
        if (attrs[3] != 0) {
            return;
        }
        attrs[9] -= damage;
        if (attrs[9] <= 0) {
            attrs[3] = 1;
            attrs[5] = 0;
            attrs[6] = 0;
            PlaneGame.player.addScore(attrs[8]);
            if (attrs[7] == 2) {
                PlaneGame.shakeDuration = 10;
            }
            if (Math.abs(random.nextInt() % 100) < attrs[22]) {
                dropPickup();
            }
        }
    }

    /**
     * (x, y) is the enemy's centre on the screen.
     */
    public void render(Graphics g, int x, int y) {
        attrs[6]++;
        if (attrs[3] == 1) {
            if (attrs[6] >= explosionFrames) {
                state = 1;
                return;
            }
        } else {
            x -= attrs[1];
            y -= attrs[2];
            move();
            x += attrs[1];
            y += attrs[2];
            int[] player = PlaneGame.player.stats;
            if (attrs[23] > 0 && player[3] < 4 && GameData.rectsOverlap(box(attrs[1], attrs[2], attrs[11], attrs[12]),
                    box(player[1], player[2], player[19], player[20]))) {
                collect();
                state = 1;
                return;
            }
            // Once it has been on the screen, or from below the screen, it is gone when out of view.
            boolean inView = GameData.rectsOverlap(box(x, y, attrs[11], attrs[12]), new int[]{0, 0, 176, 320});
            if (!inView && (seen || y - attrs[12] / 2 > 320)) {
                state = 1;
                return;
            }
            seen = inView;
            if (attrs[13] >= 0 && attrs[21] > 0 && pathFrame.length > 0 && pathFrame[step][3] == 1
                    && attrs[6] % attrs[21] == 0 && GameData.overlaps(x, y, 0, 0, 176, 320)) {
                PlaneGame.spawnBullet(attrs[1], attrs[2], attrs[13], 1, index);
            }
        }
        int anim = GameData.animationId(attrs[0], attrs[3], attrs[4]);
        attrs[5] = GameData.drawAnimation(g, attrs[0], anim, x, y, attrs[5]);
    }

    private void move() {
        if (pathFrame.length == 0) {
            return;
        }
        int[] frame = pathFrame[step];
        int[] d = path[frame[0]];
        stepTick++;
        if (stepTick >= frame[1]) {
            attrs[1] = stepX + d[0];
            attrs[2] = stepY + d[1];
            stepX = attrs[1];
            stepY = attrs[2];
            stepTick = 0;
            step = frame[2];
        } else {
            attrs[1] = stepX + d[0] * stepTick / frame[1];
            attrs[2] = stepY + d[1] * stepTick / frame[1];
        }
    }

    private void collect() {
        switch (attrs[23]) {
            case 1:
                PlaneGame.player.adjustPower(1);
                break;
            case 2:
                PlaneGame.player.addScore(attrs[8]);
                break;
            case 3:
                PlaneGame.player.recharge();
                break;
            default:
                break;
        }
    }

    /**
     * Puts one of the level's pickups, chosen at random, where this enemy was destroyed, if a
     * slot is free. Pickups are the level's entries whose type gives the player something.
     */
    private void dropPickup() {
        short[][] entries = PlaneGame.levelData[PlaneGame.levelIndex];
        int count = 0;
        for (int i = 0; i < entries.length; i++) {
            if (GameData.spriteStats[entries[i][0]][14] > 0) {
                count++;
            }
        }
        int pick = count == 0 ? -1 : Math.abs(random.nextInt() % count);
        for (int i = 0; i < entries.length && pick >= 0; i++) {
            if (GameData.spriteStats[entries[i][0]][14] > 0 && pick-- == 0) {
                for (int slot = 0; slot < PlaneGame.enemies.length; slot++) {
                    if (PlaneGame.enemies[slot] == null) {
                        PlaneGame.spawnEnemy(i, slot, attrs[1], attrs[2]);
                        return;
                    }
                }
            }
        }
    }

    private static int[] box(int x, int y, int width, int height) {
        return new int[]{x - width / 2, y - height / 2, x + width / 2, y + height / 2};
    }
}
