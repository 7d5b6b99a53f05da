/*
 * Drives a frame ticker: a ValueAnimator that emits ints 0 to 60 linearly over each second,
 * repeating until stopped, with the caller's listeners attached. start posts the animator start to
 * the main looper. stop drops any still-queued start before cancelling the animator.
 */
package com.norvodor.app.widget.fireworks;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.LinearInterpolator;

public class AnimationDriver {

    private final ValueAnimator animator;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AnimationDriver(ValueAnimator.AnimatorUpdateListener listener, Animator.AnimatorListener animatorListener) {
        final LinearInterpolator linearInterpolator = new LinearInterpolator();
        animator = new ValueAnimator();
        animator.setInterpolator(linearInterpolator);
        animator.setDuration(1000);
        animator.setIntValues(0, 60);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addListener(animatorListener);
        animator.addUpdateListener(listener);
    }

    public void start() {
        final Runnable starter = AnimatorStarter.of(animator);
        handler.post(starter);
    }

    public void stop() {
        // Removing the queued starter first keeps a start posted before stop from running after
        // it.
        handler.removeCallbacksAndMessages(null);
        animator.cancel();
    }

}
