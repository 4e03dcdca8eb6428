package com.hihonor.uikit.hwcommon.drawable;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

/**
 * Stand-in for the UI kit's hover bubble (its obfuscated name kept): a rounded shape of the hover
 * colour, over the view or over the touch rectangle when one is given.
 */
public class a_2 extends GradientDrawable {
    private Rect touchRect;

    public a_2(Context context, float cornerRadius, int color) {
        setShape(RECTANGLE);
        setCornerRadius(cornerRadius);
        setColor(color);
    }

    /** Whether the bubble starts from transparent; the list's fade-in already does that here. */
    public void a(boolean useTransparentStart) {
    }

    public void b(Rect rect) {
        touchRect = rect == null ? null : new Rect(rect);
        if (touchRect != null) {
            setBounds(touchRect);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (touchRect != null && !touchRect.equals(bounds)) {
            setBounds(touchRect);
            return;
        }
        super.onBoundsChange(bounds);
    }
}
