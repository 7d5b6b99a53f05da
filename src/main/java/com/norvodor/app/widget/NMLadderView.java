/*
 * Draws a two-rail ladder game and animates one path down it. layoutPoints turns the view size and
 * the bitmap sizes into rail ends, rung heights and a text box. startGame turns a
 * LadderHistoryModel into path corners and starts a RepeatTimer; each tick advances stepTick and
 * currentRound and repaints, then moves state from playing to done to idle and calls
 * LadderListener.onFinished. onDraw branches on state to draw rungs, the partly drawn path,
 * coloured or gray button bitmaps, and either a status box filled by showTime and showResult or
 * the ending line. stop, reset and detaching return to idle.
 */
package com.norvodor.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norvodor.app.R;
import com.norvodor.app.model.LadderHistoryModel;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.IntPoint;
import com.norvodor.app.util.RepeatTimer;
import com.norvodor.app.util.SystemUtil;

import java.util.ArrayList;

public class NMLadderView extends FrameLayout {

    /**
     * Called from the timer tick once the done state has lasted endDelay; stop(), reset() and
     * detaching do not call it.
     */
    public interface LadderListener {
        void onFinished();
    }
    // total time of the path animation in ms, split over the rounds
    private final int playDuration = 1000 * 3;
    /**
     * How long the finished path stays on screen, in ms; the timer measures it by multiplying its
     * tick count by the tick delay.
     */
    private final int endDelay = 1000 * 5;
    // animation ticks per round
    private final int maxSteps = 20;
    /**
     * Stroke width for the rails, the rungs and the path; half of it is added at each end of a
     * path segment in onDraw.
     */
    private final int lineWidth = SystemUtil.dpToPx(14);
    private final int textSizeLarge = 14;
    private final int textSizeSmall = 12;
    private final int textPadding = SystemUtil.dpToPx(4);
    private final int stateIdle = 0;
    private final int stateReady = 1;
    private final int statePlaying = 2;
    private final int stateRunning = 3;
    private final int stateDone = 4;
    /**
     * onDraw branches on this value; startGame sets playing, the timer sets done and then idle,
     * and stop, reset and detaching set idle.
     */
    private int state = stateIdle;
    private LadderListener listener;
    private LadderHistoryModel history = null;
    /**
     * While playing, counts ticks within the current round from 0 up to maxSteps; in the done
     * state it counts ticks toward endDelay.
     */
    private int stepTick = 0;
    private int stepDelay = 0;
    /**
     * Index of the path segment now being drawn; it equals roundCount once every segment is
     * complete.
     */
    private int currentRound = 0;
    private int roundCount = 0;
    /**
     * Screen corners of the path, built by startGame from the layout points; they are not rebuilt
     * when the size changes.
     */
    private final ArrayList<IntPoint> pathPoints = new ArrayList<>();
    private String statusText = null;
    private String infoText = null;
    private String roundText;
    private String resultLabel;
    private String oddEvenLabel;
    private String endingText;

    /**
     * Each button has a coloured and a gray bitmap; onDraw shows the coloured one only on the side
     * the history picked.
     */
    private Bitmap leftBitmap = null;
    private Bitmap leftGrayBitmap = null;
    private Bitmap rightBitmap = null;
    private Bitmap rightGrayBitmap = null;

    private Bitmap oddBitmap = null;
    private Bitmap oddGrayBitmap = null;
    private Bitmap evenBitmap = null;
    private Bitmap evenGrayBitmap = null;

    /**
     * Marker drawn at the moving tip of the path, picked by whether the ladder has three or four
     * rungs.
     */
    private Bitmap threeBitmap = null;
    private Bitmap fourBitmap = null;

    /**
     * Top-left corners where the four button bitmaps are drawn; the start and end points are the
     * rail ends at the bitmap centres.
     */
    private final IntPoint leftTop = new IntPoint();
    private final IntPoint rightTop = new IntPoint();
    private final IntPoint leftBottom = new IntPoint();
    private final IntPoint rightBottom = new IntPoint();
    private final IntPoint leftStart = new IntPoint();
    private final IntPoint leftEnd = new IntPoint();
    private final IntPoint rightStart = new IntPoint();
    private final IntPoint rightEnd = new IntPoint();
    /**
     * The single rung drawn whenever no game is playing or done.
     */
    private IntPoint middlePoint = new IntPoint();
    /**
     * Rung positions on the left rail; only their y values are used for the path, and onDraw draws
     * each rung across to the right rail.
     */
    private final ArrayList<IntPoint> threeRungPoints = new ArrayList<>();
    private final ArrayList<IntPoint> fourRungPoints = new ArrayList<>();
    private final IntPoint boxTopLeft = new IntPoint();
    private final IntPoint boxBottomRight = new IntPoint();
    private final IntPoint boxCenter = new IntPoint();

    /**
     * Non-null while a game runs; startGame returns at once while it is set, so only one animation
     * runs at a time.
     */
    private RepeatTimer ticker = null;
    // labels for the remaining-time text
    private final String minuteLabel;
    private final String secondLabel;
    private final String snailLabel;
    // 게임동안 달팽이 종료될때까지 표시될 문자열
    private String gameStatusText = "";
    private final String preRoundLabel;
    private final String preRoundSuffix;
    private final Paint baselinePaint;
    private final Paint linePaint;
    private final Paint boxPaint;
    private final Paint textPaint;
    private final Paint subTextPaint;
    private final Paint resultPaint;
    private final Paint endingPaint;
    private final Paint oddEvenPaint;
    private final int blueColor;
    private final int redColor;
    private final int whiteColor;
    private final String endingFormat;

    public NMLadderView(Context context) {
        this(context, null);
    }

    public NMLadderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NMLadderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // A FrameLayout skips its own drawing by default, so without this onDraw would not run.
        setWillNotDraw(false);
        setBackgroundResource(R.color.named_ladder_bg);

        minuteLabel = context.getString(R.string.game_snail_date_min) + " ";
        secondLabel = context.getString(R.string.game_snail_date_label) + " ";
        snailLabel = context.getString(R.string.game_snail_label);
        preRoundSuffix = context.getString(R.string.game_score_pre_round_label1);
        preRoundLabel = context.getString(R.string.game_score_pre_round_label);

        // Decoded here because layoutPoints reads their sizes on the first size change.
        leftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ladder_game_left);
        leftGrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ladder_game_left_gray);
        rightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ladder_game_right);
        rightGrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ladder_game_right_gray);

        oddBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ladder_game_odd);
        oddGrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ladder_game_odd_gray);
        evenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ladder_game_even);
        evenGrayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ladder_game_even_gray);

        threeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ladder_game_3);
        fourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ladder_game_4);

        baselinePaint = new Paint();
        baselinePaint.setAntiAlias(false);
        baselinePaint.setStrokeWidth(lineWidth);
        baselinePaint.setColor(ContextCompat.getColor(context, R.color.named_ladder_baseline));

        linePaint = new Paint();
        linePaint.setAntiAlias(false);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(ContextCompat.getColor(context, R.color.named_ladder_line));

        boxPaint = new Paint();
        boxPaint.setAntiAlias(false);
        boxPaint.setColor(ContextCompat.getColor(context, R.color.named_ladder_ready_box_bg));

        textPaint = new Paint();
        textPaint.setAntiAlias(false);
        textPaint.setColor(ContextCompat.getColor(context, R.color.named_white));
        textPaint.setTextSize(SystemUtil.dpToPx(textSizeLarge));

        subTextPaint = new Paint();
        subTextPaint.setAntiAlias(false);
        subTextPaint.setColor(ContextCompat.getColor(context, R.color.named_ladder_ready_sub_text));
        subTextPaint.setTextSize(SystemUtil.dpToPx(textSizeSmall));

        resultPaint = new Paint();
        resultPaint.setAntiAlias(false);
        resultPaint.setTextSize(SystemUtil.dpToPx(textSizeSmall));

        endingPaint = new Paint();
        endingPaint.setAntiAlias(false);
        endingPaint.setColor(ContextCompat.getColor(context, R.color.named_ladder_ready_sub_text));
        endingPaint.setTextSize(SystemUtil.dpToPx(textSizeLarge));

        oddEvenPaint = new Paint();
        oddEvenPaint.setAntiAlias(false);
        oddEvenPaint.setTextSize(SystemUtil.dpToPx(textSizeLarge));

        blueColor = ContextCompat.getColor(getContext(), R.color.color_1d71d8);
        redColor = ContextCompat.getColor(getContext(), R.color.color_f8372a);
        whiteColor = ContextCompat.getColor(getContext(), R.color.white);
        endingFormat = context.getString(R.string.dari_game_ending_2_format);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (ticker != null) {
            ticker.stop();
            ticker = null;
        }
        state = stateIdle;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize;
        switch(MeasureSpec.getMode(heightMeasureSpec)) {
            // EXACTLY takes the given size; AT_MOST falls back to a fixed 100 x 20 px.
            case MeasureSpec.EXACTLY:
                heightSize = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                heightSize = 20;
                break;
            case MeasureSpec.UNSPECIFIED:
                heightSize = heightMeasureSpec;
                break;
            default:
                heightSize = 0;
                break;
        }

        int widthSize;
        switch(MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                widthSize = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                widthSize = 100;
                break;
            case MeasureSpec.UNSPECIFIED:
                widthSize = widthMeasureSpec;
                break;
            default:
                widthSize = 0;
                break;
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int widthMeasureSpec, int heightMeasureSpec, int oldMeasureSpecW, int oldMeasureSpecH) {
        // Recomputes every layout point from the new width and height.
        layoutPoints(widthMeasureSpec, heightMeasureSpec);
    }

    private void layoutPoints(int w, int h) {
        // For example, w = 1000 and h = 800 give x = 200 and y = 40, so the left buttons sit 200
        // px from the left edge and the bottom buttons end 40 px above the bottom.
        int x = w / 5;
        int y = h / 20;
        leftTop.x = x;
        leftTop.y = y;
        rightTop.x = w - x - rightBitmap.getWidth();
        rightTop.y = y;
        leftBottom.x = x;
        leftBottom.y = (h - y) - oddBitmap.getHeight();
        rightBottom.x = w - x - rightBitmap.getWidth();
        rightBottom.y = (h - y) - oddBitmap.getHeight();

        // Rails run between the centres of the top buttons and the bottom buttons.
        leftStart.x = leftTop.x + (leftBitmap.getWidth() / 2);
        leftStart.y = leftTop.y + (leftBitmap.getHeight() / 2);
        leftEnd.x = leftStart.x;
        leftEnd.y = leftBottom.y + (leftBitmap.getHeight() / 2);

        rightStart.x = rightTop.x + (rightBitmap.getWidth() / 2);
        rightStart.y = rightTop.y + (rightBitmap.getHeight() / 2);
        rightEnd.x = rightStart.x;
        rightEnd.y = rightBottom.y + (rightBitmap.getHeight() / 2);

        // rung positions
        int segHeight = (rightEnd.y - rightStart.y) / 5;
        // The rail span is split into five parts; four rungs sit at 1/5 to 4/5, e.g. a span of 500
        // gives 100, 200, 300 and 400 below the top.
        fourRungPoints.clear();
        fourRungPoints.add(new IntPoint(leftStart.x, leftStart.y + segHeight));
        fourRungPoints.add(new IntPoint(leftStart.x, leftStart.y + segHeight + segHeight));
        fourRungPoints.add(new IntPoint(leftStart.x, leftStart.y + segHeight + segHeight * 2));
        fourRungPoints.add(new IntPoint(leftStart.x, leftStart.y + segHeight + segHeight * 3));

        // Three rungs keep the same spacing but are centred: span 500, segHeight 100 gives
        // heightGap 150 and rungs at 150, 250 and 350.
        int heightGap = ((rightEnd.y - rightStart.y) - (segHeight * 2)) / 2;
        threeRungPoints.clear();
        threeRungPoints.add(new IntPoint(leftStart.x, leftStart.y + heightGap));
        threeRungPoints.add(new IntPoint(leftStart.x, leftStart.y + heightGap + segHeight));
        threeRungPoints.add(new IntPoint(leftStart.x, leftStart.y + heightGap + segHeight * 2));

        int middleHeightGap = (rightEnd.y - rightStart.y) / 2;
        middlePoint = new IntPoint(leftStart.x, leftStart.y + middleHeightGap);

        // text box
        int boxHeightGap = (rightEnd.y - rightStart.y) / 7;
        // The box is inset 25 dp from each side and sits between the top and bottom buttons with a
        // gap of 1/7 of the rail span.
        int boxWidthGap = SystemUtil.dpToPx(25);
        boxTopLeft.x = boxWidthGap;
        boxTopLeft.y = leftTop.y + leftBitmap.getHeight() + boxHeightGap;
        boxBottomRight.x = w - boxWidthGap;
        boxBottomRight.y = rightBottom.y - boxHeightGap;
        boxCenter.x = leftTop.x + (rightTop.x - leftTop.x) / 2;
        boxCenter.y = leftTop.y + (leftBottom.y - leftTop.y) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // base line
        canvas.drawLine(leftStart.x, leftStart.y, leftEnd.x, leftEnd.y, baselinePaint);
        canvas.drawLine(rightStart.x, rightStart.y, rightEnd.x, rightEnd.y, baselinePaint);

        // history is only read in the playing and done states, which are only reached after
        // startGame has stored it.
        if (state == statePlaying || state == stateDone) {
            ArrayList<IntPoint> points = history.getMIsThree() ? threeRungPoints : fourRungPoints;
            for (IntPoint p : points) {
                canvas.drawLine(p.x, p.y, p.x + rightStart.x - leftStart.x, p.y, baselinePaint);
            }
        } else {
            IntPoint p = middlePoint;
            canvas.drawLine(p.x, p.y, p.x + rightStart.x - leftStart.x, p.y, baselinePaint);
        }

        // map ladder 
        if (state == statePlaying || state == stateDone) {
            // pathPoints holds roundCount + 1 corners, so there are roundCount segments; segments
            // up to currentRound are drawn.
            int cnt = pathPoints.size();
            for (int i = 0; i < cnt - 1; i++) {

                if (i <= currentRound) {
                    int x1 = pathPoints.get(i).x;
                    int y1 = pathPoints.get(i).y;
                    int x2 = pathPoints.get(i + 1).x;
                    int y2 = pathPoints.get(i + 1).y;

                    Bitmap overlap = null;
                    if (state == statePlaying && i == currentRound) {
                        // The current segment grows by 1/20 per tick, e.g. stepTick 9 draws (9 +
                        // 1) / 20 = half of it; once done, every segment is drawn in full.
                        float tick = (float)(stepTick + 1) / (float)maxSteps;
                        x2 = x1 + (int) ((float) (x2 - x1) * tick);
                        y2 = y1 + (int) ((float) (y2 - y1) * tick);

                        overlap = history.getMIsThree() ? threeBitmap : fourBitmap;
                    }
                    // extend the segment by half the line width at both ends
                    if (x1 == x2) {
                        // The path only moves downward, so subtracting at y1 and adding at y2
                        // lengthens both ends.
                        canvas.drawLine(x1, y1 - lineWidth / 2, x2, y2 + lineWidth / 2, linePaint);
                    } else {
                        // The half-width is added on whichever side the segment points away from,
                        // so vertical and horizontal strokes overlap at the corners.
                        canvas.drawLine(x1 - ((x1 > x2) ? -lineWidth / 2 : lineWidth / 2), y1, x2 + ((x1 > x2) ? -lineWidth / 2 : lineWidth / 2), y2, linePaint);
                    }
                    if (overlap != null) {
                        // The marker is centred on the current tip of the growing segment.
                        canvas.drawBitmap(overlap, x2 - overlap.getWidth() / 2, y2 - overlap.getHeight() / 2, null);
                    }
                }
            }
        }

        // buttons
        if ((state == statePlaying || state == stateDone) && history != null) {
            if (history.getMIsLeft()) {
                canvas.drawBitmap(leftBitmap, leftTop.x, leftTop.y, null);
                canvas.drawBitmap(rightGrayBitmap, rightTop.x, rightTop.y, null);
            } else {
                canvas.drawBitmap(leftGrayBitmap, leftTop.x, leftTop.y, null);
                canvas.drawBitmap(rightBitmap, rightTop.x, rightTop.y, null);
            }

            if (history.getMIsOdd()) {
                canvas.drawBitmap(oddBitmap, leftBottom.x, leftBottom.y, null);
                canvas.drawBitmap(evenGrayBitmap, rightBottom.x, rightBottom.y, null);
            } else {
                canvas.drawBitmap(oddGrayBitmap, leftBottom.x, leftBottom.y, null);
                canvas.drawBitmap(evenBitmap, rightBottom.x, rightBottom.y, null);
            }
        } else {
            canvas.drawBitmap(leftGrayBitmap, leftTop.x, leftTop.y, null);
            canvas.drawBitmap(rightGrayBitmap, rightTop.x, rightTop.y, null);
            canvas.drawBitmap(oddGrayBitmap, leftBottom.x, leftBottom.y, null);
            canvas.drawBitmap(evenGrayBitmap, rightBottom.x, rightBottom.y, null);
        }

        // status box
        if (state == stateIdle || state == stateReady) {
            canvas.drawRect(boxTopLeft.x, boxTopLeft.y, boxBottomRight.x, boxBottomRight.y, boxPaint);

            // In the ready state a fixed text replaces the status text.
            String status = statusText == null ? "" : statusText;
            if (state != stateIdle)
                status = "준비중....";
            String[] states = status.split("\n");
            String info = infoText == null ? "" : infoText;

            // Block height is one large line per status line with padding between them, plus one
            // small line and its padding when info text is present.
            float textHeight = textPaint.getTextSize() * states.length + textPadding * (states.length - 1);
            if (!FormatUtil.isBlank(info)) {
                textHeight += textPadding + subTextPaint.getTextSize();
            }

            // One padding is subtracted here because each line below adds padding before drawing,
            // so the block ends up centred in the box.
            float top = boxTopLeft.y - textPadding + (boxBottomRight.y - boxTopLeft.y - textHeight) / 2;

            for (String t : states) {
                float textWidth = textPaint.measureText(t);
                float textLeft = boxTopLeft.x + (boxBottomRight.x - boxTopLeft.x - textWidth) / 2;
                top += textPadding + textPaint.getTextSize();
                canvas.drawText(t, textLeft, top, textPaint);
            }
            // The info line is three pieces measured together and centred as a unit: info text,
            // coloured result label and suffix.
            if (!FormatUtil.isBlank(info)) {
                // resultLabel is set in the same call that sets infoText, so it is never null
                // here.
                String text2 = resultLabel;
                float measuredRoundWidth = resultPaint.measureText(text2);
                float measuredLabelWidth = subTextPaint.measureText(info);
                float measuredPreRoundWidth = subTextPaint.measureText(preRoundSuffix);
                float measuredWidth = measuredLabelWidth + measuredRoundWidth + measuredPreRoundWidth;
                float left = boxTopLeft.x + (boxBottomRight.x - boxTopLeft.x - measuredWidth) / 2;
                top = top + textPadding + textPaint.getTextSize();
                canvas.drawText(info, left, top, subTextPaint);
                canvas.drawText(text2, left + measuredLabelWidth, top, resultPaint);
                canvas.drawText(preRoundSuffix, left + measuredLabelWidth + measuredRoundWidth, top, subTextPaint);
            }
        } else if (state == stateDone) {
            if (endingText != null) {
                canvas.drawRect(boxTopLeft.x, boxTopLeft.y, boxBottomRight.x, boxBottomRight.y, boxPaint);
                float soc = textPaint.getTextSize();
                float measuredEndingWidth = textPaint.measureText(endingText);
                // Widths are measured with textPaint; the ending paints use the same large text
                // size.
                float measuredResultWidth = textPaint.measureText(endingFormat);
                float measuredOddEvenWidth = textPaint.measureText(oddEvenLabel);
                // The baseline is half a text height below the box middle, which roughly centres
                // one line vertically.
                float top = boxTopLeft.y + (boxBottomRight.y - boxTopLeft.y) / 2;
                top += soc / 2;
                float textLeft = boxTopLeft.x + (boxBottomRight.x - boxTopLeft.x - (measuredResultWidth + measuredEndingWidth + measuredOddEvenWidth)) / 2;

                canvas.drawText(endingText, textLeft, top, endingPaint);
                canvas.drawText(oddEvenLabel, textLeft + measuredEndingWidth, top, oddEvenPaint);
                canvas.drawText(endingFormat, textLeft + measuredEndingWidth + measuredOddEvenWidth, top, endingPaint);
            }
        }
    }

    /**
     * For example, sec = 125 gives "2" + minuteLabel + "5" + secondLabel, while sec = 45 gives
     * "45" + secondLabel; roundText comes from the last showResult call.
     */
    public synchronized void showTime(int sec, boolean invalided) {
        // minutes are shown only from 60 seconds on
        int min = sec / 60;
        String res = "";
        if (min > 0) {
            String second = String.valueOf(sec % 60);
            res = String.valueOf(min) + minuteLabel + second + secondLabel;
        } else {
            res = String.valueOf(sec) + secondLabel;
        }
        statusText = res + roundText + snailLabel;
        // The same text is kept for getGameStatusText.
        gameStatusText = statusText;
        if(invalided){
            invalidate();
        }
    }

    public void setGameStatusText(String text){
        gameStatusText = text;
    }

    public String getGameStatusText(){
        return gameStatusText;
    }

    /**
     * Returns an empty string until startGame has stored a history.
     */
    public String getPlayRound(){

        if(history != null){
            return  history.getMRound();
        }

        return "";
    }

    /**
     * robot is always dereferenced here and path is whenever robot is not "CANCEL", so both must
     * be non-null.
     */
    public synchronized void showResult(String round, String moisture, String evenOdd, String path, String robot) {
        roundText = round;
        if (robot.equals("CANCEL")) {
            resultLabel = " 무효 ";
            resultPaint.setColor(whiteColor);
        } else {
            resultLabel = "[" + path + "]";
            // The blue used for "홀" is the same blue startGame gives the odd label.
            if (path.equals("홀")) {
                resultPaint.setColor(blueColor);
            } else {
                resultPaint.setColor(redColor);
            }
        }
        infoText = preRoundLabel;
    }

    /**
     * Only switches drawing back to the idle layout; the timer keeps running, which stop() ends.
     */
    public synchronized void reset() {
        state = stateIdle;
        invalidate();
    }

    public synchronized void startGame(LadderHistoryModel history) {
        // Nothing starts for a missing history or one still in the ready status.
        if (history == null || history.getMStatus() == LadderHistoryModel.Companion.getSTATUS_READY()) {
            return;
        }
        if (ticker != null) {
            return;
        }

        this.history = history;
        currentRound = 0;
        // Three rungs take 7 rounds and four take 9, so each round gets 3000 / 7 = 428 ms or 3000
        // / 9 = 333 ms.
        roundCount = this.history.getMIsThree() ? 7 : 9;
        stepDelay = playDuration / roundCount;

        ArrayList<IntPoint> path = new ArrayList<>();
        // Builds a grid path that alternates one step down and one crossing; starting left with 7
        // rounds it gives (0,0) (0,1) (1,1) (1,2) (0,2) (0,3) (1,3) (1,4).
        int x = this.history.getMIsLeft() ? 0 : 1;
        int y = 0;
        int pp = roundCount + 1;
        for (int i = 0; i < pp; i++) {
            path.add(new IntPoint(x, y));
            if (i % 2 == 0) {
                y++;
            } else {
                x = (x == 0) ? 1 : 0;
            }
        }

        // Grid y 0 maps to the rail top, y 1 to n to rung 0 to n-1, and the last y to the rail
        // bottom.
        ArrayList<IntPoint> rungs = this.history.getMIsThree() ? threeRungPoints : fourRungPoints;
        pathPoints.clear();
        for (int i = 0; i < path.size(); i++) {
            IntPoint p = path.get(i);
            int ux = p.x == 0 ? leftStart.x : rightStart.x;
            int uy = leftStart.y;
            if (i > 0) {
                int rungId = p.y - 1;
                if (rungId < rungs.size()) {
                    uy = rungs.get(rungId).y;
                } else {
                    uy = leftEnd.y;
                }
            }
            pathPoints.add(new IntPoint(ux, uy));
        }

        // 428 / 20 = 21 ms per tick for three rungs, 333 / 20 = 16 ms for four.
        final int tickDelay = stepDelay / maxSteps;
        stepTick = 0;
        state = statePlaying;
        // Each tick repaints first, then advances; a round ends after maxSteps ticks.
        ticker = new RepeatTimer(() -> {
            invalidate();
            if (ticker != null) {
                stepTick++;
                if (currentRound < roundCount) {
                    if (stepTick < maxSteps) {
                        // do nothing
                    } else {
                        currentRound++;
                        stepTick = 0;
                    }
                } else {
                    // Once every round is drawn the state becomes done and stepTick restarts for
                    // the end delay.
                    if (state == statePlaying) {
                        state = stateDone;
                        stepTick = 0;
                    } else if (state == stateDone) {
                        // With 21 ms ticks, 5000 ms is reached at stepTick 239, since 239 × 21 =
                        // 5019.
                        int times = stepTick * tickDelay;
                        if (times >= endDelay) {
                            if (listener != null) {
                                listener.onFinished();
                            }
                            state = stateIdle;
                            stepTick = 0;
                            ticker.stop();
                            ticker = null;
                            invalidate();
                        }
                    }
                }
            }
        }, tickDelay);
        ticker.start();

        // Labels for the ending line; they are set before the done state can be reached.
        if (this.history.getMIsOdd()) {
            oddEvenLabel = "[홀]";
            oddEvenPaint.setColor(blueColor);
        } else {
            oddEvenLabel = "[짝]";
            oddEvenPaint.setColor(redColor);
        }
        endingText = getContext().getString(R.string.dari_game_ending_1_format, this.history.getMRound());
    }

    public void setOnNMLadderListener(LadderListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels without repainting and without notifying the listener.
     */
    public void stop() {
        state = stateIdle;
        stepTick = 0;
        if (ticker != null) {
            ticker.stop();
            ticker = null;
        }
    }
}
