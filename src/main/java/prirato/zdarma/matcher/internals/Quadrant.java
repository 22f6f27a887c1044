/*
 * Enumerates the four quadrants by vertical and horizontal position.
 */
package prirato.zdarma.matcher.internals;

public enum Quadrant {

    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight
}
