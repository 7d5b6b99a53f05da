/*
 * One spark sprite. reset picks a random offset and a per-frame duration. draw picks a frame from
 * the elapsed time and draws it at a third of centerY until the frames run out.
 */
package com.norvodor.app.widget.fireworks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Random;

class Spark {

    private float progress = 0f;
    private int offsetX;
    private int offsetY;
    private float duration;
    private boolean mirrored;

    public Spark(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void reset(Random rgen, int bitmapSize, float d) {
        progress = 0;
        // Offsets lie in [0, bitmapSize/4), so bitmapSize must be at least 4 for nextInt. Each
        // reset flips mirrored, so successive resets alternate between positive and negative
        // offsets.
        offsetX = rgen.nextInt(bitmapSize / 4);
        offsetY = rgen.nextInt(bitmapSize / 4);
        duration = d;
        if (mirrored) {
            offsetX = -offsetX;
            offsetY = -offsetY;
        }
        mirrored = !mirrored;
    }

    public boolean draw(Canvas canvas, Bitmap[] sparkBitmaps, long now, long startTime,
                        int centerX, int bitmapCenterX, int centerY, int bitmapCenterY, int bitmapWidth,
                        int bitmapHeight) {
        // Elapsed time divided by duration is the frame index. Duration 50 with 120 ms elapsed
        // gives 2.4, which draws frame 2. With 5 frames, 250 ms elapsed gives 5.0, and draw
        // returns false.
        progress = (now - startTime) / duration;
        if (progress < 0)
            progress = 0;
        if (progress >= sparkBitmaps.length)
            return false;

        final int left = centerX - bitmapCenterX + offsetX;
        final int y = (centerY / 3);
        final int top = y - bitmapCenterY + offsetY;
        final int right = left + bitmapWidth;
        final int bottom = top + bitmapHeight;
        final Rect rect = new Rect(left, top, right, bottom);
        final Bitmap bitmap = sparkBitmaps[((int) progress)];
        canvas.drawBitmap(bitmap, null, rect, null);
        return true;
    }

}
