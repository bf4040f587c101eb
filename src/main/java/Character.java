import javax.microedition.lcdui.Font;

/**
 * The fonts shared by the game's screens. PlaneGame and PlayerController implement it, which is
 * why Character in those classes names this interface rather than java.lang.Character.
 */
public interface Character {
    /**
     * Menus, texts and the end screen.
     */
    Font fontMain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Set while the plane flies out of a cleared level.
     */
    Font fontAlt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
