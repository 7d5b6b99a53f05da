/*
 * Draws a three-lane snail race and moves each runner through ten timed segments while a
 * ValueAnimator plays. start() stores each runner's segment times and the finishing order, then
 * starts the animator. On every frame, updateProgress turns the animator's play time into a step,
 * an x position and a sprite frame for each runner, and onDraw paints each lane from those fields.
 * updateLayoutMetrics runs from onLayout and sets trackLength, stepDistance and the finish and
 * flag positions, which start() and updateProgress read, so the view must be laid out before
 * start(). The sleep, run and flag bitmaps are recycled on detach and decoded again on attach.
 */
package com.norvodor.app.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.norvodor.app.R;

public class NMGameSnailPlayView extends View {
    /**
     * Number of segments per runner; a runner whose step equals this count has finished and is
     * drawn at finishX.
     */
    private final int maxSteps = 10;
    private NinePatchDrawable backgroundDrawable;
    private Bitmap sleepBitmapA;
    private Bitmap sleepBitmapB;
    private Bitmap sleepBitmapC;
    private Bitmap[] runFramesA;
    private Bitmap[] runFramesB;
    private Bitmap[] runFramesC;
    private Bitmap[] finishFramesA;
    private Bitmap[] finishFramesB;
    private Bitmap[] finishFramesC;
    private Bitmap goalPlayerA1;
    private Bitmap goalPlayerA2;
    private Bitmap goalPlayerA3;
    private Bitmap goalPlayerA4;
    private Bitmap goalPlayerB1;
    private Bitmap goalPlayerB2;
    private Bitmap goalPlayerB3;
    private Bitmap goalPlayerB4;
    private Bitmap goalPlayerC1;
    private Bitmap goalPlayerC2;
    private Bitmap goalPlayerC3;
    private Bitmap goalPlayerC4;
    private int[] segmentTimesA;
    private int[] segmentTimesB;
    private int[] segmentTimesC;
    private int viewWidth;
    private int paddingLeft;
    private int paddingRight;

    private Bitmap[] flagFrames;
    /**
     * Animator length in milliseconds; start() replaces it with the game time plus 2000.
     */
    private int duration = 30000;
    private Rect playerRect;
    private Rect flagRect;
    private int trackOffset;
    private int trackLength;
    /**
     * Pixels covered per segment, set to trackLength / maxSteps.
     */
    private float stepDistance;
    private int finishX;
    private int flagX;
    private ValueAnimator animator;
    private OnSnailGameListener listener;
    /**
     * Set while onDraw runs, so that updateProgress skips invalidate() during a draw.
     */
    private boolean drawing = false;
    private float playerAX, playerBX, playerCX;
    private int stepA, stepB, stepC;
    private float elapsedA, elapsedB, elapsedC;
    private int frameA = 0, frameB = 0, frameC = 0;
    private float fractionA = 0, fractionB = 0, fractionC = 0;
    /**
     * Finishing place of each runner, from 1 to 3, which is also its index into flagFrames; index
     * 0 is the flag shown before that runner finishes.
     */
    private int rankIndexA, rankIndexB, rankIndexC;
    /**
     * Index 0 or 1 into the runner's two finish frames; it switches every 300 ms after the runner
     * finishes.
     */
    private int finishIndexA = 0, finishIndexB = 0, finishIndexC = 0;

    private PlayState state = PlayState.SLEEP;
    private static final Interpolator linearInterpolator = new LinearInterpolator();

    private int laneSpacing;
    private Paint dividerPaint;
    private int dividerHeight;

    private enum PlayState {
        START,
        SLEEP,
        FINISH
    }

    public interface OnSnailGameListener {

        void onGameFinished();
    }

    public NMGameSnailPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadResources(context, attrs);
    }

    private void loadResources(Context context, AttributeSet attrs) {
        // The dimensions are read by attribute index within the Game_Snail styleable, and each one
        // defaults to 0 when it is absent.
        TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.Game_Snail);
        laneSpacing = styled.getDimensionPixelSize(1, 0);
        trackOffset = styled.getDimensionPixelSize(0, 0);
        dividerHeight = styled.getDimensionPixelSize(2, 0);
        backgroundDrawable = (NinePatchDrawable) ContextCompat.getDrawable(context, R.drawable.race_course);
        // The arrays are created before loadRunnerBitmaps because that method fills them in place.
        runFramesA = new Bitmap[3];
        runFramesB = new Bitmap[3];
        runFramesC = new Bitmap[3];
        flagFrames = new Bitmap[4];
        loadRunnerBitmaps();
        // The sleep and flag bitmaps must already be decoded here, because playerRect and flagRect
        // take their sizes from them.
        playerRect = new Rect(0, 0, sleepBitmapC.getWidth(), sleepBitmapC.getHeight());
        // These arrays stay empty until start() fills them with the winner's or the loser's goal
        // frames.
        finishFramesA = new Bitmap[2];
        finishFramesB = new Bitmap[2];
        finishFramesC = new Bitmap[2];
        // The goal bitmaps are decoded only once, here, and onDetachedFromWindow does not recycle
        // them, so reattaching does not reload them.
        goalPlayerA1 = BitmapFactory.decodeResource(getResources(), R.drawable.goal_player_a_01);
        goalPlayerA2 = BitmapFactory.decodeResource(getResources(), R.drawable.goal_player_a_02);
        goalPlayerA3 = BitmapFactory.decodeResource(getResources(), R.drawable.goal_player_a_03);
        goalPlayerA4 = BitmapFactory.decodeResource(getResources(), R.drawable.goal_player_a_04);
        goalPlayerB1 = BitmapFactory.decodeResource(getResources(), R.drawable.goal_player_b_01);
        goalPlayerB2 = BitmapFactory.decodeResource(getResources(), R.drawable.goal_player_b_02);
        goalPlayerB3 = BitmapFactory.decodeResource(getResources(), R.drawable.goal_player_b_03);
        goalPlayerB4 = BitmapFactory.decodeResource(getResources(), R.drawable.goal_player_b_04);
        goalPlayerC1 = BitmapFactory.decodeResource(getResources(), R.drawable.goal_player_c_01);
        goalPlayerC2 = BitmapFactory.decodeResource(getResources(), R.drawable.goal_player_c_02);
        goalPlayerC3 = BitmapFactory.decodeResource(getResources(), R.drawable.goal_player_c_03);
        goalPlayerC4 = BitmapFactory.decodeResource(getResources(), R.drawable.goal_player_c_04);

        flagRect = new Rect(0, 0, flagFrames[0].getWidth(), flagFrames[0].getHeight());
        dividerPaint = new Paint();
        dividerPaint.setStyle(Paint.Style.FILL);
        dividerPaint.setColor(Color.parseColor("#8b8922"));
        styled.recycle();
    }


    /**
     * Returns every runner to the left padding in the sleep pose; a cancelled animator does not
     * report the finished listener.
     */
    public void reset() {
        if (animator != null) {
            animator.cancel();
        }
        // reset() does not clear the frame indices; only the SLEEP state set below makes onDraw
        // switch to the sleep bitmaps.
        stepA = 0;
        stepB = 0;
        stepC = 0;
        elapsedA = 0;
        elapsedB = 0;
        elapsedC = 0;
        fractionA = 0;
        fractionB = 0;
        fractionC = 0;
        playerAX = paddingLeft;
        playerBX = paddingLeft;
        playerCX = paddingLeft;
        state = PlayState.SLEEP;
        invalidate();
    }

    /**
     * rank1 and rank2 give the runners that finished first and second, where 1 is A, 2 is B and
     * any other value is C. segmentTimes arrays must hold at least maxSteps entries, in
     * milliseconds.
     */
    public void start(int rank1, int rank2, int rank3, int[] segmentTimesA, int[] segmentTimesB, int[] segmentTimesC, int gameTime) {
        this.segmentTimesA = segmentTimesA;
        this.segmentTimesB = segmentTimesB;
        this.segmentTimesC = segmentTimesC;
        // computeDuration in NMGameSnailView already adds 1000 ms to the slowest total, so the
        // animator runs 3000 ms past the slowest runner.
        this.duration = gameTime + 2000;
        // The first-place runner gets goal frames 1 and 2, and the others get frames 3 and 4. For
        // example, rank1 = 2 and rank2 = 3 give rankIndexB = 1, rankIndexC = 2 and rankIndexA = 3.
        if (rank1 == 1) {
            rankIndexA = 1;
            finishFramesA[0] = goalPlayerA1;
            finishFramesA[1] = goalPlayerA2;
            finishFramesB[0] = goalPlayerB3;
            finishFramesB[1] = goalPlayerB4;
            finishFramesC[0] = goalPlayerC3;
            finishFramesC[1] = goalPlayerC4;
            if (rank2 == 2) {
                rankIndexB = 2;
                rankIndexC = 3;
            } else {
                rankIndexC = 2;
                rankIndexB = 3;
            }
        } else if (rank1 == 2) {
            rankIndexB = 1;
            finishFramesA[0] = goalPlayerA3;
            finishFramesA[1] = goalPlayerA4;
            finishFramesB[0] = goalPlayerB1;
            finishFramesB[1] = goalPlayerB2;
            finishFramesC[0] = goalPlayerC3;
            finishFramesC[1] = goalPlayerC4;
            if (rank2 == 1) {
                rankIndexA = 2;
                rankIndexC = 3;
            } else {
                rankIndexC = 2;
                rankIndexA = 3;
            }
        } else {
            rankIndexC = 1;
            finishFramesA[0] = goalPlayerA3;
            finishFramesA[1] = goalPlayerA4;
            finishFramesB[0] = goalPlayerB3;
            finishFramesB[1] = goalPlayerB4;
            finishFramesC[0] = goalPlayerC1;
            finishFramesC[1] = goalPlayerC2;
            if (rank2 == 1) {
                rankIndexA = 2;
                rankIndexB = 3;
            } else {
                rankIndexB = 2;
                rankIndexA = 3;
            }
        }

        frameA = 0;
        frameB = 0;
        frameC = 0;
        stepA = 0;
        stepB = 0;
        stepC = 0;
        elapsedA = 0;
        elapsedB = 0;
        elapsedC = 0;
        fractionA = 0;
        fractionB = 0;
        fractionC = 0;
        playerAX = paddingLeft;
        playerBX = paddingLeft;
        playerCX = paddingLeft;
        // Cancelling first marks the listener's run as cancelled, so the interrupted run does not
        // report onGameFinished.
        if (animator != null) {
            animator.cancel();
        }
        // The animator and its listeners are created only once; later calls just replace the value
        // range and the duration.
        if (animator == null) {
            animator = ValueAnimator.ofInt(0, trackLength);
            animator.setInterpolator(linearInterpolator);
            animator.addUpdateListener(animation -> {
                int current = (int) animation.getAnimatedValue();
                // Positions come from the elapsed play time and not from the animated value, so
                // each runner's speed follows its segment times.
                int times = (int) animation.getCurrentPlayTime();
                updateProgress(current, times);
            });
            animator.addListener(new Animator.AnimatorListener() {
                private boolean cancelled;

                @Override
                public void onAnimationStart(Animator animation) {
                    // The flag is cleared on every start, so a cancel from an earlier run does not
                    // block the next finish callback.
                    cancelled = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled && listener != null) {
                        listener.onGameFinished();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            animator.setIntValues(0, trackLength);
        }
        animator.setDuration(duration);
        animator.start();
        state = PlayState.START;
        invalidate();
    }

    /**
     * For each runner, this advances at most one segment per callback, once the sum of the
     * finished segments plus the current segment reaches the play time. The x position is the
     * number of finished steps times stepDistance, plus the fraction of the current segment. For
     * example, with segment times of 1000 ms, stepDistance 50, paddingLeft 20 and a play time of
     * 1500 ms, elapsed becomes 1000 and the step becomes 1, the fraction is 500/1000*50 = 25, and
     * x = 50 + 25 + 20 = 95.
     */
    private void updateProgress(int current, int times) {
        if (stepA < maxSteps) {
            float segmentTime = segmentTimesA[stepA];
            if (elapsedA + segmentTime <= times) {
                elapsedA += segmentTime;
                ++stepA;
                // On the callback that completes the last segment, there is no next entry, so the
                // divisor stays the last segment's time.
                if (stepA < maxSteps) {
                    segmentTime = segmentTimesA[stepA];
                }
                fractionA = 0;
            }
            fractionA = ((times - elapsedA) / segmentTime) * stepDistance;
            playerAX = stepDistance * stepA + fractionA + paddingLeft;
            // The run frame cycles through 0, 1 and 2 as x changes by 16 pixels. With viewWidth
            // 400 and x 95, 305/16 = 19.06, and 19.06 % 3 gives frame 1.
            frameA = (int) ((viewWidth - playerAX) / 16.0F % 3.0F);
            if (frameA < 0) {
                frameA = 0;
            }
        } else {
            // (times / 300) % 2 switches between the two finish frames every 300 ms.
            finishIndexA = (times / 300) % 2;
        }

        if (stepB < maxSteps) {
            float segmentTime = segmentTimesB[stepB];
            if (elapsedB + segmentTime <= times) {
                elapsedB += segmentTime;
                ++stepB;
                if (stepB < maxSteps) {
                    segmentTime = segmentTimesB[stepB];
                }
                fractionB = 0;
            }
            fractionB = ((times - elapsedB) / segmentTime) * stepDistance;
            playerBX = stepDistance * stepB + fractionB + paddingLeft;
            frameB = (int) ((viewWidth - playerBX) / 16.0F % 3.0F);
            if (frameB < 0) {
                frameB = 0;
            }
        } else {
            finishIndexB = (times / 300) % 2;
        }

        if (stepC < maxSteps) {
            float segmentTime = segmentTimesC[stepC];
            if (elapsedC + segmentTime <= times) {
                elapsedC += segmentTime;
                ++stepC;
                if (stepC < maxSteps) {
                    segmentTime = segmentTimesC[stepC];
                }
                fractionA = 0;
            }
            fractionC = ((times - elapsedC) / segmentTime) * stepDistance;
            playerCX = stepDistance * stepC + fractionC + paddingLeft;
            frameC = (int) ((viewWidth - playerCX) / 16.0F % 3.0F);
            if (frameC < 0) {
                frameC = 0;
            }
        } else {
            finishIndexC = (times / 300) % 2;
        }
        // FINISH is set only when all three runners have finished; onDraw treats FINISH and START
        // alike and only checks for SLEEP.
        if (stepA == maxSteps && stepB == maxSteps && stepC == maxSteps) {
            state = PlayState.FINISH;
        }
        if (!drawing) {
            invalidate();
        }
    }

    public void setOnSnailGameListener(OnSnailGameListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawing = true;
        runFramesA[frameA].getHeight();
        // The lanes are stacked with a step of backgroundHeight + laneSpacing. With a height of
        // 100 and a spacing of 10, the lanes start at 0, 110 and 220, and the dividers below the
        // first two lanes start at 100 and 210.
        int backgroundHeight = backgroundDrawable.getIntrinsicHeight();
        backgroundDrawable.setBounds(0, 0, viewWidth, backgroundHeight);
        backgroundDrawable.draw(canvas);

        // After a runner finishes, its lane's flag shows that runner's place frame (1 to 3);
        // before that it shows frame 0.
        if (stepA == maxSteps) {
            canvas.drawBitmap(flagFrames[rankIndexA], flagX, 0, null);
        } else {
            canvas.drawBitmap(flagFrames[0], flagX, 0, null);
        }

        if (state == PlayState.SLEEP) {
            canvas.drawBitmap(sleepBitmapA, playerAX, 0, null);
        } else {
            if (stepA == maxSteps) {
                // A finished runner is drawn at the fixed finishX instead of its last computed x.
                canvas.drawBitmap(finishFramesA[finishIndexA], finishX, 0, null);
            } else {
                canvas.drawBitmap(runFramesA[frameA], playerAX, 0, null);
            }
        }

        float dividerTop = backgroundHeight;
        float dividerRight = viewWidth;
        float dividerBottom = dividerTop + dividerHeight;
        canvas.drawRect(0, dividerTop, dividerRight, dividerBottom, dividerPaint);

        int offset = backgroundHeight + laneSpacing;
        backgroundDrawable.setBounds(0, offset, viewWidth, offset + backgroundHeight);
        backgroundDrawable.draw(canvas);

        if (stepB == maxSteps) {
            canvas.drawBitmap(flagFrames[rankIndexB], flagX, offset, null);
        } else {
            canvas.drawBitmap(flagFrames[0], flagX, offset, null);
        }

        if (state == PlayState.SLEEP) {
            canvas.drawBitmap(sleepBitmapB, playerBX, offset, null);
        } else {
            if (stepB == maxSteps) {
                canvas.drawBitmap(finishFramesB[finishIndexB], finishX, offset, null);
            } else {
                canvas.drawBitmap(runFramesB[frameB], playerBX, offset, null);
            }
        }
        dividerTop = offset + backgroundHeight;
        dividerRight = viewWidth;
        dividerBottom = dividerTop + dividerHeight;
        canvas.drawRect(0, dividerTop, dividerRight, dividerBottom, dividerPaint);

        offset = offset + backgroundHeight + laneSpacing;
        backgroundDrawable.setBounds(0, offset, viewWidth, offset + backgroundHeight);
        backgroundDrawable.draw(canvas);

        if (stepC == maxSteps) {
            canvas.drawBitmap(flagFrames[rankIndexC], flagX, offset, null);
        } else {
            canvas.drawBitmap(flagFrames[0], flagX, offset, null);
        }

        if (state == PlayState.SLEEP) {
            canvas.drawBitmap(sleepBitmapC, playerCX, offset, null);
        } else {
            if (stepC == maxSteps) {
                canvas.drawBitmap(finishFramesC[finishIndexC], finishX, offset, null);
            } else {
                canvas.drawBitmap(runFramesC[frameC], playerCX, offset, null);
            }
        }

        super.onDraw(canvas);
        drawing = false;
    }

    private void updateLayoutMetrics() {
        int width = getWidth();
        // The metrics are recomputed only on the first layout or when the width changes, and each
        // recompute also moves the runners back to the left padding.
        if (viewWidth == 0 || width != viewWidth) {
            viewWidth = width;
            int height = backgroundDrawable.getIntrinsicHeight();
            backgroundDrawable.setBounds(0, 0, width, height);


            paddingLeft = getPaddingLeft();
            paddingRight = getPaddingRight();
            flagX = width - paddingRight - flagFrames[0].getWidth();

            playerAX = paddingLeft;
            playerBX = paddingLeft;
            playerCX = paddingLeft;

            // Example: width 400, padding 20 on each side, a sleep bitmap 60 wide, a flag 40 wide
            // and trackOffset 10 give 400 - 20 - 20 - 60 - 40 + 10 = 270, so stepDistance is 27.
            trackLength = width - paddingLeft - paddingRight - sleepBitmapA.getWidth() - flagFrames[0].getWidth() + trackOffset;
            int playerOffset = sleepBitmapA.getWidth() - goalPlayerA1.getWidth() - trackOffset;
            // This works out to width - paddingRight - goal bitmap width - trackOffset. With the
            // numbers above and a goal bitmap 70 wide, it gives 300.
            finishX = viewWidth - paddingRight - sleepBitmapA.getWidth() + playerOffset;
            stepDistance = trackLength / maxSteps;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateLayoutMetrics();
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // sleepBitmapA is the only bitmap checked; it is taken as a sign that the whole recycled
        // set must be decoded again.
        if (sleepBitmapA.isRecycled()) {
            loadRunnerBitmaps();
        }
    }

    /** Decodes the sleep, run and flag bitmaps, the ones onDetachedFromWindow recycles. */
    private void loadRunnerBitmaps() {
        sleepBitmapA = BitmapFactory.decodeResource(getResources(), R.drawable.race_player_a_s);
        sleepBitmapB = BitmapFactory.decodeResource(getResources(), R.drawable.race_player_b_s);
        sleepBitmapC = BitmapFactory.decodeResource(getResources(), R.drawable.race_player_c_s);
        runFramesA[0] = BitmapFactory.decodeResource(getResources(), R.drawable.race_player_a_01);
        runFramesA[1] = BitmapFactory.decodeResource(getResources(), R.drawable.race_player_a_02);
        runFramesA[2] = BitmapFactory.decodeResource(getResources(), R.drawable.race_player_a_03);
        runFramesB[0] = BitmapFactory.decodeResource(getResources(), R.drawable.race_player_b_01);
        runFramesB[1] = BitmapFactory.decodeResource(getResources(), R.drawable.race_player_b_02);
        runFramesB[2] = BitmapFactory.decodeResource(getResources(), R.drawable.race_player_b_03);
        runFramesC[0] = BitmapFactory.decodeResource(getResources(), R.drawable.race_player_c_01);
        runFramesC[1] = BitmapFactory.decodeResource(getResources(), R.drawable.race_player_c_02);
        runFramesC[2] = BitmapFactory.decodeResource(getResources(), R.drawable.race_player_c_03);
        flagFrames[0] = BitmapFactory.decodeResource(getResources(), R.drawable.goal_plag_0);
        flagFrames[1] = BitmapFactory.decodeResource(getResources(), R.drawable.goal_plag_1);
        flagFrames[2] = BitmapFactory.decodeResource(getResources(), R.drawable.goal_plag_2);
        flagFrames[3] = BitmapFactory.decodeResource(getResources(), R.drawable.goal_plag_3);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator is cancelled before the bitmaps are recycled, so no later update tries to
        // draw them.
        if (animator != null) {
            animator.cancel();
        }
        // Each group is recycled in its own try block, so a failure in one group does not stop the
        // groups after it from being recycled.
        try {
            sleepBitmapA.recycle();
        } catch (Exception e) {
        }
        try {
            sleepBitmapB.recycle();
        } catch (Exception e) {
        }
        try {
            sleepBitmapC.recycle();
        } catch (Exception e) {
        }
        try {
            for (Bitmap b : runFramesA) {
                b.recycle();
            }
        } catch (Exception e) {
        }
        try {
            for (Bitmap b : runFramesB) {
                b.recycle();
            }
        } catch (Exception e) {
        }
        try {
            for (Bitmap b : runFramesC) {
                b.recycle();
            }
        } catch (Exception e) {
        }
        try {
            for (Bitmap b : flagFrames) {
                b.recycle();
            }
        } catch (Exception e) {
        }
    }
}
