package unnamed;

// A grid cell position with two counters and a link to another cell
public final class Point {
    public int col;
    public int row;
    public int cooldown = 0;
    public int hitCount = 0;
    public Point link;

    // Constructor: set column and row
    public Point(int col, int row) {
        this.col = col;
        this.row = row;
    }

    // Constructor: default (all counters and coordinates zero)
    public Point() {}

    /**
     * Compares only col and row; cooldown, hitCount and link are ignored. A null other throws.
     */
    public final boolean sameCell(Point other) {
        return other.col == this.col && other.row == this.row;
    }
}
