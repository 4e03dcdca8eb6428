/*
 * Holds five int identifiers; isHoverEnabled is set in the static block, so callers read it at run
 * time.
 */
package app.resources;

public final class MiscIds {
    public static final int fast = 2131230810;
    public static final int isHoverEnabled;
    public static final int isHovered = 2131230824;
    public static final int normal = 2131230859;
    public static final int slow = 2131230897;

    static {
        isHoverEnabled = 2131230823;
    }

}
