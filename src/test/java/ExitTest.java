/*
 * Picks the main menu's last entry, 6, and expects the MIDlet instance cleared and the game thread
 * ended within five seconds.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest extends GameHarness {

    @Test
    public void exitEndsTheMidletAndTheGameLoop() throws InterruptedException {
        start();
        Thread loop = (Thread) field("gameThread");
        selectMenuEntry(6);
        assertNull(Midlet.instance);
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
