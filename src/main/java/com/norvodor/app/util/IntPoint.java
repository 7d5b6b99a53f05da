package com.norvodor.app.util;

/**
 * Mutable pair of integer coordinates, used by the game views for board and path points.
 */
public class IntPoint {
    public int x;
    public int y;

    /**
     * Both coordinates start at 0; callers set x and y directly.
     */
    public IntPoint() {
    }

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
