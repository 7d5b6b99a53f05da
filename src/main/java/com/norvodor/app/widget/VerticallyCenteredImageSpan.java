/*
 * Image span that reserves line height around its drawable and draws it centred vertically in the
 * line rather than sitting on the text baseline.
 */
package com.norvodor.app.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class VerticallyCenteredImageSpan extends ImageSpan {

    public VerticallyCenteredImageSpan(final Drawable d) {
        super(d);
    }

    @Override
    public int getSize(final Paint paint, final CharSequence text,
                       final int start, final int end,
                       final Paint.FontMetricsInt fontMetricsInt) {
        final Drawable d = getDrawable();
        final Rect rect = d.getBounds();
        // Metrics are adjusted only when the layout asks for them; either way, the width returned
        // is the drawable's right bound.
        if (fontMetricsInt != null) {
            final Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            final int fontHeight = fmPaint.bottom - fmPaint.top;
            final int drHeight = rect.bottom - rect.top;

            final int top = drHeight / 2 - fontHeight / 4;
            final int bottom = drHeight / 2 + fontHeight / 4;

            // With a 40 px drawable and a 20 px font, top is 15 and bottom is 25, so ascent and
            // top become -25 and descent and bottom become 15, reserving the full 40 px around the
            // baseline.
            fontMetricsInt.ascent = -bottom;
            fontMetricsInt.top = -bottom;
            fontMetricsInt.bottom = top;
            fontMetricsInt.descent = top;
        }
        return rect.right;
    }

    @Override
    public void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x,
                     final int top, final int y, final int bottom, final Paint paint) {
        final Drawable b = getDrawable();
        canvas.save();
        // Center the drawable vertically within the line.
        final int transY = bottom - top - b.getBounds().bottom;
        final int moreTransY = transY / 2;
        // With line top 0, line bottom 60 and a drawable whose bounds end at 40, transY is 20, so
        // the drawable is drawn 10 px below the line top.
        canvas.translate(x, top + moreTransY);
        b.draw(canvas);
        canvas.restore();
    }
}
