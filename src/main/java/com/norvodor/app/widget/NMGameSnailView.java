/*
 * Combines the race view with a round-number panel, a result panel holding rank images, and a
 * countdown text. showResults parses the ranks, keeps ten segment times per runner, slides the
 * number panel out and starts the race. When the race ends, the play view's listener opens the
 * result panel with a slide-in. A completed slide-in reports onResultShown and starts a timer that
 * reports onAutoHide after 2000 ms. showRound closes the result panel and opens the number panel
 * again; the PanelState fields choose which way each shared slide animator moves.
 */
package com.norvodor.app.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvodor.app.R;

public class NMGameSnailView extends RelativeLayout  {
    /**
     * Slide-in time for the result panel in milliseconds; the auto-hide timer also runs this long
     * plus 1000 ms.
     */
    static final int slideDuration = 1000;
    /**
     * Slide time for the number panel in milliseconds.
     */
    static final int fadeDuration = 500;
    enum PanelState {
        OPEN, CLOSED
    }

    private OnNMGameSnailViewListener listener;
    /**
     * Status text built by setCountdownTimer and returned by getGameStatusText; it can also be
     * replaced directly with setGameStatusText.
     */
    private String statusText = "";
    private ValueAnimator slideInAnimator;
    private ValueAnimator slideOutAnimator;

    private PanelState noPanelState;
    private PanelState resultState;
    private CountDownTimer autoHideTimer;
    private final String defaultText;

    static final Interpolator overshootInterpolator = new OvershootInterpolator();
    static final Interpolator linearInterpolator = new LinearInterpolator();
    private NMGameSnailPlayView playView;
    private RelativeLayout noLayout;
    private RelativeLayout resultLayout;
    private ImageView rank1Image;
    private ImageView rank2Image;
    private ImageView rank3Image;
    private TextView noText;
    private TextView dateMinuteText;
    private TextView dateSecondText;
    private TextView dateMinuteLabel;
    private TextView dateSecondLabel;
    public NMGameSnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.item_game_snail_view, this);
        bindViews();
        bindListeners();
        defaultText = context.getString(R.string.game_snail_overtime);
    }

    private void bindViews() {
        noPanelState = PanelState.OPEN;
        resultState = PanelState.CLOSED;
        playView = (NMGameSnailPlayView) findViewById(R.id.game_view);
        resultLayout = (RelativeLayout) findViewById(R.id.game_snail_result_layout);
        resultLayout.setVisibility(INVISIBLE);
        noLayout = (RelativeLayout) findViewById(R.id.game_snail_no_layout);
        rank1Image = (ImageView) findViewById(R.id.game_snail_rank1);
        rank2Image = (ImageView) findViewById(R.id.game_snail_rank2);
        rank3Image = (ImageView) findViewById(R.id.game_snail_rank3);
        noText = (TextView) findViewById(R.id.game_snail_no);
        dateMinuteText = (TextView) findViewById(R.id.game_snail_date_mm);
        dateSecondText = (TextView) findViewById(R.id.game_snail_date_ss);
        dateSecondLabel = (TextView) findViewById(R.id.game_snail_date_ss_label);
        dateMinuteLabel = (TextView) findViewById(R.id.game_snail_date_mm_label);
        // The timer lasts 2000 ms in total and ticks every 1000 ms; only onFinish does any work.
        autoHideTimer = new CountDownTimer(slideDuration + 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onAutoHide();
                }
            }
        };
    }

    private void bindListeners() {
        playView.setOnSnailGameListener(() -> {
            // resultState is set to OPEN before the slide, because the slide animator's update
            // listener reads it to choose the direction.
            resultState = PanelState.OPEN;
            slideResult();
        });
    }

    /**
     * One animator serves both directions and runs from -height to 0. When OPEN, y follows the
     * value. When CLOSED, y = -(value + height), so with a height of 200 the panel moves from 0 to
     * -200. The height is read only when the animator is first created.
     */
    private void slideResult(){
        if (slideInAnimator != null) {
            slideInAnimator.cancel();
        } else {
            slideInAnimator = ValueAnimator.ofInt(-resultLayout.getHeight(), 0);
            slideInAnimator.setDuration(slideDuration);
            slideInAnimator.setInterpolator(linearInterpolator);
            slideInAnimator.addListener(new Animator.AnimatorListener() {
                private boolean cancelled;

                @Override
                public void onAnimationStart(Animator animation) {
                    cancelled = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only a completed slide-in starts the auto-hide timer and calls onResultShown.
                    if (!cancelled && resultState == PanelState.OPEN) {
                        onResultSlideIn();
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
            slideInAnimator.addUpdateListener(animation -> {
                int current = (int) animation.getAnimatedValue();
                if (resultState == PanelState.OPEN){
                    resultLayout.setY(current);
                }else {
                    resultLayout.setY(-(current+resultLayout.getHeight()));
                }
            });
        }
        slideInAnimator.start();
        // The layout is made visible for both directions; when closing, it ends up above its top
        // edge instead of hidden.
        resultLayout.setVisibility(VISIBLE);
    }

    private void onResultSlideIn(){
        autoHideTimer.start();
        if (listener != null) {
            listener.onResultShown();
        }
    }

    /**
     * countdown is a number of seconds. For example, 125 gives 2 minutes and 5 seconds with both
     * labels shown; values under 60 hide the minute text and its label and show only the seconds.
     */
    public void setCountdownTimer( int countdown) {
        int minute = countdown / 60;
        if (minute > 0) {
            int second = countdown % 60;
            dateSecondText.setText(String.valueOf(second));
            dateMinuteText.setText(String.valueOf(minute));
            if (dateSecondLabel.getVisibility() == View.GONE){
                dateSecondLabel.setVisibility(View.VISIBLE);
            }
            if (dateMinuteLabel.getVisibility() == View.GONE){
                dateMinuteLabel.setVisibility(View.VISIBLE);
                dateMinuteText.setVisibility(View.VISIBLE);
            }
            statusText = dateMinuteText.getText().toString()+dateMinuteLabel.getText().toString() + " "+dateSecondText.getText().toString()+ dateSecondLabel.getText().toString() + " "+ noText.getText().toString() + getContext().getString(R.string.game_snail_round_ready_label);
        }else{
            dateSecondText.setText(String.valueOf(countdown));
            dateMinuteLabel.setVisibility(View.GONE);
            dateMinuteText.setVisibility(View.GONE);
            statusText = dateSecondText.getText().toString() + dateSecondLabel.getText().toString() + " "+ noText.getText().toString() + getContext().getString(R.string.game_snail_round_ready_label);
        }
    }

    public String getPlayRound() {
        return noText.getText().toString();
    }
    public String getGameStatusText() {
        return statusText;
    }
    public void setGameStatusText(String s) {
         statusText = s;
    }

    public void showRound(String text, boolean reset) {
        // The result panel slides out only if it was open, and the number panel slides in only if
        // it was closed, so a repeated call does not start an extra slide.
        if (resultState != PanelState.CLOSED){
            resultState = PanelState.CLOSED;
            slideResult();
        }
        if (noPanelState !=PanelState.OPEN){
            noPanelState = PanelState.OPEN;
            slideNoPanel();
        }
        noText.setText(text);
        if (reset) {
            playView.reset();
        }
    }


    /**
     * The values run from 0 to -height. When CLOSED, y follows the value, so the panel moves up
     * out of view. When OPEN, y = -(value + height), so with a height of 80 the panel moves from
     * -80 back to 0.
     */
    private void slideNoPanel(){
        if (slideOutAnimator != null) {
            slideOutAnimator.cancel();
        } else {
            slideOutAnimator = ValueAnimator.ofInt(0, -noLayout.getHeight());
            slideOutAnimator.setDuration(fadeDuration);
            slideOutAnimator.setInterpolator(linearInterpolator);
            slideOutAnimator.addUpdateListener(animation -> {
                int current = (int) animation.getAnimatedValue();
                if (noPanelState == PanelState.OPEN){
                    noLayout.setY(-(current+noLayout.getHeight()));
                }else{
                    noLayout.setY(current);
                }
            });
        }
        slideOutAnimator.start();
    }

    public void showResults(String text, String rank1String, String rank2String, String rank3String, int[] segmentTimesA, int[] segmentTimesB, int[] segmentTimesC) {
        // The state is set to CLOSED before slideNoPanel below, so the number panel slides out
        // while the race plays.
        noPanelState = PanelState.CLOSED;
        noText.setText(text);
        segmentTimesA = trimToTen(segmentTimesA);
        segmentTimesB = trimToTen(segmentTimesB);
        segmentTimesC = trimToTen(segmentTimesC);
        // Rank strings such as "p2" become 2 once the "p" is removed; any text that is still not a
        // number makes parseInt throw NumberFormatException.
        rank1String = rank1String.replace("p","");
        rank2String = rank2String.replace("p","");
        rank3String = rank3String.replace("p","");
        int rank1 = Integer.parseInt(rank1String);
        int rank2 = Integer.parseInt(rank2String);
        int rank3 = Integer.parseInt(rank3String);
        final int duration = computeDuration(segmentTimesA,segmentTimesB,segmentTimesC);
        resultLayout.setVisibility(INVISIBLE);
        // Each rank image uses the drawable id that lies (rank - 1) past snail_history_result_1,
        // so those result drawables must have consecutive ids.
        rank1Image.setImageResource(R.drawable.snail_history_result_1 + (rank1 - 1));
        rank2Image.setImageResource(R.drawable.snail_history_result_1 + (rank2 - 1));
        rank3Image.setImageResource(R.drawable.snail_history_result_1 + (rank3 - 1));

        slideNoPanel();
        playView.start(rank1, rank2, rank3, segmentTimesA, segmentTimesB, segmentTimesC, duration);
    }

    // Skips the first entry and keeps the following ten.
    private int[] trimToTen(int[] old) {
        int[] newData = new int[10];
        System.arraycopy(old, 1, newData, 0, newData.length);
        return newData;
    }

    /**
     * Returns the largest of the three sums plus 1000 ms; the loop count comes from the length of
     * timesA. Example: sums of 20000, 22000 and 21000 give 23000, and the play view then adds
     * 2000.
     */
    private int computeDuration(int[] timesA, int[] timesB, int[] timesC){
        int count = timesA.length;
        int total = 0;
        for (int time: timesA){
            total+=time;
        }
        // A non-positive sum for A is clamped to 0, so the result is never less than 1000.
        if (total<= 0) total = 0;
        int sumB = 0;
        for (int i=0; i<count; ++i){
            sumB+=timesB[i];
        }
        if (sumB>total) total = sumB;
        int sumC = 0;
        for (int i=0; i<count; ++i){
            sumC+=timesC[i];
        }
        if (sumC>total) total = sumC;
        total += 1000;
        return total;
    }

    public void setOnNMGameSnailViewListener(OnNMGameSnailViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only running animators are cancelled; the auto-hide timer is always cancelled, so
        // onAutoHide does not fire after detach.
        if (slideInAnimator != null && slideInAnimator.isRunning() ){
            slideInAnimator.cancel();
        }
        if (slideOutAnimator !=null && slideOutAnimator.isRunning() ){
            slideOutAnimator.cancel();
        }
        if (autoHideTimer != null) {
            autoHideTimer.cancel();
        }
    }

    public interface OnNMGameSnailViewListener {

        void onResultShown();

        void onAutoHide();
    }

}
