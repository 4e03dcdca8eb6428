/*
 * Pairs three int arrays of identifiers with index constants that name each slot: the array gives
 * the group and the constant gives the position. Only HwClickEffect_hwBlurEffectEnable is a
 * compile-time constant; every other index and all three arrays are assigned in the static block.
 */
package app.resources;

public final class StyleableIds {
    public static final int HnPickerDialogLayout_hnPickerButton;
    public static final int HnPickerDialogLayout_hnPickerCardLayout;
    public static final int HnPickerDialogLayout_hnPickerTitle;
    /**
     * Index 0 of HwClickEffect, which selects 2130903198; it is the only index set where it is
     * declared.
     */
    public static final int HwClickEffect_hwBlurEffectEnable = 0;
    public static final int HwClickEffect_hwClickEffectAlpha;
    public static final int HwClickEffect_hwClickEffectColor;
    public static final int HwClickEffect_hwClickEffectCornerRadius;
    public static final int HwClickEffect_hwClickEffectForceDoScaleAnim;
    public static final int HwClickEffect_hwClickEffectMaxRecScale;
    public static final int HwClickEffect_hwClickEffectMinRecScale;
    public static final int HwTranslateAnimation_hwFromXDelta;
    public static final int HwTranslateAnimation_hwFromYDelta;
    public static final int HwTranslateAnimation_hwToXDelta;
    public static final int HwTranslateAnimation_hwToYDelta;
    /**
     * The lengths are 3, 7 and 4, matching index ranges 0 to 2, 0 to 6 and 0 to 3 below.
     */
    public static final int[] HnPickerDialogLayout;
    public static final int[] HwClickEffect;
    public static final int[] HwTranslateAnimation;

    static {
        HnPickerDialogLayout_hnPickerButton = 0;
        HnPickerDialogLayout_hnPickerCardLayout = 1;
        HnPickerDialogLayout_hnPickerTitle = 2;
        HwClickEffect_hwClickEffectAlpha = 1;
        HwClickEffect_hwClickEffectColor = 2;
        HwClickEffect_hwClickEffectCornerRadius = 3;
        HwClickEffect_hwClickEffectForceDoScaleAnim = 4;
        HwClickEffect_hwClickEffectMaxRecScale = 5;
        HwClickEffect_hwClickEffectMinRecScale = 6;
        HwTranslateAnimation_hwFromXDelta = 0;
        HwTranslateAnimation_hwFromYDelta = 1;
        HwTranslateAnimation_hwToXDelta = 2;
        HwTranslateAnimation_hwToYDelta = 3;
        HnPickerDialogLayout = new int[]{2130903191, 2130903192, 2130903193};
        // The array values rise but skip numbers, so an index must be looked up and not added to
        // the first element: hwClickEffectColor, index 2, selects 2130903201, not 2130903200.
        HwClickEffect = new int[]{2130903198, 2130903200, 2130903201, 2130903202, 2130903203, 2130903204, 2130903205};
        HwTranslateAnimation = new int[]{2130903212, 2130903213, 2130903215, 2130903216};
    }

}
