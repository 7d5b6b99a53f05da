/*
 * Wraps a ValueAnimator's start call in a Runnable so that AnimationDriver can post it to a
 * Handler.
 */
package com.norvodor.app.widget.fireworks;

import android.animation.ValueAnimator;

final class AnimatorStarter implements Runnable {
    private final ValueAnimator animator;

    private AnimatorStarter(ValueAnimator animator) {
        this.animator = animator;
    }

    static Runnable of(ValueAnimator animator) {
        return new AnimatorStarter(animator);
    }

    @Override public void run() {
        animator.start();
    }
}
