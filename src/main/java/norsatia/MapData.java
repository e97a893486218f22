package norsatia;

/**
 * The board: a loop of sixteen nodes around a 4 x 6 grid with a path of two nodes across it, so
 * nodes 2 and 11 have three exits.
 */
public final class MapData {

    /**
     * {row, col, node at row - 1, node at col - 1, node at col + 1, node at row + 1}, -1 for none;
     * columns 2 to 5 are the directions 2 to 5 of GameState.updateMove.
     */
    static final int[][] links = {
        {0, 0, -1, -1, 1, 15},
        {0, 1, -1, 0, 2, -1},
        {0, 2, -1, 1, 3, 16},
        {0, 3, -1, 2, 4, -1},
        {0, 4, -1, 3, 5, -1},
        {0, 5, -1, 4, -1, 6},
        {1, 5, 5, -1, -1, 7},
        {2, 5, 6, -1, -1, 8},
        {3, 5, 7, 9, -1, -1},
        {3, 4, -1, 10, 8, -1},
        {3, 3, -1, 11, 9, -1},
        {3, 2, 17, 12, 10, -1},
        {3, 1, -1, 13, 11, -1},
        {3, 0, 14, -1, 12, -1},
        {2, 0, 15, -1, -1, 13},
        {1, 0, 0, -1, -1, 14},
        {1, 2, 2, -1, -1, 17},
        {2, 2, 16, -1, -1, 11}
    };

    /**
     * A locationNames index for each node: 5 shop, 6 inn, 3 training point, 8 bandit camp, 0 road.
     */
    static final int[] places = {
        0, 0, 0, 5, 0, 0, 6, 0, 0, 3, 0, 0, 0, 8, 0, 0, 0, 0
    };
}
