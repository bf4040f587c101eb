/*
 * Plays the game through the harness, from a new game to level changes, game over and continue.
 * The game starts once for the class, and the in-memory record store and PlaneGame's static fields
 * persist between tests, so each test begins its own game from the main menu. Several tests write
 * player stats or call spawnEnemy and hit directly to reach a case quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PlayTest extends GameHarness {

    @BeforeClass
    public static void startGame() {
        start();
    }

    /**
     * Keeps the plane alive through tests that are not about its damage.
     */
    static void armour() {
        // [15] is the hit points that enemy fire lowers and [16] the full amount, as
        // enemyFireHurtsThePlane compares them.
        player()[16] = 100000;
        player()[15] = 100000;
    }

    static int freeSlot() {
        for (int i = 0; i < PlaneGame.enemies.length; i++) {
            if (PlaneGame.enemies[i] == null) {
                return i;
            }
        }
        throw new IllegalStateException("no free enemy slot");
    }

    /**
     * Returns an index into the current level's entries, the form spawnEnemy takes, not a sprite
     * type; a spriteStats column 14 of 0 picks an enemy or boss, and 1 to 3 a power, score or
     * charge pickup.
     */
    static int entryOfType(int minType, int effect) {
        short[][] entries = PlaneGame.levelData[PlaneGame.levelIndex];
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][0] >= minType && GameData.spriteStats[entries[i][0]][14] == effect) {
                return i;
            }
        }
        throw new IllegalStateException("no such entry");
    }

    @Test
    public void newGameBriefsLoadsAndScrollsTheFirstLevel() {
        selectMenuEntry(0);
        // menuState goes 0 for the briefing, then 2 for the takeoff, then 1 in play.
        waitFor("the briefing", () -> screenState() == 2 && PlaneGame.menuState == 0);
        waitFor("the takeoff", () -> PlaneGame.menuState == 2);
        assertEquals(0, PlaneGame.levelIndex);
        assertEquals(1, PlaneGame.difficulty);
        assertNotNull(PlaneGame.tileImages[GameData.imageIndices[0][0]]);
        waitFor("play", GameHarness::inPlay);
        int top = TileMap.camY;
        waitFor("the map to scroll", () -> TileMap.camY < top - 20);
        // The two constants differ by 160, so the plane must sit about 160 pixels below the view's
        // top, half the 320-pixel screen, within 200.
        assertEquals(player()[2] - 6144, TileMap.viewY - 5984, 200);
    }

    @Test
    public void planeFliesInEightDirectionsInsideTheMapAndView() {
        newGame();
        armour();
        int x = player()[1];
        hold(RIGHT, 300);
        assertTrue(player()[1] > x);
        // A long hold reaches the right edge: x stops at mapWidth less half the plane's width, and
        // the view follows.
        hold(RIGHT, 1500);
        assertTrue(player()[1] <= TileMap.mapWidth - player()[19] / 2);
        assertTrue(TileMap.camX > 0);
        x = player()[1];
        hold('7', 300);
        assertTrue(player()[1] < x);
        int above = player()[2] - TileMap.viewY;
        hold(UP, 2000);
        assertTrue(player()[2] - TileMap.viewY < above);
        assertTrue(player()[2] - TileMap.viewY >= player()[20] / 2);
        hold(DOWN, 3000);
        assertTrue(player()[2] - TileMap.viewY <= 320 - player()[20] / 2);
    }

    @Test
    public void automaticFireDestroysEnemiesForScore() {
        newGame();
        armour();
        waitFor("an enemy shot down", () -> player()[22] > 0);
    }

    /**
     * The platform pauses and resumes the MIDlet as MicroEmulator does when its window is
     * minimised and restored.
     */
    @Test
    public void resumingAfterAPauseKeepsTheRunningGame() throws Exception {
        newGame();
        armour();
        MIDletAccess access = MIDletBridge.getMIDletAccess(Midlet.instance);
        access.pauseApp();
        access.startApp();
        sleep(200);
        // The same PlaneGame must still be shown and in play, not restarted at the logo or the
        // menu.
        assertSame(game, Display.getDisplay(Midlet.instance).getCurrent());
        assertTrue(inPlay());
    }

    @Test
    public void supportCallSpendsAChargeAndFiresFromBelow() {
        newGame();
        armour();
        // Support is called only once player state reaches 2, the end of the starting blink.
        waitFor("the blinking to end", () -> player()[3] >= 2);
        assertEquals(3, player()[17]);
        press('0');
        assertEquals(2, player()[17]);
        waitFor("a support missile", () -> {
            for (int[] b : PlaneGame.bullets) {
                // The support missile is told apart by sprite 22 and a negative [9].
                if (b != null && b[0] == 22 && b[9] < 0) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void enemiesFlyTheirPathFasterAtHigherDifficultyAndLeaveTheScreen() {
        newGame();
        armour();
        PlaneGame.difficulty = 2;
        int slot = freeSlot();
        int y = TileMap.viewY + 40;
        // An ordinary enemy 60 pixels right of the plane and 40 below the view's top.
        PlaneGame.spawnEnemy(entryOfType(0, 0), slot, player()[1] + 60, y);
        Enemy enemy = PlaneGame.enemies[slot];
        // pathFrames[0][0][1] is 40, so this waits about 20 frames, when a 40-frame step would
        // leave the enemy halfway; finding it within a tenth of the full dy shows that difficulty
        // 2 quickens the path.
        waitFor("the first path step", () -> enemy.attrs[6] >= GameData.pathFrames[0][0][1] / 2);
        assertEquals(y + GameData.pathMap[0][0][1], enemy.attrs[2], GameData.pathMap[0][0][1] / 10);
        waitFor("the enemy to leave", () -> PlaneGame.enemies[slot] != enemy);
        // It left the screen: finished, with state 1, but never destroyed, as attrs[3] is still 0.
        assertEquals(0, enemy.attrs[3]);
        assertEquals(1, enemy.getState());
    }

    @Test
    public void enemyFireHurtsThePlane() {
        newGame();
        int full = player()[16];
        // Without armour, either a lower [15] or player state 4 counts as a hit.
        waitFor("a hit from an enemy", () -> player()[15] < full || player()[3] == 4);
    }

    @Test
    public void pickupsFromDestroyedEnemiesGivePowerScoreAndCharges() {
        newGame();
        armour();
        int slot = freeSlot();
        PlaneGame.spawnEnemy(entryOfType(0, 0), slot, player()[1] + 60, TileMap.viewY + 60);
        Enemy enemy = PlaneGame.enemies[slot];
        // A 100 percent drop chance makes the kill always drop, and 1000 damage exceeds any
        // ordinary enemy's hit points.
        enemy.attrs[22] = 100;
        enemy.hit(1000);
        assertEquals(1, enemy.attrs[3]);
        boolean dropped = false;
        // dropPickup spawns the pickup where the enemy was destroyed, so a pickup at its x marks
        // the drop.
        for (Enemy e : PlaneGame.enemies) {
            dropped |= e != null && e != enemy && e.attrs != null && e.attrs[23] > 0 && e.attrs[1] == enemy.attrs[1];
        }
        assertTrue(dropped);

        // With charges at 0, one charge pickup makes 1; the pickups spawn on the plane, so
        // touching collects them.
        player()[17] = 0;
        int score = player()[22];
        for (int effect = 1; effect <= 3; effect++) {
            PlaneGame.spawnEnemy(entryOfType(0, effect), freeSlot(), player()[1], player()[2]);
        }
        waitFor("the pickups", () -> player()[12] == 1 && player()[17] == 1 && player()[22] > score);
    }

    @Test
    public void destroyedBossEndsTheLevelSavesAndLoadsTheNext() throws Exception {
        newGame();
        destroyBoss();
        waitFor("the next level", () -> PlaneGame.levelIndex == 1 && inPlay());
        RecordStore store = RecordStore.openRecordStore("planelevel_JJZ", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // Record 1 is {difficulty, level} as save writes it; level 1 is the next one to play.
        assertEquals(1, saved[0]);
        assertEquals(1, saved[1]);
    }

    /**
     * Moves the view up to the boss near the top of the map and destroys it.
     */
    static void destroyBoss() {
        armour();
        // Puts the view 150 pixels from the map's top and the plane within it, so the boss appears
        // without flying the whole level.
        TileMap.viewY = 150;
        player()[2] = 300;
        waitFor("the boss", () -> boss() != null);
        waitFor("the scroll to stop at the top", () -> TileMap.viewY == 0);
        // 100000 exceeds every boss's hit points, and Enemy.hit sets shakeDuration when attrs[7]
        // is 2.
        boss().hit(100000);
        assertTrue(PlaneGame.shakeDuration > 0);
    }

    static Enemy boss() {
        for (Enemy e : PlaneGame.enemies) {
            if (e != null && e.attrs != null && e.attrs[7] == 2) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void gameOverTakesANameIntoTheRanking() {
        newGame();
        player()[22] = 4321;
        PlaneGame.player.takeDamage(player()[15]);
        waitFor("the end screen's first place", () -> PlaneGame.menuState == 3 && !game.levelCleared && game.myRank == 0);
        sleep(50);
        // DOWN steps the first letter from _ to A, RIGHT moves to the second, two DOWNs make it B,
        // and CENTRE confirms AB_.
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(DOWN);
        press(CENTRE);
        assertEquals(1, screenState());
        selectMenuEntry(5);
        assertEquals("AB_", game.scores[0][1]);
        assertEquals("4321", game.scores[0][2]);
        press(RIGHT_SOFT);
    }

    @Test
    public void pauseStopsPlayUntilResumed() {
        newGame();
        armour();
        press(LEFT_SOFT);
        assertEquals(4, PlaneGame.menuState);
        int top = TileMap.camY;
        sleep(300);
        assertEquals(top, TileMap.camY);
        press(CENTRE);
        assertEquals(1, PlaneGame.menuState);
        waitFor("the scroll to go on", () -> TileMap.camY < top);
    }

    static void save(int difficulty, int level) throws Exception {
        RecordStore store = RecordStore.openRecordStore("planelevel_JJZ", true);
        byte[] save = {(byte) difficulty, (byte) level};
        // setRecord fails on a record that does not exist, so an empty store gets the record
        // added, which takes id 1.
        if (store.getNumRecords() == 0) {
            store.addRecord(save, 0, 2);
        } else {
            store.setRecord(1, save, 0, 2);
        }
        store.closeRecordStore();
    }

    static void continueGame() {
        moveTo(0);
        press(DOWN);
        assertEquals(1, field("menuIndex"));
        press(CENTRE);
        waitFor("play", GameHarness::inPlay);
    }

    @Test
    public void continueLoadsTheSavedLevelAndDifficulty() throws Exception {
        save(1, 0);
        newGame();
        toMenu();
        assertTrue(game.hasSave);
        // Each level from 3 down to 0 is continued at difficulty 2, and the scrolling shows its
        // map loaded.
        for (int level = 3; level >= 0; level--) {
            save(2, level);
            continueGame();
            assertEquals(level, PlaneGame.levelIndex);
            assertEquals(2, PlaneGame.difficulty);
            int top = TileMap.camY;
            waitFor("the map to scroll", () -> TileMap.camY < top);
        }
    }

    @Test
    public void lastLevelLeadsBackToTheFirstHarder() throws Exception {
        save(1, 3);
        newGame();
        continueGame();
        assertEquals(3, PlaneGame.levelIndex);
        destroyBoss();
        waitFor("the first level again", () -> PlaneGame.levelIndex == 0 && inPlay());
        assertEquals(2, PlaneGame.difficulty);
    }

    @Test
    public void optionsSwitchTheMusic() {
        selectMenuEntry(2);
        assertEquals(2, PlaneGame.menuState);
        // CENTRE flips musicOn, which was 1.
        press(CENTRE);
        assertEquals(0, PlaneGame.musicOn);
        newGame();
        // SoundPlayer.play creates no Player while musicOn is 0.
        assertNull(SoundPlayer.player);
        selectMenuEntry(2);
        press(CENTRE);
        assertEquals(1, PlaneGame.musicOn);
        newGame();
        assertNotNull(SoundPlayer.player);
        press(LEFT_SOFT);
        assertFalse(PlaneGame.menuState == 1);
    }
}
