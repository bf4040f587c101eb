import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The level music: /res/music0.mid .. music3.mid, one MIDI file a level, played through MMAPI
 * while PlaneGame.musicOn is 1. A phone or machine that cannot play it keeps the game running
 * without music.
 */
public final class SoundPlayer {

    static Player player;

    /**
     * Starts the level's music from its beginning; a loop count of -1 repeats it for ever.
     */
    public void play(int level, int loopCount) {
        release();
        if (PlaneGame.musicOn == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/res/music" + level + ".mid"),
                    "audio/midi");
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception ex) {
            System.out.println(ex + "  error in   music " + level);
            release();
        }
    }

    /**
     * A nonzero resume starts the paused music again where pause stopped it.
     */
    public void play(int resume) {
        if (resume != 0 && player != null) {
            try {
                player.start();
            } catch (MediaException ex) {
                System.out.println(ex + "  error in   music");
            }
        }
    }

    public static void pause() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException ex) {
                System.out.println(ex + "  error in   music");
            }
        }
    }

    public static void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
