package com.hihonor.uikit.hwcommon.widget;

/**
 * Stand-in for the UI kit's click-effect parameters (its obfuscated name kept): colour, alpha,
 * corner radius, the press scales and whether to force the scale. The getters a() to f() and the
 * setters g() to l() go in that order.
 */
public class a_2 {
    private float alpha = 1f;
    private int color;
    private float cornerRadius;
    private float maxRecScale = 1f;
    private float minRecScale = 1f;
    private boolean forceDoScaleAnim;

    public float a() {
        return alpha;
    }

    public int b() {
        return color;
    }

    public float c() {
        return cornerRadius;
    }

    public float d() {
        return maxRecScale;
    }

    public float e() {
        return minRecScale;
    }

    public boolean f() {
        return forceDoScaleAnim;
    }

    public void g(float value) {
        alpha = value;
    }

    public void h(int value) {
        color = value;
    }

    public void i(float value) {
        cornerRadius = value;
    }

    public void j(float value) {
        maxRecScale = value;
    }

    public void k(float value) {
        minRecScale = value;
    }

    public void l(boolean value) {
        forceDoScaleAnim = value;
    }
}
