package unnamed;

// A grid cell position with the path search's cost, estimate and parent cell
public final class Point {
    public int col;
    public int row;
    public int cost = 0;
    public int estimate = 0;
    public Point parent;

    // Constructor: set column and row
    public Point(int col, int row) {
        this.col = col;
        this.row = row;
    }

    // Constructor: default (cost, estimate and coordinates zero)
    public Point() {}

    /**
     * Compares only col and row; cost, estimate and parent are ignored. A null other throws.
     */
    public final boolean sameCell(Point other) {
        return other.col == this.col && other.row == this.row;
    }
}
