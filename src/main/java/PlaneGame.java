/*
 * Runs a vertically scrolling shooter on a full-screen canvas. A thread started by the constructor
 * repeats updateKeys, updateCurrent and a blocking repaint every frameDelay milliseconds, and
 * paint renders into a 176 x 320 back buffer that is copied to the screen at x 32. screenState
 * picks the logo, the menu or the game, and menuState picks the sub-screen inside each, so update,
 * drawing and key handling all switch on the same pair. Key events build bitmasks on the event
 * thread, and menu and score-entry keys are also handled there at once. Level play shares static
 * state with PlayerController, Enemy, TileMap and GameData (the enemy and bullet slot arrays, the
 * camera fields and tables read from bundled .map resources), while high scores and level progress
 * live in two record stores.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Runs its own loop through Runnable and reads fontMain and fontAlt through Character. Many
 * instance fields are per-screen images and cursors that the enter methods set and the release
 * methods null again.
 */
public final class PlaneGame extends FullCanvas implements Runnable, Character {
    /**
     * Logical width and height of the play area. paint clears a 240 x 320 screen and draws the
     * buffer at x 32, which is (240 - 176) / 2, so the area sits centered. The drawing code clips
     * and centers against these values, and 88 and 160 appear throughout as their halves.
     */
    private static final int SCREEN_W = 176;
    private static final int SCREEN_H = 320;
    /**
     * Target length of one tick in milliseconds. run sleeps for whatever is left after the work,
     * so a tick whose work takes 30 ms sleeps 40, and an overrun is not made up. At 70 that is
     * about 14 ticks a second, which sets the pace of every frameCounter-based timer.
     */
    public static int frameDelay = 70;
    /**
     * Starts true and is cleared by any key release; keyPressed sets it again when the device
     * sends -11. checkPauseKey will not open the pause menu while it is true, so the left soft key
     * pauses only after some key has been released.
     */
    public boolean menuKeyDown = true;
    /**
     * Bitmask of keys held now, built with keyToMask by the key callbacks on the event thread and
     * read by updateKeys and player.update on the game thread.
     */
    public static int keysDown;
    /**
     * Bits that went from up to down between the previous tick and this one, recomputed by
     * updateKeys.
     */
    public static int keysPressed;
    /**
     * Bits that went from down to up between ticks. keyReleased also ORs bits in, but updateKeys
     * recomputes the value on its next run.
     */
    public static int keysReleased;
    /**
     * Bits pressed a second time within doubleTapWindow ticks of the first press. The next tick
     * without a new press clears them.
     */
    public static int keysTapped;
    /**
     * Mask of the most recent first press, kept so a second press of the same key can count as a
     * tap. It is cleared once a tap is reported.
     */
    private static int lastKeyMask;
    /**
     * keysDown as it was on the previous tick, the base for the press and release edges.
     */
    private static int prevKeysDown;
    /**
     * Ticks since the last first press, compared against doubleTapWindow.
     */
    private static int keyHoldTicks;
    public static int musicOn = 1; //音乐是否打开标志变量
    /**
     * Largest gap, in ticks, that still counts as a double tap: with 5 and 70 ms ticks the second
     * press must come within about 350 ms. The comparison is strict, so a gap of exactly 5 ticks
     * starts a new first press instead.
     */
    public static int doubleTapWindow = 5;
    /**
     * Loop condition for run, cleared only when the exit item of the main menu is confirmed.
     */
    private boolean running = true;
    private Thread gameThread;
    /**
     * run skips update and repaint for a tick that starts while this is true. keyPressed raises it
     * only around its own mask update.
     */
    private boolean updatePaused = false;
    /**
     * Code of the last pressed key, or 0 after any release. The pause and score-entry handlers
     * read this field instead of their parameter.
     */
    private int lastKey = 0;
    //主要存储游戏当前的状态
    private int screenState;
    /**
     * Sub-state within screenState. In the menu it is -1 title, 2 options, 3 help, 4 about, 5
     * ranking and 7 a pending game start. In a game it is 0 loading, 1 play, 2 takeoff, 3 level
     * end and 4 pause.
     */
    public static int menuState;
    /**
     * 0 none, 1 dialog box, 2 blinking warning. Set by updatePopupEvents and reset to 0 in
     * setupLevel.
     */
    public static int popupType;
    /**
     * Counts update ticks, not paints. Many enter methods reset it to 0, and screens use it for
     * timeouts and blinking; drawPopup also resets it while a dialog is shown.
     */
    public static int frameCounter;
    private Font font;
    // 场景界面需要的ui图片
    private Image logoImage;
    /**
     * Panel behind the options, help and about screens, drawn centered at (88, 160).
     */
    private Image uiImage;
    /**
     * Backdrop of the ranking screen, drawn like the logo onto both the screen and the buffer.
     */
    private Image panelImage;

    // 主菜单需要的变量
    private int menuIndex = 0;  //所选菜单的序号
    /**
     * The order matches the cases in handleMainKey, 0 through 6. Index 1 is stepped over while
     * hasSave is false.
     */
    private String[] menuItems = {"\u4efb\u52a1\u5f00\u59cb", "\u7ee7\u7eed", "\u8bbe\u7f6e", "\u5e2e\u52a9",
            "\u5173\u4e8e", "\u6392\u884c\u699c", "\u9000\u51fa"};

    // 暂停时需要的变量
    private int pauseIndex = 0;
    /**
     * Index 0 resumes play and index 1 returns to the main menu, as handled in handlePauseKey.
     */
    private String[] pauseItems = {"\u7ee7\u7eed", "\u4e3b\u83dc\u5355"};

    // 排行榜需要的变量
    public Image letterImage;

    /**
     * Images decoded from this level's chunks of /res/mapdata.spg. Entries for chunks the level
     * does not list stay null, and the array is rebuilt on every loadMapImages call.
     */
    public static Image[] tileImages;
    /**
     * Sprite images cropped from tileImages, one per Midlet.spriteRegions entry. Slots are filled
     * only while null, and releaseGameResources nulls the array, so each level builds a fresh set.
     */
    public static Image[] spriteImages;
    /**
     * Icon drawn at the bottom left of the HUD next to the stats[17] count.
     */
    public static Image hazardImage;
    /**
     * Strip of 8 x 8 digit cells used by drawNumber for the HUD and the ranking.
     */
    public static Image numberImage;
    /**
     * Shown blinking while popupType is 2.
     */
    public static Image warningImage;
    /**
     * Frame of the health bar. hpFillImage is drawn inside it, clipped to the current fraction.
     */
    public static Image hpBarImage;
    public static Image hpFillImage;

    /**
     * Enemy slots, 30 of them once initEnemies runs, where a null slot is free. updateEnemies
     * fills free slots and clears those whose state is 1.
     */
    public static Enemy[] enemies;
    /**
     * One entry per levelData row of the current level: -1 until that row has spawned, then the
     * slot it went into. Nothing here sets an entry back to -1, so each row spawns at most once
     * per level.
     */
    public static byte[] enemySpawned;
    /**
     * Bullet slots, 80 of them once initBullets runs, each null or an int[21] row. The field
     * layout is noted at initBullets.
     */
    public static int[][] bullets;
    /**
     * Player of the current game, rebuilt by initPlayer. Its stats array is read here for
     * position, score and collision size.
     */
    public static PlayerController player;
    /**
     * Tile map of the current level, recreated by loadMap. The static camera fields of TileMap are
     * what the world-to-screen conversions subtract.
     */
    public static TileMap map;
    public static Random random = new Random();
    /**
     * Current level, 0 to 3. It indexes levelData, scrollSteps, popupEvents, animTable and the
     * level texts.
     */
    public static int levelIndex = 0;
    /**
     * Whether the last endLevel call came from the boss check. It picks between the fly-out and
     * the failure screen.
     */
    public boolean levelCleared = false;
    /**
     * Map scroll. viewY drops by scrollSpeed every scrollInterval ticks, and while
     * scrollAccelInterval is nonzero scrollSpeed grows by scrollAccel every scrollAccelInterval
     * ticks. updateScrollSteps rewrites all four as the camera climbs.
     */
    public static int scrollSpeed = 1;
    public static int scrollInterval = 1;
    public static int scrollAccel = 0;
    public static int scrollAccelInterval = 0;
    /**
     * Round number, starting at 1 and raised after level 3 is cleared. spawnBullet adds difficulty
     * - 1 to every bullet speed, and spawnEnemy divides column 1 of each path frame by it.
     */
    public static int difficulty = 1;
    /**
     * Row of planeStats used by initPlayer. Rows 1 and 2 are empty arrays, so initPlayer needs
     * this to be 0.
     */
    public static int planeType = 0;

    // 存放名次、名字和分数的二维数组
    public String[][] scores;

    // 排行榜的类
    public ScoreList scoreList;

    /**
     * Row the current score would take, from findRank. -1 means it beats none of the ten entries,
     * and name entry is then skipped.
     */
    public int myRank = -1;//排行榜上用户的名次
    /**
     * Index 0 is the underscore shown for an unset letter, then A to Z, so name entry cycles
     * through 27 symbols. drawLetters maps each of them to a cell of letterImage.
     */
    public String[] letters = {"_", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Three letter indices of the name being entered. endLevel creates them all 0, that is three
     * underscores.
     */
    public int[] nameIndices;
    /**
     * Which of the three letters the up and down keys change. It wraps at both ends.
     */
    public int nameCursor;
    /**
     * Portrait index for the dialog popup, passed to drawLayer. It is set from the speaker prefix
     * of the current page and kept when no prefix matches.
     */
    public int popupIcon = 0;

    public SoundPlayer sound;
    /**
     * 176 x 320 off-screen image that every screen draws into; paint copies it to the display each
     * frame.
     */
    private Image backBuffer;
    public Graphics bufferGraphics;
    /**
     * Vertical offset of titles and text on the options, help and about panels.
     */
    public int textY = 80;
    /**
     * Portrait layers 0 to 3, picked by index in drawLayer. releaseStageImages nulls all four.
     */
    public Image layer0Image;
    public Image layer1Image;
    public Image layer2Image;
    public Image layer3Image;
    /**
     * Five copies of this image form the load bar on the stage screen, clipped to the loading
     * progress.
     */
    public Image loadBarImage;
    /**
     * Panel behind the stage briefing text.
     */
    public Image stageBackdrop;
    /**
     * During loading, loadMapImages counts sprite region matches here, and drawStageScreen uses
     * the same count for the typed characters and the load bar. Other states reset it to 0.
     */
    public int typedChars;
    /**
     * 0 while the takeoff animation plays, 1 while the plane climbs into the level.
     */
    public int stageStep = 0;
    /**
     * Next frame of the takeoff animation, advanced by drawTakeoff.
     */
    public int introFrame = 0;
    /**
     * Phase 0 to 3 of the shake, advanced once per tick while shakeDuration is positive.
     */
    public int shakeFrame = 0;
    /**
     * Ticks the current shake has run. The shake ends once this exceeds 3 x shakeDuration.
     */
    public int shakeTimer = 0;
    /**
     * Shake length; 0 means no shake. updateCamera sets it back to 0 when the shake ends, and
     * values above 4 also make drawPopup flash the screen white.
     */
    public static int shakeDuration = 0;
    /**
     * Cloud overlays. cloudX is a world x and cloudMove a screen y that grows by 2 x scrollSpeed
     * per paint; past 600 (400 for the second cloud) the cloud restarts at y 0 with a random x
     * from 0 to 175.
     */
    public int cloudX = 0;
    public int cloud2X = 0;
    public int cloudMove = 0;
    public int cloud2Move = 0;
    /**
     * Cursor shared by moveCursor for whichever menu is open. resetMenuState and enterPauseMenu
     * load it before their menu uses it.
     */
    private int menuCursor;
    /**
     * Page shown by the help screen and by the dialog popup, which share helpPages.
     */
    public int helpPage;
    /**
     * Pages built by wrapIntoPages, null after releaseHelpText.
     */
    public Vector helpPages;
    public int helpPageCount;
    /**
     * Set once text has been paged, so loadHelpText wraps only on the first draw.
     */
    public boolean helpLoaded = false;
    /**
     * Whether the progress store exists, refreshed by checkSaveExists each time the main menu
     * opens.
     */
    public boolean hasSave = false;
    /**
     * Images for the takeoff animation, loaded per level from uiImagePaths and released when the
     * climb ends. Column 0 of spriteTable indexes this array.
     */
    public Image[] uiImages;
    public String[] uiImagePaths = {"/res/ui1", "/res/ui2", "/res/ui3"};
    /**
     * Each row is {uiImages index, source x, source y, width, height}, with an optional sixth
     * transform code as understood by drawImageRegion. Row 0 takes the whole 176 x 208 first
     * image. Rows ending in 5 draw with TRANS_MIRROR_ROT180 and rows ending in 1 with
     * TRANS_ROT270.
     */
    public short[][] spriteTable = {{0, 0, 0, 176, 208}, {1, 37, 0, 37, 31}, {1, 0, 31, 28, 24}, {1, 113, 0, 17, 29},
            {1, 104, 60, 33, 17}, {1, 80, 56, 24, 29}, {1, 83, 0, 13, 23}, {1, 83, 0, 13, 35}, {1, 83, 0, 13, 44},
            {1, 28, 31, 28, 24}, {2, 0, 0, 30, 30}, {2, 31, 0, 29, 30}, {2, 61, 0, 30, 29}, {2, 0, 0, 122, 30},
            {2, 122, 4, 16, 23}, {1, 51, 76, 28, 24}, {1, 57, 31, 26, 22}, {1, 31, 76, 20, 13}, {1, 26, 76, 25, 15},
            {1, 23, 76, 28, 18}, {1, 16, 76, 35, 20}, {1, 7, 76, 44, 24}, {1, 0, 0, 37, 31}, {1, 0, 76, 51, 27},
            {2, 138, 4, 16, 23}, {1, 104, 29, 37, 31}, {1, 83, 0, 13, 23, 5}, {1, 83, 0, 13, 35, 5},
            {1, 83, 0, 13, 44, 5}, {1, 83, 0, 13, 55, 5}, {1, 96, 0, 17, 29}, {2, 154, 4, 16, 23}, {1, 130, 0, 17, 29},
            {1, 31, 76, 20, 13, 1}, {1, 26, 76, 25, 15, 1}, {1, 23, 76, 28, 18, 1}, {1, 16, 76, 35, 20, 1},
            {1, 7, 76, 44, 24, 1}, {1, 0, 76, 51, 27, 1}, {1, 33, 55, 33, 17}, {2, 170, 4, 16, 23}};
    /**
     * animTable[group][level][frame] holds flat (spriteTable row, dx, dy) triples. drawTakeoff
     * plays group 0 with levelIndex as the row, 12 frames per level. Each of those frames starts
     * with row 0, the full 176 x 208 backdrop.
     */
    public short[][][][] animTable = {{{{0, 0, 0, 1, 49, -61, 2, -30, -23, 3, 49, 0, 4, 7, -61, 5, -33, 83, 5, -3, 83, 5, 58,
            83, 5, -64, 83, 5, 28, 83},
            {0, 0, 0, 1, 49, -61, 2, -30, -23, 6, -33, 7, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28,
            83, 5, 58, 83},
            {0, 0, 0, 1, 49, -61, 2, -30, -23, 7, -32, 1, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28,
            83, 5, 58, 83},
            {0, 0, 0, 1, 49, -61, 2, -30, -23, 8, -32, -3, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5,
            28, 83, 5, 58, 83},
            {0, 0, 0, 1, 49, -61, 2, -30, -23, 8, -32, -3, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5,
            28, 83, 5, 58, 83},
            {0, 0, 0, 1, 49, -61, 9, -30, -23, 8, -32, -3, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5,
            28, 83, 5, 58, 83},
            {0, 0, 0, 1, 49, -61, 9, -30, -23, 8, -32, -3, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5,
            28, 83, 5, 58, 83},
            {0, 0, 0, 9, -30, -23, 1, 49, -61, 10, -54, -29, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5,
            28, 83, 5, 58, 83},
            {0, 0, 0, 2, -30, -23, 9, -30, -23, 10, -54, -29, 11, -24, -29, 1, 49, -61, 3, 49, 0, 4, 7, -61, 5, -64, 83,
            5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 2, -30, -23, 12, 7, -30, 10, -54, -29, 9, -30, -23, 11, -24, -29, 1, 49, -61, 3, 49, 0, 4, 7, -61,
            5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 2, -30, -23, 9, -30, -23, 13, -8, -29, 1, 49, -61, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83, 5,
            -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 2, -30, -23, 9, -30, -23, 13, -8, -29, 14, 69, -29, 1, 49, -61, 3, 49, 0, 4, 7, -61, 5, -64, 83,
            5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83}},
            {{0, 0, 0, 1, 49, -61, 15, -30, -23, 16, -30, -25, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83, 5, -3, 83,
            5, 28, 83, 5, 58, 83},
            {0, 0, 0, 1, 49, -61, 15, -30, -23, 16, -30, -25, 17, -6, -32, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83,
            5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 1, 49, -61, 15, -30, -23, 16, -30, -25, 18, -4, -34, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83,
            5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 1, 49, -61, 15, -30, -23, 16, -30, -25, 19, -2, -33, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83,
            5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 1, 49, -61, 15, -30, -23, 16, -30, -25, 20, 1, -35, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83,
            5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 1, 49, -61, 15, -30, -23, 16, -30, -25, 21, 6, -37, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83,
            5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 22, 49, -61, 15, -30, -23, 16, -30, -25, 23, 9, -40, 3, 49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83,
            5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 22, 49, -61, 15, -30, -23, 16, -30, -25, 23, 9, -40, 10, -54, -29, 3, 49, 0, 3, 49, 0, 4, 7, -61,
            5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 22, 49, -61, 15, -30, -23, 16, -30, -25, 23, 9, -40, 10, -54, -29, 11, -24, -29, 3, 49, 0, 4, 7,
            -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 22, 49, -61, 15, -30, -23, 16, -30, -25, 23, 9, -40, 10, -54, -29, 11, -24, -29, 12, 7, -30, 3,
            49, 0, 4, 7, -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 22, 49, -61, 15, -30, -23, 16, -30, -25, 23, 9, -40, 13, -8, -29, 3, 49, 0, 4, 7, -61, 5, -64, 83,
            5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 22, 49, -61, 15, -30, -23, 16, -30, -25, 23, 9, -40, 13, -8, -29, 24, 69, -29, 3, 49, 0, 4, 7,
            -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83,
            5, 58, 83}},
            {{0, 0, 0, 25, 49, -61, 15, -30, -23, 16, -30, -25, 3, 49, 0, 16, 52, -63, 16, 52, -63, 4, 7, -61, 5, -64,
            83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 3, 49, 0, 25, 49, -61, 16, 52, -63, 26, 52, -53, 4, 7, -61, 5, -64,
            83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 3, 49, 0, 25, 49, -61, 16, 52, -63, 27, 52, -47, 4, 7, -61, 5, -64,
            83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 3, 49, 0, 25, 49, -61, 16, 52, -63, 16, 52, -63, 28, 51, -42, 4, 7,
            -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 3, 49, 0, 25, 49, -61, 16, 52, -63, 29, 51, -36, 4, 7, -61, 5, -64,
            83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 30, 49, 0, 25, 49, -61, 16, 52, -63, 29, 51, -36, 4, 7, -61, 5, -64,
            83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 25, 49, -61, 16, 52, -63, 30, 49, 0, 29, 51, -36, 4, 7, -61, 5, -64,
            83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 10, -54, -29, 25, 49, -61, 16, 52, -63, 30, 49, 0, 29, 51, -36, 4, 7,
            -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 10, -54, -29, 11, -24, -29, 3, 49, 0, 25, 49, -61, 16, 52, -63, 30,
            49, 0, 29, 51, -36, 4, 7, -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 10, -54, -29, 11, -24, -29, 12, 7, -30, 25, 49, -61, 16, 52, -63, 30,
            49, 0, 29, 51, -36, 4, 7, -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 25, 49, -61, 16, 52, -63, 30, 49, 0, 29, 51, -36, 13, -8, -29, 4, 7,
            -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 31, 69, -29, 25, 49, -61, 16, 52, -63, 30, 49, 0, 29, 51, -36, 13, -8,
            -29, 4, 7, -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83}},
            {{0, 0, 0, 15, -30, -23, 16, -30, -25, 32, 49, 0, 25, 49, -61, 16, 52, -63, 16, 49, 0, 4, 7, -61, 5, -64,
            83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 25, 49, -61, 16, 52, -63, 32, 49, 0, 16, 49, 0, 33, 38, -25, 4, 7,
            -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 25, 49, -61, 16, 52, -63, 32, 49, 0, 16, 49, 0, 34, 38, -29, 4, 7,
            -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 25, 49, -61, 16, 52, -63, 32, 49, 0, 16, 49, 0, 35, 38, -30, 4, 7,
            -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 25, 49, -61, 16, 52, -63, 32, 49, 0, 16, 49, 0, 36, 38, -36, 4, 7,
            -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 25, 49, -61, 16, 52, -63, 32, 49, 0, 16, 49, 0, 37, 39, -43, 4, 7,
            -61, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 4, 7, -61, 25, 49, -61, 16, 52, -63, 32, 49, 0, 16, 49, 0, 38, 39,
            -49, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 10, -54, -29, 25, 49, -61, 16, 52, -63, 32, 49, 0, 16, 49, 0, 39, 7,
            -61, 38, 39, -49, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 10, -54, -29, 11, -24, -29, 25, 49, -61, 16, 52, -63, 32, 49, 0, 16,
            49, 0, 39, 7, -61, 38, 39, -49, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 15, -30, -23, 16, -30, -25, 10, -54, -29, 11, -24, -29, 12, 7, -30, 25, 49, -61, 16, 52, -63, 32,
            49, 0, 16, 49, 0, 39, 7, -61, 38, 39, -49, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 39, 7, -61, 38, 39, -49, 15, -30, -23, 16, -30, -25, 13, -8, -29, 25, 49, -61, 16, 52, -63, 32,
            49, 0, 16, 49, 0, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83},
            {0, 0, 0, 39, 7, -61, 38, 39, -49, 15, -30, -23, 16, -30, -25, 13, -8, -29, 40, 69, -29, 25, 49, -61, 16,
            52, -63, 32, 49, 0, 16, 49, 0, 5, -64, 83, 5, -33, 83, 5, -3, 83, 5, 28, 83, 5, 58, 83}}},
            {{{13, -8, -8, 14, 69, -8}}, {{13, -8, -8, 24, 69, -8}}, {{13, -8, -8, 31, 69, -8}},
            {{13, -8, -8, 40, 69, -8}}}};
    /**
     * levelData[level][row] is one enemy placement read from /res/leveldata.map. Column 0 is the
     * type that indexes GameData.spriteStats, pathMap and pathFrames, columns 1 and 2 the world
     * position, and columns 3 and 4 are copied into the enemy's stats[3] and stats[4].
     */
    public static short[][][] levelData;
    /**
     * Player rows passed to PlayerController.loadLevel, whose second argument is column 24, which
     * is 0 in row 0. Only row 0 has values, 27 of them.
     */
    public static int[][] planeStats = {{0, 88, 6000, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 1, 1, 30, 30, 3, 3, 8, 16, 0, 0, 0,
            0, 0, 0}, new int[0], new int[0]};
    /**
     * scrollSteps[level][step] is {camY threshold, scroll speed or -1 to keep the current one,
     * interval, acceleration, acceleration interval, fired flag}. Level 0, for example, scrolls 2
     * px per tick once camY is below 6100, 5 px below 2048, 2 px below 1500 and 1 px below 528.
     * Column 5 is written during play, so resetScrollSteps clears it for each level.
     */
    public static short[][][] scrollSteps = {{{6100, 2, 1, 0, 0, 0}, {2048, 5, 1, 0, 0, 0}, {1500, 2, 1, 0, 0, 0},
            {528, 1, 1, 0, 0, 0}},
            {{6100, 2, 1, 0, 0, 0}, {2000, 5, 1, 0, 0, 0}, {1500, 2, 1, 0, 0, 0}, {528, 1, 1, 0, 0, 0}},
            {{6100, 2, 1, 0, 0, 0}, {2200, 5, 1, 0, 0, 0}, {1600, 2, 1, 0, 0, 0}, {1000, 4, 1, 0, 0, 0},
            {528, 1, 1, 0, 0, 0}},
            {{6100, 2, 1, 0, 0, 0}, {2300, 5, 1, 0, 0, 0}, {1500, 2, 1, 0, 0, 0}, {1000, 4, 1, 0, 0, 0},
            {528, 1, 1, 0, 0, 0}}};
    /**
     * popupEvents[level][event] holds a camY threshold, a popupType and a fired flag in its first
     * three columns. In level 0 the warning (type 2) appears once camY is below 2300 and clears
     * below 2000, and the 6100 rows set type 0 at the start. Index 4 has no events.
     */
    public static short[][][] popupEvents = {{{6100, 0, 0, 0}, {2300, 2, 0, 0}, {2000, 0, 0, 0}},
            {{6100, 0, 0, 0}, {2480, 2, 0, 0}, {2248, 0, 0, 0}}, {{6100, 0, 0, 0}, {2472, 2, 0, 0}, {2228, 0, 0, 0}},
            {{6100, 0, 0, 0}, {2300, 2, 0, 0}, {2000, 0, 0, 0}}, new short[0][]};
    // 0到90度的正弦值，放大2^20倍
    public static final int[] sinTable = {0, 18300, 36594, 54878, 73144, 91389, 109606, 127789, 145933, 164033, 182083,
            200077, 218011, 235878, 253673, 271391, 289026, 306573, 324027, 341382, 358634, 375776, 392803, 409711,
            426494, 443147, 459665, 476043, 492276, 508359, 524287, 540056, 555660, 571095, 586356, 601438, 616337,
            631048, 645567, 659890, 674011, 687927, 701634, 715127, 728402, 741455, 754282, 766879, 779243, 791370,
            803255, 814896, 826289, 837430, 848315, 858943, 869308, 879409, 889242, 898805, 908093, 917105, 925837,
            934288, 942453, 950332, 957921, 965219, 972222, 978930, 985339, 991448, 997255, 1002758, 1007955, 1012846,
            1017428, 1021701, 1025662, 1029310, 1032645, 1035666, 1038371, 1040760, 1042831, 1044585, 1046021, 1047138,
            1047937, 1048416, 1048576};
    // 0到90度的正切值，放大2^20倍
    private static final int[] atanTable = {0, 18302, 36617, 54953, 73323, 91738, 110209, 128748, 147367, 166078, 184892,
            203822, 222881, 242082, 261439, 280965, 300674, 320581, 340702, 361053, 381650, 402510, 423652, 445094,
            466856, 488959, 511424, 534276, 557537, 581235, 605395, 630048, 655223, 680953, 707273, 734220, 761835,
            790158, 819237, 849120, 879859, 911513, 944142, 977812, 1012598, 1048575, 1085832, 1124460, 1164561,
            1206248, 1249644, 1294883, 1342116, 1391507, 1443241, 1497521, 1554577, 1614665, 1678072, 1745123, 1816186,
            1891681, 1972084, 2057946, 2149899, 2248678, 2355140, 2470290, 2595316, 2731633, 2880938, 3045285, 3227185,
            3429737, 3656819, 3913338, 4205608, 4541881, 4933162, 5394455, 5946770, 6620448, 7461005, 8539966, 9976534,
            11985278, 14995335, 20008021, 30027287, 60072878, Integer.MAX_VALUE};

    /**
     * Assets and the back buffer are created before the thread starts, because the first tick
     * already paints into bufferGraphics. The canvas is made current on the owner's display before
     * the loop runs.
     */
    public PlaneGame(Midlet owner) {
        initAssets();
        Display.getDisplay(owner).setCurrent(this);
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Clears the whole 240 x 320 screen and the buffer, sets white text in the main font, lets the
     * current screen draw, then copies the buffer to x 32. The logo and title screens also draw
     * their image straight onto the screen at x 0 and into the buffer at x -32, so the copied
     * buffer lines up with the pixels around it.
     */
    public final void paint(Graphics g) {
        fillRect(0, 0, 240, 320, g, 0);
        fillRect(0, 0, SCREEN_W, SCREEN_H, bufferGraphics, 0);
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.setFont(Character.fontMain);
        // font is refreshed on every paint, and drawWrappedText and wrapIntoPages read it.
        font = Character.fontMain;
        switch (screenState) {
            case 0:
                drawLogo(bufferGraphics, g);
                break;
            case 1:
                drawMenu(bufferGraphics, g);
                break;
            case 2:
                drawGameState(bufferGraphics);
                break;
            default:
                break;
        }
        g.drawImage(backBuffer, 32, 0, 0);
    }

    /**
     * frameCounter is raised before dispatch, so a counter reset to 0 during one tick reads 1 at
     * the next update. screenState 3 goes straight on to the menu through skipLogo.
     */
    private void updateCurrent() {
        frameCounter++;
        switch (screenState) {
            case 0:
                updateLogo();
                return;

            case 1:
                updateMenu();
                return;

            case 2:
                updateGameState();
                return;

            case 3:
                skipLogo();
                return;

            default:
                return;
        }
    }

    /**
     * Each pass measures its own work and sleeps the rest of frameDelay. serviceRepaints waits for
     * paint to finish, so update and paint of one tick never overlap. Clearing running ends the
     * loop after the current pass.
     */
    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!updatePaused) {
                updateKeys();
                updateCurrent();
                repaint();
                serviceRepaints();
            }
            long end = System.currentTimeMillis();
            if (end - start < frameDelay) {
                try {
                    Thread.sleep(frameDelay - (end - start));
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * -11 is treated as the right soft key (-7) and also sets menuKeyDown. After the bit is
     * recorded for polling, the key goes straight to the current screen's handler on the event
     * thread, so menu navigation does not wait for the next tick.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -11) {
            keyCode = -7;
            menuKeyDown = true;
        }
        updatePaused = true;
        keysDown |= keyToMask(keyCode);
        lastKey = keyCode;
        updatePaused = false;
        switch (screenState) {
            case 1:
                handleMenuKey(lastKey);
                return;
            case 2:
                handleGameKey(lastKey);
                return;
            case 3:
                handleLogoKey(lastKey);
                break;
            default:
                break;
        }
    }

    /**
     * Repeats only set the held bit again. They do not reach the screen handlers, so holding a
     * direction does not keep moving a menu cursor.
     */
    public final void keyRepeated(int keyCode) {
        keysDown |= keyToMask(keyCode);
    }

    /**
     * Any release clears menuKeyDown and lastKey, even while another key is still held.
     */
    public final void keyReleased(int keyCode) {
        menuKeyDown = false;
        keysDown &= ~keyToMask(keyCode);
        keysReleased |= keyToMask(keyCode);
        lastKey = 0;
    }

    /**
     * Clears every key mask and the tap tracking. showNotify calls it so keys held while the
     * canvas was hidden do not stay down.
     */
    private static void resetKeys() {
        keyHoldTicks = 0;
        prevKeysDown = 0;
        lastKeyMask = 0;
        keysTapped = 0;
        keysReleased = 0;
        keysPressed = 0;
        keysDown = 0;
    }

    /**
     * Turns keysDown into per-tick edges. Example: up (mask 0x1) pressed at tick t gives
     * keysPressed 1, lastKeyMask 1 and keyHoldTicks 0; after a release and a new press at t + 3,
     * keyHoldTicks has counted to 3, below 5, so keysTapped becomes 1 and lastKeyMask is cleared.
     * The next tick with no new press clears keysTapped, and a press of a different key becomes
     * the new first press.
     */
    private static void updateKeys() {
        keyHoldTicks++;
        keysPressed = ~prevKeysDown & keysDown;
        keysReleased = prevKeysDown & ~keysDown;
        prevKeysDown = keysDown;
        if (keysPressed != 0) {
            if (lastKeyMask != 0 && keyHoldTicks < doubleTapWindow && lastKeyMask == keysPressed) {
                keysTapped = keysPressed;
                lastKeyMask = 0;
            } else {
                keyHoldTicks = 0;
                keysTapped = 0;
                lastKeyMask = keysPressed;
            }
        } else if (keysTapped != 0) {
            keysTapped = 0;
        }
    }

    /**
     * True while any bit of mask is held.
     */
    public static boolean isKeyHeld(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the tick a bit of mask went down.
     */
    public static boolean isKeyPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps the FullCanvas arrow and soft-key codes, a few small positive codes and the character
     * codes of '0' to '9', '*' and '#' to one bit each. Several codes share a bit, e.g. -5, 8 and
     * 20 all give 0x10. Unknown codes give 0, which leaves every mask unchanged.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7:
            case 22:
                return 0x200000;

            case -6:
            case 21:
                return 0x100000;

            case -5:
            case 8:
            case 20:
                return 0x10;

            case -4:
            case 5:
                return 0x8;

            case -3:
            case 2:
                return 0x4;

            case -2:
            case 6:
                return 0x2;

            case -1:
            case 1:
                return 0x1;

            case 10:
                return 0x20;

            case 35:
                return 0x80000;

            case 42:
                return 0x40000;

            case 48:
                return 0x20000;

            case 49:
                return 0x100;

            case 50:
                return 0x200;

            case 51:
                return 0x400;

            case 52:
                return 0x800;

            case 53:
                return 0x1000;

            case 54:
                return 0x2000;

            case 55:
                return 0x4000;

            case 56:
                return 0x8000;

            case 57:
                return 0x10000;
        }
        return 0;
    }

    /**
     * The order matters: the back buffer and its Graphics must exist before the first paint, and
     * the GameData tables must be read before any level uses them. Each loader swallows its own
     * errors, so a missing resource leaves its table null or partly filled instead of stopping
     * startup.
     */
    private void initAssets() {
        backBuffer = Image.createImage(SCREEN_W, SCREEN_H);
        bufferGraphics = backBuffer.getGraphics();
        loadNpcItemMap();
        loadPlaytimeMap();
        loadActionMap();
        loadPathMap();
        loadAmmoMap();
        loadLevelData();
        loadNpcIndex();
        sound = new SoundPlayer();
        if (logoImage == null) {
            logoImage = loadImage("/res/miglogo");
        }
        frameCounter = 0;
        screenState = 0;
    }

    /**
     * The player must exist before setupLevel, which reads and writes its stats.
     */
    private static void initPlayer() {
        player = new PlayerController();
        player.loadLevel(planeStats[planeType], planeStats[planeType][24]);
    }

    private void releaseLogo() {
        logoImage = null;
        System.gc();
    }

    /**
     * Leaves the logo after 20 ticks, about 1.4 s at 70 ms per tick.
     */
    private void updateLogo() {
        if (frameCounter > 20) {
            releaseLogo();
            enterMenu();
        }
    }

    private void drawLogo(Graphics g, Graphics screen) {
        screen.drawImage(logoImage, 0, 0, 0);
        g.drawImage(logoImage, -32, 0, 0);
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Drops to the menu on the first tick of state 3. frameCounter is raised once more after
     * enterMenu has zeroed it.
     */
    private void skipLogo() {
        collectGarbage();
        enterMenu();
        frameCounter++;
    }

    /**
     * The left soft key (-6) skips the logo in state 3.
     */
    private void handleLogoKey(int i) {
        if (i == -6) {
            collectGarbage();
            enterMenu();
        }
    }

    /**
     * Shared entry to the main menu from the logo, the pause menu and the score screen. Images
     * load only while null, so coming back from a game reloads what releaseMenuImages dropped, and
     * checkSaveExists refreshes hasSave before the cursor is placed.
     */
    private void enterMenu() {
        frameCounter = 0;
        screenState = 1;
        if (logoImage == null) {
            logoImage = loadImage("/res/menu");
        }
        if (uiImage == null) {
            uiImage = loadImage("/res/ui1");
        }
        if (panelImage == null) {
            panelImage = loadImage("/res/ui4");
        }
        checkSaveExists();
        resetMenuState();
    }

    /**
     * Frees the menu images before a game loads its own.
     */
    private void releaseMenuImages() {
        logoImage = null;
        uiImage = null;
        panelImage = null;
        System.gc();
    }

    /**
     * Only state 7 does work. handleMainKey sets it on the event thread, and the loading in
     * beginGame then runs here on the game thread at the next tick; the other menu states change
     * only through keys.
     */
    private void updateMenu() {
        switch (menuState) {
            case -1:
                return;

            case 0:
                return;

            case 2:
                return;

            case 3:
                return;

            case 4:
                return;

            case 7:
                beginGame();
                break;

            default:
                break;
        }
    }

    /**
     * State 7 draws nothing while the game is being started.
     */
    private void drawMenu(Graphics g, Graphics screen) {
        switch (menuState) {
            case -1:
                drawMenuTitle(g, screen);
                return;

            case 0:
                drawPlaceholder(g);
                return;

            case 2:
                drawOptions(g);
                return;

            case 3:
                drawHelp(g);
                return;

            case 4:
                drawAbout(g);
                return;

            case 5:
                drawRanking(g, screen);
                break;

            case 7:
                return;

            default:
                break;
        }
    }

    /**
     * States 0 and 7 ignore keys.
     */
    private void handleMenuKey(int i) {
        switch (menuState) {
            case -1:
                handleMainKey(i);
                return;

            case 0:
                return;

            case 2:
                handleOptionsKey(i);
                return;

            case 3:
                handleHelpKey(i);
                return;

            case 4:
                handleAboutKey(i);
                return;

            case 5:
                handleRankingKey(i);
                break;

            case 7:
                return;

            default:
                break;
        }
    }

    /**
     * A new game starts at level 0 of round 1. Continue instead reads both values from the
     * progress store.
     */
    private static void resetProgress() {
        levelIndex = 0;
        difficulty = 1;
    }

    private void loadProgress() {
        readProgress();
    }

    /**
     * setupLevel ends in menuState 0, so the next tick's updateGameState runs loadMap.
     */
    private void startGame() {
        initPlayer();
        frameCounter = 0;
        setupLevel();
        screenState = 2;
    }

    /**
     * States without a case, the pause menu (4) among them, update nothing, which freezes play
     * until the pause menu is left.
     */
    private void updateGameState() {
        switch (menuState) {
            case 0:
                loadMap();
                return;
            case 1:
                updatePlayLevel();
                return;
            case 2:
                updateTakeoff();
                return;
            case 3:
                updateLevelEnd();
                break;
            default:
                break;
        }
    }

    /**
     * paint has already cleared the buffer to black, so the pause screen (4) shows only its menu
     * and help text.
     */
    private void drawGameState(Graphics g) {
        switch (menuState) {
            case 0:
                drawStageScreen(g);
                return;
            case 1:
                drawPlaying(g);
                return;
            case 2:
                drawTakeoff(g);
                return;
            case 3:
                drawLevelEnd(g);
                return;
            case 4:
                drawPauseMenu(g);
                break;
            default:
                break;
        }
    }

    /**
     * During play (1) only the pause key is watched; loading and takeoff ignore keys.
     */
    private void handleGameKey(int i) {
        switch (menuState) {
            case 0:
                return;
            case 1:
                checkPauseKey();
                return;
            case 2:
                return;
            case 3:
                handleScoreEntryKey(i);
                return;
            case 4:
                handlePauseKey(i);
                break;
            default:
                break;
        }
    }

    /**
     * Returns to the main menu title with the cursor on the item last chosen.
     */
    private void resetMenuState() {
        menuCursor = menuIndex;
        frameCounter = 0;
        menuState = -1;
    }

    /**
     * The brackets switch between tight and spaced every tick, which makes the selected item
     * pulse. The item is drawn with a white outline and a black fill.
     */
    private void drawMenuTitle(Graphics g, Graphics screen) {
        screen.drawImage(logoImage, 0, 0, 0);
        g.drawImage(logoImage, -32, 0, 0);
        g.setColor(0);
        if (frameCounter % 2 == 0) {
            drawOutlinedText(g, "<<" + menuItems[menuIndex] + ">>", 88, 250,
                    0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        drawOutlinedText(g, "<< " + menuItems[menuIndex] + " >>", 88, 250,
                0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Moves the single-column cursor and acts on confirm (-6, -5 or '5'). When there is no save
     * and the cursor lands on index 1, the same key is applied again so the cursor steps over it:
     * right from 0 ends on 2 and left from 2 ends on 0. Confirm keys do not move the cursor.
     */
    private void handleMainKey(int i) {
        int di[] = moveCursor(menuItems.length, 1, i);
        menuIndex = di[1];
        // 没有存档时跳过"继续"
        if (!hasSave && menuIndex == 1) {
            handleMainKey(i);
        }
        if (di[0] == -1) { // 确定
            switch (menuIndex) {
                case 0:
                    resetProgress(); // 开始游戏，初始化等级
                    enterGameStart();
                    return;
                case 1:
                    loadProgress();
                    enterGameStart();
                    return; // 老游戏 返回读取的等级
                case 2:
                    enterOptions();
                    return;

                case 3:
                    enterHelp();
                    return; // 帮助

                case 4:
                    enterAbout();
                    return; // 关于

                case 5:
                    enterRanking();
                    return; // 排行榜

                case 6:
                    // Clearing running stops run after its current pass, and Midlet.quit is then
                    // called from the event thread.
                    running = false;
                    Midlet.quit();
                    break; // 退出

                default:
                    break;
            }
        }
    }

    private static void drawPlaceholder(Graphics g) {
        g.drawString("Menu_New", 50, 100, 0);
    }

    private static void enterOptions() {
        frameCounter = 0;
        menuState = 2;
    }

    /**
     * musicOn is read on every paint, so a toggle shows on the next frame.
     */
    private void drawOptions(Graphics g) {
        // The panel is centered on the 176 x 320 area.
        g.drawImage(uiImage, 88, 160, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0x71fd46);
        drawOutlinedText(g, "\u8bbe\u7f6e", 88, 2 + textY, 0x71fd46,
                0xffffff, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x71fd46);
        if (musicOn == 0) {
            g.drawString("\u97f3\u4e50\u8bbe\u7f6e\uff1a\u5173", 88,
                    160 + textY, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        g.drawString("\u97f3\u4e50\u8bbe\u7f6e\uff1a\u5f00", 88,
                160 + textY, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * -5 or '5' flips musicOn between 1 and 0. The right soft key goes back to the title with
     * menuIndex kept.
     */
    private void handleOptionsKey(int i) {
        switch (i) {
            case -7: // 返回
                resetMenuState();
                return;

            case -5: // 中间键
            case 53:
                if (musicOn == 0) {
                    musicOn = 1;
                    return;
                }
                musicOn = 0;
                break;

            default:
                break;
        }
    }

    private static void enterHelp() {
        frameCounter = 0;
        menuState = 3;
    }

    /**
     * loadHelpText pages the text once, on the first draw, against a box 160 px wide, and each
     * paint then draws the current page in a box 166 px wide. The counter at the top right shows
     * the page from 1 and the total.
     */
    private void drawHelp(Graphics g) {
        g.drawImage(uiImage, 88, 160, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0x71fd46);
        drawOutlinedText(g, "\u300a\u5e2e  \u52a9\u300b", 88, 2 + textY, 0x71fd46,
                0xffffff, Graphics.HCENTER | Graphics.TOP);
        drawOutlinedText(g, "<" + (helpPage + 1) + "/" + helpPageCount + ">",
                171, 5 + textY, 0x71fd46, 0xffffff, Graphics.RIGHT
                        | Graphics.TOP);
        loadHelpText("\u300a\u64cd\u4f5c\u300b\uff1a\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2\uff0c4\uff0c6\uff0c8\u63a7\u5236\u98de\u673a\u79fb\u52a8\uff0c\u6570\u5b57\u952e1\uff0c3\uff0c7\uff0c9\u63a7\u5236\u98de\u673a\u659c\u79fb\u52a8\u30020\u952e\u547c\u53eb\u706b\u529b\u652f\u63f4\uff0c\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\u3002\u300a\u96be\u5ea6\u8bbe\u8ba1\u300b\uff1a\u672c\u6e38\u620f\u4e00\u51714\u5173\uff0c\u5f53\u4f60\u901a\u5173\u540e\u6e38\u620f\u4f1a\u7ee7\u7eed\u4ece\u7b2c\u4e00\u5173\u5f00\u59cb\uff0c\u4f46\u662f\u96be\u5ea6\u4f1a\u589e\u52a0\u3002\u5982\u679c\u4f60\u662f\u4e2a\u4f18\u79c0\u7684\u7a7a\u519b\u53ef\u4ee5\u4e00\u76f4\u73a9\u4e0b\u53bb\uff1a\uff09\u300a\u9053\u5177\u300b\uff1a\u6e38\u620f\u4e2d\u654c\u4eba\u98de\u673a\u7206\u70b8\u65f6\u4f1a\u968f\u673a\u6389\u51fa\u9053\u5177\uff08\u589e\u52a0\u706b\u529b\uff0c\u589e\u52a0\u5206\u6570\uff0c\u589e\u52a0\u547c\u53eb\u706b\u529b\u652f\u63f4\u7684\u6b21\u6570\uff09",
                new int[]{0, 5, 30 + textY, SCREEN_W - 16, 150});

        drawHelpText(g, new int[]{0, 5, 30 + textY, SCREEN_W - 10, 150},
                0x71fd46, 0x71fd46, false);
    }

    /**
     * Every key, the right soft key included, is also passed to scrollHelp. The right soft key
     * first releases the pages, so the next visit pages the text again.
     */
    private void handleHelpKey(int i) {
        switch (i) {
            case -7: // 返回
                releaseHelpText();
                resetMenuState();
                break;

            default:
                break;
        }
        scrollHelp(i);
    }

    private static void enterAbout() {
        frameCounter = 0;
        menuState = 4;
    }

    /**
     * The '#' characters in the text force line breaks in drawWrappedText.
     */
    private void drawAbout(Graphics g) {
        g.drawImage(uiImage, 88, 160, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0x71fd46);
        drawOutlinedText(g, "\u300a\u5173  \u4e8e\u300b", 88, 2 + textY, 0x71fd46,
                0xffffff, Graphics.HCENTER | Graphics.TOP);
        String s = "Example Studio#www.studio.example#000-00000000#support@studio.example";
        drawWrappedText(g, s, new int[]{0, 5, 30 + textY, SCREEN_W - 16, 150},
                0x71fd46, 0x71fd46, false);
    }

    private void handleAboutKey(int i) {
        switch (i) {
            case -7: // 返回
                resetMenuState();
                break;

            default:
                break;
        }
    }

    /**
     * Builds ten default rows ("___" with score "0") before opening anything, so scores is always
     * usable. Record 1 then supplies ten name and score pairs in the order saveScores wrote them;
     * the rank column is not stored and stays the row number. A missing store keeps the defaults,
     * and a read that fails part way keeps the rows read so far.
     */
    private void loadScores() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("planescore_JJZ", false);
        } catch (RecordStoreFullException _ex) {
        } catch (RecordStoreNotFoundException _ex) {
        } catch (RecordStoreException _ex) {
        }

        scores = new String[10][3];
        for (int i = 0; i < scores.length; i++) {
            scores[i][0] = "" + i;
            scores[i][1] = "___";
            scores[i][2] = "0";
        }
        if (recordStore == null) {
            return;
        }

        try {
            byte[] record = recordStore.getRecord(1);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));
            for (int k = 0; k < 10; k++) {
                scores[k][1] = datainputstream.readUTF();
                scores[k][2] = datainputstream.readUTF();
            }

            datainputstream.close();
            recordStore.closeRecordStore();
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * The table is sorted by falling score, so the first row the score strictly beats is its
     * place. Example: with 500, 300, 0 and a score of 300, rows 0 and 1 are not beaten and myRank
     * becomes 2, shown as third; a tie ranks below the existing entry.
     */
    private void findRank() {
        myRank = -1;
        for (int i = 0; i < scores.length; i++) {
            if (Integer.parseInt(scores[i][2]) < player.stats[22]) {
                myRank = i;
                return;
            }
        }
    }

    /**
     * Record ids start at 1, so a new store gets a one-byte placeholder as record 1, which
     * setRecord then replaces. Only names and scores are written, ten pairs in row order, matching
     * what loadScores reads back.
     */
    private void saveScores() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("planescore_JJZ", false);
        } catch (Exception _ex) {
        }

        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore("planescore_JJZ", true);
                byte placeholder[] = new byte[1];
                recordStore.addRecord(placeholder, 0, placeholder.length);
            } catch (RecordStoreFullException _ex) {
            } catch (RecordStoreNotFoundException _ex) {
            } catch (RecordStoreException _ex) {
            }
        }
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try {
                for (int i = 0; i < scores.length; i++) {
                    dataoutputstream.writeUTF(scores[i][1]);
                    dataoutputstream.writeUTF(scores[i][2]);
                }

            } catch (IOException _ioexception) {
            }
            dataoutputstream.close();
            byte record[] = bytearrayoutputstream.toByteArray();
            recordStore.setRecord(1, record, 0, record.length);
            recordStore.closeRecordStore();
            bytearrayoutputstream.close();
        } catch (Exception _ex) {
            _ex.printStackTrace();
            return;
        }
    }

    /**
     * Appends the new entry as an eleventh row and bubble-sorts all eleven by falling score,
     * swapping only names and scores, then drops the last row. The comparison is strict, so an
     * equal score never overtakes an existing one: inserting 300 into 500, 300, 0 gives 500, 300
     * (old), 300 (new), 0. Scores are parsed as integers, so they must be decimal strings.
     */
    private void insertScore(String score, String name) {
        String rows[][] = new String[11][3];
        for (int i = 0; i < scores.length; i++) {
            rows[i][0] = scores[i][0];
            rows[i][1] = scores[i][1];
            rows[i][2] = scores[i][2];
        }

        rows[10][0] = "11";
        rows[10][1] = name;
        rows[10][2] = score;
        for (int j = 0; j < rows.length; j++) {
            for (int k = 0; k < rows.length - j - 1; k++) {
                if (Integer.parseInt(rows[k][2]) < Integer.parseInt(rows[k + 1][2])) {
                    String swap = rows[k + 1][2];
                    rows[k + 1][2] = rows[k][2];
                    rows[k][2] = swap;
                    swap = rows[k + 1][1];
                    rows[k + 1][1] = rows[k][1];
                    rows[k][1] = swap;
                }
            }

        }

        // Rank labels are rebuilt from 0 and only the top ten rows are kept, so the lowest of the
        // eleven falls off.
        for (int l = 0; l < scores.length; l++) {
            scores[l][0] = "" + l;
            scores[l][1] = rows[l][1];
            scores[l][2] = rows[l][2];
            System.out.println(scores[l][1]);
        }
    }

    /**
     * Loads the saved table and the letter and digit strips. ScoreList is created for the ten
     * rows.
     */
    private void enterRanking() {
        frameCounter = 0;
        menuState = 5;
        loadScores();

        // 为排行榜中的类分配空间，输入范围参数，和要记录的个数
        scoreList = new ScoreList(scores.length, 10);

        letterImage = loadImage("/res/font");
        numberImage = loadImage("/res/number");
    }

    /**
     * Drops the ranking data and images; the next visit loads them again.
     */
    private void leaveRanking() {
        scoreList = null;
        scores = null;
        letterImage = null;
        numberImage = null;
    }

    /**
     * Each visible row sits 29 px below the last, starting at y 70. The name is right-aligned to x
     * 105 and the score to x 165, and the panel goes onto the screen and into the buffer the same
     * way as the logo.
     */
    private void drawRanking(Graphics g, Graphics screen) {
        g.fillRect(0, 0, 160, 176);
        g.fillRect(160, 0, 160, 176);
        screen.drawImage(panelImage, 0, 0, 0);
        g.drawImage(panelImage, -32, 0, 0);
        if (scores.length != 0) {
            byte rows = scoreList.visibleCount();
            for (int i = 0; i < rows; i++) {
                drawLetters(g, scores[i][1], new int[]{0, 50, 70 + i * 29, 55, 20},
                        0);
                drawNumber(g, scores[i][2], new int[]{0, 110, 70 + i * 29, 55, 20},
                        0);
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
            }
            return;
        }
        g.drawString("\u6ca1\u6709\u4efb\u4f55\u8bb0\u5f55\u5feb\u73a9\u6e38\u620f\u7559\u4e0b\u7684\u8bb0\u5f55", 88, 160,
                Graphics.HCENTER | Graphics.TOP);
    }

    private void handleRankingKey(int i) {
        switch (i) {
            case -7: // 返回
                leaveRanking();
                resetMenuState();
                break;

            default:
                break;
        }
    }

    private void releaseStageImages() {
        layer0Image = null;
        layer1Image = null;
        layer2Image = null;
        layer3Image = null;
    }

    /**
     * Draws one of the four portrait layers at (x, y); other indices draw nothing.
     */
    private void drawLayer(Graphics g, int layer, int x, int y) {
        switch (layer) {
            case 0:
                g.drawImage(layer0Image, x, y, 0);
                return;

            case 1:
                g.drawImage(layer1Image, x, y, 0);
                return;

            case 2:
                g.drawImage(layer2Image, x, y, 0);
                return;

            case 3:
                g.drawImage(layer3Image, x, y, 0);
                break;

            default:
                break;
        }
    }

    /**
     * Only marks the start; updateMenu performs it on the next tick.
     */
    private static void enterGameStart() {
        menuState = 7;
    }

    /**
     * The menu images are released before startGame loads the level images, so both sets are never
     * held at the same time.
     */
    private void beginGame() {
        releaseMenuImages();
        startGame();
    }

    /**
     * Puts the player at x 88, the center of the 176-pixel width, and restores default scrolling.
     * scrollSteps and popupEvents are static tables whose fired flags persist, so they are cleared
     * here for each level.
     */
    private void resetStats() {
        player.stats[1] = 88;
        player.stats[2] = 6144;
        scrollSpeed = 1;
        scrollInterval = 1;
        scrollAccel = 0;
        scrollAccelInterval = 0;
        resetScrollSteps();
        resetPopupEvents();
    }

    /**
     * Prepares a level, both for a new game and after each cleared level. It reloads the images
     * that exitLevel released, clears any popup, resets position and scrolling, and leaves
     * menuState 0 so the next update runs loadMap.
     */
    private void setupLevel() {
        player.takeDamage(-player.stats[16]);
        popupType = 0;
        stageBackdrop = loadImage("/res/ui1");
        loadBarImage = loadImage("/res/load1");
        loadImage("/res/plane" + (planeType + 1));
        hazardImage = loadImage("/res/lei");
        numberImage = loadImage("/res/number");
        warningImage = loadImage("/uires/warning");
        loadImage("/res/cao3");
        hpBarImage = loadImage("/res/hp1");
        hpFillImage = loadImage("/res/hp2");
        loadUiImages();
        resetStats();
        frameCounter = 0;
        menuState = 0;
        typedChars = 0;
    }

    /**
     * The stage-screen images are not needed once the map is loaded.
     */
    private void releaseLoadImages() {
        loadBarImage = null;
        stageBackdrop = null;
        System.gc();
    }

    /**
     * Runs as the single update of menuState 0, on the game thread. The map is placed with its
     * view at x 88 and y equal to the player's y minus 160, which is 5984 for the 6144 set by
     * resetStats. loadMapImages repaints while it works, so the stage screen animates during the
     * load before play moves on to takeoff.
     */
    private void loadMap() {
        map = new TileMap();
        map.load("/res/mapdata.map", levelIndex, 88, player.stats[2]
                - (SCREEN_H / 2));
        loadMapImages();
        releaseLoadImages();
        startLevelPlay();
    }

    /**
     * Types the level text one character per region match counted in loadMapImages, with a
     * trailing underscore until it is complete. The load bar is five copies 31 px apart from x 10,
     * clipped to typedChars x 150 / spriteRegions.length px: with 60 regions and 30 counted the
     * clip is 75 px wide, and it reaches 150 px when the count equals the region count.
     */
    private void drawStageScreen(Graphics g) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.drawImage(stageBackdrop, 88, 160, Graphics.HCENTER | Graphics.VCENTER);
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        if (typedChars >= GameData.texts[levelIndex].length()) {
            drawWrappedText(g, GameData.texts[levelIndex],
                    new int[]{0, 2, 40, 172, 180}, 0x71fd46, 0x71fd46, false);
        } else {
            drawWrappedText(g, GameData.texts[levelIndex].substring(0,
                            typedChars) + "_", new int[]{0, 2, 40, 172, 180}, 0x71fd46,
                    0x71fd46, false);
        }
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setClip(10, 225, (typedChars * 150) / Midlet.spriteRegions.length,
                30);
        for (int i = 0; i < 5; i++) {
            g.drawImage(loadBarImage, 10 + i * 31, 225, 0);
        }
    }

    /**
     * stageStep and introFrame return to 0 so the intro animation starts from its first frame.
     */
    private void startLevelPlay() {
        levelCleared = false;
        sound.play(levelIndex, -1);
        frameCounter = 0;
        menuState = 2;
        typedChars = 0;
        player.setState(5);
        stageStep = 0;
        introFrame = 0;
    }

    private void freeUi() {
        releaseUiImages();
    }

    /**
     * stageStep 0 waits for the intro animation. drawTakeoff advances introFrame on each paint, and
     * update runs before paint, so introFrame only returns to 0 after the animation has wrapped
     * once.
     */
    private void updateTakeoff() {
        if (stageStep == 0) {
            if (introFrame == 0) {
                stageStep = 1;
                player.setState(5);
                return;
            }
        } else if (stageStep == 1) {
            // The player climbs 2 px per tick while updateCamera scrolls the map as well.
            player.stats[2] -= 2;
            player.applyMove(0);
            updateCamera();
            // Play starts once the player's screen y is under 185 (320 - 135). The takeoff images
            // are freed first, as nothing draws them after this.
            if (player.stats[2] - TileMap.camY < SCREEN_H - 135) {
                freeUi();
                startLevelReady();
                player.setState(0);
            }
        }
    }

    private void drawTakeoff(Graphics g) {
        if (stageStep == 0) {
            // The frame index lives in introFrame and comes back advanced, so the animation steps
            // once per paint.
            introFrame = drawAnimFrame(g, 0, levelIndex, introFrame, 88, 160);
            return;
        }
        if (stageStep == 1) {
            // During the climb only the map and the player are drawn, without enemies or HUD.
            g.setClip(0, 0, SCREEN_W, SCREEN_H);
            map.render(g, TileMap.viewX, TileMap.viewY, tileImages);
            int i = player.stats[1] - TileMap.camX;
            int j = player.stats[2] - TileMap.camY;
            player.render(g, i, j);
        }
    }

    /**
     * Ends the level. false comes after player.update reports 1, true when updateEnemies reports
     * the boss. With true (levelCleared), updateLevelEnd flies the player out. With false, the
     * score is ranked, and name entry opens if it qualifies.
     */
    private void endLevel(boolean cleared) {
        frameCounter = 0;
        player.stats[3] = 5;
        menuState = 3;
        letterImage = loadImage("/res/font");
        levelCleared = cleared;
        if (!levelCleared) {
            loadScores();
            findRank();
            if (myRank > -1) {
                // Name entry starts with three underscores and the cursor on the first letter.
                nameIndices = new int[3];
                nameCursor = 0;
            }
        }
    }

    /**
     * Releases the level together with the letter strip that endLevel loaded.
     */
    private void exitLevel() {
        letterImage = null;
        releaseGameResources();
    }

    /**
     * Runs only with levelCleared. The player moves up by stats[9] per frame, and once above the
     * camera top the next level is set up. After level 3 the game wraps to level 0 with
     * difficulty + 1, so the HUD shows "2-1" after the first round. Progress is saved before
     * resources are released.
     */
    private void updateLevelEnd() {
        if (levelCleared) {
            player.applyMove(0);
            player.stats[2] -= player.stats[9];
            if (player.stats[2] < TileMap.camY) {
                if (levelIndex < 3) {
                    levelIndex++;
                } else {
                    levelIndex = 0;
                    difficulty++;
                }
                // Progress is saved before the resources go, so Continue resumes at the level just
                // reached.
                saveProgress();
                exitLevel();
                setupLevel();
            }
        }
    }

    /**
     * The level keeps drawing behind the end screen. Without levelCleared it is darkened, and the
     * rank message and name entry are drawn on top.
     */
    private void drawLevelEnd(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        map.render(g, TileMap.viewX, TileMap.viewY, tileImages);
        drawEnemies(g, 0);
        if (levelIndex == 0) {
            // Levels 0 and 2 draw their own cloud sprites here, and the cloud positions keep
            // advancing with each paint.
            GameData.drawSprite(g, 67, 0, cloudX - TileMap.camX,
                    cloudMove += scrollSpeed + scrollSpeed, 0);
            if (cloudMove > 600) {
                cloudMove = 0;
                cloudX = Math.abs(random.nextInt() % SCREEN_W);
            }
            GameData.drawSprite(g, 68, 0, cloud2X - TileMap.camX,
                    cloud2Move += scrollSpeed + scrollSpeed, 0);
            if (cloud2Move > 400) {
                cloud2Move = 0;
                cloud2X = Math.abs(random.nextInt() % SCREEN_W);
            }
        }
        if (levelIndex == 2) {
            GameData.drawSprite(g, 70, 0, cloudX - TileMap.camX,
                    cloudMove += scrollSpeed + scrollSpeed, 0);
            if (cloudMove > 600) {
                cloudMove = 0;
                cloudX = Math.abs(random.nextInt() % SCREEN_W);
            }
            GameData.drawSprite(g, 71, 0, cloud2X - TileMap.camX,
                    cloud2Move += scrollSpeed + scrollSpeed, 0);
            if (cloud2Move > 400) {
                cloud2Move = 0;
                cloud2X = Math.abs(random.nextInt() % SCREEN_W);
            }
        }
        drawEnemies(g, 2);
        int i = player.stats[1] - TileMap.camX;
        int j = player.stats[2] - TileMap.camY;
        player.render(g, i, j);
        drawHud(g);
        drawPopup(g);
        if (levelCleared) {
            g.setClip(0, 0, SCREEN_W, SCREEN_H);
            g.setColor(0xffffff);
            g.setFont(Character.fontAlt);
            return;
        }
        // Without a clear the scene is darkened with black at alpha 0xaa before the rank message.
        fillAlphaRect(0, 0, SCREEN_W, SCREEN_H, g, 0xaa000000);
        if (myRank > -1) {
            g.setColor(0xff0000);
            drawWrappedText(g, "\u4f60\u7684\u5206\u6570\u4f18\u79c0\uff0c\u5728\u6392\u884c\u699c\u4e2d\u7b2c" + (myRank + 1)
                    + "\u4f4d,\u8bf7\u7559\u4e0b\u4f60\u7684\u59d3\u540d", new int[]{0, 4, 90,
                    SCREEN_W - 8, 80}, 0xff0000, 0xff0000, false);
            // The letter under nameCursor blinks, drawn only on even ticks.
            for (int k = 0; k < nameIndices.length; k++) {
                if (nameCursor != k) {
                    drawLetters(g, letters[nameIndices[k]], new int[]{0,
                            50 + k * 20, 180, 20, 12}, 0);
                } else if (frameCounter % 2 == 0) {
                    drawLetters(g, letters[nameIndices[k]], new int[]{0,
                            50 + k * 20, 180, 20, 12}, 0);
                }
            }
        }
        g.setColor(0xff0000);
        g.setFont(Character.fontMain);
        g.drawString("\u4efb\u52a1\u5931\u8d25", 88, SCREEN_H - 100,
                Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u4e2d\u95f4\u952e\u8fd4\u56de\u83dc\u5355", 88, SCREEN_H - 80,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * After a cleared level (levelCleared) keys are ignored here, because updateLevelEnd moves on
     * by itself.
     */
    private void handleScoreEntryKey(int keyCode) {
        if (levelCleared) {
            return;
        }
        if (myRank > -1) {
            switch (lastKey) {
                case -6: // 名次记录的时候的键值监控
                case -5:
                case 53:
                    if (myRank > -1) {
                        // The name is the three chosen letters joined, and the score is stats[22],
                        // the same value the HUD shows.
                        insertScore("" + player.stats[22], "" + letters[nameIndices[0]]
                                + letters[nameIndices[1]] + letters[nameIndices[2]]);
                        saveScores();
                    }
                    break;

                // Right and left move the letter cursor, wrapping at both ends.
                case -4:
                    nameCursor++;
                    if (nameCursor >= nameIndices.length) {
                        nameCursor = 0;
                    }
                    break;

                case -3:
                    nameCursor--;
                    if (nameCursor < 0) {
                        nameCursor = nameIndices.length - 1;
                    }
                    break;

                // Down steps to the next symbol and up to the previous one, wrapping between 26
                // and 0; e.g. down on Z (26) gives the underscore (0).
                case -2:
                    nameIndices[nameCursor]++;
                    if (nameIndices[nameCursor] >= letters.length) {
                        nameIndices[nameCursor] = 0;
                    }
                    break;

                case -1:
                    nameIndices[nameCursor]--;
                    if (nameIndices[nameCursor] < 0) {
                        nameIndices[nameCursor] = letters.length - 1;
                    }
                    break;

                default:
                    break;
            }
        }
        // The confirm keys both save and leave in the same press, so a score is inserted at most
        // once. Without a qualifying score they only return to the menu. lastKey equals keyCode
        // here, because keyPressed stores it before dispatching.
        if (lastKey == -6 || keyCode == -5 || keyCode == 53) {
            exitLevel();
            enterMenu();
        }
    }

    /**
     * Copies pauseIndex into the shared menuCursor so moveCursor starts on the first item, and
     * pauses the music.
     */
    private void enterPauseMenu() {
        menuState = 4;
        pauseIndex = 0;
        menuCursor = pauseIndex;
        typedChars = 0;
        SoundPlayer.pause();
    }

    /**
     * The selected item is red between angle brackets. Items sit 20 px apart from y 20, with the
     * control help text below from y 60.
     */
    private void drawPauseMenu(Graphics g) {
        g.setColor(0);
        drawOutlinedText(g, "\u6682\u505c", 88, 2, 0xffffff, 0,
                Graphics.HCENTER | Graphics.TOP);

        for (int i = 0; i < pauseItems.length; i++) {
            g.setColor(0xffffff);
            if (i == pauseIndex) {
                g.setColor(0xff0000);
                g.drawString("<" + pauseItems[i] + ">", 88, 20 + i * 20,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(pauseItems[i], 88, 20 + i * 20, Graphics.HCENTER
                        | Graphics.TOP);
            }
        }

        drawWrappedText(g, "\u5e2e\u52a9\uff1a\u300a\u64cd\u4f5c\u300b\uff1a\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2\uff0c4\uff0c6\uff0c8\u63a7\u5236\u98de\u673a\u79fb\u52a8\uff0c\u6570\u5b57\u952e1\uff0c3\uff0c7\uff0c9\u63a7\u5236\u98de\u673a\u659c\u79fb\u52a8\u30020\u952e\u547c\u53eb\u706b\u529b\u652f\u63f4\uff0c\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\u3002",
                new int[]{0, 2, 60, SCREEN_W - 4, 180}, 0x71fd46, 0x71fd46, false);

    }

    /**
     * Resume restarts the music and returns to play (1). The other item frees the level and opens
     * the main menu, so a later game loads everything again.
     */
    private void handlePauseKey(int i) {
        int di[] = moveCursor(pauseItems.length, 1, i);
        pauseIndex = di[1];
        if (di[0] == -1) // 确定
        {
            switch (pauseIndex) {
                case 0: // 继续
                    sound.play(1);
                    menuState = 1;
                    return;
                case 1: // 退出
                    releaseGameResources();
                    enterMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The bullet and enemy arrays are allocated here, just before play begins; both are allocated
     * only when null.
     */
    private void startLevelReady() {
        frameCounter = 0;
        initBullets();
        initEnemies();
        menuState = 1;
    }

    /**
     * Pauses on the left soft key, but not while menuKeyDown is still set.
     */
    private void checkPauseKey() {
        if (lastKey == -6 && !menuKeyDown) { // To Pause menu
            enterPauseMenu();
        }
    }

    /**
     * Also releases help text, since the dialog popup keeps its pages in helpPages. The bullet and
     * enemy arrays are nulled so initBullets and initEnemies build fresh ones, with enemySpawned
     * sized for the next level.
     */
    private void releaseGameResources() {
        releaseStageImages();
        SoundPlayer.release();
        releaseBullets();
        releaseEnemies();
        spriteImages = null;
        hazardImage = null;
        numberImage = null;
        warningImage = null;
        hpBarImage = null;
        hpFillImage = null;
        releaseHelpText();
    }

    /**
     * Allocates only when enemies is null, sizing enemySpawned to the current level's rows, so
     * levelIndex must already hold the new level. Every row starts at -1, not yet spawned.
     */
    private static void initEnemies() {
        if (enemies == null) {
            enemies = new Enemy[30];
            enemySpawned = new byte[levelData[levelIndex].length];
            for (int i = 0; i < enemySpawned.length; i++) {
                enemySpawned[i] = -1;
            }
        }
    }

    /**
     * Builds a 24-value stats array for slot enemyIndex from row typeIndex of the current level
     * and the type's row of GameData.spriteStats. An x or y of -1 takes the position stored in the
     * level row. Path frames are copied from GameData.pathFrames with column 1 divided by
     * difficulty, so 30 becomes 15 in round 2 and 10 in round 3 (integer division).
     */
    public static void spawnEnemy(int typeIndex, int enemyIndex, int x, int y) {
        enemies[enemyIndex] = new Enemy();
        enemies[enemyIndex].index = enemyIndex;
        int[] stats = new int[24];
        short type = levelData[levelIndex][typeIndex][0];
        stats[0] = GameData.spriteStats[type][0];
        if (x == -1) {
            stats[1] = levelData[levelIndex][typeIndex][1];
        } else {
            stats[1] = x;
        }
        if (y == -1) {
            stats[2] = levelData[levelIndex][typeIndex][2];
        } else {
            stats[2] = y;
        }
        stats[3] = levelData[levelIndex][typeIndex][3];
        stats[4] = levelData[levelIndex][typeIndex][4];
        stats[5] = 0;
        stats[6] = 0;
        stats[7] = GameData.spriteStats[type][1];
        stats[8] = GameData.spriteStats[type][2];
        stats[9] = GameData.spriteStats[type][3];
        stats[10] = GameData.spriteStats[type][3];
        stats[11] = GameData.spriteStats[type][4];
        stats[12] = GameData.spriteStats[type][5];
        stats[13] = GameData.spriteStats[type][6];
        stats[14] = GameData.spriteStats[type][7];
        stats[15] = 0;
        stats[16] = 0;
        stats[17] = 0;
        stats[18] = 0;
        stats[19] = 0;
        stats[20] = 0;
        stats[21] = GameData.spriteStats[type][12];
        stats[22] = GameData.spriteStats[type][13];
        stats[23] = GameData.spriteStats[type][14];
        // The path copy keeps columns 0 and 1 of each pathMap row and starts columns 2 and 3 at 0.
        int[][] path = new int[GameData.pathMap[type].length][4];
        for (int j = 0; j < path.length; j++) {
            for (int n = 0; n < path[0].length; n++) {
                path[j][0] = GameData.pathMap[type][j][0];
                path[j][1] = GameData.pathMap[type][j][1];
                path[j][2] = 0;
                path[j][3] = 0;
            }
        }
        int[][] pathFrame = new int[GameData.pathFrames[type].length][4];
        for (int j = 0; j < pathFrame.length; j++) {
            for (int m = 0; m < pathFrame[0].length; m++) {
                pathFrame[j][0] = GameData.pathFrames[type][j][0];
                pathFrame[j][1] = GameData.pathFrames[type][j][1] / difficulty;
                pathFrame[j][2] = GameData.pathFrames[type][j][2];
                pathFrame[j][3] = GameData.pathFrames[type][j][3];
            }
        }
        enemies[enemyIndex].init(stats, path, pathFrame,
                GameData.spriteStats[type][11]);
    }

    // 清除已结束的敌机，按地图位置生成新敌机；返回boss是否已被击毁
    private static boolean updateEnemies() {
        // Two passes: the first clears finished enemies (state 1) and checks for the boss
        // condition, the second spawns rows whose trigger point the camera has reached.
        boolean bossDestroyed = false;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].getState() == 1) {
                enemies[i] = null;
            }
            // This condition makes updateEnemies return true, and updatePlayLevel then ends the
            // level through endLevel(true).
            if (enemies[i] != null && enemies[i].attrs[7] == 2
                    && enemies[i].attrs[6] > 30 && enemies[i].attrs[3] == 1) {
                bossDestroyed = true;
            }
        }
        int i = 0;
        int j = 0;
        // Walks level rows (i) and slots (j) together from 0. A due row takes slot j if it is free
        // and both advance; if slot j is taken only j advances, and the same row tries the next
        // slot; a row that is not due advances only i. Once j reaches 30, the remaining due rows
        // wait for a later tick.
        while (i < enemySpawned.length && j < enemies.length) {
            short type = levelData[levelIndex][i][0];
            // spriteStats[type][10] picks the trigger, using half the type's height from column 9:
            // 0 fires when the row's lower edge is at or below the camera top, 1 when its upper
            // edge is at or below the screen bottom (camY + 320), and 2 when its lower edge is at
            // or below the screen middle (camY + 160).
            if (enemySpawned[i] == -1
                    && (GameData.spriteStats[type][10] == 0 && levelData[levelIndex][i][2] + GameData.spriteStats[type][9] / 2 >= TileMap.camY
                    || GameData.spriteStats[type][10] == 1 && levelData[levelIndex][i][2] - GameData.spriteStats[type][9] / 2 >= TileMap.camY
                    + SCREEN_H
                    || GameData.spriteStats[type][10] == 2 && levelData[levelIndex][i][2] + GameData.spriteStats[type][9] / 2 >= TileMap.camY
                    + (SCREEN_H / 2))) {
                if (enemies[j] == null) {
                    spawnEnemy(i, j, -1, -1);
                    enemySpawned[i] = (byte) j;
                    j++;
                    i++;
                    continue;
                }
                j++;
                continue;
            }
            i++;
        }

        return bossDestroyed;
    }

    /**
     * Draws only enemies whose attrs[14] equals layer. Layer 0 goes below the clouds and layer 2
     * above them.
     */
    private static void drawEnemies(Graphics g, int layer) {
        // The clip is reset first because earlier drawing may have narrowed it.
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        for (int j = 0; j < enemies.length; j++) {
            if (enemies[j] != null && enemies[j].attrs[14] == layer) {
                enemies[j].render(g, enemies[j].attrs[1] - TileMap.camX,
                        enemies[j].attrs[2] - TileMap.camY);
                g.setColor(0xfff000);
            }
        }
    }

    private static void releaseEnemies() {
        enemies = null;
        enemySpawned = null;
    }

    // bullets[i][10]角度，[12]速度，[13]宽，[14]高，[15]为0时是主角子弹，
    // [16]/[17]每帧的x、y位移，[18]锁定敌机的序号，[19]存活标记
    private static void initBullets() {
        // Allocates 80 empty slots only when bullets is null.
        if (bullets == null) {
            bullets = new int[80][];
        }
    }

    /**
     * Fires every bullet of ammo group ammoGroup from (x, y). In columns 9 and 10 of an ammo row,
     * -100 puts the bullet on the screen edge (camX + 176 or camY + 320) and -200 at a random spot
     * on screen instead of at an offset. flag goes to [15], where 0 marks a player bullet, and
     * enemyIndex to [20] when column 13 is 1. The prepared rows fill the lowest free slots, and
     * rows left over when all 80 are taken are dropped.
     */
    public static void spawnBullet(int x, int y, int ammoGroup, int flag,
                                   int enemyIndex) {
        int[][] myBullets = new int[GameData.ammoMap[ammoGroup].length][21];

        for (int j = 0; j < myBullets.length; j++) {
            // 数据从ammoMap 写入
            myBullets[j][0] = GameData.ammoMap[ammoGroup][j][0];
            // y
            if (GameData.ammoMap[ammoGroup][j][10] == -100) {
                myBullets[j][2] = TileMap.camY + SCREEN_H;
            } else if (GameData.ammoMap[ammoGroup][j][10] == -200) {
                myBullets[j][2] = TileMap.camY
                        + Math.abs(random.nextInt() % SCREEN_H);
            } else {
                myBullets[j][2] = y + GameData.ammoMap[ammoGroup][j][10];
            }
            // x
            if (GameData.ammoMap[ammoGroup][j][9] == -100) {
                myBullets[j][1] = TileMap.camX + SCREEN_W;
            } else if (GameData.ammoMap[ammoGroup][j][9] == -200) {
                myBullets[j][1] = TileMap.camX
                        + Math.abs(random.nextInt() % SCREEN_W);
            } else {
                myBullets[j][1] = x + GameData.ammoMap[ammoGroup][j][9];
            }

            myBullets[j][3] = 0;
            myBullets[j][4] = 0;
            myBullets[j][5] = 0;
            myBullets[j][6] = 0;
            // 其他数据写入
            myBullets[j][7] = GameData.ammoMap[ammoGroup][j][1];
            myBullets[j][8] = GameData.ammoMap[ammoGroup][j][2];
            myBullets[j][9] = GameData.ammoMap[ammoGroup][j][3];
            myBullets[j][10] = GameData.ammoMap[ammoGroup][j][4];
            myBullets[j][11] = GameData.ammoMap[ammoGroup][j][5];
            // Every round adds 1 to the speed, so a base of 6 fires at 7 in round 2.
            myBullets[j][12] = GameData.ammoMap[ammoGroup][j][6]
                    + (difficulty - 1);
            myBullets[j][13] = GameData.ammoMap[ammoGroup][j][7];
            myBullets[j][14] = GameData.ammoMap[ammoGroup][j][8];
            myBullets[j][15] = flag;
            myBullets[j][18] = -1;
            // [19] comes from column 12. Below 0 the bullet waits hidden and counts up; above 1 it
            // counts down and is removed on reaching 1; 0 keeps it until it leaves the screen or
            // its hit animation ends.
            myBullets[j][19] = GameData.ammoMap[ammoGroup][j][12];
            if (GameData.ammoMap[ammoGroup][j][13] == 1) {
                myBullets[j][20] = enemyIndex;
            } else {
                myBullets[j][20] = -1;
            }
            // 写入每帧的x、y位移
            switch (myBullets[j][7]) {
                // Kind 1 flies at the fixed angle from column 4, and its sector is the direction
                // passed to GameData.frameIndex when drawing.
                case 1: {
                    int[] move = moveByAngle(myBullets[j][12],
                            myBullets[j][10]);
                    myBullets[j][4] = angleToSector(myBullets[j][10]);
                    myBullets[j][16] = move[0];
                    myBullets[j][17] = move[1];
                    break;
                }

                // Kind 2 aims from the firing point at the player's current position, but only for
                // enemy bullets (flag 1); otherwise the angle stays as read.
                case 2: // 瞄准主角
                    if (flag == 1) {
                        int angle = angleBetween(x + GameData.ammoMap[ammoGroup][j][9],
                                y + GameData.ammoMap[ammoGroup][j][10], player.stats[1],
                                player.stats[2]);
                        int[] move = moveByAngle(myBullets[j][12], angle);
                        myBullets[j][16] = move[0];
                        myBullets[j][17] = move[1];
                        myBullets[j][10] = angle;
                        myBullets[j][4] = angleToSector(angle);
                    }
                    break;

                default:
                    break;
            }
        }

        int i = 0;
        for (int j = 0; j < bullets.length && i < myBullets.length; j++) {
            if (bullets[j] == null) {
                bullets[j] = new int[myBullets[i].length];
                for (int k = 0; k < myBullets[i].length; k++) {
                    bullets[j][k] = myBullets[i][k];
                }
                i++;
            }
        }
    }

    // 角度转成方向
    public static int angleToSector(int angle) {
        // Maps a degree angle to eight sectors 45 degrees wide, centred on 90 (0), 270 (1), 180
        // (2), 0 (3), 135 (4), 225 (5), 45 (6) and 315 (7). A boundary value goes to the earlier
        // test, so 68 gives 6 rather than 0, and anything under 23 or over 338 falls to 3.
        int sector;
        if (angle >= 23 && angle <= 68) {
            sector = 6;
        } else if (angle >= 68 && angle <= 113) {
            sector = 0;
        } else if (angle >= 113 && angle <= 158) {
            sector = 4;
        } else if (angle >= 158 && angle <= 203) {
            sector = 2;
        } else if (angle >= 203 && angle <= 248) {
            sector = 5;
        } else if (angle >= 248 && angle <= 293) {
            sector = 1;
        } else if (angle >= 293 && angle <= 338) {
            sector = 7;
        } else {
            sector = 3;
        }
        return sector;
    }

    // 用两个游戏内坐标得到两点间的角度
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        // Returns the direction from the first point to the second in degrees, counter-clockwise
        // from +x with screen y flipped so 90 is up. |dy / dx| is scaled by 2^20 and looked up in
        // the tangent table, then placed by quadrant. Example: from (0, 0) to (10, -10) the ratio
        // is 1048576, atanIndex gives 45, and with dx > 0 and dy < 0 it stays 45, up and right.
        // Identical points give 90, and the shift needs |dy| below 2048 to fit an int.
        int deltaY = y2 - y1, deltaX = x2 - x1;
        int anchor = 0;
        if (deltaX != 0 && deltaY != 0) {
            anchor = atanIndex(Math.abs((deltaY << 20) / deltaX));
            if (deltaX < 0 && deltaY < 0) {
                anchor = 180 - anchor;
            } else if (deltaX < 0 && deltaY > 0) {
                anchor = 180 + anchor;
            } else if (deltaX > 0 && deltaY > 0) {
                anchor = 360 - anchor;
            }
        } else if (deltaX == 0) {
            if (deltaY > 0) {
                anchor = 270;
            } else {
                anchor = 90;
            }
        } else if (deltaY == 0) {
            if (deltaX > 0) {
                anchor = 0;
            } else {
                anchor = 180;
            }
        }
        return anchor;
    }

    // 根据速度和角度求每帧的x、y位移
    private static int[] moveByAngle(int speed, int angle) {
        // Splits speed into per-tick x and y steps. The angle is folded into 0 to 90 for the table
        // lookup and the signs are restored by quadrant, with y negated for 0 < angle < 180
        // because screen y grows downward. Example: speed 8 at 45 degrees gives 8 x 741455 >> 20 =
        // 5 on both axes, so (5, -5); 180 gives (-8, 0) and 270 gives (0, 8). The angle must lie
        // in 0 to 360 for the table indices to stay in range.
        int sin = 0;
        int cos = 0;
        int x = 0;
        int y = 0;
        if ((angle != 180) && (angle != 0)) {
            if ((angle == 270) || (angle == 90)) {
                sin = sin(90);
                cos = cos(90);
            } else {
                if ((angle > 0) && (angle < 90)) {
                    sin = sin(angle);
                    cos = cos(angle);
                } else {
                    if ((angle > 90) && (angle < 180)) {
                        sin = sin(180 - angle);
                        cos = cos(180 - angle);
                    } else {
                        if ((angle > 180) && (angle < 270)) {
                            sin = sin(angle - 180);
                            cos = cos(angle - 180);
                        } else {
                            sin = sin(360 - angle);
                            cos = cos(360 - angle);
                        }
                    }
                }
            }
        } else {
            sin = sin(0);
            cos = cos(0);
        }
        x = (speed * cos) >> 20;
        y = (speed * sin) >> 20;
        if (angle > 0 && angle < 180) {
            y = -y;
        }
        if (angle > 90 && angle < 270) {
            x = -x;
        }
        return new int[]{x, y};
    }

    /**
     * Runs once per play tick over all 80 slots in three stages: remove bullets that left the
     * screen, finished a hit or ran out of time; move the rest and resolve collisions by kind [7];
     * then step the [19] counter. Hits use axis-aligned boxes built from a centre and its width
     * and height, with enemy sizes in attrs[11] and attrs[12] and the player's in stats[19] and
     * stats[20].
     */
    private void updateBullets() {
        for (int i = 0; i < bullets.length; i++) {
            // 屏幕外或生命结束的子弹清除

            if (bullets[i] != null) {
                // The shift is skipped when camY is 0 or viewY is no longer below mapLimit - 160,
                // and it runs only on ticks where frameCounter is a multiple of scrollInterval.
                if (TileMap.camY != 0
                        && TileMap.viewY < TileMap.mapLimit - SCREEN_H / 2
                        && frameCounter % scrollInterval == 0) {
                    // 地图滚动时子弹随屏幕移动
                    bullets[i][2] -= scrollSpeed;
                }
                // [3] == 1 marks a bullet that has hit; it stays until GameData.drawSprite, whose
                // result drawBullets keeps in [5], hands back 0. [19] == 1 is the end of a
                // countdown.
                if (!isOnScreen(bullets[i][1], bullets[i][2], 0, 0)
                        || (bullets[i][3] == 1 && bullets[i][5] == 0)) {
                    bullets[i] = null;
                } else if (bullets[i][19] == 1) {
                    bullets[i] = null;
                }
            }
            // 状态效果的处理
            if (bullets[i] != null) {

                // [20] ties a bullet to a carrier: 100 keeps it on the player each tick, and an
                // enemy slot index moves it onto that enemy while [19] is exactly -1, the last
                // waiting tick.
                if (bullets[i][20] != -1) {
                    // player狀態
                    if (bullets[i][20] == 100) {
                        bullets[i][1] = player.stats[1];
                        bullets[i][2] = player.stats[2];
                        // 怪物
                    } else if (bullets[i][19] == -1
                            && enemies[bullets[i][20]] != null) {
                        bullets[i][1] = enemies[bullets[i][20]].attrs[1];
                        bullets[i][2] = enemies[bullets[i][20]].attrs[2];
                    }
                }
                // Only bullets that are visible and have not hit move. [11] changes the speed [12]
                // each tick, but slowing stops once the speed is 4 or less and speeding up once it
                // is 20 or more; speed 18 with +3 reaches 21 and stays there.
                if (bullets[i][19] >= 0 && bullets[i][3] != 1) {
                    // 加速度效果
                    if (bullets[i][12] > 4 && bullets[i][11] < 0) {
                        bullets[i][12] += bullets[i][11];
                    }
                    if (bullets[i][12] < 20 && bullets[i][11] > 0) {
                        bullets[i][12] += bullets[i][11];
                    }
                    switch (bullets[i][7]) {
                        default:
                            break;

                        // Kind 0 is a homing player shot. While it has damage, is faster than 6
                        // and has no live target in [18], it turns toward the first live enemy
                        // within 10 px of the screen whose attrs[7] is not 0, with the angle
                        // measured from the player's position; [18] is not written here, so the
                        // choice repeats each tick. It then hits the first overlapping enemy for
                        // [9] damage and is marked as hit.
                        case 0:
                            // 寻找敌人的子弹的处理
                            if (bullets[i][9] > 0 && bullets[i][3] != 1
                                    && bullets[i][15] == 0 && bullets[i][12] > 6
                                    && (bullets[i][18] == -1
                                    || enemies[bullets[i][18]] == null || enemies[bullets[i][18]].attrs[3] == 1)) {
                                for (int j = 0; j < enemies.length; j++) {
                                    if (enemies[j] != null
                                            && enemies[j].attrs[7] != 0
                                            && enemies[j].attrs[3] != 1
                                            && isOnScreen(enemies[j].attrs[1],
                                            enemies[j].attrs[2], 10, 10)) {
                                        int angle = angleBetween(
                                                player.stats[1], player.stats[2],
                                                enemies[j].attrs[1],
                                                enemies[j].attrs[2]);
                                        bullets[i][10] = angle;
                                        bullets[i][4] = angleToSector(angle);
                                        break;
                                    }
                                }

                                for (int l3 = 0; l3 < enemies.length; l3++) {
                                    if (enemies[l3] != null
                                            && enemies[l3].attrs[3] != 1
                                            && enemies[l3].attrs[7] != 0
                                            && GameData

                                            .rectsOverlap(
                                                    new int[]{
                                                            bullets[i][1]
                                                                    - bullets[i][13]
                                                                    / 2,
                                                            bullets[i][2]
                                                                    - bullets[i][14]
                                                                    / 2,
                                                            bullets[i][1]
                                                                    + bullets[i][13]
                                                                    / 2,
                                                            bullets[i][2]
                                                                    + bullets[i][14]
                                                                    / 2},
                                                    new int[]{
                                                            enemies[l3].attrs[1]
                                                                    - enemies[l3].attrs[11]
                                                                    / 2,
                                                            enemies[l3].attrs[2]
                                                                    - enemies[l3].attrs[12]
                                                                    / 2,
                                                            enemies[l3].attrs[1]
                                                                    + enemies[l3].attrs[11]
                                                                    / 2,
                                                            enemies[l3].attrs[2]
                                                                    + enemies[l3].attrs[12]
                                                                    / 2})) {
                                        bullets[i][3] = 1;
                                        if (enemies[l3].attrs[3] != 1) {
                                            enemies[l3].hit(bullets[i][9]);
                                        }
                                        break;
                                    }
                                }

                            }
                            // Every kind recomputes its step from speed and angle each tick, so a
                            // speed or angle change takes effect at once.
                            int b[] = moveByAngle(bullets[i][12],
                                    bullets[i][10]);
                            bullets[i][16] = b[0];
                            bullets[i][17] = b[1];
                            bullets[i][1] += bullets[i][16];
                            bullets[i][2] += bullets[i][17];
                            break;

                        // Kind 1 moves straight. A player shot with positive [9] stops at the
                        // first enemy it overlaps; with negative [9] it passes through, hurting
                        // each overlapping enemy by |[9]| and erasing every enemy bullet ([15] ==
                        // 1) it overlaps. Enemies in state 2 are touched without damage. An enemy
                        // shot deals [9] to the player each tick it overlaps while stats[3] is 2
                        // or 3, without marking itself as hit.
                        case 1:
                            int temp[] = moveByAngle(bullets[i][12],
                                    bullets[i][10]);
                            bullets[i][16] = temp[0];
                            bullets[i][17] = temp[1];
                            bullets[i][1] += bullets[i][16];
                            bullets[i][2] += bullets[i][17];
                            if (bullets[i][9] == 0 || bullets[i][3] == 1) {
                                break;
                            }
                            if (bullets[i][15] == 0) {
                                for (int j1 = 0; j1 < enemies.length; j1++) {
                                    if (enemies[j1] == null
                                            || enemies[j1].attrs[3] == 1
                                            || enemies[j1].attrs[7] == 0
                                            || !GameData
                                            .rectsOverlap(
                                                    new int[]{
                                                            bullets[i][1]
                                                                    - bullets[i][13]
                                                                    / 2,
                                                            bullets[i][2]
                                                                    - bullets[i][14]
                                                                    / 2,
                                                            bullets[i][1]
                                                                    + bullets[i][13]
                                                                    / 2,
                                                            bullets[i][2]
                                                                    + bullets[i][14]
                                                                    / 2},
                                                    new int[]{
                                                            enemies[j1].attrs[1]
                                                                    - enemies[j1].attrs[11]
                                                                    / 2,
                                                            enemies[j1].attrs[2]
                                                                    - enemies[j1].attrs[12]
                                                                    / 2,
                                                            enemies[j1].attrs[1]
                                                                    + enemies[j1].attrs[11]
                                                                    / 2,
                                                            enemies[j1].attrs[2]
                                                                    + enemies[j1].attrs[12]
                                                                    / 2})) {
                                        continue;
                                    }
                                    if (enemies[j1].attrs[3] != 1
                                            && enemies[j1].attrs[3] != 2) {
                                        enemies[j1].hit(Math
                                                .abs(bullets[i][9]));
                                    }
                                    if (bullets[i][9] > 0) {
                                        bullets[i][3] = 1;
                                        break;
                                    }
                                }

                                if (bullets[i][9] < 0) {
                                    for (int k1 = 0; k1 < bullets.length; k1++) {
                                        if (bullets[k1] == null
                                                || bullets[k1][15] != 1
                                                || !GameData
                                                .rectsOverlap(
                                                        new int[]{
                                                                bullets[i][1]
                                                                        - bullets[i][13]
                                                                        / 2,
                                                                bullets[i][2]
                                                                        - bullets[i][14]
                                                                        / 2,
                                                                bullets[i][1]
                                                                        + bullets[i][13]
                                                                        / 2,
                                                                bullets[i][2]
                                                                        + bullets[i][14]
                                                                        / 2},
                                                        new int[]{
                                                                bullets[k1][1]
                                                                        - bullets[k1][13]
                                                                        / 2,
                                                                bullets[k1][2]
                                                                        - bullets[k1][14]
                                                                        / 2,
                                                                bullets[k1][1]
                                                                        + bullets[k1][13]
                                                                        / 2,
                                                                bullets[k1][2]
                                                                        + bullets[k1][14]
                                                                        / 2}))
                                            continue;
                                        bullets[k1] = null;
                                    }

                                }
                            } else if (GameData.rectsOverlap(new int[]{
                                    bullets[i][1] - bullets[i][13] / 2,
                                    bullets[i][2] - bullets[i][14] / 2,
                                    bullets[i][1] + bullets[i][13] / 2,
                                    bullets[i][2] + bullets[i][14] / 2},
                                    new int[]{
                                            player.stats[1] - player.stats[19] / 2,
                                            player.stats[2] - player.stats[20] / 2,
                                            player.stats[1] + player.stats[19] / 2,
                                            player.stats[2] + player.stats[20] / 2})
                                    && (player.stats[3] == 2 || player.stats[3] == 3)) {
                                player.takeDamage(bullets[i][9]);
                            }
                            break;

                        // Kind 2 damages the player once: an enemy shot with positive [9] that
                        // overlaps while stats[3] is 2 or 3 deals [9] and is marked as hit.
                        case 2:
                            int a[] = moveByAngle(bullets[i][12],
                                    bullets[i][10]);
                            bullets[i][16] = a[0];
                            bullets[i][17] = a[1];
                            bullets[i][1] += bullets[i][16];
                            bullets[i][2] += bullets[i][17];
                            if (bullets[i][9] > 0 && bullets[i][3] != 1
                                    && bullets[i][15] != 0
                                    && GameData.rectsOverlap(
                                    new int[]{
                                            bullets[i][1] - bullets[i][13]
                                                    / 2,
                                            bullets[i][2] - bullets[i][14]
                                                    / 2,
                                            bullets[i][1] + bullets[i][13]
                                                    / 2,
                                            bullets[i][2] + bullets[i][14]
                                                    / 2},
                                    new int[]{
                                            player.stats[1] - player.stats[19]
                                                    / 2,
                                            player.stats[2] - player.stats[20]
                                                    / 2,
                                            player.stats[1] + player.stats[19]
                                                    / 2,
                                            player.stats[2] + player.stats[20]
                                                    / 2})
                                    && (player.stats[3] == 2 || player.stats[3] == 3)) {
                                player.takeDamage(bullets[i][9]);
                                bullets[i][3] = 1;
                            }
                            break;
                    }
                }
                // Waiting counters climb to 0 and lifetimes count down to 1, where the next tick
                // removes the bullet. With [19] = 3 a bullet moves on two ticks; with -2 it starts
                // moving on the third.
                if (bullets[i][19] < 0) {
                    bullets[i][19]++;
                }
                if (bullets[i][19] > 1) {
                    bullets[i][19]--;
                }
            }
        }

    }

    /**
     * Draws each bullet whose [19] is not negative, taking its frame from sprite [0], hit flag [3]
     * and direction sector [4], and keeps drawSprite's result in [5].
     */
    private static void drawBullets(Graphics g) {
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i] != null && bullets[i][19] >= 0) {
                int frame = GameData.frameIndex(bullets[i][0], bullets[i][3],
                        bullets[i][4]);
                bullets[i][5] = GameData.drawSprite(g, bullets[i][0],
                        frame, bullets[i][1] - TileMap.camX,
                        bullets[i][2] - TileMap.camY, bullets[i][5]);
            }
        }

    }

    private static void releaseBullets() {
        bullets = null;
    }

    /**
     * True when the point lies in the camera rectangle widened by marginX horizontally and marginY
     * vertically.
     */
    private static boolean isOnScreen(int x, int y, int marginX, int marginY) {
        return GameData.overlaps(x, y, TileMap.camX - marginX, TileMap.camY - marginY,
                TileMap.camX + SCREEN_W + marginX, TileMap.camY + SCREEN_H + marginY);
    }

    /**
     * The player updates first with the held keys, and a result of 1 ends the level as a failure
     * before anything else moves. Enemies, bullets, scroll steps, popups and the camera follow in
     * that order.
     */
    private void updatePlayLevel() {
        if (player.update(keysDown) == 1) {
            endLevel(false);
            return;
        }

        if (updateEnemies()) {
            endLevel(true);
        }
        updateBullets();
        updateScrollSteps();
        updatePopupEvents();
        updateCamera();
    }

    /**
     * viewX follows the player's x each tick, while viewY climbs on the scroll schedule;
     * scrollInterval must stay above 0 for the modulo. During a shake shakeFrame cycles 0 to 3,
     * and the shake ends once shakeTimer passes 3 x shakeDuration, so with shakeDuration 5 it ends
     * when the timer reaches 16.
     */
    private void updateCamera() {
        TileMap.viewX = player.stats[1];
        if (scrollAccelInterval != 0 && frameCounter % scrollAccelInterval == 0) {
            scrollSpeed += scrollAccel;
        }
        if (frameCounter % scrollInterval == 0) {
            TileMap.viewY -= scrollSpeed;
        }
        if (shakeDuration > 0) {
            shakeTimer++;
            shakeFrame++;
            if (shakeFrame == 4) {
                shakeFrame = 0;
            }
            if (shakeTimer > 3 * shakeDuration) {
                shakeDuration = 0;
                shakeTimer = 0;
            }
        }
    }

    /**
     * Fires at most one step per tick, the first step not yet fired whose threshold camY has
     * dropped below. Steps are listed with falling thresholds, so they fire in order as the camera
     * climbs, and if camY passes several at once they fire on successive ticks. A speed of -1
     * keeps the current speed.
     */
    private static void updateScrollSteps() {
        for (int i = 0; i < scrollSteps[levelIndex].length; i++) {
            if (scrollSteps[levelIndex][i][5] == 0
                    && TileMap.camY < scrollSteps[levelIndex][i][0]) {
                scrollSteps[levelIndex][i][5] = 1;
                if (scrollSteps[levelIndex][i][1] != -1) {
                    scrollSpeed = scrollSteps[levelIndex][i][1];
                }
                scrollInterval = scrollSteps[levelIndex][i][2];
                scrollAccel = scrollSteps[levelIndex][i][3];
                scrollAccelInterval = scrollSteps[levelIndex][i][4];
                return;
            }
        }
    }

    private static void resetScrollSteps() {
        for (int i = 0; i < scrollSteps.length; i++) {
            for (int j = 0; j < scrollSteps[i].length; j++) {
                scrollSteps[i][j][5] = 0;
            }
        }
    }

    /**
     * Same pattern as the scroll steps: at most one event fires per tick, and it sets popupType.
     * Level 1 shows the warning once camY is below 2480 and clears it below 2248.
     */
    private void updatePopupEvents() {
        for (int i = 0; i < popupEvents[levelIndex].length; i++) {
            if (popupEvents[levelIndex][i][2] == 0
                    && TileMap.camY < popupEvents[levelIndex][i][0]) {
                popupEvents[levelIndex][i][2] = 1;
                popupType = popupEvents[levelIndex][i][1];
                if (popupType == 1) {
                    return;
                }
                break;
            }
        }

    }

    private static void resetPopupEvents() {
        for (int i = 0; i < popupEvents.length; i++) {
            for (int j = 0; j < popupEvents[i].length; j++) {
                popupEvents[i][j][2] = 0;
            }
        }

    }

    /**
     * Draws back to front: black fill, tiles, enemies on layer 0, two cloud sprites (54 and 55 on
     * levels 0 and 2, 56 and 57 on level 1, none on level 3), enemies on layer 2, bullets, player,
     * HUD and popups.
     */
    private void drawPlaying(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        map.render(g, TileMap.viewX, TileMap.viewY, tileImages);
        drawEnemies(g, 0);

        if (levelIndex == 0 || levelIndex == 2) {
            GameData.drawSprite(g, 54, 0, cloudX - TileMap.camX,
                    cloudMove += scrollSpeed + scrollSpeed, 0);
            if (cloudMove > 600) {
                cloudMove = 0;
                cloudX = Math.abs(random.nextInt() % SCREEN_W);
            }
            GameData.drawSprite(g, 55, 0, cloud2X - TileMap.camX,
                    cloud2Move += scrollSpeed + scrollSpeed, 0);
            if (cloud2Move > 400) {
                cloud2Move = 0;
                cloud2X = Math.abs(random.nextInt() % SCREEN_W);
            }
        }
        if (levelIndex == 1) {
            GameData.drawSprite(g, 56, 0, cloudX - TileMap.camX, cloudMove += scrollSpeed
                    + scrollSpeed, 0);
            if (cloudMove > 600) {
                cloudMove = 0;
                cloudX = Math.abs(random.nextInt() % SCREEN_W);
            }
            GameData.drawSprite(g, 57, 0, cloud2X - TileMap.camX,
                    cloud2Move += scrollSpeed + scrollSpeed, 0);
            if (cloud2Move > 400) {
                cloud2Move = 0;
                cloud2X = Math.abs(random.nextInt() % SCREEN_W);
            }
        }
        drawEnemies(g, 2);
        int i = player.stats[1] - TileMap.camX;
        int j = player.stats[2] - TileMap.camY;
        drawBullets(g);
        player.render(g, i, j);
        drawHud(g);
        drawPopup(g);
    }

    /**
     * With shakeDuration above 4 the screen flashes white on every third shake tick. Type 1 is a
     * dialog: a translucent box, a portrait, and the level's dialog text from GameData.texts[5 +
     * levelIndex] paged into helpPages.
     */
    private void drawPopup(Graphics g) {
        if (shakeDuration > 4 && shakeTimer % 3 == 0) {
            g.setColor(0xffffff);
            g.setClip(0, 0, SCREEN_W, SCREEN_H);
            g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        }
        switch (popupType) {
            case 0:
                return;

            case 1:
                g.setColor(0x080e09);
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                fillAlphaRect(2, 28, SCREEN_W - 4, 64, g, 0xaa000000);

                g.setColor(0xbac0af);
                g.drawRect(2, 28, SCREEN_W - 4, 64);
                g.setColor(0x1f2821);
                g.drawRect(4, 30, SCREEN_W - 8, 60);
                // Dialog text is wrapped into pages only once, until releaseHelpText clears
                // helpLoaded. The help screen and the dialog share helpPages and helpPage.
                loadHelpText(GameData.texts[5 + levelIndex], new int[]{0, 55, 30,
                        SCREEN_W - 56, 60});

                try {
                    // A page whose first four characters match the first speaker prefix shows
                    // portrait 3, and one matching the second shows the player's stats[0]. A page
                    // shorter than four characters throws, and the catch keeps the previous
                    // portrait.
                    if (((String) helpPages.elementAt(helpPage)).substring(0, 4).equals("指挥官:")) {
                        popupIcon = 3;
                    } else if (((String) helpPages.elementAt(helpPage))
                            .substring(0, 4).equals("飞行员:")) {
                        popupIcon = player.stats[0];
                    }
                } catch (Exception _ex) {
                }

                // Within each 35-tick cycle the portrait slides in over the first 10 ticks at x =
                // 176 - (t + 4)^2, from 160 at t = 0 to 7 at t = 9, then rests at x 5. The text
                // appears from t = 11.
                if (frameCounter % 35 < 10) {
                    drawLayer(g, popupIcon, SCREEN_W - ((frameCounter % 35) + 4) * ((frameCounter % 35) + 4), 30);
                } else {
                    drawLayer(g, popupIcon, 5, 30);
                }
                if ((frameCounter % 35) > 10) {
                    drawHelpText(g, new int[]{0, 55, 30, SCREEN_W - 56, 60},
                            0xffffff, 0xffffff, false);
                }
                // At the end of each cycle frameCounter goes back to 0 and the next page is shown,
                // so each page stays about 35 ticks, 2.45 s at 70 ms. The last page stays, since
                // scrollHelp clamps.
                if (frameCounter % 35 == 0) {
                    frameCounter = 0;
                    scrollHelp(-2);
                    return;
                }
                break;

            case 2:
                if (frameCounter % 3 != 0) {
                    // The warning blinks, drawn on two of every three frames.
                    g.drawImage(warningImage, 88, 160, Graphics.HCENTER | Graphics.BOTTOM);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The fill is clipped to stats[15] x 55 / stats[16] px, e.g. 15 of 30 gives 27 px, and blinks
     * on odd ticks once it is 12 px or less; stats[16] must not be 0. The score, the stats[17]
     * count and the round-level label are right-aligned in the bottom row at x 176, 27 and 104.
     */
    private static void drawHud(Graphics g) {
        g.drawImage(hpBarImage, 0, 0, 0);
        int fillWidth = (player.stats[15] * 55) / player.stats[16];
        g.setClip(24, 2, fillWidth, SCREEN_H);
        if (fillWidth <= 12) {
            if (frameCounter % 2 == 0) {
                g.drawImage(hpFillImage, 24, 2, 0);
            }
        } else {
            g.drawImage(hpFillImage, 24, 2, 0);
        }
        drawNumber(g, "" + player.stats[22], new int[]{0, 76, 309, 100, 8}, 0);
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.drawImage(hazardImage, 0, 310 - 4, 0);
        drawNumber(g, "x" + player.stats[17], new int[]{0, 12, 309, 15, 8}, 0);
        // draw level number
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        drawNumber(g, difficulty + "-" + (levelIndex + 1), new int[]{0, 74,
                309, 30, 8}, 0);

    }

    /**
     * Pauses the music only during play (1) and takeoff (2).
     */
    public final void hideNotify() {
        if (screenState == 2 && (menuState == 1 || menuState == 2)) {
            SoundPlayer.pause();
        }
    }

    /**
     * Music restarts for play and takeoff, but play then goes to the pause menu, whose entry
     * pauses the music again, so only takeoff resumes at once. Key state is cleared in every case.
     */
    public final void showNotify() {
        if (screenState == 2 && (menuState == 1 || menuState == 2)) {
            sound.play(1);
        }
        if (screenState == 2 && menuState == 1) {
            enterPauseMenu();
        }
        resetKeys();
    }

    /**
     * Leaves the clip set to the filled rectangle, so later drawing on g is limited to it. paint
     * relies on the 240 x 320 clear to open the whole screen.
     */
    private static void fillRect(int x, int y, int width, int height, Graphics g, int color) {
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Adds the .png suffix and returns null instead of throwing when the image cannot be created,
     * so callers may end up holding a null image.
     */
    private static Image loadImage(String s) {
        Image image = null;
        try {
            image = Image.createImage(s + ".png");
            System.out.println(s + ".png");
        } catch (Exception exception) {
            System.out.println(exception + "  error in   image creat " + s
                    + ".png");
        }
        return image;
    }

    /**
     * Draws the text four times, offset by 1 px in each direction in outlineColor, then once in
     * fillColor on top, giving a 1 px outline.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y,
                                         int outlineColor, int fillColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * color is ARGB: 0xaa000000 is black at alpha 170 of 255, about two thirds. The rectangle is
     * filled as a four-point polygon through DirectGraphics, since Graphics.fillRect takes no
     * alpha.
     */
    private static void fillAlphaRect(int x, int y, int width, int height, Graphics g,
                                      int color) {
        int xs[] = new int[]{x, x + width, x + width, x};
        int ys[] = new int[]{y, y, y + height, y + height};
        DirectUtils.getDirectGraphics(g).fillPolygon(xs, 0, ys, 0, 4, color);
    }

    /**
     * Turns transform codes 0 to 5 into Sprite constants, with other values passed through
     * unchanged, and trims the source rectangle to the image, since drawRegion rejects a region
     * outside it. Example: srcX 90 and width 20 on a 100 px image give width 10. A negative origin
     * is moved to 0 without shrinking the size.
     */
    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY,
                                       int width, int height, int x, int y, int anchor, int transform) {
        // 把自定义的翻转编号转换成drawRegion的变换值
        switch (transform) {
            case 0:
                transform = Sprite.TRANS_NONE;
                break;

            case 1:
                transform = Sprite.TRANS_ROT270;
                break;

            case 2:
                transform = Sprite.TRANS_ROT180;
                break;

            case 3:
                transform = Sprite.TRANS_ROT90;
                break;

            case 4:
                transform = Sprite.TRANS_MIRROR;
                break;

            case 5:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;

            default:
                break;
        }
        if (srcX < 0) {
            srcX = 0;
        }
        if (srcY < 0) {
            srcY = 0;
        }
        if (srcX + width > image.getWidth()) {
            width -= srcX + width - image.getWidth();
        }
        if (srcY + height > image.getHeight()) {
            height -= srcY + height - image.getHeight();
        }
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * Greedy line breaking: each line grows one character at a time while its width stays under
     * boxWidth - 4, then gives back the character that overflowed. A '#' ends the line early and
     * is skipped. Lines go down from boxY + 2 at font-height steps, clipped to the box, so text
     * past its height is cut off; outlined switches to drawOutlinedText.
     */
    private void drawWrappedText(Graphics g, String text, int box[], int color, int fillColor,
                                 boolean outlined) {
        int start = 0, end = 0;
        // Reads the font field, which paint sets on every call. This method and wrapIntoPages
        // therefore depend on at least one paint having run.
        int lineHeight = font.getHeight();

        int boxX = box[1];
        int boxWidth = box[3];
        int boxY = box[2];

        int textX = boxX + 2;

        g.setClip(box[1], box[2], box[3], box[4]);
        g.setFont(font);
        g.setColor(color);
        boolean done = false;
        boolean forcedBreak = false;
        int line = 0;

        // '#'为强制换行符
        while (!done) {
            while (font.stringWidth(text.substring(start, end)) < boxWidth - 4) {
                end++;
                if (end > text.length()) {
                    done = true;
                    break;
                } else if (end < text.length() && text.charAt(end) == '#') {
                    forcedBreak = true;
                    break;
                }
            }
            if (!forcedBreak) {
                end--;
            }
            if (outlined) {
                drawOutlinedText(g, text.substring(start, end), textX, boxY + line * lineHeight + 2,
                        color, fillColor, 0);
            } else {
                g.drawString(text.substring(start, end), textX, boxY + line * lineHeight + 2,
                        Graphics.LEFT | Graphics.TOP);
            }
            if (forcedBreak) {
                end++;
            }
            start = end;
            line++;
            forcedBreak = false;
        }
    }

    /**
     * Reads /res/mapdata.spg as PNG chunks laid end to end, chunk i being offsets[i + 1] -
     * offsets[i] bytes long; offsets {0, 1200, 3000} describe two chunks of 1200 and 1800 bytes.
     * Every chunk is read to keep the stream in step, but only those listed in
     * GameData.imageIndices for the level are decoded. Each sprite region whose column 0 equals
     * GameData.regionTiles[i] is then cropped from that chunk with its transform.
     */
    private void loadMapImages() {
        DataInputStream datainputstream = new DataInputStream(
                getClass().getResourceAsStream("/res/mapdata.spg"));

        tileImages = new Image[GameData.offsets.length - 1];
        if (spriteImages == null) {
            spriteImages = new Image[Midlet.spriteRegions.length];
        }
        try {
            for (int i = 0; i < tileImages.length; i++) {
                int length = GameData.offsets[i + 1] - GameData.offsets[i];
                byte[] chunk = new byte[length];
                for (int k = 0; k < chunk.length; k++) {
                    chunk[k] = datainputstream.readByte();
                }
                boolean listed = false;
                for (int i1 = 0; i1 < GameData.imageIndices[levelIndex].length; i1++) {
                    if (GameData.imageIndices[levelIndex][i1] == i) {
                        listed = true;
                        break;
                    }
                }

                if (listed && tileImages[i] == null) {
                    System.out.println("**********" + i);
                    tileImages[i] = Image.createImage(chunk, 0, chunk.length);
                }

                for (int j1 = 0; j1 < spriteImages.length; j1++) {
                    int transform;
                    // A sixth region column holds the transform code, mapped the same way as in
                    // drawImageRegion.
                    if (Midlet.spriteRegions[j1].length == 6) {
                        transform = Midlet.spriteRegions[j1][5];
                    } else {
                        transform = 0;
                    }
                    if (transform == 1) {
                        transform = Sprite.TRANS_ROT270;
                    } else if (transform == 2) {
                        transform = Sprite.TRANS_ROT180;
                    } else if (transform == 3) {
                        transform = Sprite.TRANS_ROT90;
                    } else if (transform == 4) {
                        transform = Sprite.TRANS_MIRROR;
                    } else if (transform == 5) {
                        transform = Sprite.TRANS_MIRROR_ROT180;
                    }
                    if (Midlet.spriteRegions[j1][0] == GameData.regionTiles[i]) {
                        if (tileImages[i] != null && spriteImages[j1] == null) {
                            System.out.println("k====" + j1);
                            spriteImages[j1] = Image.createImage(tileImages[i],
                                    Midlet.spriteRegions[j1][1],
                                    Midlet.spriteRegions[j1][2],
                                    Midlet.spriteRegions[j1][3],
                                    Midlet.spriteRegions[j1][4], transform);
                        }
                        // Counts each region that refers to this chunk and asks for a repaint.
                        // serviceRepaints paints at once, since this whole loop runs inside one
                        // update on the game thread.
                        typedChars++;
                        repaint();
                    }
                    serviceRepaints();
                }

            }

        } catch (IOException _ex) {
            System.out.println("loadAllRes error");
            return;
        } finally {
            try {
                datainputstream.close();
            } catch (IOException _ex) {
            }
        }
    }

    /**
     * Returns {action, cursor}. action is -2 for back (-7), -1 for confirm (-6, -5, 53) and 0
     * otherwise. The cursor is the shared menuCursor, so the caller must have loaded it for its
     * own menu first. columns is 1 or 2.
     */
    private int[] moveCursor(int itemCount, int columns, int keyCode) {
        int action = 0;
        switch (keyCode) {
            case -7:
                action = -2;
                break;

            case -6:
            case -5:
            case 53:
                action = -1;
                break;

            case -4:
            case 54:
                menuCursor++;
                if (menuCursor >= itemCount) {
                    menuCursor = 0;
                }
                break;

            case -3:
            case 52:
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = itemCount - 1;
                }
                break;

            case -2:
            case 56:
                if (columns == 1) {
                    menuCursor++;
                    if (menuCursor >= itemCount) {
                        menuCursor = 0;
                    }
                    break;
                }
                // With two columns, down moves two items and wraps to the top of the same column;
                // with 5 items, 4 + 2 = 6 wraps to 0.
                if (columns == 2) {
                    menuCursor += 2;
                    if (menuCursor >= itemCount) {
                        menuCursor = 0 + menuCursor % 2;
                    }
                }
                break;

            case -1:
            case 50:
                if (columns == 1) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = itemCount - 1;
                    }
                    break;
                }
                // Up with two columns wraps to the bottom: with 6 items, 0 becomes 5 + (-2 / 2) =
                // 4 and 1 becomes 5; with 5 items, 0 becomes 4 and 1 becomes 3.
                if (columns == 2) {
                    menuCursor -= 2;
                    if (menuCursor < 0) {
                        if (itemCount % 2 == 0) {
                            menuCursor = (itemCount - 1) + menuCursor / 2;
                            break;
                        }
                        menuCursor = (itemCount - 1) + menuCursor % 2;
                    }
                }
                break;

            default:
                break;
        }
        return new int[]{action, menuCursor};
    }

    /**
     * Pages text into helpPages only when nothing is loaded, starting again at the first page.
     * Later calls leave the pages and the page number alone, whatever text they pass.
     */
    private void loadHelpText(String text, int box[]) {
        if (!helpLoaded) {
            helpPages = new Vector();
            helpPage = 0;
            wrapIntoPages(text, box);
            helpPageCount = helpPages.size();
            helpLoaded = true;
        }
    }

    /**
     * Right or down ('6', '8') advances and left or up ('4', '2') goes back, clamped to the first
     * and last page without wrapping. drawPopup passes -2 to advance the dialog.
     */
    private void scrollHelp(int i) {
        switch (i) {
            case -4:
            case 54:
                helpPage++;
                if (helpPage >= helpPageCount) {
                    helpPage = helpPageCount - 1;
                }
                break;

            case -3:
            case 52:
                helpPage--;
                if (helpPage < 0) {
                    helpPage = 0;
                    return;
                }
                break;

            case -2:
            case 56:
                helpPage++;
                if (helpPage >= helpPageCount) {
                    helpPage = helpPageCount - 1;
                    return;
                }
                break;

            case -1:
            case 50:
                helpPage--;
                if (helpPage < 0) {
                    helpPage = 0;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws the current page with the same line breaking as any other text.
     */
    private void drawHelpText(Graphics g, int box[], int color, int fillColor, boolean outlined) {
        drawWrappedText(g, (String) helpPages.elementAt(helpPage), box, color, fillColor,
                outlined);
    }

    /**
     * Makes the next loadHelpText page its text again.
     */
    private void releaseHelpText() {
        helpLoaded = false;
        helpPages = null;
    }

    // 按区域能容纳的行数把文字分页
    private void wrapIntoPages(String text, int box[]) {
        int start = 0, end = 0;
        int lineHeight = font.getHeight();
        int boxWidth = box[3];
        int boxHeight = box[4];
        boolean done = false;
        boolean pageBreak = false;
        // Treats a page as one long line: linesPerPage = (boxHeight - 2 x (boxHeight /
        // lineHeight)) / lineHeight, and a page takes characters until their width reaches
        // linesPerPage x (boxWidth - 4). With height 150 and a 16 px font that is (150 - 18) / 16
        // = 8 lines, so width 160 gives 8 x 156 = 1248 px of text per page. A '#' forces a page
        // break and is dropped.
        int linesPerPage = (boxHeight - (boxHeight / lineHeight) * 2) / lineHeight;
        int pageWidth = linesPerPage * (boxWidth - 4);

        while (!done) {
            while (font.stringWidth(text.substring(start, end)) < pageWidth) {
                end++;
                if (end > text.length()) {
                    done = true;
                    break;
                } else if (end < text.length() && text.charAt(end) == '#') {
                    pageBreak = true;
                    break;
                }
            }
            if (!pageBreak) {
                end--;
            }
            helpPages.addElement(text.substring(start, end));
            if (pageBreak) {
                end++;
            }
            start = end;
            pageBreak = false;
        }
    }

    /**
     * Stores two bytes in record 1 of its own store, difficulty then level, the order readProgress
     * reads them. As with the scores, a new store gets a one-byte placeholder first so setRecord
     * has a record 1 to replace.
     */
    private static void saveProgress() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("planelevel_JJZ", false);
        } catch (Exception _ex) {
        }

        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore("planelevel_JJZ", true);
                byte placeholder[] = new byte[1];
                recordStore.addRecord(placeholder, 0, placeholder.length);
            } catch (RecordStoreFullException _ex) {
            } catch (RecordStoreNotFoundException _ex) {
            } catch (RecordStoreException _ex) {
            }
        }
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try {
                dataoutputstream.writeByte(difficulty);
                dataoutputstream.writeByte(levelIndex);
            } catch (IOException _ioexception) {
            }
            dataoutputstream.close();
            byte record[] = bytearrayoutputstream.toByteArray();
            recordStore.setRecord(1, record, 0, record.length);
            recordStore.closeRecordStore();
            bytearrayoutputstream.close();
        } catch (Exception _ex) {
            _ex.printStackTrace();
            return;
        }
    }

    /**
     * Leaves difficulty and levelIndex as they are when the store is missing or unreadable.
     */
    private static void readProgress() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("planelevel_JJZ", false);
        } catch (RecordStoreFullException _ex) {
        } catch (RecordStoreNotFoundException _ex) {
        } catch (RecordStoreException _ex) {
        }
        if (recordStore == null) {
            return;
        }

        try {
            byte record[] = recordStore.getRecord(1);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));
            difficulty = datainputstream.readByte();
            levelIndex = datainputstream.readByte();
            datainputstream.close();
            recordStore.closeRecordStore();
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Only checks that the progress store opens; its contents are not read.
     */
    private void checkSaveExists() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("planelevel_JJZ", false);
        } catch (RecordStoreFullException _ex) {
        } catch (RecordStoreNotFoundException _ex) {
        } catch (RecordStoreException _ex) {
        }
        if (recordStore == null) {
            hasSave = false;
            return;
        }
        hasSave = true;
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException _ex) {
        }
    }

    /**
     * Loads the three takeoff images once; they stay until releaseUiImages.
     */
    private void loadUiImages() {
        if (uiImages == null) {
            uiImages = new Image[uiImagePaths.length];
            for (int i = 0; i < uiImages.length; i++) {
                uiImages[i] = loadImage(uiImagePaths[i]);
            }

        }
    }

    private void releaseUiImages() {
        if (uiImages != null) {
            for (int i = 0; i < uiImages.length; i++) {
                if (uiImages[i] != null) {
                    uiImages[i] = null;
                }
            }
            uiImages = null;
        }
    }

    /**
     * Draws one frame of animTable[group][level] at (x, y) and returns the next frame index, or 0
     * after the last frame. Each piece is centered at (x + dx, y + dy), and a one-element frame draws
     * its piece at offset 0. Example: piece 0 is 176 x 208, so centered at (88, 160) its top-left
     * lands at (0, 56).
     */
    private int drawAnimFrame(Graphics g, int group, int level, int frame, int x, int y) {
        int frameCount = animTable[group][level].length;
        short dx = 0;
        short dy = 0;
        int pieceCount = animTable[group][level][frame].length / 3;
        if (pieceCount == 0) {
            pieceCount = 1;
        }
        // 每帧由若干组(图块序号, x偏移, y偏移)组成
        for (int piece = 0; piece < pieceCount; piece++) {
            if (animTable[group][level][frame].length == 1) {
                dy = 0;
                dx = 0;
            } else {
                dx = animTable[group][level][frame][piece * 3 + 1];
                dy = animTable[group][level][frame][piece * 3 + 2];
            }
            int transform = 0;
            int row = animTable[group][level][frame][piece * 3];
            // A sixth spriteTable column gives the transform code. Each piece is placed so its
            // centre, not its corner, lands on the offset.
            if (spriteTable[row].length > 5) {
                transform = spriteTable[row][5];
            }
            drawImageRegion(g, uiImages[spriteTable[row][0]],
                    spriteTable[row][1], spriteTable[row][2], spriteTable[row][3],
                    spriteTable[row][4], x + dx - spriteTable[row][3] / 2, y
                    + dy - spriteTable[row][4] / 2, Graphics.LEFT | Graphics.TOP, transform);
        }

        if (frame >= frameCount - 1) {
            frame = 0;
        } else {
            frame++;
        }
        return frame;
    }

    /**
     * Draws text right-aligned from 8 x 8 cells of numberImage: digits use cells 0 to 9, 'x' cell
     * 10 and '-' cell 11, and a space leaves a gap. Each glyph is clipped to its cell while the
     * strip is shifted left by glyph x 8. Example: "x3" in {0, 12, 309, 15, 8} ends at x 27, with
     * '3' at x 20 (strip at -4) and 'x' at x 12 (strip at -68). Mode 0 aligns to the box top, 1 to
     * its bottom, and 2 also measures from the left edge.
     */
    private static void drawNumber(Graphics g, String text, int box[], int mode) {
        int x = 0, y = 0;
        int cellWidth = 8;
        int cellHeight = 8;
        switch (mode) {
            case 0:
                x = box[1] + box[3];
                y = box[2];
                break;

            case 1:
                x = box[1] + box[3];
                y = (box[2] + box[4]) - cellHeight;
                break;

            case 2:
                x = box[1] + (text.length() + 1) * cellWidth;
                y = (box[2] + box[4]) - cellHeight;
                break;

            default:
                break;
        }
        for (int index = text.length() - 1; index >= 0; index--) {
            int glyph = 0;
            switch (text.charAt(index)) {
                case '-':
                    glyph = 11;
                    break;

                case ' ':
                    continue;

                case 'x':
                    glyph = 10;
                    break;

                default:
                    glyph = text.charAt(index) - '0';
                    break;
            }
            int cellX = 1 + x - (text.length() - index) * cellWidth;
            g.setClip(cellX, y, cellWidth, cellHeight);
            g.drawImage(numberImage, cellX - glyph * cellWidth, y, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * Same cell scheme with 17 x 11 cells of letterImage, which is loaded for the ranking and the
     * level-end screen. 'A' to 'Z' give cells 0 to 25 through char - 65, and '_' (95 - 65 = 30) is
     * moved to cell 26.
     */
    private void drawLetters(Graphics g, String text, int box[], int mode) {
        int x = 0, y = 0;
        int cellWidth = 17;
        int cellHeight = 11;
        switch (mode) {
            case 0:
                x = box[1] + box[3];
                y = box[2];
                break;

            case 1:
                x = box[1] + box[3];
                y = (box[2] + box[4]) - cellHeight;
                break;

            case 2:
                x = box[1] + (text.length() + 1) * cellWidth;
                y = (box[2] + box[4]) - cellHeight;
                break;

            default:
                break;
        }
        for (int index = text.length() - 1; index >= 0; index--) {
            int glyph = text.charAt(index) - 65;
            // '_'在字模图中排在Z之后
            if (glyph == 30) {
                glyph = 26;
            }
            int cellX = 1 + x - (text.length() - index) * cellWidth;
            g.setClip(cellX, y, cellWidth, cellHeight);
            g.drawImage(letterImage, cellX - glyph * cellWidth, y, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * Whole degrees 0 to 90 only. The value is scaled by 2^20, so sin(90) is 1048576.
     */
    private static int sin(int i) {
        return sinTable[i];
    }

    /**
     * cos(i) = sin(90 - i), read from the other end of the table, so cos(0) is sinTable[90].
     */
    private static int cos(int i) {
        return sinTable[sinTable.length - 1 - i];
    }

    /**
     * Finds j with atanTable[j] <= value <= atanTable[j + 1], scanning down from 89, so the result
     * is the whole degree at or below the angle and an exact entry returns its own index. A
     * negative value matches nothing and gives 90.
     */
    private static int atanIndex(int i) {
        for (int j = atanTable.length - 2; j >= 0; j--) {
            if (atanTable[j] <= i && i <= atanTable[j + 1]) {
                return j;
            }
        }

        return 90;
    }

    /**
     * Format: an unsigned byte level count; per level a signed short row count; per row an
     * unsigned byte length followed by that many signed shorts. Any exception ends the read
     * silently, leaving levelData null or partly filled.
     */
    private static void loadLevelData() {
        try {
            // The game's own class finds the application's resources; String.class finds only
            // the platform's on Java 9 and later.
            InputStream inputstream = PlaneGame.class.getResourceAsStream(
                    "/res/leveldata.map");
            DataInputStream datainputstream = new DataInputStream(inputstream);
            levelData = new short[datainputstream.read()][][];
            System.out.println("a=" + levelData.length);
            for (int i = 0; i < levelData.length; i++) {
                levelData[i] = new short[datainputstream.readShort()][];
                System.out.println("b=" + levelData[i].length);
                for (int j = 0; j < levelData[i].length; j++) {
                    levelData[i][j] = new short[datainputstream.read()];
                    System.out.println("c=" + levelData[i][j].length);
                    for (int k = 0; k < levelData[i][j].length; k++) {
                        levelData[i][j][k] = datainputstream.readShort();
                    }
                }

            }
            inputstream.close();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Fills GameData.playtimeMap from three nested levels of unsigned byte counts, with the values
     * stored as raw bytes.
     */
    private static void loadPlaytimeMap() {
        try {
            InputStream inputstream = PlaneGame.class.getResourceAsStream(
                    "/res/playtime.map");
            DataInputStream datainputstream = new DataInputStream(inputstream);
            GameData.playtimeMap = new byte[datainputstream.read()][][];
            for (int i = 0; i < GameData.playtimeMap.length; i++) {
                GameData.playtimeMap[i] = new byte[datainputstream.read()][];
                for (int j = 0; j < GameData.playtimeMap[i].length; j++) {
                    GameData.playtimeMap[i][j] = new byte[datainputstream.read()];
                    for (int k = 0; k < GameData.playtimeMap[i][j].length; k++) {
                        GameData.playtimeMap[i][j][k] = (byte) datainputstream.read();
                    }
                }
            }

            inputstream.close();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Reads GameData.actionMap in the same three-level byte format as playtimeMap.
     */
    private static void loadActionMap() {
        try {
            InputStream inputstream = PlaneGame.class.getResourceAsStream(
                    "/res/actionlist.map");
            DataInputStream datainputstream = new DataInputStream(inputstream);
            GameData.actionMap = new byte[datainputstream.read()][][];
            for (int i = 0; i < GameData.actionMap.length; i++) {
                GameData.actionMap[i] = new byte[datainputstream.read()][];
                for (int j = 0; j < GameData.actionMap[i].length; j++) {
                    GameData.actionMap[i][j] = new byte[datainputstream.read()];
                    for (int k = 0; k < GameData.actionMap[i][j].length; k++) {
                        GameData.actionMap[i][j][k] = (byte) datainputstream.read();
                    }
                }
            }

            inputstream.close();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Reads GameData.pathMap in the same format. spawnEnemy copies columns 0 and 1 of each row.
     */
    private static void loadPathMap() {
        try {
            InputStream inputstream = PlaneGame.class.getResourceAsStream(
                    "/res/path.map");
            DataInputStream datainputstream = new DataInputStream(inputstream);
            GameData.pathMap = new byte[datainputstream.read()][][];
            for (int i = 0; i < GameData.pathMap.length; i++) {
                GameData.pathMap[i] = new byte[datainputstream.read()][];
                for (int j = 0; j < GameData.pathMap[i].length; j++) {
                    GameData.pathMap[i][j] = new byte[datainputstream.read()];
                    for (int k = 0; k < GameData.pathMap[i][j].length; k++) {
                        GameData.pathMap[i][j][k] = (byte) datainputstream.read();
                    }
                }
            }

            inputstream.close();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Counts are bytes as in the other maps, but each value is a signed short. spawnBullet reads
     * these rows column by column.
     */
    private static void loadAmmoMap() {
        try {
            InputStream inputstream = PlaneGame.class.getResourceAsStream(
                    "/res/ammo.map");
            DataInputStream datainputstream = new DataInputStream(inputstream);

            GameData.ammoMap = new short[datainputstream.read()][][];
            for (int i = 0; i < GameData.ammoMap.length; i++) {
                GameData.ammoMap[i] = new short[datainputstream.read()][];
                for (int j = 0; j < GameData.ammoMap[i].length; j++) {
                    GameData.ammoMap[i][j] = new short[datainputstream.read()];
                    for (int k = 0; k < GameData.ammoMap[i][j].length; k++) {
                        GameData.ammoMap[i][j][k] = datainputstream.readShort();
                    }
                }
            }

            inputstream.close();
        } catch (Exception ex) {
            System.out.println("readAmmoError");
            return;
        }
    }

    /**
     * Here the outer count is a short, and each row is a byte count followed by that many shorts,
     * filled into GameData.itemIndex.
     */
    private static void loadNpcIndex() {
        try {
            InputStream inputstream = PlaneGame.class.getResourceAsStream(
                    "/res/npcitemindex.map");
            DataInputStream datainputstream = new DataInputStream(inputstream);

            GameData.itemIndex = new short[datainputstream.readShort()][];
            for (int i = 0; i < GameData.itemIndex.length; i++) {
                GameData.itemIndex[i] = new short[datainputstream.read()];
                for (int j = 0; j < GameData.itemIndex[i].length; j++) {
                    GameData.itemIndex[i][j] = datainputstream.readShort();
                }
            }
            inputstream.close();
        } catch (Exception ex) {
            System.out.println("readAmmoError");
            return;
        }
    }

    /**
     * Four nested levels of byte counts with short values, filled into GameData.itemTable.
     */
    private static void loadNpcItemMap() {
        try {
            InputStream inputstream = PlaneGame.class.getResourceAsStream(
                    "/res/npcitem.map");
            DataInputStream datainputstream = new DataInputStream(inputstream);

            GameData.itemTable = new short[datainputstream.read()][][][];
            for (int i = 0; i < GameData.itemTable.length; i++) {
                GameData.itemTable[i] = new short[datainputstream.read()][][];
                for (int j = 0; j < GameData.itemTable[i].length; j++) {
                    GameData.itemTable[i][j] = new short[datainputstream.read()][];
                    for (int k = 0; k < GameData.itemTable[i][j].length; k++) {
                        GameData.itemTable[i][j][k] = new short[datainputstream.read()];
                        for (int l = 0; l < GameData.itemTable[i][j][k].length; l++) {
                            GameData.itemTable[i][j][k][l] = datainputstream.readShort();
                        }
                    }
                }
            }

            inputstream.close();

        } catch (Exception ex) {
            return;
        }
    }

}
