/*
 * Picks whether a stack is built from its top or its bottom, with Top as the default.
 */
package prirato.zdarma.matcher.internals;

public enum StackFrom {

    Bottom, Top;
    public static final StackFrom DEFAULT = StackFrom.Top;

}
