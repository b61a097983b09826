/*
 * Routes touch gestures on a dialog to two wheel views when the dialog type is weel. onCreate
 * looks up the hour and minute wheels and, once layout gives them a real size, stores a hit
 * rectangle for each in window coordinates. Touches go through a GestureDetector: onDown saves the
 * press point in S_X/S_Y and calls down on the wheel whose rectangle holds it, onScroll forwards
 * vertical drags, and ACTION_UP calls up. Every hit test uses the saved press point rather than
 * the current one, so a drag stays with the wheel it started on.
 */
package com.garmetra.smartplugin.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import com.garmetra.smartplugin.R;

public class OwnDialog extends Dialog implements GestureDetector.OnGestureListener
{
	/**
	 * Press point of the latest gesture, truncated to int pixels; set only in onDown and read by
	 * all three hit tests.
	 */
	private int S_X = 0,S_Y = 0;
	private MyWheelView mMyHourWheelView;
	private MyWheelView mMyMinWheelView;
	private dialog_type mDialogType;
	/**
	 * Hit rectangle bounds. They stay 0 until the layout listener runs, and a test like S_Y > 0 &&
	 * S_Y < 0 always fails, so touches before the first layout reach no wheel.
	 */
	private float mMyHourWheelTop;
	private float mMyHourWheelBottom;
	private float mMyHourWheelLeft;
	private float mMyHourWheelRight;

	private float mMyMinWheelTop;
	private float mMyMinWheelBottom;
	private float mMyMinWheelLeft;
	private float mMyMinWheelRight;
	public enum dialog_type
	{
		/**
		 * Only weel turns on the wheel handling in this class; the other values leave every
		 * gesture callback doing nothing.
		 */
		alert,YesNo,password_input,weel,meter
	}
	public OwnDialog(Context context,int theme,dialog_type dateDialog)
	{
		super(context,theme);
		mDialogType = dateDialog;
	}
	private GestureDetector detector;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The detector is fed from onTouchEvent, which therefore relies on onCreate having run.
		detector = new GestureDetector(getContext(), this);
		detector.setIsLongpressEnabled(true);
		if(mDialogType==dialog_type.weel)
		{
			// The content view holding hour_pick and min_pick must already be set when onCreate
			// runs, because the results are used without a null check on the next lines.
			mMyHourWheelView = (MyWheelView) findViewById(R.id.hour_pick);
			mMyMinWheelView = (MyWheelView) findViewById(R.id.min_pick);
			ViewTreeObserver vto = mMyHourWheelView.getViewTreeObserver();
			// The hour wheel occupies the left half of the window, next to the centre line
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout() {
					// Global layout can fire before measurement, so zero sizes are skipped and the
					// listener waits for a later pass.
					if (mMyHourWheelView.getWidth() != 0 && mMyHourWheelView.getHeight() != 0) {
						int _h_w = mMyHourWheelView.getWidth();
						int _h_h = mMyHourWheelView.getHeight();

						int _w_w = getWindow().getDecorView().getWidth();
						int _w_h = getWindow().getDecorView().getHeight();
						mMyHourWheelTop = 0;
						// Example: window 720x1000 and wheel 200x400 give left 160, right 360 and
						// bottom 1000 - 300 = 700, so the band runs from the window top to the
						// bottom of a vertically centred wheel.
						mMyHourWheelLeft = _w_w/2- _h_w;
						mMyHourWheelRight = _w_w /2;
						mMyHourWheelBottom = _w_h - (_w_h-_h_h)/2;
						ViewTreeObserver obs = mMyHourWheelView.getViewTreeObserver();
						// Removing the listener fixes the bounds at the first real measurement;
						// later layout changes do not move them.
						obs.removeGlobalOnLayoutListener(this);

					}
				}
			});

			ViewTreeObserver vto2 = mMyMinWheelView.getViewTreeObserver();

			// The minute wheel occupies the right half of the window, next to the centre line
			vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout() {
					if (mMyMinWheelView.getWidth() != 0 && mMyMinWheelView.getHeight() != 0) {
						int _m_w = mMyMinWheelView.getWidth();
						int _m_h = mMyMinWheelView.getHeight();
						int _w_w = getWindow().getDecorView().getWidth();
						int _w_h = getWindow().getDecorView().getHeight();
						mMyMinWheelTop = 0;
						mMyMinWheelLeft = _w_w/2 ;
						// This equals _w_w/2 + _m_w, so a 720 px window and a 200 px wheel give
						// 360 to 560.
						mMyMinWheelRight = _w_w -(_w_w/2-_m_w);
						mMyMinWheelBottom = _w_h - (_w_h-_m_h)/2;
						ViewTreeObserver obs = mMyMinWheelView.getViewTreeObserver();
						obs.removeGlobalOnLayoutListener(this);
					}
				}
			});

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The detector runs first so that on ACTION_DOWN onDown has already stored S_X/S_Y. Its
		// return value is discarded.
		detector.onTouchEvent(event);
		int action = event.getAction();
		if((action==MotionEvent.ACTION_UP) )
		{
			if(mDialogType==dialog_type.weel)
			{
				// The bounds are strict. The hour box needs S_X < width/2 and the minute box needs
				// S_X > width/2, so at most one wheel matches and a press exactly on the centre
				// line matches neither.
				if(S_Y>mMyHourWheelTop&&S_Y<mMyHourWheelBottom&&S_X>mMyHourWheelLeft&&S_X<mMyHourWheelRight)
				{
					if(mMyHourWheelView!=null)
					mMyHourWheelView.up();
				}

				if(S_Y>mMyMinWheelTop&&S_Y<mMyMinWheelBottom&&S_X>mMyMinWheelLeft&&S_X<mMyMinWheelRight)
				{
					if(mMyMinWheelView!=null)
					mMyMinWheelView.up();
				}

			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent event)
	{
		S_X = (int)event.getX();
		S_Y = (int)event.getY();
		if(mDialogType==dialog_type.weel)
		{
			if(S_Y>mMyHourWheelTop&&S_Y<mMyHourWheelBottom&&S_X>mMyHourWheelLeft&&S_X<mMyHourWheelRight)
			{
				if(mMyHourWheelView!=null)
				mMyHourWheelView.down(S_Y);
			}

			if(S_Y>mMyMinWheelTop&&S_Y<mMyMinWheelBottom&&S_X>mMyMinWheelLeft&&S_X<mMyMinWheelRight)
			{
				if(mMyMinWheelView!=null)
				mMyMinWheelView.down(S_Y);
			}

		}
		// This return value is lost because onTouchEvent ignores the detector's result.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		
		if(mDialogType==dialog_type.weel)
		{

			if(S_Y>mMyHourWheelTop&&S_Y<mMyHourWheelBottom&&S_X>mMyHourWheelLeft&&S_X<mMyHourWheelRight)
			{
				// distanceY is the change since the previous scroll callback, so steps of 3 px or
				// less are dropped rather than added up. Very slow drags never move the wheel.
				if(mMyHourWheelView!=null&&Math.abs(distanceY)>3.0f)
				{
					mMyHourWheelView.move(distanceX,distanceY);
					mMyHourWheelView.updateView();
				}
			}

			if(S_Y>mMyMinWheelTop&&S_Y<mMyMinWheelBottom&&S_X>mMyMinWheelLeft&&S_X<mMyMinWheelRight)
			{
				if(mMyMinWheelView!=null&&Math.abs(distanceY)>3.0f)
				{
					mMyMinWheelView.move(distanceX,distanceY);
					mMyMinWheelView.updateView();
				}
			}

		}

		
		return false;
	}


	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}





}
