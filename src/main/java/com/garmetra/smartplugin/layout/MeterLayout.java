/*
 * Draws an animated gauge pointer over a meter image. On first layout the outer layout reads its
 * background views. On the first draw where the meter image has a size, it shifts that image down,
 * sizes an overlay to the image plus the bottom strip, and adds and starts that overlay. The
 * overlay's Handler tick eases a drawn value toward the target passed through setValue and redraws
 * each tick, painting a pointer line and hub circle into an offscreen bitmap. Detaching the layout
 * stops the tick.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmetra.smartplugin.R;

public class MeterLayout extends RelativeLayout{

	private ImageView mMeterBG;

	/**
	 * Height of the meter_bg_bottom view, read on first layout; the hub circle sits this far above
	 * the overlay's bottom, and its radius is a quarter of it.
	 */
	private float mBottomHeight;
	/**
	 * Image matrix of the meter image with its Y translation doubled; null until the first sized
	 * draw, then reapplied on every draw.
	 */
	private float[] mMeterBGFloat;
	/**
	 * Overlay size: width is the meter image's right edge, and height is its bottom plus
	 * mBottomHeight. Both are zero until the first sized draw and are also read by the overlay for
	 * its bitmap and pointer length.
	 */
	private float mWidth;
	private float mHeight;
	private float mCircleSize;
	private MeterAnimtion mMeterAnimtionView;
	private boolean initDone = false;

	public MeterLayout(Context context) {
		super(context);
		init();
	}

	public MeterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() throws NullPointerException {
		// Removes the pending tick so the Handler stops posting once the view leaves the window.
		if( mMeterAnimtionView != null)
			mMeterAnimtionView.stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs only on the first layout; the overlay is created here but added later in
		// dispatchDraw, once the meter image has been measured.
		if( mMeterAnimtionView == null){
			mMeterAnimtionView = new MeterAnimtion(getContext());
			View meter_bg_bottom = findViewById(R.id.meter_bg_bottom);
			mBottomHeight = meter_bg_bottom.getHeight();
			// For example, a 120 px bottom strip gives a 30 px hub radius.
			mCircleSize = mBottomHeight/4;

			mMeterBG = (ImageView)findViewById(R.id.meter_bg);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// One-time setup, skipped until the meter image has a nonzero size because the overlay's
		// size comes from its bounds; it relies on onLayout having already set mMeterBG.
		if( !initDone && mMeterBG.getWidth() != 0 && mMeterBG.getHeight() != 0 ){
			initDone = true;
			mMeterBGFloat = new float[9];
			Matrix _matrix = mMeterBG.getImageMatrix();
			_matrix.getValues(mMeterBGFloat);
			float _y = mMeterBGFloat[Matrix.MTRANS_Y];
			// Doubling moves the image down again by its current offset; for example, a Y offset
			// of 20 becomes 40.
			mMeterBGFloat[Matrix.MTRANS_Y] = _y*2;

			mHeight = mMeterBG.getBottom() + mBottomHeight;
			mWidth = mMeterBG.getRight();

			// The overlay spans from the parent's top-left corner to the image's right edge, and
			// down past the image by the bottom strip height.
			RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams((int)mWidth, (int)mHeight);
			parm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			parm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			addView(mMeterAnimtionView,parm);

			mMeterAnimtionView.setValue(0);
			// Stopping first removes any tick already posted, so start leaves exactly one tick
			// pending.
			mMeterAnimtionView.stop();
			mMeterAnimtionView.start();
		}
		
		// Restoring the stored matrix on every frame keeps the shifted translation in place.
		if( mMeterBGFloat != null){
			Matrix _matrix = mMeterBG.getImageMatrix();
			_matrix.setValues(mMeterBGFloat);
			mMeterBG.setImageMatrix(_matrix);
		}

		super.dispatchDraw(canvas);
	}

	/**
	 * Ignored until the first layout has created the overlay; after that the value becomes the
	 * pointer's target.
	 */
	public void setValue(float value) {
		if( mMeterAnimtionView != null)
			mMeterAnimtionView.setValue(value);
	}

	public class MeterAnimtion extends View{
		private float mValue = 0f;
        private final float PaintWidth = 4f;
		private final float AnimationTransferRate = 0.1f;
		/**
		 * Pointer geometry in pixels; onLayout replaces these defaults using the outer layout's
		 * width.
		 */
		private float PointerBigCircle = 45f;
		private float PointerSmallCircle = 15f;
		private float PointerLength = 60f;
		private Paint mPaint = new Paint();
		private Paint mCirclePaint = new Paint();
		private Paint mShadowPaint = new Paint();
		/**
		 * Pixel offset of the shadow line and shadow circle from the pointer and hub.
		 */
		private int mShadowSize = 2;

		private boolean init;
		private Bitmap mDrawBitmap;
		private Canvas mDrawCanvas;

		private final int MAXValue = 160;
		/**
		 * The angle is 1.125 × value × 10 degrees, so a value of 8 points straight up at 90° and a
		 * value of 16 reaches 180°.
		 */
		private final float mOneAngleRate = 1.125f;
		/**
		 * Value the pointer is currently drawn at; the tick eases it toward mValue.
		 */
		private float mDrawValue;
		/**
		 * Ticks since the last setValue; after 80 ticks the step size changes.
		 */
		private int mDrawCount;
		private Handler mHandler = new Handler();
		/**
		 * Re-entry guard, true while a frame is being drawn.
		 */
		private boolean  onDraw;

		private int mDelayTimer = 50;
		public Runnable mRun = new Runnable()
		{
			public void run()
			{
				// Moves up when the drawn value is more than 0.1 below the target. The divisions
				// are on ints, so the step is 0.1 for the first 80 ticks, then 0.2 above 8 or 0.05
				// at or below 8. For example, at tick 80 with a drawn value of 9, it adds 0.1 +
				// 0.1.
				if( (mDrawValue) < (mValue-0.1f)){
					if( mDrawValue > 8)
						mDrawValue+=(0.1f + ((mDrawCount/80)>0.1f?0.1f:(mDrawCount/100))); 
					else
						mDrawValue+=(0.1f - ((mDrawCount/80)>0.05f?0.05f:(mDrawCount/100))); 
					mDelayTimer = 40;
					mDrawCount++;
				}else if( (mDrawValue) > (mValue+0.1f)){
					if( mDrawValue > 8)
						mDrawValue-=(0.1f + ((mDrawCount/80)>0.1f?0.1f:(mDrawCount/100))); 
					else
						mDrawValue-=(0.1f - ((mDrawCount/80)>0.05f?0.05f:(mDrawCount/100))); 
					mDelayTimer = 40;
					mDrawCount++;
				}else{
					// Within 0.1 of the target the pointer trembles. Jitter is 1 to 12, so the
					// drawn value lands between 0.03 below and 0.08 above the target; for example,
					// target 5 with jitter 4 gives 5.0.
					int jitter = (int)(Math.random()*12+1);
					// Higher readings tremble faster: every 30 ms above 12, every 60 ms above 10,
					// otherwise every 100 ms.
					if( mDrawValue > 12)
						mDelayTimer = 30;
					else if( mDrawValue > 10)
						mDelayTimer = 60;
					else
						mDelayTimer = 100;
					mDrawValue = mValue -0.04f + (((float)jitter)*0.01f);
				}

				// Redraws and reposts itself, so the tick keeps running until stop removes it.
				invalidate();
				mHandler.postDelayed(mRun, mDelayTimer);
			}
		};

		public MeterAnimtion(Context context) {
			super(context);
			initView();
		}

		public MeterAnimtion(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView();
		}

		public MeterAnimtion(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initView();
		}

		private void initView(){
			mPaint.setStrokeWidth(PaintWidth);
			mPaint.setColor(Color.parseColor("#EC1C24"));
			mPaint.setAntiAlias(true);

			mCirclePaint.setStrokeWidth(PaintWidth);
			Shader _shader = new LinearGradient(0, 0, 100, 100,
			        new int[] { Color.WHITE,
							Color.parseColor("#404042")},
			        null,
			        Shader.TileMode.REPEAT);
			mCirclePaint.setShader(_shader);
			mCirclePaint.setAntiAlias(true);

			mShadowPaint.setStrokeWidth(PaintWidth);
			mShadowPaint.setColor(Color.parseColor("#55555555"));
			mShadowPaint.setAntiAlias(true);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// mWidth is already set, because the overlay is added only after it is computed. For
			// example, a width of 400 gives a pointer length of 100 and a big radius of 83.
			PointerLength = mWidth/(float)4;
			PointerSmallCircle = 17f;
			PointerBigCircle = PointerLength - PointerSmallCircle ;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Skips the frame if one is already being drawn.
			if( !onDraw) { 
				onDraw = true;

				// The bitmap is allocated once at the overlay size. On OutOfMemoryError both flags
				// are reset so the next frame retries, and this frame draws nothing.
				if( !init) {
					try {
						init = true;
						mDrawBitmap = Bitmap.createBitmap((int) mWidth,
								(int) mHeight, Bitmap.Config.ARGB_8888);
						mDrawCanvas = new Canvas(mDrawBitmap);
					}catch (OutOfMemoryError e){
						init = false;
						onDraw = false;
						return;
					}
				}

				float _small_circle_y;
				float _small_circle_x;
				float _bit_circle_y;
				float _bit_circle_x;
				double _angle = mOneAngleRate * (mDrawValue * 10f);

				// At exactly 90, 0 or 180 degrees the zero component is set directly, since the
				// floating-point sine or cosine there is only close to zero.
				if ( _angle == 90 ){
					_small_circle_y = PointerSmallCircle * (float) Math.sin((Math.PI * _angle) / 180f);
					_small_circle_x = 0f;
					_bit_circle_y = PointerBigCircle * (float) Math.sin((Math.PI * _angle) / 180f);
					_bit_circle_x = 0f;
				}else if ( _angle == 0 || _angle == 180){
					_small_circle_y = 0f;
					_small_circle_x = PointerSmallCircle * (float) Math.cos((Math.PI * _angle) / 180f);
					_bit_circle_y = 0f;
					_bit_circle_x = PointerBigCircle * (float) Math.cos((Math.PI * _angle) / 180f);
				} else {
					_small_circle_y = PointerSmallCircle * (float) Math.sin((Math.PI * _angle) / 180f);
					_small_circle_x = PointerSmallCircle * (float) Math.cos((Math.PI * _angle) / 180f);
					_bit_circle_y = PointerBigCircle * (float) Math.sin((Math.PI * _angle) / 180f);
					_bit_circle_x = PointerBigCircle * (float) Math.cos((Math.PI * _angle) / 180f);
				}

				// The tip lies PointerBigCircle from the hub, opposite the angle's direction, and
				// the tail lies PointerSmallCircle past the hub. The hub sits at half the width
				// and mBottomHeight above the bottom. At 0° the tip points left, at 90° up and at
				// 180° right.
				float s_x = (mWidth/2)    - _bit_circle_x;
				float s_y = (mHeight - _bit_circle_y) - mBottomHeight -2;
				float e_x = (mWidth/2)    + _small_circle_x ;
				float e_y = mHeight     + _small_circle_y - mBottomHeight;

				// Clears the reused bitmap so the previous pointer position does not remain.
				mDrawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				mDrawCanvas.drawLine(mShadowSize+s_x, mShadowSize+s_y, mShadowSize+e_x, mShadowSize+e_y, mShadowPaint);
				mDrawCanvas.drawLine( s_x, s_y, e_x, e_y, mPaint);

				// for shadow
				mDrawCanvas.drawCircle((mWidth/2)   +mShadowSize, (mHeight - mBottomHeight) +mShadowSize, mCircleSize, mShadowPaint);
				mDrawCanvas.drawCircle((mWidth/2)   , (mHeight - mBottomHeight) , mCircleSize, mCirclePaint);

				// Copies the finished frame onto the view's canvas at its top-left corner.
				canvas.drawBitmap(mDrawBitmap, 0, 0, null);

				onDraw = false;
			}
		}

		public void setValue(float value) {
			mValue = value;
			// Resets the tick counter so a new target restarts the step schedule.
			mDrawCount = 0;
		}

		public void start() {
			// Posts the first tick after the current delay; calling start twice without stop would
			// run two tick chains at once.
			mHandler.postDelayed(mRun, mDelayTimer);
		}

		public void stop() {
			mHandler.removeCallbacks(mRun);
		}
	}
}
