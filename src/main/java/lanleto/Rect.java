/*
 * Holds two corner coordinates as public ints, with no behavior.
 */
package lanleto;

public final class Rect {

    public int startX;
    public int startY;
    public int endX;
    public int endY;
}
