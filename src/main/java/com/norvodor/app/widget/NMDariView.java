/*
 * Draws an animated two-column ladder game with four corner icons, rungs and a text box, and runs
 * one game at a time on a repeating timer. onSizeChanged must lay out every pixel position first;
 * startGame then turns the game record into a route through those positions and starts a timer
 * whose ticks advance a step counter and redraw. onDraw reads the shared state, step index and
 * progress to draw the path so far, a marker at its moving head, the highlighted icons, and either
 * the waiting text or the result line. After the result has shown for a fixed delay the listener
 * is told the game ended and the view returns to idle.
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
import com.norvodor.app.model.DariHistoryModel;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.IntPoint;
import com.norvodor.app.util.RepeatTimer;
import com.norvodor.app.util.SystemUtil;

import java.util.ArrayList;

public class NMDariView extends FrameLayout {

    /**
     * Total animation time, split evenly over the route segments: 3000 / 7 = 428 ms per segment
     * with three rungs, 3000 / 9 = 333 ms with four.
     */
    private final int roundDurationMs = 3000;
    /**
     * How long the finished route and result line stay on screen before the listener is called and
     * the view goes back to idle.
     */
    private final int resultDelayMs = 5000;

    // 기본 높이
    private final int defaultHeight = 20;
    // 기본 스트로크 크기
    private final int strokeWidth = SystemUtil.dpToPx(14.0F);
    // 소 텍스트 사이즈
    private final int smallTextSize = 15;
    private final int subTextSize = 12;
    // 기본 패딩
    private final int paddingPx = SystemUtil.dpToPx(4.0F);

    private final int stateIdle = 0;
    private final int stateReady = 1;
    private final int stateRunning = 2;
    private final int stateSettling = 3;
    private final int stateFinished = 4;

    /**
     * Only startGame sets the running state; the timer moves it to finished and back to idle, and
     * stopGame, clearState and detaching reset it.
     */
    private int state = stateIdle;

    /**
     * Game record for the current or last game; running and finished states are only reached
     * through startGame, which sets it.
     */
    private DariHistoryModel history = null;

    /**
     * While running, ticks spent on the current segment, 0 to 19; in the finished state it counts
     * ticks of the result delay instead.
     */
    private int stepProgress = 0;
    private int stepInterval = 0;
    /**
     * Index of the segment being animated; segments below it are drawn in full, and when it equals
     * stepCount the route is complete.
     */
    private int stepIndex = 0;
    private int stepCount = 0;

    private NMDariListener listener;

    /**
     * Pixel points of the route, stepCount + 1 of them, built by startGame from the layout
     * positions.
     */
    private final ArrayList<IntPoint> pathPoints = new ArrayList<>();

    private String playerName;
    /**
     * Waiting text shown while idle; may hold several lines split on newlines.
     */
    private String statusText = null;
    /**
     * When not blank, adds a second line of coloured player labels under the waiting text.
     */
    private String subStatusText = null;

    // 기본 리소스
    private Bitmap bitmapLeft = null;
    private Bitmap bitmapLeftGray = null;
    private Bitmap bitmapRight = null;
    private Bitmap bitmapRightGray = null;
    private Bitmap bitmapOdd = null;
    private Bitmap bitmapOddGray = null;
    private Bitmap bitmapEven = null;
    private Bitmap bitmapEvenGray = null;
    private Bitmap bitmapThree = null;
    private Bitmap bitmapFour = null;

    /**
     * Top-left corners of the four corner icons: left and right at the top, odd and even at the
     * bottom.
     */
    private final IntPoint boardTopLeft = new IntPoint();
    private final IntPoint boardTopRight = new IntPoint();
    private final IntPoint boardBottomLeft = new IntPoint();
    private final IntPoint boardBottomRight = new IntPoint();

    // 좌측 선
    private final IntPoint lineStart = new IntPoint();
    private final IntPoint lineEnd = new IntPoint();
    // 우측 선
    private final IntPoint lineStartRight = new IntPoint();
    private final IntPoint lineEndRight = new IntPoint();
    // 진행 중이 아닐 때 그리는 가운데 가로선의 시작점
    private IntPoint centerPoint = new IntPoint();

    /**
     * Rung heights used when the game has three rungs; each point sits on the left line.
     */
    private final ArrayList<IntPoint> threeLineStops = new ArrayList<>();
    private final ArrayList<IntPoint> fourLineStops = new ArrayList<>();

    private final IntPoint boxTopLeft = new IntPoint();
    private final IntPoint boxBottomRight = new IntPoint();
    /**
     * Midpoint between the top-left and top-right icon positions horizontally and between the top
     * and bottom icons vertically.
     */
    private final IntPoint centerMarker = new IntPoint();

    /**
     * Non-null only while a game animates or its result is showing; startGame also uses it to
     * refuse a second start.
     */
    private RepeatTimer timer = null;

    /**
     * Last formatted time text or a value set from outside; kept for callers and not drawn here.
     */
    private String gameStatusText = "";

    // 특정 플레이어의 진행/결과를 표시하기 위한 문구
    private final String minuteSuffix = getContext().getString(R.string.game_snail_date_min) + " ";
    private final String secondSuffix = getContext().getString(R.string.game_snail_date_label) + " ";
    private final String timeLabel;
    private final String preRoundPrefix;
    private final String preRoundLabel;
    private String sideLabel;
    private String rowLabel;
    private String oddLabel;

    private final Paint baselinePaint;
    private final Paint linePaint;
    private final Paint readyBoxFillPaint;
    private final Paint readyBoxStrokePaint;
    private final Paint titlePaint;
    private final Paint subTextPaint;
    private final Paint endingTextPaint;
    private final Paint endingSidePaint;
    private final Paint endingRowPaint;
    private final Paint endingOddPaint;

    private final Paint sideLabelPaint;
    private final Paint rowLabelPaint;
    private final Paint oddLabelPaint;

    private final int colorBlue;
    private final int colorRed;
    private final int colorWhite;

    /**
     * Result line pieces; startGame fills them, and the result box is drawn only once endSide is
     * non-null.
     */
    private String endingSuffix;
    private String endSide;
    private String endRow;
    private String endOdd;
    private String endRound;


    public NMDariView(Context context) {
        this(context, null);
    }

    public NMDariView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NMDariView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A FrameLayout skips onDraw by default as a ViewGroup; clearing this flag makes the
        // custom drawing run.
        setWillNotDraw(false);

        setBackgroundResource(R.color.named_dari_bg);

        timeLabel = context.getString(R.string.game_snail_label);
        preRoundPrefix = context.getString(R.string.game_score_pre_round_label1);
        preRoundLabel = context.getString(R.string.game_score_pre_round_label);

        sideLabel = "";
        rowLabel = "";
        oddLabel = "";

        // 기본 리소스 로드
        bitmapLeft = BitmapFactory.decodeResource(getResources(), R.drawable.dari_game_left);
        bitmapLeftGray = BitmapFactory.decodeResource(getResources(), R.drawable.dari_game_left_gray);
        bitmapRight = BitmapFactory.decodeResource(getResources(), R.drawable.dari_game_right);
        bitmapRightGray = BitmapFactory.decodeResource(getResources(), R.drawable.dari_game_right_gray);
        bitmapOdd = BitmapFactory.decodeResource(getResources(), R.drawable.dari_game_odd);
        bitmapOddGray = BitmapFactory.decodeResource(getResources(), R.drawable.dari_game_odd_gray);
        bitmapEven = BitmapFactory.decodeResource(getResources(), R.drawable.dari_game_even);
        bitmapEvenGray = BitmapFactory.decodeResource(getResources(), R.drawable.dari_game_even_gray);
        bitmapThree = BitmapFactory.decodeResource(getResources(), R.drawable.dari_game_3);
        bitmapFour = BitmapFactory.decodeResource(getResources(), R.drawable.dari_game_4);

        baselinePaint = new Paint();
        baselinePaint.setAntiAlias(false);
        baselinePaint.setStrokeWidth(strokeWidth);
        baselinePaint.setColor(ContextCompat.getColor(context, R.color.named_dari_baseline));

        linePaint = new Paint();
        linePaint.setAntiAlias(false);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(ContextCompat.getColor(context, R.color.named_dari_line));

        readyBoxFillPaint = new Paint();
        readyBoxFillPaint.setAntiAlias(false);
        readyBoxFillPaint.setColor(ContextCompat.getColor(context, R.color.named_dari_ready_box_bg));

        readyBoxStrokePaint = new Paint();
        readyBoxStrokePaint.setAntiAlias(false);
        readyBoxStrokePaint.setColor(ContextCompat.getColor(context, R.color.named_dari_ready_box_stroke));
        readyBoxStrokePaint.setStyle(Paint.Style.STROKE);
        readyBoxStrokePaint.setStrokeWidth(5.0f);

        titlePaint = new Paint();
        titlePaint.setAntiAlias(false);
        titlePaint.setColor(ContextCompat.getColor(context, R.color.named_white));
        titlePaint.setTextSize(SystemUtil.dpToPx(15.0F));

        subTextPaint = new Paint();
        subTextPaint.setAntiAlias(false);
        subTextPaint.setColor(ContextCompat.getColor(context, R.color.named_dari_ready_sub_text));
        subTextPaint.setTextSize(SystemUtil.dpToPx(12.0F));

        sideLabelPaint = new Paint();
        sideLabelPaint.setAntiAlias(false);
        sideLabelPaint.setTextSize(SystemUtil.dpToPx(12.0F));

        rowLabelPaint = new Paint();
        rowLabelPaint.setAntiAlias(false);
        rowLabelPaint.setTextSize(SystemUtil.dpToPx(12.0F));

        oddLabelPaint = new Paint();
        oddLabelPaint.setAntiAlias(false);
        oddLabelPaint.setTextSize(SystemUtil.dpToPx(12.0F));

        endingTextPaint = new Paint();
        endingTextPaint.setAntiAlias(false);
        endingTextPaint.setColor(ContextCompat.getColor(context, R.color.named_dari_ready_sub_text));
        endingTextPaint.setTextSize(SystemUtil.dpToPx(15.0F));

        endingSidePaint = new Paint();
        endingSidePaint.setAntiAlias(false);
        endingSidePaint.setTextSize(SystemUtil.dpToPx(15.0F));

        endingRowPaint = new Paint();
        endingRowPaint.setAntiAlias(false);
        endingRowPaint.setTextSize(SystemUtil.dpToPx(15.0F));

        endingOddPaint = new Paint();
        endingOddPaint.setAntiAlias(false);
        endingOddPaint.setTextSize(SystemUtil.dpToPx(15.0F));

        // Labels colour left, three rows and odd in blue, and right, four rows and even in red; a
        // cancelled entry uses white.
        colorBlue = ContextCompat.getColor(getContext(), R.color.color_1d71d8);
        colorRed = ContextCompat.getColor(getContext(), R.color.color_f8372a);
        colorWhite = ContextCompat.getColor(getContext(), R.color.white);
        endingSuffix = context.getString(R.string.dari_game_ending_2_format);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping the timer here keeps its ticks from redrawing or calling the listener after the
        // view leaves the window.
        super.onDetachedFromWindow();

        if (timer != null) {
            timer.stop();
            timer = null;
        }

        state = stateIdle;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int resultWidth, resultHeight;

        // An AT_MOST parent gets the fixed default of 20 px instead of its offered maximum.
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                resultHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                resultHeight = defaultHeight;
                break;
            case MeasureSpec.UNSPECIFIED:
                // UNSPECIFIED is mode 0, so the raw spec equals its size bits and can be used as
                // the size.
                resultHeight = heightMeasureSpec;
                break;
            default:
                resultHeight = 0;
        }

        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                resultWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                // Under AT_MOST the width falls back to a fixed 100 px.
                resultWidth = 100;
                break;
            case MeasureSpec.UNSPECIFIED:
                resultWidth = widthMeasureSpec;
                break;
            default:
                resultWidth = 0;
        }

        setMeasuredDimension(resultWidth, resultHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        layoutViews(w, h);
    }

    /**
     * Computes every position onDraw and startGame use, from the view size and the bitmap sizes;
     * e.g. w = 1000, h = 600 gives side padding 200 and vertical padding 30.
     */
    private void layoutViews(int w, int h) {
        int sidePadding = w / 5;
        int verticalPadding = h / 20;

        // 네 모서리 아이콘 위치 설정
        boardTopLeft.x = sidePadding;
        boardTopLeft.y = verticalPadding;
        // Both right-hand icons are placed using the right bitmap's width, and both bottom icons
        // using the odd bitmap's height.
        boardTopRight.x = w - sidePadding - bitmapRight.getWidth();
        boardTopRight.y = verticalPadding;
        boardBottomLeft.x = sidePadding;
        boardBottomLeft.y = h - verticalPadding - bitmapOdd.getHeight();
        boardBottomRight.x = w - sidePadding - bitmapRight.getWidth();
        boardBottomRight.y = h - verticalPadding - bitmapOdd.getHeight();

        // 좌측 선 좌표값 적용
        lineStart.x = boardTopLeft.x + (bitmapLeft.getWidth()) / 2;
        lineStart.y = boardTopLeft.y + (bitmapLeft.getHeight()) / 2;

        lineEnd.x = lineStart.x;
        lineEnd.y = boardBottomLeft.y + (bitmapLeft.getHeight()) / 2;

        // 우측 선 좌표값 적용
        lineStartRight.x = boardTopRight.x + (bitmapRight.getWidth()) / 2;
        lineStartRight.y = boardTopRight.y + (bitmapRight.getHeight()) / 2;

        lineEndRight.x = lineStartRight.x;
        lineEndRight.y = boardBottomRight.y + (bitmapRight.getHeight()) / 2;

        // 중간 위치 적용
        int lineHeight = lineEndRight.y - lineStartRight.y;
        // With a line height of 500, gap is 100 and the four rungs sit 100, 200, 300 and 400 px
        // below the line start.
        int gap = lineHeight / 5;

        fourLineStops.clear();
        fourLineStops.add(new IntPoint(lineStart.x, lineStart.y + gap));
        fourLineStops.add(new IntPoint(lineStart.x, lineStart.y + gap + gap));
        fourLineStops.add(new IntPoint(lineStart.x, lineStart.y + gap + gap * 2));
        fourLineStops.add(new IntPoint(lineStart.x, lineStart.y + gap + gap * 3));

        // Centres the three rungs on the line: (500 - 200) / 2 = 150, so they sit at 150, 250 and
        // 350.
        int triangleTop = (lineHeight - gap * 2) / 2;

        threeLineStops.clear();
        threeLineStops.add(new IntPoint(lineStart.x, lineStart.y + triangleTop));
        threeLineStops.add(new IntPoint(lineStart.x, lineStart.y + triangleTop + gap));
        threeLineStops.add(new IntPoint(lineStart.x, lineStart.y + triangleTop + gap * 2));

        // The single rung drawn while no game runs sits halfway down, level with the middle of the
        // three rungs.
        int skipHeight = lineHeight / 2;
        centerPoint = new IntPoint(lineStart.x, lineStart.y + skipHeight);

        // Keeps the text box clear of the top and bottom icons by a seventh of the line height.
        int titleOffset = lineHeight / 7;
        int boxMarginHorizontal = SystemUtil.dpToPx(25.0F);

        boxTopLeft.x = boxMarginHorizontal;
        boxTopLeft.y = boardTopLeft.y + (bitmapLeft.getHeight()) + titleOffset;
        boxBottomRight.x = w - boxMarginHorizontal;
        boxBottomRight.y = boardBottomRight.y - titleOffset;

        centerMarker.x = boardTopLeft.x + (boardTopRight.x - boardTopLeft.x) / 2;
        centerMarker.y = boardTopLeft.y + (boardBottomLeft.y - boardTopLeft.y) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 기본 선 그리기
        canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, baselinePaint);
        canvas.drawLine(lineStartRight.x, lineStartRight.y, lineEndRight.x, lineEndRight.y, baselinePaint);
        if (state == stateRunning || state == stateFinished) {
            ArrayList<IntPoint> pathStops = history.getMIsThree() ? threeLineStops : fourLineStops;
            for (IntPoint point : pathStops) {
                // Each rung runs from its point on the left line to the same height on the right
                // line.
                canvas.drawLine(point.x, point.y, point.x + lineStartRight.x - lineStart.x, point.y, baselinePaint);
            }
        } else {
            IntPoint center = centerPoint;
            canvas.drawLine(center.x, center.y, center.x + lineStartRight.x - lineStart.x, center.y, baselinePaint);
        }

        // 결과/진행 선 그리기
        if (state == stateRunning || state == stateFinished) {
            Bitmap playerMarker;
            int pointCount = pathPoints.size();

            // Walks the route segments in order, stopping after the one at stepIndex, so unstarted
            // segments stay hidden.
            for (int i = 0; i < pointCount - 1; i++) {
                if (i > stepIndex) {
                    break;
                }

                int prevX = pathPoints.get(i).x;
                int prevY = pathPoints.get(i).y;
                int nextX = pathPoints.get(i + 1).x;
                int nextY = pathPoints.get(i + 1).y;

                int headX = nextX;
                int headY = nextY;

                if (state == stateRunning && i == stepIndex) {
                    // Partial length of the moving segment: stepProgress 9 gives 10 / 20 = 0.5, so
                    // the head is drawn halfway along.
                    float progress = (stepProgress + 1) / 20.0f;
                    headX = (int) ((nextX - prevX) * progress) + prevX;
                    headY = prevY + (int) (progress * (nextY - prevY));
                    // The marker is drawn only on the segment still moving; once finished every
                    // segment is full and no marker appears.
                    playerMarker = history.getMIsThree() ? bitmapThree : bitmapFour;
                } else {
                    playerMarker = null;
                }

                if (prevX == headX) {
                    // Vertical segment: both ends are pushed out by half the stroke so it covers
                    // the square ends of the rungs it joins.
                    canvas.drawLine(prevX, prevY - strokeWidth / 2, headX, headY + strokeWidth / 2, linePaint);
                } else {
                    // Horizontal segment: the offset follows the direction of travel, so a
                    // leftward segment starts half a stroke right of prevX and ends half a stroke
                    // left of the head.
                    int offset = prevX > headX ? -strokeWidth / 2 : strokeWidth / 2;
                    canvas.drawLine(prevX - offset, prevY, headX + offset, headY, linePaint);
                }

                if (playerMarker != null) {
                    canvas.drawBitmap(
                            playerMarker,
                            headX - playerMarker.getWidth() / 2,
                            headY - playerMarker.getHeight() / 2,
                            null
                    );
                }
            }
        }

        // 기본 동그라미 그리기
        if ((state == stateRunning || state == stateFinished) && history != null) {
            if (history.getMIsLeft()) {
                canvas.drawBitmap(bitmapLeft, boardTopLeft.x, boardTopLeft.y, null);
                canvas.drawBitmap(bitmapRightGray, boardTopRight.x, boardTopRight.y, null);
            } else {
                canvas.drawBitmap(bitmapLeftGray, boardTopLeft.x, boardTopLeft.y, null);
                canvas.drawBitmap(bitmapRight, boardTopRight.x, boardTopRight.y, null);
            }

            if (history.getMIsOdd()) {
                canvas.drawBitmap(bitmapOdd, boardBottomLeft.x, boardBottomLeft.y, null);
                canvas.drawBitmap(bitmapEvenGray, boardBottomRight.x, boardBottomRight.y, null);
            } else {
                canvas.drawBitmap(bitmapOddGray, boardBottomLeft.x, boardBottomLeft.y, null);
                canvas.drawBitmap(bitmapEven, boardBottomRight.x, boardBottomRight.y, null);
            }
        } else {
            canvas.drawBitmap(bitmapLeftGray, boardTopLeft.x, boardTopLeft.y, null);
            canvas.drawBitmap(bitmapRightGray, boardTopRight.x, boardTopRight.y, null);
            canvas.drawBitmap(bitmapOddGray, boardBottomLeft.x, boardBottomLeft.y, null);
            canvas.drawBitmap(bitmapEvenGray, boardBottomRight.x, boardBottomRight.y, null);
        }

        // 게임 시작 준비중 .... 화면 표시
        if (state == stateIdle || state == stateReady) {
            canvas.drawRect(boxTopLeft.x, boxTopLeft.y, boxBottomRight.x, boxBottomRight.y, readyBoxFillPaint);
            canvas.drawRect(boxTopLeft.x, boxTopLeft.y, boxBottomRight.x, boxBottomRight.y, readyBoxStrokePaint);

            String text = state == stateIdle ? (statusText == null ? "" : statusText) : "준비중....";
            String[] lines = text.split("\n");

            String secondaryText = subStatusText == null ? "" : subStatusText;

            // Block height for centring: n title lines plus n - 1 gaps, plus one gap and a
            // sub-text line when the sub text is present.
            float totalHeight = lines.length * titlePaint.getTextSize() + ((lines.length - 1) * paddingPx);
            if (!FormatUtil.isBlank(secondaryText)) {
                totalHeight += paddingPx + subTextPaint.getTextSize();
            }

            // Starts one padding above the centred block because each line adds padding plus text
            // size before drawing at its baseline.
            float startY = boxTopLeft.y - paddingPx + (boxBottomRight.y - boxTopLeft.y - totalHeight) / 2;
            for (String line : lines) {
                float titleWidth = titlePaint.measureText(line);
                float startX = boxTopLeft.x + (boxBottomRight.x - boxTopLeft.x - titleWidth) / 2;
                startY += paddingPx + titlePaint.getTextSize();
                canvas.drawText(line, startX, startY, titlePaint);
            }

            if (!FormatUtil.isBlank(secondaryText)) {
                float sideLabelWidth = sideLabelPaint.measureText(sideLabel);
                float rowLabelWidth = rowLabelPaint.measureText(rowLabel);
                float oddLabelWidth = oddLabelPaint.measureText(oddLabel);
                float prefixWidth = subTextPaint.measureText(preRoundPrefix);
                float textWidth = subTextPaint.measureText(secondaryText);
                // The whole sub line is measured so its coloured pieces can be centred together
                // and then drawn left to right.
                float width = prefixWidth + (textWidth + sideLabelWidth + rowLabelWidth + oddLabelWidth);
                float x = boxTopLeft.x + (boxBottomRight.x - boxTopLeft.x - width) / 2;
                // The sub line's baseline steps by the title text size, not the smaller sub text
                // size used in totalHeight.
                startY += paddingPx + titlePaint.getTextSize();

                canvas.drawText(secondaryText, x, startY, subTextPaint);
                x += textWidth;
                canvas.drawText(sideLabel, x, startY, sideLabelPaint);
                x += sideLabelWidth;
                canvas.drawText(rowLabel, x, startY, rowLabelPaint);
                x += rowLabelWidth;
                canvas.drawText(oddLabel, x, startY, oddLabelPaint);
                x += oddLabelWidth;
                canvas.drawText(preRoundPrefix, x, startY, subTextPaint);
            }
        } else if (state == stateFinished && endSide != null) {
            canvas.drawRect(boxTopLeft.x, boxTopLeft.y, boxBottomRight.x, boxBottomRight.y, readyBoxFillPaint);
            canvas.drawRect(boxTopLeft.x, boxTopLeft.y, boxBottomRight.x, boxBottomRight.y, readyBoxStrokePaint);

            // Widths are measured with titlePaint, which has the same 15 dp size as the paints
            // that draw each piece.
            float roundWidth = titlePaint.measureText(endRound);
            float sideWidth = titlePaint.measureText(endSide);
            float rowWidth = titlePaint.measureText(endRow);
            float oddWidth = titlePaint.measureText(endOdd);
            float suffixWidth = titlePaint.measureText(endingSuffix);
            float textWidth = suffixWidth + (roundWidth + sideWidth + rowWidth + oddWidth);
            // Baseline at the box middle plus half the text size centres the line roughly on the
            // box.
            float startY = boxTopLeft.y + (boxBottomRight.y - boxTopLeft.y) / 2;
            startY += titlePaint.getTextSize() / 2;
            float startX = boxTopLeft.x + (boxBottomRight.x - boxTopLeft.x - textWidth) / 2;
            canvas.drawText(endRound, startX, startY, endingTextPaint);
            startX += roundWidth;
            canvas.drawText(endSide, startX, startY, endingSidePaint);
            startX += sideWidth;
            canvas.drawText(endRow, startX, startY, endingRowPaint);
            startX += rowWidth;
            canvas.drawText(endOdd, startX, startY, endingOddPaint);
            startX += oddWidth;
            canvas.drawText(endingSuffix, startX, startY, endingTextPaint);
        }
    }

    /**
     * Formats seconds into the idle text: 125 gives "2" + minute suffix + "5" + second suffix, and
     * 45 gives "45" + second suffix, then appends the player name and time label.
     */
    public synchronized void updateTimeText(int seconds, boolean visible) {
        int mins = seconds / 60;
        String text;
        if (mins > 0) {
            int rest = seconds % 60;
            String restText = String.valueOf(rest);
            text = String.valueOf(mins) + minuteSuffix + restText + secondSuffix;
        } else {
            text = String.valueOf(seconds) + secondSuffix;
        }

        statusText = text + playerName + timeLabel;
        gameStatusText = statusText;
        // Lets callers update the text while the view is hidden without forcing a redraw.
        if (visible) {
            invalidate();
        }
    }

    /**
     * Sets the coloured labels of the sub line; a joinResult of "CANCEL" replaces all three with a
     * white invalid marker, and any other value maps side, row and parity to their labels.
     */
    public synchronized void setPlayerInfo(String playerName, String side, String row, String parity, String joinResult) {
        this.playerName = playerName;

        if (joinResult.equals("CANCEL")) {
            sideLabel = " ";
            rowLabel = "무효";
            oddLabel = " ";
            sideLabelPaint.setColor(colorWhite);
            rowLabelPaint.setColor(colorWhite);
            oddLabelPaint.setColor(colorWhite);
        } else {
            if (side.equals("right")) {
                sideLabel = "[우]";
                sideLabelPaint.setColor(colorRed);
            } else {
                sideLabel = "[좌]";
                sideLabelPaint.setColor(colorBlue);
            }

            if (row.equals("row4")) {
                rowLabel = "[4]";
                rowLabelPaint.setColor(colorRed);
            } else {
                rowLabel = "[3]";
                rowLabelPaint.setColor(colorBlue);
            }

            if (parity.equals("odd")) {
                oddLabel = "[홀]";
                oddLabelPaint.setColor(colorBlue);
            } else {
                oddLabel = "[짝]";
                oddLabelPaint.setColor(colorRed);
            }
        }

        // Setting this makes the sub line appear in the idle box on the next redraw.
        subStatusText = preRoundLabel;
    }

    public String getPlayRound() {
        return history != null ? history.getMRound() : "";
    }

    public void setGameStatusText(String gameStatusText) {
        this.gameStatusText = gameStatusText;
    }

    public String getGameStatusText() {
        return gameStatusText;
    }

    /**
     * Resets only the state and redraws; unlike stopGame it leaves any running timer in place.
     */
    public synchronized void clearState() {
        state = stateIdle;
        invalidate();
    }

    /**
     * Does nothing for a missing record, a record still in the READY status, or while another
     * game's timer exists; positions from layoutViews must already be set.
     */
    public synchronized void startGame(DariHistoryModel history) {
        if (history == null || history.getMStatus() == DariHistoryModel.Companion.getSTATUS_READY()) return;

        // 이미 진행중이면 return
        if (timer != null) return;

        this.history = history;
        stepIndex = 0;
        // Three rungs give 7 segments and four give 9: a drop to each rung, a crossing at each
        // rung, and a final drop to the bottom.
        stepCount = this.history.getMIsThree() ? 7 : 9;
        stepInterval = roundDurationMs / stepCount;

        ArrayList<IntPoint> routePoints = new ArrayList<>();
        int branchIndex = this.history.getMIsLeft() ? 0 : 1;
        int verticalIndex = 0;

        // Builds the route as (column, rung level) pairs: even steps drop one level and odd steps
        // switch columns, so three rungs starting left give (0,0), (0,1), (1,1), (1,2), (0,2),
        // (0,3), (1,3), (1,4).
        for (int i = 0; i < stepCount + 1; i++) {
            routePoints.add(new IntPoint(branchIndex, verticalIndex));

            if (i % 2 == 0) {
                verticalIndex++;
            } else {
                branchIndex = branchIndex == 0 ? 1 : 0;
            }
        }

        ArrayList<IntPoint> stopPoints = this.history.getMIsThree() ? threeLineStops : fourLineStops;
        pathPoints.clear();

        for (int i = 0; i < routePoints.size(); i++) {
            IntPoint point = routePoints.get(i);
            int x = point.x == 0 ? lineStart.x : lineStartRight.x;
            int y = lineStart.y;

            // Level n lies on rung n - 1, and a level past the last rung lies at the bottom of the
            // line; the first point is always the top.
            if (i > 0) {
                int checkpoint = point.y - 1;
                if (checkpoint < stopPoints.size()) {
                    y = stopPoints.get(checkpoint).y;
                } else {
                    y = lineEnd.y;
                }
            }

            pathPoints.add(new IntPoint(x, y));
        }

        // Twenty ticks per segment: 428 / 20 = 21 ms with three rungs and 333 / 20 = 16 ms with
        // four.
        int tickMs = stepInterval / 20;
        stepProgress = 0;
        state = stateRunning;
        timer = new RepeatTimer(() -> {
            invalidate();

            if (timer != null) {
                stepProgress++;

                // After 20 ticks the next segment starts moving; the path finishes after about
                // stepCount * 20 ticks, e.g. 7 * 20 * 21 = 2940 ms.
                if (stepIndex < stepCount) {
                    if (stepProgress >= 20) {
                        stepIndex++;
                        stepProgress = 0;
                    }
                } else {
                    // The first tick after the last segment switches to finished and restarts the
                    // counter to time the result delay.
                    if (state == stateRunning) {
                        state = stateFinished;
                        stepProgress = 0;
                    } else if (state == stateFinished) {
                        // With 21 ms ticks, 239 ticks (5019 ms) pass before the delay is met.
                        if (stepProgress * tickMs >= resultDelayMs) {
                            if (listener != null) {
                                listener.onGameEnded();
                            }

                            state = stateIdle;
                            stepProgress = 0;
                            // Clearing the timer here also lets the next startGame go ahead.
                            timer.stop();
                            timer = null;
                            invalidate();
                        }
                    }
                }
            }
        }, tickMs);

        // Result labels use the same colour rules as the player labels and are ready before the
        // first tick can show the finished state.
        if (history.getMIsLeft()) {
            endSide = "[좌]";
            endingSidePaint.setColor(colorBlue);
        } else {
            endSide = "[우]";
            endingSidePaint.setColor(colorRed);
        }

        if (history.getMIsThree()) {
            endRow = "[3]";
            endingRowPaint.setColor(colorBlue);
        } else {
            endRow = "[4]";
            endingRowPaint.setColor(colorRed);
        }

        if (history.getMIsOdd()) {
            endOdd = "[홀]";
            endingOddPaint.setColor(colorBlue);
        } else {
            endOdd = "[짝]";
            endingOddPaint.setColor(colorRed);
        }

        endRound = getContext().getString(R.string.dari_game_ending_1_format, history.getMRound());

        timer.start();
    }

    public void setOnNMDariListener(NMDariListener listener) {
        this.listener = listener;
    }

    /**
     * Ends the game at once without calling the listener; the last route stays in pathPoints but
     * is not drawn while idle.
     */
    public void stopGame() {
        state = stateIdle;
        stepProgress = 0;

        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    /**
     * onGameEnded is called from the timer tick once per completed game, after the result delay
     * and before the view returns to idle.
     */
    public interface NMDariListener {
        void onGameEnded();
    }
}
