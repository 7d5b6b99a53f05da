package com.norvodor.app.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Countdown shown over the ladder, dari and snail boards during the last seconds of a round. The
 * games start it once the round has 5 seconds or less left; it shows 5, 4, 3, 2, 1 a second apart
 * and hides itself when it reaches zero.
 */
public class NMCountDownView extends TextView {
    private static final int COUNT_SECONDS = 5;

    private CountDownTimer timer;

    public NMCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /**
     * Starts the count from the top; a count already running is restarted.
     */
    public void start() {
        // The old timer is cancelled first; otherwise its ticks and onFinish would keep changing
        // the text and hide the view mid-count.
        stop();
        setText(String.valueOf(COUNT_SECONDS));
        setVisibility(VISIBLE);
        // Ticks every second over 5000 ms. Rounding up maps 4990 ms left to 5 and 3990 ms to 4;
        // onFinish hides the view, so 0 is not shown.
        timer = new CountDownTimer(COUNT_SECONDS * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounded up, so the first tick still shows the full count.
                setText(String.valueOf((millisUntilFinished + 999L) / 1000L));
            }

            @Override
            public void onFinish() {
                setVisibility(GONE);
                timer = null;
            }
        };
        timer.start();
    }

    /**
     * Cancels a running count and hides the view.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        setVisibility(GONE);
    }

    /**
     * Stops the count and clears the shown number, ready for the next round.
     */
    public void reset() {
        stop();
        setText("");
    }
}
