/*
 * Drives the wheel from one float, offset, which every animation writes through setOffset and
 * onDraw reads. startRolling loops a linear animator that turns the wheel once every 800 ms.
 * rollTo cancels that spin and then either jumps straight to a position or runs a decelerating
 * animator that ends on it; only then is the listener called. stopAnimation strips listeners
 * before cancelling, and it also runs when the view is detached.
 */
package com.norvodor.app.widget.wheelpicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.norvodor.app.R;

/**
 * Random-box wheel: ten prize images (positions A..J) on a vertical wheel. startRolling() spins it
 * until rollTo() stops it on a position, which is then reported to the OnItemSelectedListener.
 */
public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Drawable data, int position);
    }

    /**
     * Letter i names the drawable at index i of ITEM_RES_IDS.
     */
    private static final String ALPHA_INDEXES = "ABCDEFGHIJ";
    private static final int[] ITEM_RES_IDS = {
            R.drawable.item_random_a, R.drawable.item_random_b, R.drawable.item_random_c,
            R.drawable.item_random_d, R.drawable.item_random_e, R.drawable.item_random_f,
            R.drawable.item_random_g, R.drawable.item_random_h, R.drawable.item_random_i,
            R.drawable.item_random_j
    };
    private static final int VISIBLE_ITEMS = 3;

    private final Drawable[] items = new Drawable[ITEM_RES_IDS.length];
    // Wheel position in items; the fractional part is the scroll between two positions.
    private float offset = 0f;
    private ValueAnimator animator;
    private OnItemSelectedListener onItemSelectedListener;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        for (int i = 0; i < items.length; i++) {
            items[i] = ContextCompat.getDrawable(context, ITEM_RES_IDS[i]);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    /** "A" is position 0 and "J" position 9; an unknown index maps to position 0. */
    public int getPositionOfAlphaIndex(String alphaIndex) {
        // The index is upper-cased first, so lowercase letters match too.
        return Math.max(0, ALPHA_INDEXES.indexOf(alphaIndex.toUpperCase()));
    }

    /** Spins the wheel until rollTo is called. */
    public void startRolling() {
        stopAnimation();
        // The spin continues from wherever the wheel stands, so it does not jump when restarted.
        final float start = offset;
        // Each cycle adds 0 to 10 to start, and setOffset wraps the sum, so the wheel turns once
        // per cycle.
        animator = ValueAnimator.ofFloat(0f, items.length);
        animator.setDuration(800);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset(start + (float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /** Stops the wheel on position (after one more turn when animated) and reports it. */
    public void rollTo(final int position, boolean animate) {
        stopAnimation();
        if (!animate) {
            setOffset(position);
            notifySelected(position);
            return;
        }
        // Forward distance to position, wrapped into 0..10, plus one full turn. For example,
        // offset 7.5 and position 2 give (-5.5 % 10 + 10) % 10 = 4.5, plus 10, so 14.5.
        float distance = ((position - offset) % items.length + items.length) % items.length + items.length;
        animator = ValueAnimator.ofFloat(offset, offset + distance);
        animator.setDuration(1500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the final calls, so a startRolling or rollTo made by the listener
                // starts fresh. setOffset then lands exactly on the whole position.
                animator = null;
                setOffset(position);
                notifySelected(position);
            }
        });
        animator.start();
    }

    private void notifySelected(int position) {
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(this, items[position], position);
        }
    }

    private void stopAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            // Listeners are removed before cancel, since cancel fires onAnimationEnd, which would
            // otherwise report a selection for an interrupted roll.
            animator = null;
            running.removeAllListeners();
            running.removeAllUpdateListeners();
            running.cancel();
        }
    }

    private void setOffset(float value) {
        // Wraps into one turn of ten items; for example, 22.0 becomes 2.0.
        offset = value % items.length;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = (float) getHeight() / VISIBLE_ITEMS;
        // Each image is 80% of a row's height, capped at the view width and centred horizontally.
        int size = (int) Math.min(itemHeight * 0.8f, getWidth());
        int left = (getWidth() - size) / 2;
        float centerY = getHeight() / 2f;
        int first = (int) Math.floor(offset);
        float fraction = offset - first;
        // k runs from -2 to 2: the three visible rows plus one beyond each edge, so images slide
        // in rather than appear suddenly.
        for (int k = -VISIBLE_ITEMS / 2 - 1; k <= VISIBLE_ITEMS / 2 + 1; k++) {
            // The double modulo keeps negative indexes in range; for example, first 0 and k -2
            // give item 8.
            Drawable drawable = items[((first + k) % items.length + items.length) % items.length];
            // Row k sits k - fraction rows from the centre. For example, offset 3.25 draws item 3
            // a quarter row above centre and item 4 three quarters of a row below it.
            int top = (int) (centerY + (k - fraction) * itemHeight - size / 2f);
            drawable.setBounds(left, top, left + size, top + size);
            drawable.draw(canvas);
        }
    }
}
