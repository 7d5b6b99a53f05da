/*
 * Drawable that paints a filled circle with a white, centred "N" near the top-right of whatever
 * bounds it is given, for use as an icon badge. setCounts decides whether anything is drawn and
 * requests a redraw. draw reads the current bounds on every call, so the badge scales with the
 * icon it sits on.
 */
package com.norvodor.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.norvodor.app.R;
import com.norvodor.app.util.UiUtil;

public class BadgeDrawable extends Drawable {

    @NonNull
    private final Context context;

    @NonNull private final Paint circlePaint;
    @NonNull private final Paint textPaint;
    @NonNull private final Rect textBounds = new Rect();

    /**
     * False until setCounts sees a positive total; draw paints nothing while it is false.
     */
    private boolean visible;

    public BadgeDrawable(@NonNull final Context context) {
        this.context = context;
        final Resources res = context.getResources();

        final float textSize = res.getDimension(R.dimen.badge_text_size);

        circlePaint = new Paint();
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Align.CENTER);
    }

    @Override
    public void draw(@NonNull final Canvas canvas) {
        if (!visible) {
            return;
        }

        final Rect bounds = getBounds();
        final float width = bounds.right - bounds.left;
        final float height = bounds.bottom - bounds.top;

        // Position the badge in the top-right quadrant of the icon.
        final float centerX = width - Math.max(width, height) / 2f / 2f - 1f + 5f;
        final float centerY = Math.max(width, height) / 2f / 2f - 5f;

        // Draw badge circle.
        circlePaint.setColor(ContextCompat.getColor(context, R.color.badge_bg_color));
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        // The radius is a quarter of the larger side plus 5 dp in pixels, truncated to int; with
        // 100×100 bounds the centre lands at (100-25-1+5, 25-5) = (79, 20) and the radius is 25
        // plus that padding.
        canvas.drawCircle(centerX, centerY, (int) (Math.max(width, height) / 2f / 2f + UiUtil.dpToPixels(context, 5)), circlePaint);

        final String text = "N";
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // drawText places text on its baseline, so shifting down by half the measured glyph height
        // centres the letter vertically on the circle.
        canvas.drawText(text, centerX, centerY + (textBounds.bottom - textBounds.top) / 2f, textPaint);
    }

    public void setCounts(final int count1, final int count2) {
        // Only the sum matters: (0, 0) hides the badge, while (2, 0) or (0, 3) shows it;
        // invalidateSelf makes the host view redraw.
        visible = (count1 + count2) > 0;
        invalidateSelf();
    }

    @Override
    public void setAlpha(final int alpha) {
        // do nothing
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        // do nothing
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
