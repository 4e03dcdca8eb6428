/*
 * Builds an android Shader from a gradient colour resource. createFromXml first reads the
 * gradient's own attributes and recycles that TypedArray, then readItems consumes the child item
 * elements from the parser, and the chosen colour stops plus the type and tile mode select a
 * LinearGradient, RadialGradient or SweepGradient. The parser must sit on the gradient's start
 * tag, and on return it stands on that element's end tag.
 */
package com.hihonor.uikit.hniconvectordrawable.widget;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a {@code <gradient>} colour: its type (linear, radial, sweep), its geometry and tile
 * mode, and its colours, either start/center/end or the {@code <item offset color>} children.
 */
final class HnGradientColorInflaterCompat {
    /**
     * Values of the type attribute: 0 linear, 1 radial, 2 sweep; any other value falls to linear.
     */
    private static final int TYPE_LINEAR = 0;
    private static final int TYPE_RADIAL = 1;
    private static final int TYPE_SWEEP = 2;

    /** The gradient's attributes, in ascending id order as TypedArray wants them. */
    private static final int[] GRADIENT = {android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type,
        android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode,
        android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX,
        android.R.attr.endY};
    /**
     * Each index below is the position of its attribute in GRADIENT and must move with it.
     */
    private static final int START_COLOR = 0;
    private static final int END_COLOR = 1;
    private static final int TYPE = 2;
    private static final int CENTER_X = 3;
    private static final int CENTER_Y = 4;
    private static final int RADIUS = 5;
    private static final int TILE_MODE = 6;
    private static final int CENTER_COLOR = 7;
    private static final int START_X = 8;
    private static final int START_Y = 9;
    private static final int END_X = 10;
    private static final int END_Y = 11;
    /**
     * Index 0 is color and 1 is offset, as readItems reads them.
     */
    private static final int[] ITEM = {android.R.attr.color, android.R.attr.offset};

    private HnGradientColorInflaterCompat() {
    }

    static Shader createFromXml(Resources res, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        TypedArray a = obtain(res, theme, attrs, GRADIENT);
        float startX = a.getFloat(START_X, 0f);
        float startY = a.getFloat(START_Y, 0f);
        float endX = a.getFloat(END_X, 0f);
        float endY = a.getFloat(END_Y, 0f);
        float centerX = a.getFloat(CENTER_X, 0f);
        float centerY = a.getFloat(CENTER_Y, 0f);
        int type = a.getInt(TYPE, TYPE_LINEAR);
        int startColor = a.getColor(START_COLOR, Color.TRANSPARENT);
        // Checked separately because a missing centre colour decides between two and three stops.
        boolean hasCenterColor = a.hasValue(CENTER_COLOR);
        int centerColor = a.getColor(CENTER_COLOR, Color.TRANSPARENT);
        int endColor = a.getColor(END_COLOR, Color.TRANSPARENT);
        int tileMode = a.getInt(TILE_MODE, 0);
        float radius = a.getFloat(RADIUS, 0f);
        // All values are copied out first, since a recycled TypedArray must not be read.
        a.recycle();

        int[] colors;
        float[] offsets;
        List<Integer> itemColors = new ArrayList<>();
        List<Float> itemOffsets = new ArrayList<>();
        readItems(res, parser, attrs, theme, itemColors, itemOffsets);
        // Items win over start/center/end: three items at offsets 0, 0.3 and 1 keep those offsets;
        // otherwise a centre colour sits at 0.5 between start at 0 and end at 1.
        if (!itemColors.isEmpty()) {
            colors = new int[itemColors.size()];
            offsets = new float[itemOffsets.size()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = itemColors.get(i);
                offsets[i] = itemOffsets.get(i);
            }
        } else if (hasCenterColor) {
            colors = new int[] {startColor, centerColor, endColor};
            offsets = new float[] {0f, 0.5f, 1f};
        } else {
            colors = new int[] {startColor, endColor};
            offsets = new float[] {0f, 1f};
        }

        // tileMode 1 repeats, 2 mirrors, and 0 or any other value clamps; SweepGradient takes no
        // tile mode.
        Shader.TileMode tile = tileMode == 1 ? Shader.TileMode.REPEAT
                : tileMode == 2 ? Shader.TileMode.MIRROR : Shader.TileMode.CLAMP;
        switch (type) {
            case TYPE_RADIAL:
                // RadialGradient rejects a radius of 0 or less, so this reports the resource
                // instead.
                if (radius <= 0f) {
                    throw new XmlPullParserException("a radial <gradient> needs a gradientRadius above 0");
                }
                return new RadialGradient(centerX, centerY, radius, colors, offsets, tile);
            case TYPE_SWEEP:
                return new SweepGradient(centerX, centerY, colors, offsets);
            default:
                return new LinearGradient(startX, startY, endX, endY, colors, offsets, tile);
        }
    }

    /** The {@code <item>} children, each with an offset and a colour. */
    private static void readItems(Resources res, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme,
                                  List<Integer> colors, List<Float> offsets) throws IOException, XmlPullParserException {
        // Children sit one level below the element the parser is on.
        int innerDepth = parser.getDepth() + 1;
        int type;
        int depth;
        // Stops at the end of the document or at the first end tag shallower than the children,
        // which is the gradient's own end tag.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
            // Skips text, end tags, deeper descendants and children not named item.
            if (type != XmlPullParser.START_TAG || depth > innerDepth || !"item".equals(parser.getName())) {
                continue;
            }
            TypedArray item = obtain(res, theme, attrs, ITEM);
            // Both attributes are required; the array is recycled before throwing.
            if (!item.hasValue(0) || !item.hasValue(1)) {
                item.recycle();
                throw new XmlPullParserException(parser.getPositionDescription() + ": an <item> needs color and offset");
            }
            colors.add(item.getColor(0, Color.TRANSPARENT));
            offsets.add(item.getFloat(1, 0f));
            item.recycle();
        }
    }

    private static TypedArray obtain(Resources res, Resources.Theme theme, AttributeSet attrs, int[] wanted) {
        // Without a theme, theme attribute references stay unresolved, so obtainAttributes reads
        // only the raw attributes.
        return theme == null ? res.obtainAttributes(attrs, wanted) : theme.obtainStyledAttributes(attrs, wanted, 0, 0);
    }
}
