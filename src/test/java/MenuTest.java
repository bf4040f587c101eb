/*
 * Checks the main menu and its help, about and ranking screens on one game started for the whole
 * class; each test first returns to the main menu through the harness, so the tests do not depend
 * on their order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends GameHarness {

    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void startShowsTheLogoThenTheMainMenu() {
        waitFor("the main menu", () -> screenState() == 1 && PlaneGame.menuState == -1);
        assertEquals(0, field("menuIndex"));
    }

    @Test
    public void menuMovesAndSkipsContinueWithoutASave() {
        moveTo(0);
        assertFalse(game.hasSave);
        // With no save, DOWN from entry 0 skips Continue, 1, and lands on 2; UP from 0 wraps to
        // the last entry, 6.
        press(DOWN);
        assertEquals(2, field("menuIndex"));
        press(UP);
        assertEquals(0, field("menuIndex"));
        press(UP);
        assertEquals(6, field("menuIndex"));
        press(DOWN);
        press(DOWN);
        assertEquals(2, field("menuIndex"));
    }

    @Test
    public void helpPagesTurnAndGoBack() {
        selectMenuEntry(3);
        assertEquals(3, PlaneGame.menuState);
        waitFor("the help text", () -> game.helpLoaded);
        assertTrue(game.helpPageCount > 1);
        press(RIGHT);
        assertEquals(1, game.helpPage);
        // UP turns back a page as LEFT does, and LEFT on page 0 stays there.
        press(UP);
        assertEquals(0, game.helpPage);
        press(LEFT);
        assertEquals(0, game.helpPage);
        press(RIGHT_SOFT);
        assertEquals(-1, PlaneGame.menuState);
        assertFalse(game.helpLoaded);
    }

    @Test
    public void aboutOpensAndGoesBack() {
        selectMenuEntry(4);
        assertEquals(4, PlaneGame.menuState);
        press(CENTRE);
        assertEquals(4, PlaneGame.menuState);
        press(RIGHT_SOFT);
        assertEquals(-1, PlaneGame.menuState);
    }

    @Test
    public void rankingShowsTenEmptyRows() {
        selectMenuEntry(5);
        assertEquals(5, PlaneGame.menuState);
        assertEquals(10, game.scoreList.visibleCount());
        // Empty rows hold the name ___ and the score 0, and leaving the ranking sets scores back
        // to null.
        assertEquals("___", game.scores[9][1]);
        assertEquals("0", game.scores[0][2]);
        press(RIGHT_SOFT);
        assertEquals(-1, PlaneGame.menuState);
        assertEquals(null, game.scores);
    }
}
