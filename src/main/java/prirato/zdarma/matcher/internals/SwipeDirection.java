package prirato.zdarma.matcher.internals;

/**
 * PeopleFragment2 switches on these names (toString), so renaming one changes behaviour.
 */
public enum SwipeDirection {

    Left,
    Right,
    Top,
    Bottom
}
