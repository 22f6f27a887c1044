/*
 * Mutable holder of card-stack position and pagination state, with public fields and their
 * starting defaults.
 */
package prirato.zdarma.matcher.internals;

import android.graphics.Point;

public class CardStackState {

    public int topIndex = 0;
    public Point lastPoint = null;
    public Integer lastCount = null;
    public boolean isPaginationReserved = false;

}
