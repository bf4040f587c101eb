/**
 * The ranking list's size: how many rows the score table holds and how many of them the ranking
 * screen shows.
 */
public final class ScoreList {

    private final int rows;
    private final int shown;

    /**
     * rows is the number of rows in the score table, shown the most the screen draws.
     */
    public ScoreList(int rows, int shown) {
        this.rows = rows;
        this.shown = shown;
    }

    public byte visibleCount() {
        return (byte) Math.min(rows, shown);
    }
}
