package com.hihonor.uikit.hniconvectordrawable.widget;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Xml;

import app.logging.HnLogger2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The interface of color.
 * You can get complex color by {@link #inflate(Resources, int, Resources.Theme)}.
 */
public final class HnComplexColorCompat {
    private static final String TAG = "HnComplexColor";
    /**
     * Only the shader is fixed at construction; the color and the state list can change later.
     */
    private final Shader mShader;
    private ColorStateList mColorStateList;
    private int mColor;

    /**
     * An instance holds either a shader or a plain color; createGradient stores 0 as the color, so
     * getColor returns 0 for gradients.
     */
    private HnComplexColorCompat(Shader shader, ColorStateList colorStateList, int color) {
        mShader = shader;
        mColorStateList = colorStateList;
        mColor = color;
    }

    /**
     * Create ComplexColorData by color.
     *
     * @param color ComplexColor will be created by this color
     * @return ComplexColor created
     */
    static HnComplexColorCompat create(int color) {
        return new HnComplexColorCompat(null, null, color);
    }

    /**
     * Create ComplexColorData by Shader.
     *
     * @param shader ComplexColor will be created by this shader
     * @return ComplexColor created
     */
    static HnComplexColorCompat createGradient(Shader shader) {
        return new HnComplexColorCompat(shader, null, 0);
    }

    /**
     * Read ComplexColor data from resources.
     *
     * @param res ComplexColor will be read from
     * @param id ID of ComplexColor
     * @param theme Theme of ComplexColor
     * @return ComplexColor read
     */
    public static HnComplexColorCompat inflate(Resources res, int id, Resources.Theme theme) {
        // Parse and IO failures give null, so callers must handle a null result;
        // Resources.NotFoundException from getXml is not caught here.
        try {
            return parseComplexColor(res, id, theme);
        } catch (XmlPullParserException e) {
            HnLogger2.logErrorWithCause(TAG, "Failed to inflate ComplexColor.", e);
            return null;
        } catch (IOException e) {
            HnLogger2.logErrorWithCause(TAG, "Failed to inflate ComplexColor.", e);
            return null;
        }
    }

    private static HnComplexColorCompat parseComplexColor(Resources res, int id,
            Resources.Theme theme) throws IOException, XmlPullParserException {
        /*
         * Only a root tag named gradient is supported; it is read as a Shader.
         */
        final XmlPullParser parser = res.getXml(id);
        final AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        // Skips everything before the first start tag; an empty document stops at END_DOCUMENT
        // instead.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // Seek parser to start tag.
        }
        // No start tag means an empty document; inflate turns this exception into null.
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        // Must start with a <gradient>.
        final String name = parser.getName();
        // Any other root tag throws, so inflate never yields a state list; isStateful can become
        // true only after serColorStateList.
        if (name.equals("gradient")) {
            final Shader gradientShader =
                HnGradientColorInflaterCompat.createFromXml(res, parser, attrs, theme);
            return createGradient(gradientShader);
        } else {
            throw new XmlPullParserException(
                parser.getPositionDescription() + ": unsupported complex color tag " + name);
        }
    }

    /**
     * Obtain the color value of ComplexColor.
     *
     * @return int value of the color
     */
    public int getColor() {
        return mColor;
    }

    /**
     * Obtain the shader of ComplexColor.
     *
     * @return Shader of ComplexColor
     */
    public Shader getShader() {
        return mShader;
    }

    /**
     * Returned true if the type of ComplexColor is gradient.
     *
     * @return ture if the type of ComplexColor is gradient. Otherwise false.
     */
    public boolean isGradient() {
        return mShader != null;
    }

    /**
     * Returned true if the type of ComplexColor is stateful.
     *
     * @return ture if the type of ComplexColor is stateful. Otherwise false.
     */
    public boolean isStateful() {
        // A gradient is never stateful, even when a state list has been set.
        if (mShader == null && mColorStateList != null) {
            return mColorStateList.isStateful();
        }
        return false;
    }

    /**
     * Sets color of ComplexColor according to states.
     * This only be effective if the ComplexColor is stateful.
     *
     * @param stateSet the states of ComplexColor
     * @return ture if color state changed. Otherwise false.
     */
    public boolean onStateChanged(int[] stateSet) {
        if (isStateful()) {
            // 只有当状态改变了, 颜色才会被设置为对应值。否则颜色不改变
            int colorStateChanged =
                mColorStateList.getColorForState(stateSet, mColorStateList.getDefaultColor());
            if (colorStateChanged != mColor) {
                mColor = colorStateChanged;
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the default color state list.
     *
     * @param colorStateList The default color state list to set
     */
    public void serColorStateList(ColorStateList colorStateList) {
        // mColor keeps its old value until onStateChanged reads the new list.
        mColorStateList = colorStateList;
    }

    /**
     * Sets the color of ComplexColor.
     *
     * @param color new color want set
     */
    public void setColor(int color) {
        mColor = color;
    }

    /**
     * Returned true if the ComplexColor need to be drawn.
     *
     * @return true if the ComplexColor need to be drawn,
     *         if and only if it is a gradient or color is not set to empty color.
     *         False otherwise
     */
    public boolean willDraw() {
        // A plain color equal to Color.TRANSPARENT is not drawn; gradients are always drawn even
        // though their stored color is 0.
        return isGradient() || mColor != Color.TRANSPARENT;
    }
}
