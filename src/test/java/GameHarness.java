import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real Midlet in MicroEmulator, in this process and without a display, and plays
 * PlaneGame through keyPressed and keyReleased as a player does. Each test class runs in a JVM
 * of its own, so each starts the game afresh.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static PlaneGame game;

    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Midlet"});
        waitFor("the game's canvas", () -> Midlet.instance != null
                && Display.getDisplay(Midlet.instance).getCurrent() instanceof PlaneGame);
        game = (PlaneGame) Display.getDisplay(Midlet.instance).getCurrent();
        // Frames come faster than the phone's 70 ms; the game's logic stays the same.
        PlaneGame.frameDelay = 10;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Presses and holds the key for a few frames, then lets it go.
     */
    static void press(int key) {
        hold(key, 40);
    }

    static void hold(int key, long ms) {
        game.keyPressed(key);
        sleep(ms);
        game.keyReleased(key);
        sleep(40);
    }

    static Object field(String name) {
        try {
            Field f = PlaneGame.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static int screenState() {
        return (Integer) field("screenState");
    }

    static boolean inPlay() {
        return screenState() == 2 && PlaneGame.menuState == 1;
    }

    /**
     * Leaves whatever screen is up for the main menu, the way a player would.
     */
    static void toMenu() {
        waitFor("the main menu", () -> {
            if (screenState() == 1) {
                if (PlaneGame.menuState == -1) {
                    return true;
                }
                if (PlaneGame.menuState != 7) {
                    press(RIGHT_SOFT);
                }
            } else if (screenState() == 2) {
                if (PlaneGame.menuState == 1) {
                    press(LEFT_SOFT);
                } else if (PlaneGame.menuState == 4) {
                    press(DOWN);
                    press(CENTRE);
                } else if (PlaneGame.menuState == 3 && !game.levelCleared) {
                    press(CENTRE);
                }
            }
            return false;
        });
    }

    static void moveTo(int entry) {
        toMenu();
        for (int i = 0; i < 8 && (Integer) field("menuIndex") != entry; i++) {
            press(DOWN);
        }
    }

    static void selectMenuEntry(int entry) {
        moveTo(entry);
        press(CENTRE);
    }

    /**
     * Starts a new game and waits until the plane is in play.
     */
    static void newGame() {
        selectMenuEntry(0);
        waitFor("play", GameHarness::inPlay);
    }

    static int[] player() {
        return PlaneGame.player.stats;
    }
}
