/*
 * Loads the fireworks game's bitmaps on a background thread, then draws each part of the scene
 * onto a caller-supplied Canvas, one call per element per frame. startLoading triggers
 * doInBackground, which derives one scale factor from the first background image and the screen
 * width, loads the frames, reads pixel offsets, builds paints and creates the sparks;
 * onPostExecute then marks the renderer loaded. Draw methods pick frames either from elapsed time
 * or from float indexes stepped per call, and several return a flag or state for the caller.
 * drawUnexploded and drawFlares set resultStartTime, which drawRoundBoard reads to slide its
 * board. release recycles every bitmap field, deferring while a load runs.
 */
package com.norvodor.app.widget.fireworks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.norvodor.app.R;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.widget.FireWorksView;

import java.util.ArrayList;
import java.util.Random;

public class FireworksRenderer extends AsyncTask {
	private final int fireworkCount = 2;
	
	/**
	 * Ratio of screen width to the half-size-decoded first background. Every frame bitmap except
	 * the four boards is drawn at its decoded size times this value. It stays 1 until loadBitmaps
	 * runs.
	 */
	private float scale = 1f;
	private int failWidth;
	private int failHeight;
	private int failHalfHeight;
	private int failHalfWidth;
	private int nextWidth;
	private int nextHeight;
	private int textHeight;
	private float textSize = 18f;
	/**
	 * Milliseconds per flare frame, 1000 / 9 = 111 after integer division; also handed to every
	 * Spark on reset.
	 */
	private float flareFrameDuration;
	private final int explosionPeriod = 3000;
	/**
	 * Milliseconds per explosion frame, set from explosionPeriod over the frame count: 3000 / 42 =
	 * 71.
	 */
	private float explosionDuration;
	/**
	 * Pixel size of the fireworks_1dp dimension; every text size is a multiple of it.
	 */
	private float unitSize = 1;
	private Paint boardPaint;
	private Paint roundPaint;
	private Paint timerPaint;
	private Paint previousResultPaint;
	private float screenWidth;
	private Paint textPaint;
	private int startWidth;
	private int roundBoardWidth;
	private int roundBoardHeight;
	private int roundBoardHalfWidth;
	/**
	 * Pixel defaults for the GO and count image tops; loadDimens replaces them with dimension
	 * resources.
	 */
	private float goTopOffset = 61;
	private float countTopOffset = 66;

	private Paint overlayPaint;

	/**
	 * Time the result board finishes sliding in, set to now plus resultDelay when the unexploded
	 * animation or the flare ends and read by drawRoundBoard.
	 */
	private long resultStartTime;
	private final int resultDelay = 500;
	/**
	 * Milliseconds per pixel of the result board's slide, chosen so the whole slide of
	 * resultHeight * scale pixels takes 500 ms.
	 */
	private float resultScale;
	private float boardOffset;
	private int startHalfWidth;
	private int startHeight;
	private int flareHalfWidth;
	private int flareWidth;
	private int flareHeight;
	private int flareHalfHeight;
	private int flyHalfWidth;
	private int flyHalfHeight;
	private int launcherWidth;
	private int launcherHeight;
	private int launcherHalfWidth;
	private int unexplodedHalfWidth;
	private int unexplodedWidth;
	private int unexplodedHeight;
	private int goWidth;
	private int goHeight;
	private int goHalfWidth;
	private int countWidth;
	private int countHeight;
	private int countHalfWidth;
	private int explosionWidth;
	private int explosionHalfWidth;
	private int explosionHeight;
	/**
	 * How many times each background layer is tiled vertically, indexed like backgroundFrames.
	 */
	private int[] layerFrameCounts;
	private float boardTopOffset = 3;
	private float roundTextOffset = 26;
	private float resultTextOffset = 53;
	
	private final int roundTimeout = 900;
	private final int burstStepMs = 100;
	private final int startSegmentMs = 1000;

	/**
	 * Frame indexes are floats so per-call steps of 0.2 show each frame for five calls; the
	 * time-driven ones are recomputed on every draw.
	 */
	private float flareFrameIndex = 0;
	private float startFrameIndex = 0;
	private float flyFrameIndex = 0;
	private float unexplodedFrameIndex = 0;
	private float explosionFrameIndex = 0;
	private float timerTextOffset = 104;
	private float timerTextX = 115;
	private float previousTextOffset =143;

	private Bitmap backgroundFrames[];
	private Bitmap startFrames[];
	private Bitmap blueFlyFrames[];
	private Bitmap redFlyFrames[];
	private Bitmap flareFrames[];
	private Bitmap unexplodedFrames[];
	private Bitmap explosionFrames[];
	private Bitmap countFrames[];

	private Bitmap launcherBitmap;
	private Bitmap goBitmap;

	private Bitmap resultBitmap;

	private Bitmap nextBitmap;

	private Bitmap failBitmap;

	private Bitmap roundBoardBitmap;

	/**
	 * Fractional dot counter for drawConnecting, stepped 0.1 per call and reset once it passes 4.
	 */
	private float loadingDots;

	private boolean failed = false;

	private boolean loaded = false;

	private boolean loading = false;

	/**
	 * Set when release is called during a load, so onPostExecute recycles the bitmaps after the
	 * background work has finished assigning them.
	 */
	private boolean releasePending = false;

	/**
	 * Sparks created in doInBackground; drawFlares starts them one after another in list order.
	 */
	private ArrayList<Spark> fireworks;

	private Random random;

	private static final String connectingText = "서버에 접속중입니다";
	private static final String loginText = "로그인중입니다";

	/**
	 * The loading flag keeps the task from being started a second time while it runs; the
	 * Resources reach doInBackground as params[0].
	 */
	public void startLoading(Resources resources) {
		if (!loading) {
			loading = true;
			this.execute(resources);
		}
	}

	/**
	 * Only the overlay and text paints are built here, so drawConnecting can draw before loading
	 * finishes; everything else waits for doInBackground.
	 */
	public FireworksRenderer(Resources resources) {
		unitSize  = resources.getDimension(R.dimen.fireworks_1dp);
		
		overlayPaint = new Paint();
		overlayPaint.setColor(Color.BLACK);
		overlayPaint.setFakeBoldText(true);
		// Alpha 150 of 255 leaves the black overlay partly see-through.
		overlayPaint.setAlpha(150);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(unitSize * textSize);
		textPaint.setFakeBoldText(true);
	}

	/**
	 * Runs off the UI thread; the single parameter must be the Resources passed by startLoading.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		Resources resources = (Resources) params[0];

		// 화면 사이즈 확인.
		DisplayMetrics dm = resources.getDisplayMetrics();
		// Needed before loadBitmaps, which divides it by the background width to get scale.
		screenWidth = dm.widthPixels;

		random = new Random();

		// Order matters: loadBitmaps sets scale and flareFrameDuration, which createFireworks
		// passes to each Spark, and initPaints measures with the textPaint made in the
		// constructor.
		loadBitmaps(resources);
		loadDimens(resources);
		initPaints(resources);

		createFireworks();

		return null;
	}

	/**
	 * Builds three sparks whose constructor flag alternates false, true, false, resetting each
	 * with the shared Random, the screen width and the flare frame duration.
	 */
	private void createFireworks() {
		fireworks = new ArrayList<Spark>();
		
		boolean isFirst = false;
		
		for (int i = 0; i < 3; i++) {
			Spark sparkle = new Spark(isFirst);
			sparkle.reset(random, (int) screenWidth, flareFrameDuration);
			fireworks.add(sparkle);
			
			if (isFirst == false) {
				isFirst = true;
			} else {
				isFirst = false;
			}
		}
	}

	private void loadBitmaps(Resources resources) {
		BitmapFactory.Options options;
		// 배경 로딩
		{
			// 배경 이미지
			backgroundFrames = new Bitmap[8];
			// inSampleSize 2 decodes at half width and height, a quarter of the pixels;
			// loadScaledBitmap samples the same way, so one scale fits every frame.
			options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			{
				Bitmap origin = BitmapFactory.decodeResource(resources, R.drawable.fw_bg_00, options);
				final float paddingWidth = origin.getWidth();
				// Example: a 1080-pixel screen and a 360-pixel decoded background give scale 3.0.
				scale = screenWidth / paddingWidth; // 기준 사이즈
				backgroundFrames[0] = origin;
			}
			// The sizes kept below are on-screen sizes, decoded size times scale, used as draw
			// rectangles.
			launcherBitmap = loadScaledBitmap(resources, R.drawable.fw_launcher, 1);
			launcherWidth = (int) (launcherBitmap.getWidth() * scale);
			launcherHeight = (int) (launcherBitmap.getHeight() * scale);
			launcherHalfWidth = launcherWidth / 2;

			// The board bitmaps are decoded at full size with no sampling and are drawn unscaled.
			resultBitmap = BitmapFactory.decodeResource(resources, R.drawable.firework_board_result);
			resultWidth = resultBitmap.getWidth();
			resultHeight = resultBitmap.getHeight();

			nextBitmap = BitmapFactory.decodeResource(resources, R.drawable.firework_board_next_00);
			nextWidth = nextBitmap.getWidth();
			nextHeight = nextBitmap.getHeight();

			failBitmap = BitmapFactory.decodeResource(resources, R.drawable.fireworks_fail);
			failWidth = failBitmap.getWidth();
			failHeight = failBitmap.getHeight();
			failHalfWidth = failWidth / 2;
			failHalfHeight = failHeight / 2;

			// Example: resultHeight 200 and scale 3 give 500 / 600 ≈ 0.833 ms per pixel, so the
			// board starts 600 pixels up and reaches its place after 500 ms.
			resultScale = 500f / ((float) resultHeight * scale);
			// Same idea for the next-round board, but keyed to its width: its slide spans
			// nextWidth * scale pixels over 500 ms.
			nextScale = 500f / ((float) nextWidth * scale);

			backgroundFrames[1] = loadScaledBitmap(resources, R.drawable.fw_bg_01, 1);
			backgroundFrames[2] = loadScaledBitmap(resources, R.drawable.fw_bg_02, 1);
			backgroundFrames[3] = loadScaledBitmap(resources, R.drawable.fw_bg_03, 1);
			backgroundFrames[4] = loadScaledBitmap(resources, R.drawable.fw_bg_04, 1);
			backgroundFrames[5] = loadScaledBitmap(resources, R.drawable.fw_bg_05, 1);
			backgroundFrames[6] = loadScaledBitmap(resources, R.drawable.fw_bg_06, 1);
			backgroundFrames[7] = loadScaledBitmap(resources, R.drawable.fw_bg_07, 1);
			// 108 tiles in all; past them drawBackground keeps repeating layer 6.
			layerFrameCounts = new int[8];
			layerFrameCounts[0] = 1;
			layerFrameCounts[1] = 10;
			layerFrameCounts[2] = 1;
			layerFrameCounts[3] = 19;
			layerFrameCounts[4] = 1;
			layerFrameCounts[5] = 1;
			layerFrameCounts[6] = 74;
			layerFrameCounts[7] = 1;
		}

		// 시작 로딩
		{
			// 시작 이미지
			startFrames = new Bitmap[9];
			startFrames[0] = loadScaledBitmap(resources, R.drawable.start_01, 1);
			startFrames[1] = loadScaledBitmap(resources, R.drawable.start_02, 1);
			startFrames[2] = loadScaledBitmap(resources, R.drawable.start_03, 1);
			startFrames[3] = loadScaledBitmap(resources, R.drawable.start_04, 1);
			startFrames[4] = loadScaledBitmap(resources, R.drawable.start_05, 1);
			startFrames[5] = loadScaledBitmap(resources, R.drawable.start_06, 1);
			startFrames[6] = loadScaledBitmap(resources, R.drawable.start_07, 1);
			startFrames[7] = loadScaledBitmap(resources, R.drawable.start_08, 1);
			startFrames[8] = loadScaledBitmap(resources, R.drawable.start_09, 1);

			// All nine start frames are drawn into this rectangle, sized from the first frame.
			startWidth = (int) (startFrames[0].getWidth() * scale);
			startHalfWidth = startWidth / 2;
			startHeight = (int) (startFrames[0].getHeight() * scale);
		}

		// 올라가는 로켓 애니메이션
		{
			blueFlyFrames = new Bitmap[4];
			blueFlyFrames[0] = loadScaledBitmap(resources, R.drawable.fw_fly_blue_0, 1);
			blueFlyFrames[1] = loadScaledBitmap(resources, R.drawable.fw_fly_blue_1, 1);
			blueFlyFrames[2] = loadScaledBitmap(resources, R.drawable.fw_fly_blue_2, 1);
			blueFlyFrames[3] = loadScaledBitmap(resources, R.drawable.fw_fly_blue_3, 1);
			// One half-size from the first blue frame positions both blue and red rockets.
			flyHalfWidth = (int) (blueFlyFrames[0].getWidth() * scale / 2);
			flyHalfHeight = (int) (blueFlyFrames[0].getHeight() * scale / 2);

			redFlyFrames = new Bitmap[4];
			redFlyFrames[0] = loadScaledBitmap(resources, R.drawable.fw_fly_red_0, 1);
			redFlyFrames[1] = loadScaledBitmap(resources, R.drawable.fw_fly_red_1, 1);
			redFlyFrames[2] = loadScaledBitmap(resources, R.drawable.fw_fly_red_2, 1);
			redFlyFrames[3] = loadScaledBitmap(resources, R.drawable.fw_fly_red_3, 1);
		}

		// FLARE 애니메이션
		{
			flareFrames = new Bitmap[9];
			flareFrames[0] = loadScaledBitmap(resources, R.drawable.fw_flare_0, 1);
			flareFrames[1] = loadScaledBitmap(resources, R.drawable.fw_flare_1, 1);
			flareFrames[2] = loadScaledBitmap(resources, R.drawable.fw_flare_2, 1);
			flareFrames[3] = loadScaledBitmap(resources, R.drawable.fw_flare_3, 1);
			flareFrames[4] = loadScaledBitmap(resources, R.drawable.fw_flare_4, 1);
			flareFrames[5] = loadScaledBitmap(resources, R.drawable.fw_flare_5, 1);
			flareFrames[6] = loadScaledBitmap(resources, R.drawable.fw_flare_6, 1);
			flareFrames[7] = loadScaledBitmap(resources, R.drawable.fw_flare_7, 1);
			flareFrames[8] = loadScaledBitmap(resources, R.drawable.fw_flare_8, 1);
			flareWidth = (int) (flareFrames[0].getWidth() * scale);
			flareHeight = (int) (flareFrames[0].getHeight() * scale);
			flareHalfWidth = flareWidth / 2;
			flareHalfHeight = flareHeight / 2;
		}

		// 터지지 않은 폭죽 로딩
		{
			// 터지지 않은 폭죽
			unexplodedFrames = new Bitmap[10];
			unexplodedFrames[0] = loadScaledBitmap(resources, R.drawable.fw_unexploded_0, 1);
			unexplodedFrames[1] = loadScaledBitmap(resources, R.drawable.fw_unexploded_1, 1);
			unexplodedFrames[2] = loadScaledBitmap(resources, R.drawable.fw_unexploded_2, 1);
			unexplodedFrames[3] = loadScaledBitmap(resources, R.drawable.fw_unexploded_3, 1);
			unexplodedFrames[4] = loadScaledBitmap(resources, R.drawable.fw_unexploded_4, 1);
			unexplodedFrames[5] = loadScaledBitmap(resources, R.drawable.fw_unexploded_5, 1);
			unexplodedFrames[6] = loadScaledBitmap(resources, R.drawable.fw_unexploded_6, 1);
			unexplodedFrames[7] = loadScaledBitmap(resources, R.drawable.fw_unexploded_7, 1);
			unexplodedFrames[8] = loadScaledBitmap(resources, R.drawable.fw_unexploded_8, 1);
			unexplodedFrames[9] = loadScaledBitmap(resources, R.drawable.fw_unexploded_9, 1);
			unexplodedWidth = (int) (unexplodedFrames[0].getWidth() * scale);
			unexplodedHeight = (int) (unexplodedFrames[0].getHeight() * scale);
			unexplodedHalfWidth = unexplodedWidth / 2;
		}

		// 카운터 로딩
		{
			// 카운터, GO
			countFrames = new Bitmap[3];
			countFrames[0] = loadScaledBitmap(resources, R.drawable.fireworks_count_1, 1);
			countFrames[1] = loadScaledBitmap(resources, R.drawable.fireworks_count_2, 1);
			countFrames[2] = loadScaledBitmap(resources, R.drawable.fireworks_count_3, 1);
			countWidth = (int) (countFrames[0].getWidth() * scale);
			countHeight = (int) (countFrames[0].getHeight() * scale);
			countHalfWidth = countWidth / 2;

			goBitmap = loadScaledBitmap(resources, R.drawable.fireworks_count_go, 1);
			goWidth = (int) (goBitmap.getWidth() * scale);
			goHeight = (int) (goBitmap.getHeight() * scale);
			goHalfWidth = goWidth / 2;
		}

		// footer 로딩
		{
			// footer 배경
			roundBoardBitmap = BitmapFactory.decodeResource(resources, R.drawable.fireworks_round_board);
			roundBoardWidth = roundBoardBitmap.getWidth();
			roundBoardHeight = roundBoardBitmap.getHeight();
			roundBoardHalfWidth = roundBoardWidth / 2;
		}

		// 폭발 로딩
		{
			explosionFrames = new Bitmap[42];
			for (int i = 0, length = explosionFrames.length; i < length; i++) {
				// Relies on the 42 explosion drawables having consecutive resource IDs starting at
				// fw_explosion_00.
				explosionFrames[i] = loadScaledBitmap(resources, R.drawable.fw_explosion_00 + i, 1);
			}
			explosionWidth = (int) (explosionFrames[0].getWidth() * scale);
			explosionHalfWidth = explosionWidth / 2;
			explosionHeight = (int) (explosionFrames[0].getHeight() * scale);
			// 프레임 길이는 정수 나눗셈으로 구한다
			explosionDuration = explosionPeriod / explosionFrames.length;
			// 1000 / 9 = 111 ms per start frame, so the last of nine frames shows from 888 ms and
			// drawStart reports the end at 999 ms.
			startFrameDuration = startSegmentMs / startFrames.length;
			// Also 111 ms per frame, so the main flare's nine frames finish after 999 ms.
			flareFrameDuration = 1000 / flareFrames.length;
		}
	}

	private float startFrameDuration;

	private void initPaints(Resources resources) {
		roundPaint = new Paint();
		roundPaint.setColor(Color.parseColor("#5c3402"));
		roundPaint.setTextSize(unitSize * 12);
		roundPaint.setFakeBoldText(true);

		boardPaint = new Paint();
		boardPaint.setColor(Color.WHITE);
		boardPaint.setTextSize(unitSize * 10);

		timerPaint = new Paint();
		timerPaint.setColor(Color.WHITE);
		timerPaint.setTextSize(unitSize * 24);
		timerPaint.setFakeBoldText(true);

		previousResultPaint = new Paint();
		previousResultPaint.setColor(Color.WHITE);
		previousResultPaint.setTextSize(unitSize * 10);
		previousResultPaint.setFakeBoldText(true);

		Rect bounds = new Rect();
		// Measures only the first character of "1.00", so textHeight is the height of one digit.
		textPaint.getTextBounds("1.00", 0, 1, bounds);
		textHeight = bounds.height();
	}

	private float nextScale;
	private int resultWidth;
	private int resultHeight;

	/**
	 * Replaces the pixel defaults on the offset fields with dimension resources resolved for the
	 * device's density.
	 */
	private void loadDimens(Resources resources) {
		boardTopOffset  = resources.getDimension(R.dimen.fireworks_3dp);
		roundTextOffset = resources.getDimension(R.dimen.fireworks_26dp);
		resultTextOffset = resources.getDimension(R.dimen.fireworks_53dp);
		goTopOffset = resources.getDimension(R.dimen.fireworks_61dp);
		countTopOffset = resources.getDimension(R.dimen.fireworks_66dp);
		timerTextOffset = resources.getDimension(R.dimen.fireworks_103_7dp);
		timerTextX = resources.getDimension(R.dimen.fireworks_115dp);
		previousTextOffset = resources.getDimension(R.dimen.fireworks_143_6dp);
	}

	/**
	 * 배경을 그리는 함수
	 */
	public void drawBackground(Canvas canvas, double i, int scrollOffset) {
		// Stacks layers upward from y = i + scrollOffset: each tile's bottom edge sits at offsetY
		// minus the heights of all tiles below it. Tiles whose running height total is still under
		// i are skipped, drawing stops once a tile reaches above the canvas top, and if the whole
		// stack ends below the top the second-to-last layer is repeated upward to fill the gap.
		int layerCount = layerFrameCounts.length;
		float bottom = 0;

		long offsetY = (long) (i + scrollOffset);
		for (int layer = 0; layer < layerCount; layer++) {
			// Once bottom exceeds offsetY the last tile's top is above y = 0, so no higher layer
			// can be visible.
			if (bottom > 0) {
				if (offsetY < bottom) {
					break; // 아직!!!!
				}
			}

			final int frameCount = layerFrameCounts[layer];
			// 레이어의 이미지 그리기
			for (int frame = 0; frame < frameCount; frame++) {
				// 배경 이미지
				Bitmap background = backgroundFrames[layer];
				float frameWidth = (background.getWidth() * scale);
				float frameHeight = background.getHeight() * scale;

				bottom += frameHeight;

				if (i > bottom) {
					continue;
				}

				// Example: offsetY 500 and a first tile 300 high make bottom 300 and top 200, so
				// the tile covers 200 to 500.
				float top = offsetY - bottom;

				// 레이어 이미지 그리기
				Rect destination = new Rect(0, (int) top, (int) frameWidth, (int) (top + frameHeight));

				canvas.drawBitmap(background, null, destination, null);
			}
		}

		// 만약 최대 i값 아래로 내려왔다면 반복 레이어 이미지를 계속 그린다
		final int lowerLayer = backgroundFrames.length - 2;
		// Repeats layer length - 2 one tile at a time until a tile's top passes above the canvas,
		// the same stop test as the main loop.
		if (offsetY > bottom) {
			final Bitmap background = backgroundFrames[lowerLayer];
			float frameWidth;
			float top;
			float frameHeight;
			Rect destination;
			while (true) {
				// 배경 이미지
				frameWidth = background.getWidth() * scale;
				frameHeight = background.getHeight() * scale;

				bottom += frameHeight;

				top = offsetY - bottom;

				// 레이어 이미지 그리기
				destination = new Rect(0, (int) top, (int) frameWidth, (int) (top + frameHeight));

				canvas.drawBitmap(background, null, destination, null);

				if (offsetY < bottom) {
					break;
				}
			}
		}
	}

	/**
	 * 비행기를 그리는 함수
	 * 
	 * @param canvas
	 * @param x
	 * @param y
	 * @param isRed
	 * @param userId
	 * @param nickname 
	 */
	public void drawFlyer(Canvas canvas, int x, int y, int scrollOffset, boolean isRed,
			String userId, String nickname) {
		// The rocket's top follows scrollOffset / 3, while y positions only the user ID text,
		// which starts at the rocket's right edge.
		int left = x - flyHalfWidth;
		int top = scrollOffset / 3;
		// Wrap before indexing: four frames stepped 0.2 per call last five calls each, and the
		// cycle restarts after twenty calls.
		if (flyFrameIndex >= blueFlyFrames.length) {
			flyFrameIndex = 0;
		}
		final Bitmap image;
		if (isRed) {
			image = redFlyFrames[(int) flyFrameIndex];
		} else {
			image = blueFlyFrames[(int) flyFrameIndex];
		}
		float frameWidth = (image.getWidth() * scale);
		float frameHeight = image.getHeight() * scale;
		Rect destination = new Rect(left, top, (int) (left + frameWidth),
				(int) (top + frameHeight));
		canvas.drawBitmap(image, null, destination, null);
		canvas.drawText(userId, x + flyHalfWidth, y, textPaint);
		flyFrameIndex += 0.2;

		// 라운드 노티가 있다면?
		if (nickname != null) {
			// 라운드 보드 이미지
			top = (int)boardTopOffset;
			left = x - roundBoardHalfWidth;

			destination = new Rect(left, top, left + roundBoardWidth, top + roundBoardHeight);
			canvas.drawBitmap(roundBoardBitmap, null, destination, null);

			Rect bounds = new Rect();
			boardPaint.getTextBounds(nickname, 0, nickname.length(), bounds);
			int nextTextWidth = bounds.width();
			canvas.drawText(nickname, x - (nextTextWidth / 2), roundTextOffset, boardPaint);
		}
	}

	/**
	 * Plays ten frames at 0.2 per call, fifty calls in all. On the call after the last frame it
	 * draws nothing, rewinds the index, returns false and schedules the result board slide
	 * resultDelay ms later.
	 */
	public boolean drawUnexploded(Canvas canvas, int x, int y, long nowTime) {
		boolean continueDraw = true;

		if (unexplodedFrameIndex >= unexplodedFrames.length) {
			unexplodedFrameIndex = 0;
			continueDraw = false;

			resultStartTime = nowTime + resultDelay;
		} else {
			final int left = x - unexplodedHalfWidth;
			// The image's bottom edge sits at y, centred on x.
			final int top = y - unexplodedHeight;
			Rect destination = new Rect(left, top, left + unexplodedWidth, top + unexplodedHeight);
			canvas.drawBitmap(unexplodedFrames[(int) unexplodedFrameIndex], null, destination, null);
			unexplodedFrameIndex += 0.2;
		}
		return continueDraw;
	}

	/**
	 * 로켓 발사대를 그리는 함수
	 * 
	 * @param canvas
	 * @param offsetY
	 * @param bottom
	 * @param centerX
	 */
	public void drawLauncher(Canvas canvas, double offsetY, int bottom, int centerX) {
		// The launcher's bottom edge sits at bottom + offsetY, so it moves down with offsetY and
		// is no longer drawn once offsetY reaches its height.
		if (offsetY < launcherHeight) {
			int left = centerX - launcherHalfWidth;

			int offsetY2 = (int) (bottom - launcherHeight + offsetY);
			Rect destination = new Rect(left, offsetY2, left + launcherWidth, offsetY2
					+ launcherHeight);
			canvas.drawBitmap(launcherBitmap, null, destination, null);
		}
	}

	/**
	 * 폭발 이펙트를 그리는 함수
	 * 
	 * @param canvas
	 * @param now
	 * @param startTime
	 * @param bottom
	 * @param centerX
	 */
	public void drawExplosion(Canvas canvas, long now, long startTime, int bottom, int centerX) {
		final int frameCount = explosionFrames.length;
		// Example: 1000 ms elapsed / 71 ≈ 14.08 selects frame 14; from 2911 ms the last frame, 41,
		// shows and the clamp holds it there. Before startTime the index clamps to 0.
		explosionFrameIndex = (now - startTime) / explosionDuration;

		if (explosionFrameIndex >= frameCount) {
			explosionFrameIndex = frameCount - 1;
		} else if (explosionFrameIndex < 0) {
			explosionFrameIndex = 0;
		}

		final int left = centerX - explosionHalfWidth;
		// The explosion's bottom edge sits at bottom, centred on centerX.
		final int top = bottom - explosionHeight;
		Rect destination = new Rect(left, top, left + explosionWidth, top + explosionHeight);
		canvas.drawBitmap(explosionFrames[(int) explosionFrameIndex], null, destination, null);
	}

	/**
	 * 시작하는 이펙트를 그리는 함수
	 * 
	 * @param canvas
	 * @param offsetY
	 * @param bottom
	 * @param centerX
	 */
	public boolean drawStart(Canvas canvas, long now, double offsetY, long roundStartTime,
			int bottom, int centerX) {
		// Returns false once elapsed time runs past the nine frames, still drawing the last one on
		// that call, or when offsetY has passed the launcher height, in which case nothing is
		// drawn.
		boolean continueDraw = true;
		if (offsetY < launcherHeight) {
			final int frameCount = startFrames.length;
			startFrameIndex = (now - roundStartTime) / startFrameDuration;

			if (startFrameIndex >= frameCount) {
				continueDraw = false;
				startFrameIndex = frameCount - 1;
			} else if (startFrameIndex < 0) {
				startFrameIndex = 0;
			}

			int left = centerX - startHalfWidth;

			// Anchored like the launcher, bottom edge at bottom + offsetY.
			int offsetY2 = (int) (bottom - startHeight + offsetY);
			Rect destination = new Rect(left, offsetY2, left + startWidth, offsetY2
					+ startHeight);
			canvas.drawBitmap(startFrames[(int) startFrameIndex], null, destination, null);
		} else {
			continueDraw = false;
		}
		return continueDraw;
	}

	/**
	 * Two timelines run from flareStartTime: the main flare plays nine 111 ms frames only while
	 * state is DRAW, switching to FINISH and scheduling the result board when done; sparks start
	 * every 800 ms. Until a spark starts the incoming state is returned unchanged, and after that
	 * END is returned once no started spark's draw reports true.
	 */
	public FireWorksView.DrawState drawFlares(FireWorksView.DrawState state, Canvas canvas, long now, long flareStartTime, int centerX, int scrollY, int bottom, String nicknameText ) {
		final int flareIntervalTime = 800;
		{
			flareFrameIndex= (now - flareStartTime) / flareFrameDuration;
			if (state == FireWorksView.DrawState.DRAW) {
				if (flareFrameIndex >= flareFrames.length) {
					flareFrameIndex = 0;
					state = FireWorksView.DrawState.FINISH;

					resultStartTime = now + resultDelay;
				} else if (flareFrameIndex < 0) {
					// Before flareStartTime the index is negative; it is clamped and nothing is
					// drawn this call.
					flareFrameIndex = 0;
				} else {
					final int left = centerX - flareHalfWidth;
					// The flare is centred one third of the way down to bottom.
					final int top = bottom / 3 - flareHalfHeight;
					Rect destination = new Rect(left, top, left + flareWidth, top + flareHeight);
					canvas.drawBitmap(flareFrames[(int) flareFrameIndex], null, destination, null);
				}
			}
		}
		// Example: 1700 ms elapsed gives 2 sparks, started at 800 and 1600 ms; the count is then
		// capped at the list size, three.
		int sparkleCount = (int) ((now - flareStartTime) / flareIntervalTime);
		if (sparkleCount > fireworks.size()) {
			sparkleCount = fireworks.size();
		}
		boolean continueDraw = false;
		// 전체 생성될때까지
		if (sparkleCount > 0) {
			for (int i = 0; i < sparkleCount; i++) {
				Spark sparkle = fireworks.get(i);
				// Spark i starts at flareStartTime + (i + 1) * 800, matching the moment
				// sparkleCount first exceeds i.
				boolean bursting = sparkle.draw(canvas,
						flareFrames,
						now, flareStartTime + ((i + 1) * flareIntervalTime),
						centerX,
						flareHalfWidth,
						bottom,
						flareHalfHeight,
						flareWidth,
						flareHeight);

				if (bursting) {
					continueDraw = true;
				}
			}
			if (continueDraw == false) {
				state = FireWorksView.DrawState.END;
			}
		}
		return state;
	}
	
	/**
	 * Returns -1 when nothing applies (ROUND_END, or outside the last four seconds before
	 * nextRoundStartTime), 0 for ROUND_START or the GO second, and otherwise the digit shown, 1 to
	 * 3.
	 */
	public int drawCountdown(FireWorksView.RoundState state, Canvas canvas, long now, long nextRoundStartTime, int centerX) {
		int count = -1;
		// 라운드 시작 카운트다운, 마지막 1초에는 GO 를 띄운다.
		if (state == FireWorksView.RoundState.ROUND_END) {
		} else if (state == FireWorksView.RoundState.ROUND_START) {
			count = 0;
		} else {
			final long nextRoundTime = nextRoundStartTime - now;
			if (nextRoundTime < 4 * 1000 && nextRoundTime >= 0) {
				if (nextRoundTime < 1000) {
					final int left = centerX - goHalfWidth;
					final int top = (int) goTopOffset;

					Rect destination = new Rect(left, top, left + goWidth, top + goHeight);
					canvas.drawBitmap(goBitmap, null, destination, null);
					count = 0;
				} else {
					// 카운트 다운
					count = (int) (nextRoundTime / 1000) - 1;
					final int left = centerX - countHalfWidth;
					final int top = (int) countTopOffset;

					Rect destination = new Rect(left, top, left + countWidth, top + countHeight);
					canvas.drawBitmap(countFrames[count], null, destination, null);
					count ++;
				}
			}
		}
		return count;
	}

	/**
	 * Draws the fail image centred on (centerX, frameTop), or else the result board centred there
	 * with the nickname just below frameTop and the round line near the board's bottom, all
	 * sharing one slide offset.
	 */
	public void drawRoundBoard(Canvas canvas, int centerX, int frameTop,
			long now, String nicknameText, String xRoundText, long round) {
		if (failed) {
			final int left = centerX - failHalfWidth;
			final int top = frameTop - failHalfHeight;
			Rect destination = new Rect(left, top, left + failWidth, top + failHeight);
			canvas.drawBitmap(failBitmap, null, destination, null);
		} else {
			final int resultLeft = centerX - resultWidth / 2;
			final int resultTop = frameTop - resultHeight / 2;

			int offset = 0;
			if (resultStartTime > now) {
				// Negative until resultStartTime and rising to 0, so the board and its text slide
				// down into place; afterwards the offset stays 0.
				offset = (int) ((now - resultStartTime) / resultScale);
			}
			canvas.drawBitmap(resultBitmap, resultLeft, resultTop + offset, null);

			Rect bounds = new Rect();
			textPaint.getTextBounds(nicknameText, 0, nicknameText.length(), bounds);
			int nextTextWidth = bounds.width();
			int nextTextHeight = bounds.height();
			canvas.drawText(nicknameText, centerX - nextTextWidth / 2, frameTop + nextTextHeight
					+  offset, textPaint);

			// xRoundText, the round number and a fixed suffix form the round line.
			String roundText = xRoundText + " " + round + "회차";
			bounds = new Rect();
			roundPaint.getTextBounds(roundText, 0, roundText.length(), bounds);
			int roundTextWidth = bounds.width();
			int roundTextHeight = bounds.height();
			// The baseline is raised from the board's bottom by roundTextOffset plus the text's
			// own height.
			canvas.drawText(roundText, centerX - roundTextWidth / 2, resultTop + offset + resultHeight - roundTextOffset - roundTextHeight, roundPaint);
		}
	}

	/**
	 * Draws the next-round board at the canvas top with a two-digit seconds timer, a centred
	 * message and, when waiting is not blank, the previous result line, and returns the seconds
	 * shown.
	 */
	public int drawNextRound(Canvas canvas, int centerX, long countdownEndTime, long now,
			long nextTickTime, long roundStartTime, String waiting, long round) {
		int left = centerX - nextWidth / 2;
		int offset = 0;
		// Until countdownEndTime the offset is negative and shrinks to 0, sliding the board down
		// into place. In the last 500 ms before nextTickTime it grows more negative each
		// millisecond, sliding the board up out of view.
		if (countdownEndTime > now) {
			// Example with nextScale 0.5: 200 ms before countdownEndTime the offset is -400
			// pixels.
			offset = (int) ((now - countdownEndTime) / nextScale);
		} else {
			// The exit slide runs only when nextTickTime is above 500; otherwise the offset stays
			// 0 after the countdown.
			long timeout = nextTickTime - 500;
			if (timeout > 0) {
				if (now > timeout) {
					offset = (int) ((timeout - now) / nextScale);
				}
			}
		}

		final float nextOffset = 0;
		int top = (int) nextOffset;
		// 남은 시간에서 초만 뽑아낸다
		int remainTime = (int) (((roundStartTime - now) / 1000) % 60);
		// Example: 65,400 ms left gives 65 s, then 65 % 60 = 5, shown as "05".
		String remainZero = String.format("%02d", remainTime);
		float timerLeft = left + timerTextX;
		float timerTop = top + timerTextOffset;
		canvas.drawBitmap(nextBitmap, left, top + offset, null);
		canvas.drawText(remainZero, timerLeft, timerTop + offset, timerPaint);

		String nextText = "잠시 후 " + round + "회차가 시작됩니다.";

		Rect bounds = new Rect();
		roundPaint.getTextBounds(nextText, 0, nextText.length(), bounds);
		int nextTextWidth = bounds.width();
		int nextTextHeight = bounds.height();
		canvas.drawText(nextText, centerX - nextTextWidth / 2, nextOffset + resultTextOffset
				+ nextTextHeight + offset, roundPaint);

		// The previous result is split in three so the value can be drawn in its own colour
		// between two white pieces, all centred together as one line.
		if (!FormatUtil.isBlank(waiting)) {
			String waitingResultTextA = "이전 게임 결과는";
			String waitingResultTextB = "  입니다.";
			String displayText = " " + waiting;
			Rect boundsWaitingResultTextA = new Rect();
			previousResultPaint.getTextBounds(waitingResultTextA, 0, waitingResultTextA.length(),
					boundsWaitingResultTextA);
			int waitingResultTextALength = boundsWaitingResultTextA.width();

			Rect boundsWaiting = new Rect();
			previousResultPaint
					.getTextBounds(displayText, 0, displayText.length(), boundsWaiting);
			int waitingResultWidth = boundsWaiting.width();

			Rect boundsWaitingResultTextB = new Rect();
			previousResultPaint.getTextBounds(waitingResultTextB, 0, waitingResultTextB.length(),
					boundsWaitingResultTextB);
			int waitingResultTextBLength = boundsWaitingResultTextB.width();

			int totalWidth = waitingResultTextALength + waitingResultWidth + waitingResultTextBLength;
			int leftX = centerX - totalWidth / 2;
			float centerY = previousTextOffset;
			// Reset to white on each call, because the previous call left this paint yellow after
			// drawing the value.
			previousResultPaint.setColor(Color.WHITE);
			canvas.drawText(waitingResultTextA, leftX, centerY + offset,
					previousResultPaint);
			canvas.drawText(waitingResultTextB, leftX + waitingResultTextALength
					+ waitingResultWidth, centerY + offset, previousResultPaint);
			previousResultPaint.setColor(Color.parseColor("#ffe81d"));
			canvas.drawText(displayText, leftX + waitingResultTextALength, centerY
					+ offset, previousResultPaint);
		}
		return remainTime;
	}

	/**
	 * Draws a dark overlay and a status message while not loaded or while the game state is not
	 * READ, returning the text drawn, or null when no text is drawn; in FAIL state only the
	 * overlay appears.
	 */
	public String drawConnecting(Canvas canvas, FireWorksView.GameState state, int centerX, int centerY) {
		String result = null;
		if (loaded == false || state != FireWorksView.GameState.READ) {
			canvas.drawPaint(overlayPaint);
			Rect bounds = new Rect();
			StringBuilder builder = new StringBuilder(connectingText);
			if (state == FireWorksView.GameState.LOGIN) {
				builder = new StringBuilder(loginText);
			} else if (state == FireWorksView.GameState.FAIL) {
				return result;
			}
			// Measured before the dots are appended, so the text's left edge stays fixed while
			// dots are added.
			textPaint.getTextBounds(builder.toString(), 0, builder.length(), bounds);
			int height = bounds.height();
			int width = bounds.width();
			if (loadingDots > 4) {
				loadingDots = 0;
			}
			// Example: loadingDots 2.3 appends three dots (i = 0, 1, 2); with steps of 0.1 the
			// count grows about every ten calls, up to four dots before the reset.
			for (int i = 0; i < loadingDots; i++) {
				builder.append(".");
			}
			result = builder.toString();

			canvas.drawText(result, centerX - width / 2, centerY - height / 2, textPaint);
			loadingDots += 0.1;
		}
		return result;
	}

	/**
	 * Decodes at half size; for a scale other than 1 it makes a scaled copy and recycles the
	 * decoded original, otherwise it returns the decoded bitmap itself. Every call here passes 1.
	 */
	private Bitmap loadScaledBitmap(Resources resources, int resId, float scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		Bitmap origin = BitmapFactory.decodeResource(resources, resId, options);
		Bitmap newBitmap;
		if (scale != 1) {
			int width = (int) (origin.getWidth() * scale);
			int height = (int) (origin.getHeight() * scale);
			newBitmap = Bitmap.createScaledBitmap(origin, width, height, false);
			origin.recycle();
		} else {
			newBitmap = origin;
		}
		return newBitmap;

	}

	/**
	 * Switches drawRoundBoard between the fail image and the result board.
	 */
	public void setFailed(boolean isFailed) {
		this.failed = isFailed;
	}

	/**
	 * Lets the caller restart the unexploded animation, whose index otherwise only advances per
	 * call or rewinds after finishing.
	 */
	public void setUnexplodedFrameIndex(float unexplodedFrameIndex) {
		this.unexplodedFrameIndex = unexplodedFrameIndex;
	}


	public void setStartFrameIndex(float startFrameIndex) {
		this.startFrameIndex = startFrameIndex;
	}

	public void setExplosionFrameIndex(float explosionFrameIndex) {
		this.explosionFrameIndex = explosionFrameIndex;
	}

	public int getResultDelay() {
		return resultDelay;
	}

	/**
	 * Returns the whole explosion period, 3000 ms, not the per-frame explosionDuration.
	 */
	public int getExplosionDuration() {
		return  explosionPeriod;
	}

	public int getRoundTimeout() {
		return  roundTimeout;
	}

	/**
	 * Re-randomises the existing sparks for a new round; needs doInBackground to have run, since
	 * fireworks and random are created there.
	 */
	public void refreshFireworks() {
		for (Spark sparkle : fireworks) {
			sparkle.reset(random, (int) screenWidth, flareFrameDuration);
		}
	}

	/**
	 * Runs on the UI thread after doInBackground; a release requested during the load is carried
	 * out here, right after loading.
	 */
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		loaded = true;
		loading = false;
		if (releasePending) {
			release();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Clears loaded first so isLoaded reports false at once; bitmaps are recycled immediately
	 * unless a load is still running. The arrays keep their references, and recycled bitmaps
	 * cannot be drawn, so no draw method may be called after this.
	 */
	public void release() {
		loaded = false;
		if (loading) {
			releasePending = true;
		} else {
			recycleBitmap(launcherBitmap);
			recycleBitmap(resultBitmap);
			recycleBitmaps(backgroundFrames);
			recycleBitmaps(flareFrames);
			recycleBitmaps(startFrames);
			recycleBitmaps(blueFlyFrames);
			recycleBitmaps(redFlyFrames);
			recycleBitmaps(unexplodedFrames);
			recycleBitmaps(explosionFrames);
			recycleBitmap(nextBitmap);
			recycleBitmap(failBitmap);
			recycleBitmap(goBitmap);
			recycleBitmap(roundBoardBitmap);
			recycleBitmaps(countFrames);
		}
	}

	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * Checks the array and each element for null, so release also works before anything has been
	 * loaded.
	 */
	private void recycleBitmaps(Bitmap[] frames) {
		if (frames != null && frames.length > 0) {
			for (Bitmap bitmap : frames) {
				recycleBitmap(bitmap);
			}
		}
	}

}
