package com.hihonor.uikit.hwcommon.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

/**
 * Stand-in for the UI kit's press drawable: a rounded shape of its colour that shows, at its
 * alpha, only while pressed, drawn at the pressed scale (and at the rest scale otherwise), without
 * animating between them.
 */
public class HwAnimatedGradientDrawable extends GradientDrawable {
    private float pressedAlpha = 1f;
    private float minRecScale = 1f;
    private float maxRecScale = 1f;
    private boolean pressed;

    public HwAnimatedGradientDrawable(Context context) {
        setShape(RECTANGLE);
        setAlpha(0);
    }

    /** Whether to force the scale animation; this stand-in does not animate, so there is nothing to force. */
    public void g(boolean force) {
    }

    public void h(float alpha) {
        pressedAlpha = alpha;
    }

    public void i(float scale) {
        maxRecScale = scale;
    }

    public void j(float scale) {
        minRecScale = scale;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean nowPressed = false;
        for (int state : stateSet) {
            nowPressed |= state == android.R.attr.state_pressed;
        }
        if (nowPressed == pressed) {
            return false;
        }
        pressed = nowPressed;
        setAlpha(pressed ? Math.round(pressedAlpha * 255) : 0);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float scale = pressed ? maxRecScale : minRecScale;
        int saved = canvas.save();
        canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY());
        super.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
