/*
 * Four consecutive int identifiers, 2131820896 to 2131820899; the Light one is set in the static
 * block, so it isn't a compile-time constant.
 */
package app.resources;

public final class StyleIds {
    public static final int Widget_Magic = 2131820896;
    public static final int Widget_Magic_HwClickEffectStyle = 2131820897;
    public static final int Widget_Magic_HwClickEffectStyle_Dark = 2131820898;
    public static final int Widget_Magic_HwClickEffectStyle_Light;

    static {
        Widget_Magic_HwClickEffectStyle_Light = 2131820899;
    }
}
