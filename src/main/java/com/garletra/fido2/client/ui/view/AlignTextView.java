/*
 * Draws text that wraps to two or more lines and is wider than the view on its own, as one line
 * filled to the measured width and a second line cut to fit with "..." appended. onDraw picks
 * between this and the normal TextView drawing and works out the gap between the two baselines.
 * measureText draws the lines. getOneLine finds the prefix that fits the first line, and
 * getTwoLine shortens the rest.
 */
package com.garletra.fido2.client.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Draws at most two lines itself; a second line that does not fit is cut and ends with "...". Text
 * that lays out as one line, or whose lines all fit the width, is drawn by TextView as usual.
 */
public class AlignTextView extends TextView {

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Grows a prefix one character at a time until its width reaches maxWidth. For example, with
     * ten-pixel characters and maxWidth 100, the check passes at i=10 with width 100. The
     * overshoot is 0, which is below the last character's 10, so the first 9 characters are
     * returned.
     */
    public CharSequence getOneLine(int maxWidth, CharSequence text, TextPaint paint) {
        float textWidth;
        int len = text.length();

        CharSequence subStr = null;
        for (int i = 0; i < len; i++) {
            subStr = text.subSequence(0, i);
            textWidth = StaticLayout.getDesiredWidth(subStr, paint);

            if (textWidth >= maxWidth) {
                float minusWidth = StaticLayout.getDesiredWidth(text.subSequence(i - 1, i), paint);
                float remainWidth = textWidth - maxWidth;
                if (remainWidth < minusWidth) {
                    return text.subSequence(0, i - 1);
                }
                break;
            }
        }
        // Reached after a break, or when no prefix reached maxWidth; in that case this holds the
        // text without its last character.
        return subStr;
    }

    /**
     * Returns the text unchanged when it fits; otherwise it returns a String prefix with "..."
     * appended. For example, with ten-pixel characters, a 30-pixel "..." and maxWidth 100, the
     * check first fails at i=8 (80+30), so 7 characters plus "..." are returned.
     */
    public CharSequence getTwoLine(int maxWidth, CharSequence text, TextPaint paint) {
        int textlen = text.length();
        float width;
        float dot = StaticLayout.getDesiredWidth("...", paint);
        for (int i = 0; i < textlen; i++) {
            width = StaticLayout.getDesiredWidth(text.subSequence(0, i), paint);
            if (width + dot > maxWidth) {
                return text.subSequence(0, i - 1) + "...";
            }
        }

        return text;
    }

    public void measureText(int maxWidth, CharSequence text, int lineY, Canvas canvas) {
        TextPaint paint = getPaint();

        // The shared paint is given the current text color and drawable state, because this path
        // bypasses TextView's own drawing.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        float textWidth = StaticLayout.getDesiredWidth(text, paint);
        int len = text.length();
        float textHeight = paint.getTextSize();
        if (textWidth < maxWidth) {
            // The baseline is placed at the text size below the top, not from the font ascent.
            canvas.drawText(text, 0, len, 0, textHeight, paint);
        } else {
            CharSequence two = getOneLine(maxWidth, text, paint);
            int one = two.length();
            canvas.drawText(two, 0, one, 0,
                    textHeight, paint);
            // A second line is drawn only if getOneLine left characters over, at one line step
            // (lineY) below the first.
            if (one < len) {
                two = text.subSequence(one, len);
                CharSequence complete = getTwoLine(maxWidth, two, paint);
                canvas.drawText(complete, 0, complete.length(), 0,
                        textHeight + lineY, paint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = this.getLayout();
        if (layout == null) {
            return;
        }
        int count = layout.getLineCount();
        // Falls back to TextView when there is a single line, or when the whole text is narrower
        // than the view.
        if (count < 2 || StaticLayout.getDesiredWidth(getText(), getPaint()) < getMeasuredWidth()) {
            super.onDraw(canvas);
            return;
        }

        Paint.FontMetrics fm = this.getPaint().getFontMetrics();
        int lineheight = (int) Math.ceil(fm.descent - fm.ascent);
        // Line step is the ceiling of descent minus ascent, scaled by the layout's spacing
        // multiplier plus its extra spacing. For example, a height of 20 with multiplier 1.2 and
        // add 0 gives 24.
        int lineY = (int) (lineheight * layout.getSpacingMultiplier() + layout.getSpacingAdd());

        int textMaxWidth = getMeasuredWidth();
        CharSequence text = getText();

        measureText(textMaxWidth, text, lineY, canvas);
    }
}
