/*
 * Shows a smart plug's energy use as a bar chart by day, week, month or year, and lets the user
 * page between periods by dragging sideways. onCreate registers mHandler with the shared
 * PlugWorkerObj and asks it for the plug's current time and price. The time reply in handleMessage
 * starts updateMeterDataByCGI, and the history reply draws a MeterFormView through switchView.
 * MeterFormInfo holds what is shown (the focus) and what was last requested (the update), while
 * the MeterDataSet on ConstantClass's plug information holds the fetched lists and last-fetch
 * times. Failed requests are retried up to RetryTimes, and the static FormType and mFocuseView are
 * reset in onDestroy because they outlive the activity.
 */
package com.garmetra.smartplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.data.MeterDataSet;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.MeterFormView;
import com.garmetra.smartplugin.widget.OwnAlertDialog;
import com.garmetra.smartplugin.widget.OwnDialog;
import com.garmetra.smartplugin.widget.OwnPowerPriceDialog;
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as its own Handler.Callback, so worker replies arrive in handleMessage, and as its own
 * gesture listener, so drags reach onScroll through mDetector.
 */
public class PlugMeterActivity extends Activity  implements Handler.Callback, OnGestureListener{
	/**
	 * Only RIGHT_to_LEFT, LEFT_to_RIGHT and FADE_IN start an animation in switchView; UP_to_DOWN
	 * and DOWN_to_UP add the new form with no transition.
	 */
	public enum animation_enum{
		UP_to_DOWN,
		DOWN_to_UP,
		LEFT_to_RIGHT,
		RIGHT_to_LEFT,
		FADE_IN
	};


	/**
	 * Message codes dispatched by handleMessage; whatever posts to mHandler must use these same
	 * values in msg.what.
	 */
	public static final int MSG_SUCCEED_GET_METER_HISTORY = 1;
	public static final int MSG_FAILED_GET_METER_HISTORY = 2;
	public static final int MSG_CLOSE_WAITING_DIALOG = 3;
	public static final int MSG_FAILED_GET_SYSTEM_CURRENT_TIME = 5;
	public static final int MSG_SUCCEED_GET_SYSTEM_CURRENT_TIME = 6;
	public static final int MSG_UPDATE_POWER_PRICE = 7;
	public static final int MSG_FAILED_SET_POWER_PRICE = 8;
	
	/**
	 * KWH and MONEY are the two values of FormType, and the toggle flips between them with
	 * (FormType + 1) % 2, so they must stay 0 and 1.
	 */
	public static final int KWH = 0; 
	public static final int MONEY = 1;
	/**
	 * Static, so the kWh or money choice is shared through getFormType and setFormType; initLayout
	 * and onDestroy set it back to KWH so each new screen starts in kWh.
	 */
	private static int FormType = 0 ;

	/**class identify*/
	private Handler mHandler = new Handler(this);
	/**
	 * The two containers take turns holding the shown form; switchView puts the new form into the
	 * idle one, so one can slide out while the other slides in.
	 */
	private LinearLayout  mFirstView;
	private LinearLayout  mSecondView ;

	/**Menu*/
	private GestureDetector mDetector;
	/**
	 * Rebuilt on every tap of the more button by showMenuDialog.
	 */
	private OwnDialog mMenuDialog;
	/**data*/
	private MeterFormInfo mMeterFormInfo = new MeterFormInfo();

	/**Screen info*/
	private static int mHeight,mWidth;
	/**
	 * 0 means mFirstView holds the shown form and 1 means mSecondView does; switchView flips it,
	 * and onScroll and onTouchEvent use it to move the right container. Before the first form it
	 * is 0, so the first form goes into mSecondView.
	 */
	private static int mFocuseView = 0;

	/**image view control*/
	private float S_X, S_Y;

	/**System View*/
	private OwnWaittingDialog mWaittingDialog;
	private OwnPowerPriceDialog mPriceDialog;
	private TextView mDateInfoView;

	/**Date control*/
	private boolean init = true;
	/**
	 * Set when a rightward drag runs past the cached forms; it tells the next history success to
	 * slide to the next older form instead of resetting the focus.
	 */
	private boolean updateBydrag = false;
	/**
	 * True from the start of a slide until the incoming container's animation ends; onScroll
	 * ignores drags meanwhile so a second page change can't start mid-slide.
	 */
	private boolean isAnimationRunning;
	/**
	 * Set after the first successful time reply; until then each fetch also asks for the current
	 * time again.
	 */
	private boolean initSystemTime;

	/**String definition*/
	private final String KWHUnit = "(kWh)";
	/**
	 * Y-axis unit labels for the two FormType values, then X-axis units for the hour, day, month
	 * and week forms.
	 */
	private final String MONEYUnit = "($)" ;
	private final String DayUnit = "(D)" ;
	private final String HourUnit = "(H)" ;
	private final String MonthUnit = "(M)" ;
	private final String WeekUnit = "";
	/**
	 * Read from the plug information in initData and shown as the title when not null.
	 */
	private String mPlugName;

	/**price*/
	private float mPowerPrice;
	
	/**
	 * FailedTryTimes counts consecutive failures of both the time and the history request. It is
	 * checked before it is raised, so three retries are made and the fourth failure shows the
	 * alert: 0, 1 and 2 retry, then 3 >= 3 gives up.
	 */
	private final int RetryTimes = 3;
	/**control*/
	private int FailedTryTimes;
	
	private int updateMeterMode = 0;

	private float maxPriceValue = 10000f;
	/**
	 * Granularity of a form: day has 24 hourly bars, week 7 daily bars, month one bar per day of
	 * the month, and year 12 monthly bars (see getXRowSize).
	 */
	public enum meter_form_type{
		day,
		week,
		month,
		year
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: the handler is registered before checkMeterData sends the first
		// request, initData reads the name and price before initLayout shows them, and
		// checkMeterData sets the focus type and time that initLayout's getXRowSize reads.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		// Lifts StrictMode's main-thread checks from API 10 on, so disk or network work reached
		// from the main thread, such as the doJob calls made from handleMessage retries, runs
		// without StrictMode penalties.
		if(Build.VERSION.SDK_INT > 9){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Both layouts must define every view id looked up in initLayout and changePriceTextView.
		if(SmartPlugInActivity.isTablet(this)){
			setContentView(R.layout.meter_form_table);
		} else {
			setContentView(R.layout.meter_form);
		}
		// The worker delivers replies to this handler; onDestroy clears it again.
		PlugWorkerObj work = PlugWorkerObj.getClassObj();
		if(work != null){
			work.setMeterHandler(mHandler);
		}
		checkMeterData();
		initData();
		initLayout();
		changeScreenOrientation();

	}

	/**
	 * Locks the screen to landscape, either way up as the sensor reports.
	 */
	private void changeScreenOrientation(){
		setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	private void setScreenOrientation(int type){
		setRequestedOrientation(type);
	}
	/**
	 * With no plug information nothing is fetched and no waiting dialog is shown, so the empty
	 * first form stays. Otherwise the form state is seeded and only the time is requested here;
	 * the chart data follows from the time reply.
	 */
	private void checkMeterData(){
		/*First*/
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if(_plug == null){
			return;
		}

		initMeterInfo(_plug);
		showWaittingDialog();
		updateCurrentTimeByCGI();
		return;

	}

	/**
	 * Starts on the day form, focused on the day form's last fetch time. The four last-fetch times
	 * are copied from the MeterDataSet so later updates fetch only the periods since then; a
	 * missing MeterDataSet gives its defaults.
	 */
	private void initMeterInfo(PlugInformation _plug){
		mMeterFormInfo = new MeterFormInfo();
		MeterDataSet _meter = _plug.getMeterObj();
		if(_meter == null){
			_meter = new MeterDataSet();
		}
		mMeterFormInfo.setFocusType(meter_form_type.day);
		mMeterFormInfo.setUpdateType(meter_form_type.day);
		mMeterFormInfo.setDayFormLastTime(_meter.getDayFormLastTime());
		mMeterFormInfo.setWeekFormLastTime(_meter.getWeekFormLastTime());
		mMeterFormInfo.setMonthFormLastTime(_meter.getMonthFormLastTime());
		mMeterFormInfo.setYearFormLastTime(_meter.getYearFormLastTime());
		mMeterFormInfo.setFocusTime(_meter.getDayFormLastTime());
		
		

	}

	/**
	 * Asks the worker for the plug's current time and price; the answer is handled as
	 * MSG_SUCCEED_GET_SYSTEM_CURRENT_TIME or MSG_FAILED_GET_SYSTEM_CURRENT_TIME. If the worker or
	 * plug information is missing, it posts MSG_CLOSE_WAITING_DIALOG so the spinner shown by the
	 * caller is closed. The mode listeners call this from a background thread, which works because
	 * it only posts to mHandler and hands a job to the worker.
	 */
	private void updateCurrentTimeByCGI(){
		PlugWorkerObj work = PlugWorkerObj.getClassObj();
		if(work == null){
			Message msg = mHandler.obtainMessage(MSG_CLOSE_WAITING_DIALOG);
			mHandler.sendMessage(msg);
			return;
		}
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if(_plug == null){
			Message msg = mHandler.obtainMessage(MSG_CLOSE_WAITING_DIALOG);
			mHandler.sendMessage(msg);
			return;
		}
		work.doJob(new WorkInfomation(_plug, 1, PlugWorkerObj.plug_work_item.get_current_time_price));

	}

	/**
	 * Fetches a block of older history that ends just before the current focus period. It is used
	 * when a rightward drag passes the cached forms, and to retry when the cover size is not
	 * positive. Unlike updateMeterDataByCGI, it does not count periods from the last fetch.
	 */
	private void getMeterDataByCGI(){

		// If the time was never fetched it is requested too, but the history request below still
		// goes out at once.
		if(!initSystemTime){
			updateCurrentTimeByCGI();
			updateMeterMode = 2;
		}

		PlugWorkerObj work = PlugWorkerObj.getClassObj();
		if(work == null){
			Message msg = mHandler.obtainMessage(MSG_CLOSE_WAITING_DIALOG);
			mHandler.sendMessage(msg);
			return;
		}
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if(_plug == null){
			Message msg = mHandler.obtainMessage(MSG_CLOSE_WAITING_DIALOG);
			mHandler.sendMessage(msg);
			return;
		}
		MeterDataSet _meter = _plug.getMeterObj();
		if(_meter == null){
			_meter = new MeterDataSet();
		}
		meter_form_type _type = mMeterFormInfo.getUpdateType();
		_meter.setUpdateType(_type);
		/*
		 * different with update
		 * update will not use +1 algorithm
		 */
		Calendar _c = Calendar.getInstance();

		// Becomes the update time, and the focus time once the data arrives.
		long focus = 0;
		_c.setTimeInMillis(mMeterFormInfo.getFocusTime());
		switch(_type){
		case month:
		{
			_c.set(Calendar.DAY_OF_MONTH, 1);
			// Day 1 minus one day is the last day of the previous month, which becomes the range
			// end. The start is day 1 of the month eleven months before that end, so 12 months
			// are fetched. For example, a focus in MONTH 2 gives an end in MONTH 1 and a start on
			// day 1 of MONTH 2 one year earlier; a focus in January ends in December.
			_c.setTimeInMillis(_c.getTimeInMillis() - 24*60*60*1000);
			focus = _c.getTimeInMillis();
			_c.add(Calendar.MONTH, -11);
			_c.set(Calendar.DAY_OF_MONTH, 1);
			_meter.setUpdateRangeOfMonths(_c.getTimeInMillis(), focus);

			break;
		}
		case week:
		{
			int _current_week = _c.get(Calendar.WEEK_OF_YEAR);
			// The range ends on the Saturday of the previous week. It starts on the Sunday twelve
			// weeks before the focus week. Week numbers below 1 roll into the previous year.
			_c.set(Calendar.WEEK_OF_YEAR, _current_week - 1);
			_c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
			focus = _c.getTimeInMillis();
			_c.set(Calendar.WEEK_OF_YEAR, _current_week - 12);
			_c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			_meter.setUpdateRangeOfWeeks(_c.getTimeInMillis(), focus);
			break;
		}
		case year:
		{
			// A focus in year Y gives an end in December of Y-1, with the other fields kept from
			// the focus, and a start in January of Y-4: four years.
			int _current_year = _c.get(Calendar.YEAR);
			_c.set(Calendar.YEAR,  _current_year - 1);
			_c.set(Calendar.MONTH, Calendar.DECEMBER);
			focus = _c.getTimeInMillis();
			_c.set(Calendar.YEAR,  _current_year - 4);
			_c.set(Calendar.MONTH, Calendar.JANUARY);	
			_meter.setUpdateRangeOfYears(_c.getTimeInMillis(), focus);
			break;
		}
		case day:
		{
			// Ends at hour 23 of the day before the focus and starts at hour 0 fifteen days before
			// the focus. For example, a focus on day 100 of the year gives days 85 through 99. Day
			// numbers below 1 roll into the previous year because Calendar is lenient by default.
			int _current_day = _c.get(Calendar.DAY_OF_YEAR);
			_c.set( Calendar.HOUR_OF_DAY,  23);
			_c.set( Calendar.DAY_OF_YEAR,  _current_day - 1);
			focus = _c.getTimeInMillis();
			_c.set( Calendar.HOUR_OF_DAY,  0);
			_c.set( Calendar.DAY_OF_YEAR,  _current_day - 15);
			_meter.setUpdateRangeOfHours(_c.getTimeInMillis(), focus);
			break;
		}
		default:
			break;
		}
		mMeterFormInfo.setUpdateTime(focus);
		// A cover size of -1 marks this as an older-history fetch, so a success leaves the form's
		// last-fetch time alone and a failure is retried through this same method.
		mMeterFormInfo.setUpdateAndCoverSize(-1);
		_meter.setUpdateAndCoverSize(-1);
		_plug.setMeterDataSet(_meter);
		work.doJob(new WorkInfomation(_plug, 1, PlugWorkerObj.plug_work_item.get_meter_history));
	}

	/**
	 * Fetches from the form's last fetch time up to the plug's current time, the one reported by
	 * the time request. update_size counts how many periods that span covers; a positive size is
	 * what makes a success record the current time as the new last-fetch time.
	 */
	private void updateMeterDataByCGI(){
		if(!initSystemTime){
			updateCurrentTimeByCGI();
			updateMeterMode = 1;
		}
		PlugWorkerObj work = PlugWorkerObj.getClassObj();
		if(work == null){
			Message msg = mHandler.obtainMessage(MSG_CLOSE_WAITING_DIALOG);
			mHandler.sendMessage(msg);
			return;
		}

		/*
		 * The information got from system 
		 * have to convert into 0'o clock
		 */ 
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if(_plug == null){
			Message msg = mHandler.obtainMessage(MSG_CLOSE_WAITING_DIALOG);
			mHandler.sendMessage(msg);
			return;
		}

		long _current_time = _plug.getCurrentTime();
		MeterDataSet _meter = _plug.getMeterObj();
		if(_meter == null){
			/**
			 *Meter may never benn used 
			 */
			_meter = new MeterDataSet();
		}
		// Only a positive stored rate replaces mPowerPrice; zero or a negative rate keeps the
		// price already held.
		float _price = _meter.getRate();
		if(_price > 0f){
			mPowerPrice = _price;
			changePriceTextView();
		}


		meter_form_type _type = mMeterFormInfo.getUpdateType();
		_meter.setUpdateType(_type);
		Calendar _c = Calendar.getInstance();
		_c.setTimeInMillis(_current_time);

		int update_size = 0;
		if(_type == meter_form_type.day){
			// A last-fetch time of 0 or less means the day form was never fetched, so it starts
			// fifteen days back at hour 0; otherwise the stored time is moved to hour 0 of its
			// day.
			long _start_time = mMeterFormInfo.getDayFormLastTime();
			if( _start_time <= 0){
				/* First time update Day form*/
				_c.set( Calendar.DAY_OF_YEAR,  _c.get(Calendar.DAY_OF_YEAR) - 15);
				_c.set( Calendar.HOUR_OF_DAY,  0);

				_start_time = _c.getTimeInMillis();
			}else{
				_c.setTimeInMillis(_start_time);
				_c.set( Calendar.HOUR_OF_DAY,  0);
				_start_time = _c.getTimeInMillis();
			}
			/* n*24*60*60*1000*/
			update_size =(int) Math.ceil(
					(_current_time 
							- _start_time)/(24.f*60*60*1000f)
			);
			// update_size counts days rounded up. For example, hour 0 of day d up to 18:00 on day
			// d+2 is 2.75 days, so 3.
			_meter.setUpdateRangeOfHours(_start_time,  _current_time);

		}else if(_type == meter_form_type.week){

			// A first week fetch starts on the Sunday twelve weeks before the current week;
			// otherwise it starts on the Sunday of the last fetch's week.
			long _start_time = mMeterFormInfo.getWeekFormLastTime();
			if( _start_time <= 0){
				/* First time update Week form*/
				int _current_week = _c.get(Calendar.WEEK_OF_YEAR);
				_c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				_c.set(Calendar.WEEK_OF_YEAR, _current_week - 12);
				_start_time = _c.getTimeInMillis();
			}else{
				_c.setTimeInMillis(_start_time);
				_c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				_start_time = _c.getTimeInMillis();
			}
			/* n*7*24hours * 60minutes * 60 second*1000 millisecond*/
			update_size = (int) Math.ceil(
					(_current_time 
							- _start_time)/(7f*24*60*60*1000f)
			);
			// update_size counts weeks rounded up. For example, a 10-day span is about 1.43 weeks,
			// so 2.
			_meter.setUpdateRangeOfWeeks( _start_time, _current_time);

		}else if(_type == meter_form_type.month){

			// A first month fetch starts on day 1 of the same month a year earlier and covers 12
			// months; otherwise the start moves to day 1 of the last fetch's month.
			long _start_time = mMeterFormInfo.getMonthFormLastTime();
			if( _start_time <= 0){
				int _current_month = _c.get(Calendar.MONTH);
				/* First time update Month form*/
				_c.set( Calendar.DAY_OF_MONTH,  1);
				_c.set( Calendar.MONTH, _current_month - 12);
				_start_time = _c.getTimeInMillis();
				update_size = 12;
			}else{
				int _current_month = _c.get(Calendar.MONTH)+ 1;
				_c.setTimeInMillis(_start_time);
				_c.set( Calendar.DAY_OF_MONTH,  1);
				_start_time = _c.getTimeInMillis();
				int _pre_month = _c.get(Calendar.MONTH) + 1;

				// Counts months from the last fetch to now, both included, wrapping once over the
				// year end. For example, last fetch in month 11 and now month 2 gives 2 + 12 - 11
				// + 1 = 4; the same month gives 1.
				if( _current_month < _pre_month){
					update_size = _current_month + 12 - _pre_month +1;
				}else{
					update_size = _current_month - _pre_month +1;
				}
			}
			_meter.setUpdateRangeOfMonths( _start_time, _current_time);

		}else if(_type == meter_form_type.year){

			// A first year fetch starts in January four years back and covers 4 years; otherwise
			// it starts in January of the last fetch's year.
			long _start_time = mMeterFormInfo.getYearFormLastTime();
			if( _start_time <= 0){
				int _current = _c.get(Calendar.YEAR);
				_c.set( Calendar.YEAR, _current - 4);
				_c.set(Calendar.MONTH, Calendar.JANUARY);
				_start_time = _c.getTimeInMillis();
				update_size = 4;
			}else{
				int _current = _c.get(Calendar.YEAR);
				_c.setTimeInMillis(_start_time);
				_c.set(Calendar.MONTH, Calendar.JANUARY);
				_start_time = _c.getTimeInMillis();
				int _pre = _c.get(Calendar.YEAR);
				// The years from the last fetch to now, both counted, as the month count does.
				update_size = Math.abs(_current - _pre) + 1;
			}
			_meter.setUpdateRangeOfYears(_start_time, _current_time);

		}

		// This current time becomes the form's last-fetch time once the history arrives (see
		// setFormLastTime).
		mMeterFormInfo.setUpdateTime(_current_time);
		mMeterFormInfo.setUpdateAndCoverSize(update_size);
		_meter.setUpdateAndCoverSize(update_size);
		_plug.setMeterDataSet(_meter);
		work.doJob(new WorkInfomation( _plug, 1, 
				PlugWorkerObj.plug_work_item.get_meter_history));
		return;

	}

	@SuppressLint("ClickableViewAccessibility")
	private void initLayout(){
		mDetector = new GestureDetector(this, this);
		// With long press off, a finger held still before dragging still produces onScroll calls,
		// because the detector stops reporting scrolls after a long press.
		mDetector.setIsLongpressEnabled(false);
		findViewById(R.id.s_left_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();				
					}
				}
		);
		findViewById(R.id.more_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showMenuDialog(arg0.getBottom());
			}
		});

		FormType = KWH;
		findViewById(R.id.swith_power_money).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						// Flips FormType between KWH (0) and MONEY (1).
						FormType = ( FormType + 1 )%2;
						if( FormType == MONEY){
							((ImageButton)view).setImageResource(R.drawable.trans2);

							// With no price set, money can't be computed, so a price dialog opens
							// and the redraw happens later in updatePrice, on
							// MSG_UPDATE_POWER_PRICE. Canceling the dialog re-enables the toggle
							// button, but FormType stays MONEY.
							if(mPowerPrice <=0.0f){
								mPriceDialog = new OwnPowerPriceDialog(
										PlugMeterActivity.this, 
										mPowerPrice, (ImageButton)view);
								mPriceDialog.setMainActivity(OwnPowerPriceDialog.MeterActivity);
								mPriceDialog.setOnCancelListener( 
										new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(DialogInterface arg0) {
												view.setEnabled(true);
											}
										});
								mPriceDialog.show();
								return;
							}else if(mFocuseMeterView != null){
								mFocuseMeterView.setYUnit(FormType == KWH? KWHUnit:MONEYUnit);
								mFocuseMeterView.updatePrice(mPowerPrice);
								mFocuseMeterView.updateView();
							}

						}else{
							((ImageButton)view).setImageResource(R.drawable.trans1);
							if(mFocuseMeterView != null){
								mFocuseMeterView.setYUnit(FormType == KWH? KWHUnit:MONEYUnit);
								mFocuseMeterView.updateView();
							}
						}
					}
				}
		);

		// Shows the price read by initData; mPowerPrice can change later from the stored rate or
		// the price dialog.
		changePriceTextView();
		mDateInfoView = (TextView)findViewById(R.id.data_info);

		/*
		 * paint square in background
		 */
		mMeterFormMainLayout = (AbsoluteLayout)findViewById(R.id.meter_form_main_layout);
		// A grid with zero X rows and the extra true flag, added first so it stays behind both
		// containers.
		MeterFormView _meter_bg = new MeterFormView(this, 0, 
				mMeterFormInfo.getYRowSize(), true);
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
				mWidth,
				ViewGroup.LayoutParams.MATCH_PARENT, 
				0, 0);
		mMeterFormMainLayout.addView(_meter_bg, params);

		/**
		 *draw meter form
		 */
		mFirstView = new LinearLayout(this);
		mSecondView = new LinearLayout(this);

		// This first form has no data; it becomes mFocuseMeterView, and the first history success
		// fills it through updateArray instead of replacing it.
		MeterFormView _meter = new MeterFormView(this, 
				mMeterFormInfo.getXRowSize(),
				mMeterFormInfo.getYRowSize());
		_meter.setYUnit(FormType == KWH? KWHUnit:MONEYUnit);
		_meter.setXUnit(mMeterFormInfo.getXUnit());
		_meter.setXRowTextArray(mMeterFormInfo.getXRowText());

		_meter.setFormStyle(MeterFormView.form_style.circle_in_middle);

		switchView(_meter, animation_enum.FADE_IN);

		if(mPlugName != null){
			TextView _title = (TextView)findViewById(R.id.plug_name);
			_title.setText(mPlugName);
		}
	}
	private AbsoluteLayout mMeterFormMainLayout;
	private int mDragX;


	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent( MotionEvent event ){
		mDetector.onTouchEvent( event );
		if(event.getAction()== MotionEvent.ACTION_UP) {
			mDragX = 0;
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
					mFocuseMeterView.getWidth(), 
					mFocuseMeterView.getHeight(), 
					mDragX, 0);
			if(mFocuseView == 0){
				mMeterFormMainLayout.updateViewLayout(
						mFirstView,
						params);
			}else{
				mMeterFormMainLayout.updateViewLayout(
						mSecondView,
						params);
			}
		}
		return super.onTouchEvent( event );
	}
	/**
	 * Shows the price per kWh, for example a price of 0.25 gives "(1kWh=$0.25)".
	 */
	private void changePriceTextView(){
		TextView _data_info_money = (TextView)findViewById(R.id.data_info_money);
		_data_info_money.setText("(1kWh=$"+  mPowerPrice+")");	
	}

	/**
	 * Missing plug information or a missing MeterDataSet fall back to new defaults, so the name
	 * and rate come from those defaults.
	 */
	private void initData(){

		PlugInformation _plug = ConstantClass.getPlugInformation();
		if(_plug == null){
			_plug = new  PlugInformation();
		}

		mPlugName = _plug.getName();
		MeterDataSet _meter = _plug.getMeterObj();
		if(_meter == null){
			_meter = new MeterDataSet();
		}
		mPowerPrice = _meter.getRate();
	}

	@Override
	protected void onDestroy() {
		PlugWorkerObj _work = PlugWorkerObj.getClassObj();
		if(_work != null){
			_work.setMeterHandler(null);
		}
		FormType = KWH;
		mFocuseView = 0;
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ){
		return super.onKeyDown( keyCode, event );
	}

	/**
	 * Screen size in pixels from onCreate's display metrics, static so other classes can read it;
	 * it is the slide distance and the width of every form and container.
	 */
	public static int getWidth(){
		return mWidth;
	}

	public static int getHeight(){
		return mHeight;
	}
	@Override
	public void onBackPressed(){
		finish();
	}

	/**
	 * True for a large or extra-large screen size bucket.
	 */
	public static boolean isTablet( Context context ){
		return ( context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK )
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private View mMenuView;
	/**
	 * Drops a full-width menu just below the more button: the window is placed at the top left and
	 * moved down by the button's bottom edge. The four mode items get their listeners when the
	 * dialog is shown.
	 */
	public void showMenuDialog( int bottom ){

		mMenuDialog = new OwnDialog( this, R.style.MyDialog2 , OwnDialog.dialog_type.alert);
		LayoutInflater factory = LayoutInflater.from(this );

		if(SmartPlugInActivity.isTablet(this)){
			mMenuView = factory.inflate( R.layout.own_dialog_meter_form_menu_table, null );
		}else{
			mMenuView = factory.inflate( R.layout.own_dialog_meter_form_menu, null );
		}
		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(
					getWidth(),	ViewGroup.LayoutParams.WRAP_CONTENT );
		mMenuDialog.setContentView( mMenuView, parm );    
		Window window = mMenuDialog.getWindow(); 
		window.setWindowAnimations( R.style.dialogWindowAnim ); 
		window.setGravity( Gravity.LEFT | Gravity.TOP ); 
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.y += (bottom);
		mMenuDialog.onWindowAttributesChanged( wl );
		mMenuDialog.setCanceledOnTouchOutside( true );
		mMenuDialog.setCancelable(true);

		mMenuDialog.setOnShowListener( 
				new DialogInterface.OnShowListener(){

					@Override
					public void onShow( DialogInterface arg0 ){
						mMenuView.findViewById( R.id.day_mode ).setOnClickListener( DayMode );
						mMenuView.findViewById( R.id.week_mode ).setOnClickListener( WeekMode );
						mMenuView.findViewById( R.id.month_mode ).setOnClickListener( MonthMode );
						mMenuView.findViewById( R.id.year_mode ).setOnClickListener( YearMode );
					}} 
		);

		mMenuDialog.show();
	}
	/**
	 * Each mode listener shows the spinner and, on a background thread, sets the update type and
	 * asks for the current time; the time reply then starts updateMeterDataByCGI for the new type.
	 * The menu closes and the item is re-enabled at once, without waiting for the fetch.
	 */
	private OnClickListener DayMode = new View.OnClickListener(){

		@Override
		public void onClick( final View view ){
			view.setEnabled(false);
			showWaittingDialog();
			new Thread(){
				public void run(){
					mMeterFormInfo.setUpdateType(meter_form_type.day);
					updateCurrentTimeByCGI();
				}
			}.start();
			if(mMenuDialog !=null && mMenuDialog.isShowing()){
				mMenuDialog.cancel();
			}
			view.setEnabled(true);
		}
	};
	/**
	 * Same flow as DayMode, for the week form.
	 */
	private OnClickListener WeekMode = new View.OnClickListener(){

		@Override
		public void onClick( final View view ){
			view.setEnabled(false);
			showWaittingDialog();
			new Thread(){
				public void run(){
					mMeterFormInfo.setUpdateType(meter_form_type.week);
					updateCurrentTimeByCGI();
				}
			}.start();

			if(mMenuDialog !=null && mMenuDialog.isShowing()){
				mMenuDialog.cancel();
			}
			view.setEnabled(true);
		}
	};
	/**
	 * Same flow as DayMode, for the month form.
	 */
	private OnClickListener MonthMode = new View.OnClickListener(){

		@Override
		public void onClick( final View view ){
			view.setEnabled(false);
			showWaittingDialog();
			new Thread(){
				public void run(){
					mMeterFormInfo.setUpdateType(meter_form_type.month);
					updateCurrentTimeByCGI();				}
			}.start();
			if(mMenuDialog !=null && mMenuDialog.isShowing()){
				mMenuDialog.cancel();
			}
			view.setEnabled(true);
		}
	};
	/**
	 * Same flow as DayMode, for the year form.
	 */
	private OnClickListener YearMode = new View.OnClickListener(){

		@Override
		public void onClick( final View view ){
			view.setEnabled(false);
			showWaittingDialog();
			new Thread(){
				public void run(){
					mMeterFormInfo.setUpdateType(meter_form_type.year);
					updateCurrentTimeByCGI();				}
			}.start();
			if(mMenuDialog !=null && mMenuDialog.isShowing()){
				mMenuDialog.cancel();
			}
			view.setEnabled(true);
		}
	};

	public static int getFormType(){
		return FormType;
	}

	public static void setFormType( int type ){
		FormType = type;
	}

	@Override
	public boolean onDown( MotionEvent motionEvent ){
		S_X = motionEvent.getX();
		S_Y = motionEvent.getY();
		return false;
	}
	@Override
	public void onShowPress( MotionEvent motionEvent ){
	}
	@Override
	public boolean onSingleTapUp( MotionEvent motionEvent ){
		return false;
	}
	@Override
	public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ){
		if( isAnimationRunning ){
			return false;
		}
		if(mWaittingDialog == null || !mWaittingDialog.isShowing()){
			mDragX -= distanceX;
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
					mFocuseMeterView.getWidth(), 
					mFocuseMeterView.getHeight(), 
					mDragX, 0);
			if(mFocuseView == 0){
				mMeterFormMainLayout.updateViewLayout(
						mFirstView,
						params);
			}else{
				mMeterFormMainLayout.updateViewLayout(
						mSecondView,
						params);
			}
			if(Math.abs(mDragX) > (mWidth/5)){
				changePage();
			}
		}
		return false;
	}

	/**
	 * The lists hold the newest period at index 0: moving to a lower index moves the focus time
	 * forward one period. A leftward drag shows the next newer form. A rightward drag shows the
	 * next older one, or fetches older history when none is cached.
	 */
	private void changePage(){
		if( mDragX <0){

			int _index = mMeterFormInfo.getFocusIndex()-1;
			ArrayList< ArrayList<Float> > _list = getMeterList();
			// At index 0 there is no newer form, so nothing happens.
			if(_index >= _list.size() || _index < 0){
				return;
			}
			isAnimationRunning = true;
			meter_form_type _type = mMeterFormInfo.getFocusType();
			MeterFormView.form_style _style = MeterFormView.form_style.circle_txt_in_middle;
			if(_type == meter_form_type.month){
				Calendar _c = Calendar.getInstance();
				_c.setTimeInMillis(mMeterFormInfo.getFocusTime());
				// add keeps the day valid when months differ in length; for example, day 31 moved
				// into a 30-day month becomes day 30.
				_c.add(Calendar.MONTH, 1);
				mMeterFormInfo.setFocusTime(_c.getTimeInMillis());
			}else if(_type == meter_form_type.year){
				Calendar _c = Calendar.getInstance();
				_c.setTimeInMillis(mMeterFormInfo.getFocusTime());
				_c.set(Calendar.YEAR,_c.get(Calendar.YEAR)+1);
				mMeterFormInfo.setFocusTime(_c.getTimeInMillis());
			}else if(_type == meter_form_type.week){
				Calendar _c = Calendar.getInstance();
				_c.setTimeInMillis(mMeterFormInfo.getFocusTime());
				_c.set(Calendar.WEEK_OF_YEAR, _c.get(Calendar.WEEK_OF_YEAR) + 1);
				mMeterFormInfo.setFocusTime(_c.getTimeInMillis());
				_style = MeterFormView.form_style.circle_txt_in_middle;
			}else{
				// The day form moves the focus by exactly 24 hours in milliseconds.
				_style = MeterFormView.form_style.circle_in_middle;
				long _time = mMeterFormInfo.getFocusTime();
				Calendar _c = Calendar.getInstance();
				_c.setTimeInMillis(_time + 24*60*60*1000);
				mMeterFormInfo.setFocusTime(_c.getTimeInMillis());
			}

			mMeterFormInfo.setFocusIndex(_index);
			MeterFormView _meter = new MeterFormView(this, 
					_list.get(_index),
					mPowerPrice,
					mMeterFormInfo.getXRowSize(),
					mMeterFormInfo.getYRowSize());
			_meter.setFormStyle(_style);
			_meter.setYUnit(FormType == KWH? KWHUnit:MONEYUnit);
			_meter.setXUnit(mMeterFormInfo.getXUnit());
			_meter.setXRowTextArray(mMeterFormInfo.getXRowText());


			switchView(_meter, animation_enum.RIGHT_to_LEFT);

			changeDateInfomation();

		}else{
			int _index = mMeterFormInfo.getFocusIndex()+1;


			ArrayList< ArrayList<Float> > _list = getMeterList();
			// Past the cached forms: fetch older history on a background thread. updateBydrag
			// makes the success handler slide to index + 1 afterwards, and the waiting dialog
			// blocks drags until then.
			if(_index <0 || _index >= _list.size()){

				/* no more data cached, fetch older history */
				updateBydrag = true;

				showWaittingDialog();
				new Thread(){
					public void run(){
						getMeterDataByCGI();
					}
				}.start();

			}else{
				isAnimationRunning = true;
				meter_form_type _type = mMeterFormInfo.getFocusType();
				MeterFormView.form_style _style = MeterFormView.form_style.circle_txt_in_middle;
				if(_type == meter_form_type.month){
					Calendar _c = Calendar.getInstance();
					_c.setTimeInMillis(mMeterFormInfo.getFocusTime());
					_c.add(Calendar.MONTH, -1);
					mMeterFormInfo.setFocusTime(_c.getTimeInMillis());
				}else if(_type == meter_form_type.year){
					Calendar _c = Calendar.getInstance();
					_c.setTimeInMillis(mMeterFormInfo.getFocusTime());
					_c.set(Calendar.YEAR,_c.get(Calendar.YEAR)-1);
					mMeterFormInfo.setFocusTime(_c.getTimeInMillis());
				}else if(_type == meter_form_type.week){
					Calendar _c = Calendar.getInstance();
					_c.setTimeInMillis(mMeterFormInfo.getFocusTime());
					_c.set(Calendar.WEEK_OF_YEAR, _c.get(Calendar.WEEK_OF_YEAR) - 1);
					mMeterFormInfo.setFocusTime(_c.getTimeInMillis());
					_style = MeterFormView.form_style.circle_txt_in_middle;
				}else{
					_style = MeterFormView.form_style.circle_in_middle;
					long _time = mMeterFormInfo.getFocusTime();
					Calendar _c = Calendar.getInstance();
					_c.setTimeInMillis(_time - 24*60*60*1000);
					mMeterFormInfo.setFocusTime(_c.getTimeInMillis());
				}

				mMeterFormInfo.setFocusIndex(_index);
				MeterFormView _meter = new MeterFormView(this, 
						_list.get(_index),
						mPowerPrice,

						mMeterFormInfo.getXRowSize(),
						mMeterFormInfo.getYRowSize());
				_meter.setFormStyle(_style);
				_meter.setYUnit(FormType == KWH? KWHUnit:MONEYUnit);
				_meter.setXUnit(mMeterFormInfo.getXUnit());

				_meter.setXRowTextArray(mMeterFormInfo.getXRowText());

				switchView(_meter, animation_enum.LEFT_to_RIGHT);

				changeDateInfomation();
			}
		}
	}
	@Override
	public void onLongPress( MotionEvent motionEvent ){
	}
	@Override
	public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ){
		return false;
	}




	/**
	 * A new dialog is made only when none is showing, so repeated calls don't stack spinners.
	 */
	private void showWaittingDialog(){
		if(mWaittingDialog == null || !mWaittingDialog.isShowing()){
			mWaittingDialog = new OwnWaittingDialog(PlugMeterActivity.this);
			mWaittingDialog.show();
		}
	}
	/**
	 * Also closes the price dialog's own spinner, so one close message ends whichever wait is
	 * showing.
	 */
	public void closeWattingDialog(){
		if(mPriceDialog != null){
			mPriceDialog.closeWaitingDialog();
		}
		if(mWaittingDialog != null && mWaittingDialog.isShowing()){
			mWaittingDialog.cancel();
			return;
		}

	}
	public void showAlertDialog( String txt ){
		new OwnAlertDialog( this, txt ).show();
	}

	@Override
	public boolean handleMessage( Message msg ){
		switch( msg.what ){

		// A success has three outcomes: fill the empty first form, finish a drag-triggered fetch,
		// or show a newly chosen mode from its newest period.
		case MSG_SUCCEED_GET_METER_HISTORY:
		{
			FailedTryTimes = 0;
			// An update's form moves its last-fetched time only once the data has arrived, so a
			// failed request is retried over the same range.
			if(mMeterFormInfo.getUpdateAndCoverSize() > 0){
				setFormLastTime(mMeterFormInfo.getUpdateTime());
			}
			ArrayList< ArrayList<Float> > _list = getMeterList();

			// The init flag is true until the first history success that finds at least FocusIndex
			// + 1 forms. That form is drawn into the existing view with no slide; with fewer forms
			// init stays true.
			if(init && mFocuseMeterView != null && _list != null){
				if(_list.size() -1 >= mMeterFormInfo.getFocusIndex()){
					init = false;
					mMeterFormInfo.setFocusType(mMeterFormInfo.getUpdateType());
					mMeterFormInfo.setFocusTime(mMeterFormInfo.getUpdateTime());
					mFocuseMeterView.updateArray(_list.get(mMeterFormInfo.getFocusIndex()));
					mFocuseMeterView.updateView();
					changeDateInfomation();
				}

			}else if(updateBydrag){
				// After an older-history fetch, the form one past the current focus index is shown
				// sliding in from the left; if the list still has no entry there, an alert is
				// shown instead.
				updateBydrag = false;
				int _index = mMeterFormInfo.getFocusIndex()+1;

				if(_index < 0 || _index >= _list.size()){
					showAlertDialog(getString(R.string.failed_get_data));
					return false;
				}
				isAnimationRunning = true;

				mMeterFormInfo.setFocusType(mMeterFormInfo.getUpdateType());
				mMeterFormInfo.setFocusTime(mMeterFormInfo.getUpdateTime());
				mMeterFormInfo.setFocusIndex(_index);

				MeterFormView.form_style _style = MeterFormView.form_style.circle_txt_in_middle;
				// Day forms use circle_in_middle; every other type uses circle_txt_in_middle.
				if(mMeterFormInfo.getFocusType() == meter_form_type.day){
					_style = MeterFormView.form_style.circle_in_middle;
				}

				MeterFormView _meter = new MeterFormView(this, 
						_list.get(_index),
						mPowerPrice,
						mMeterFormInfo.getXRowSize(),
						mMeterFormInfo.getYRowSize());

				_meter.setYUnit(FormType == KWH? KWHUnit:MONEYUnit);
				_meter.setXUnit(mMeterFormInfo.getXUnit());
				_meter.setXRowTextArray(mMeterFormInfo.getXRowText());
				_meter.setFormStyle(_style);
				switchView(_meter, animation_enum.LEFT_to_RIGHT);
				changeDateInfomation();
			}else{
				/**
				 * first time to get whole / initial meter form
				 */

				if(_list.size()<1){
					showAlertDialog(getString(R.string.failed_get_data));
					return false;
				}

				// A mode change or a later update starts at index 0, the newest period, and takes
				// the requested type and time as the new focus.
				mMeterFormInfo.setFocusIndex(0);
				mMeterFormInfo.setFocusTime(mMeterFormInfo.getUpdateTime());
				mMeterFormInfo.setFocusType(mMeterFormInfo.getUpdateType());

				MeterFormView.form_style _style = MeterFormView.form_style.circle_txt_in_middle;
				if(mMeterFormInfo.getFocusType() == meter_form_type.day){
					_style = MeterFormView.form_style.circle_in_middle;
				}

				MeterFormView _meter = new MeterFormView(this, 
						_list.get(mMeterFormInfo.getFocusIndex()),
						mPowerPrice,
						mMeterFormInfo.getXRowSize(),
						mMeterFormInfo.getYRowSize());
				_meter.setYUnit(FormType == KWH? KWHUnit:MONEYUnit);
				_meter.setXUnit(mMeterFormInfo.getXUnit());
				_meter.setXRowTextArray(mMeterFormInfo.getXRowText());
				_meter.setFormStyle(_style);
				switchView(_meter, animation_enum.LEFT_to_RIGHT);
				changeDateInfomation();
			}

			break;
		}
		case MSG_FAILED_GET_METER_HISTORY:
		{
			// Gives up after RetryTimes retries: the drag flag is cleared so a later success isn't
			// read as a drag result, the spinner is closed and an alert shown.
			if(FailedTryTimes >= RetryTimes){
				updateBydrag = false;
				FailedTryTimes = 0;
				closeWattingDialog();
				showAlertDialog(getString(R.string.failed_get_data));
				break;
			}
			
			FailedTryTimes++;
			
			// The retry repeats the same kind of request: a positive cover size was an update
			// since the last fetch, and -1 was an older-history fetch.
			if(mMeterFormInfo.getUpdateAndCoverSize() > 0){
				updateMeterDataByCGI();
			}else{
				getMeterDataByCGI();
			}
			
			break;
		}
		case MSG_FAILED_GET_SYSTEM_CURRENT_TIME:
		{
			// Same retry limit as history, sharing the one FailedTryTimes counter.
			if(FailedTryTimes >= RetryTimes){
				FailedTryTimes = 0;
				closeWattingDialog();
				showAlertDialog(getString(R.string.failed_get_data));
				break;
			}
			
			FailedTryTimes++;
			updateCurrentTimeByCGI();
			break;
		}
		case MSG_SUCCEED_GET_SYSTEM_CURRENT_TIME :
		{
			
			// Marks the time as known, then continues whichever flow asked for the time: startup
			// or a mode change both proceed into the update fetch here.
			initSystemTime = true;
			FailedTryTimes= 0;
			updateMeterDataByCGI();
			break;
		}
		case MSG_CLOSE_WAITING_DIALOG:
		{
			closeWattingDialog();
			break;
		}
		case MSG_UPDATE_POWER_PRICE:
		{
			// Sent when the price dialog has a new price; updatePrice reads it from mPriceDialog.
			updatePrice();
			break;
		}
		case MSG_FAILED_SET_POWER_PRICE:
		{
			// msg.obj is expected to hold the error text as a String.
			new OwnAlertDialog(this, (String) msg.obj).show();
			break;
		}
		}
		return false;
	}
	/**
	 * Stores the last-fetch time for the requested type both in MeterFormInfo and in the plug's
	 * MeterDataSet, so a later screen's initMeterInfo resumes from it. With no plug information or
	 * MeterDataSet the time goes into a new MeterDataSet that nothing keeps, so only MeterFormInfo
	 * holds it.
	 */
	private void setFormLastTime(long time){
		PlugInformation _plug = ConstantClass.getPlugInformation();
		MeterDataSet _meter = _plug == null || _plug.getMeterObj() == null ? new MeterDataSet() : _plug.getMeterObj();
		switch(mMeterFormInfo.getUpdateType()){
		case day:
			mMeterFormInfo.setDayFormLastTime(time);
			_meter.setDayFormLastTime(time);
			break;
		case week:
			mMeterFormInfo.setWeekFormLastTime(time);
			_meter.setWeekFormLastTime(time);
			break;
		case month:
			mMeterFormInfo.setMonthFormLastTime(time);
			_meter.setMonthFormLastTime(time);
			break;
		case year:
			mMeterFormInfo.setYearFormLastTime(time);
			_meter.setYearFormLastTime(time);
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the list for the MeterDataSet's update type, the type of the last request, not the
	 * focus type. It never returns null: missing plug information, a missing MeterDataSet or a
	 * null list give the one-form placeholder.
	 */
	public ArrayList< ArrayList<Float> > getMeterList(){
		ArrayList< ArrayList<Float> > _list;
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if(_plug == null){
			_list = nullMeterList();
		}else{
			MeterDataSet _meter = _plug.getMeterObj();
			if(_meter == null){
				_list = nullMeterList();
			}else{

				meter_form_type _type = _meter.getUpdateType();
				switch(_type){
				case day:

					_list = _meter.getDayList();
					break;
				case week:

					_list = _meter.getWeekList();
					break;
				case month:
					_list = _meter.getMonthList();
					break;
				case year:
					_list = _meter.getYearList();
					break;
				default:
					_list = _meter.getDayList();
					break;
				}
				if(_list ==  null){
					_list = nullMeterList();
				}

			}
		}
		return _list;
	}
	/**
	 * One form of 31 zeros, enough for the widest X axis, since getXRowSize tops out at 31 for a
	 * 31-day month.
	 */
	private ArrayList< ArrayList<Float> > nullMeterList(){
		ArrayList< ArrayList<Float> > _list = new  ArrayList< ArrayList<Float> >();

		for(int count = 0; count <1; count++){
			ArrayList<Float> _data = new ArrayList<Float>();
			for(int index = 0; index <31; index++){
				_data.add(0f);
			}
			_list.add(_data);
		}
		return _list;
	}
	/**
	 * Takes the price from the price dialog, updates the label, redraws the shown form with the
	 * current unit and price, and closes the dialog.
	 */
	public void updatePrice(){
		if(mPriceDialog != null){
			mPowerPrice = mPriceDialog.getPrice();
			changePriceTextView();
		}
		if( mFocuseMeterView != null){
			mFocuseMeterView.setYUnit(FormType == KWH? KWHUnit:MONEYUnit);
			mFocuseMeterView.updatePrice(mPowerPrice);
			mFocuseMeterView.updateView();
		}
		mPriceDialog.cancel();
	}

	private MeterFormView mFocuseMeterView;
	/**
	 * The new form goes into the idle container, and mFocuseView flips to point at it. That
	 * container is then re-added at x 0, and the old container is emptied when its outgoing
	 * animation ends.
	 */
	private void switchView(MeterFormView new_view, animation_enum anim){
		mFocuseMeterView = new_view;
		LinearLayout _view1;
		LinearLayout _view2;

		if(mFocuseView == 0){
			_view1 = mFirstView;
			_view2 = mSecondView;
			mFocuseView = 1;
		}else{
			_view1 = mSecondView;
			_view2 = mFirstView;
			mFocuseView = 0;
		}

		_view2.removeAllViewsInLayout();
		ViewGroup.LayoutParams _Lparams = new ViewGroup.LayoutParams(
				mWidth,
				ViewGroup.LayoutParams.MATCH_PARENT );
		_view2.addView(mFocuseMeterView, _Lparams);


		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
				mWidth,
				ViewGroup.LayoutParams.MATCH_PARENT, 
				0, 0);
		// Removing and re-adding makes the incoming container the last child, so it draws above
		// the outgoing one, and resets its position to x 0.
		mMeterFormMainLayout.removeView(_view2);
		mMeterFormMainLayout.addView(_view2, params);

		switch(anim){
		case RIGHT_to_LEFT:
			right_in(_view1, _view2);
			break;
		case LEFT_to_RIGHT:
			left_in(_view1, _view2);
			break;
		case UP_to_DOWN:
			break;
		case DOWN_to_UP:
			break;
		case FADE_IN:
			fade_in(_view1, _view2);
			break;
		}
	}
	/**
	 * The old container fades out over 500 ms and is then laid out one screen height above the top
	 * and emptied; the new one fades in over 500 ms, and its end clears isAnimationRunning.
	 */
	private void fade_in(final LinearLayout _view1, final LinearLayout _view2){
		AlphaAnimation fadeOutAnimation=new AlphaAnimation(1f,0.0f); 
		fadeOutAnimation.setDuration(500);
		fadeOutAnimation.setAnimationListener(
				new AnimationListener(){
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						int left = 0;
						int top = -mHeight;
						int width = _view1.getWidth();  
						int height = _view1.getHeight();

						_view1.clearAnimation();
						// An animation only changes drawing, not layout, so the container is
						// placed explicitly where it should rest once the animation is cleared.
						_view1.layout(left, top, left + width, top + height);

						_view1.removeAllViewsInLayout();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

				});
		AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(500);
		AnimationSet inSet = new AnimationSet(true);
		inSet.addAnimation(fadeInAnimation);
		inSet.setAnimationListener( 
				new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						int left = 0;
						int top = 0;
						int width = _view2.getWidth();  
						int height = _view2.getHeight();

						_view2.clearAnimation();
						_view2.layout(left, top, left + width, top + height); 
						isAnimationRunning = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

		_view2.startAnimation(inSet);  
		_view1.startAnimation(fadeOutAnimation); 
	}

	/**
	 * Used when moving to a newer period: the old container slides out to the left by the screen
	 * width while the new one slides in from the right, fading from 0.1 to full alpha, both over
	 * 700 ms. At the end the old one rests at -mWidth and is emptied, and the new one is laid out
	 * at x 0.
	 */
	public void right_in(final LinearLayout _view1, final LinearLayout _view2){
		TranslateAnimation outAnimation = new TranslateAnimation(
				0, -mWidth,
				0, 0);
		outAnimation.setDuration(700);
		outAnimation.setAnimationListener( 
				new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) { 
						int left = - mWidth;
						int top = _view1.getTop();
						int width = _view1.getWidth();  
						int height = _view1.getHeight();

						_view1.clearAnimation();
						_view1.layout(left, top, left + width, top + height); 

						_view1.removeAllViewsInLayout();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

		TranslateAnimation inAnimation = new TranslateAnimation(
				mWidth , 0,
				0, 0);
		inAnimation.setDuration(700);
		AlphaAnimation alph=new AlphaAnimation(0.1f,1.0f); 
		AnimationSet inSet = new AnimationSet(true);
		alph.setDuration(700);
		inSet.addAnimation(inAnimation);
		inSet.addAnimation(alph);
		inSet.setAnimationListener( 
				new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						int left = 0;
						int top = _view2.getTop();
						int width = _view2.getWidth();  
						int height = _view2.getHeight();

						_view2.clearAnimation();
						_view2.layout(left, top, left + width, top + height); 
						isAnimationRunning = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
		_view2.startAnimation(inSet);  
		_view1.startAnimation(outAnimation); 
	}
	/**
	 * Mirror of right_in, used for older periods and fresh loads: the old container slides out to
	 * the right and rests at +mWidth, and the new one slides in from the left with no fade.
	 */
	public void left_in(final LinearLayout _view1, final LinearLayout _view2){
		TranslateAnimation outAnimation = new TranslateAnimation(
				0, mWidth,
				0, 0);
		outAnimation.setDuration(700);
		outAnimation.setAnimationListener( 
				new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						int left = mWidth;
						int top = _view1.getTop();
						int width = _view1.getWidth();  
						int height = _view1.getHeight();

						_view1.clearAnimation();
						_view1.layout(left, top, left + width, top + height); 
						_view1.removeAllViewsInLayout();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

		TranslateAnimation inAnimation = new TranslateAnimation(
				-mWidth , 0,
				0, 0);
		inAnimation.setDuration(700);

		AnimationSet inSet = new AnimationSet(true);
		inSet.addAnimation(inAnimation);
		inSet.setAnimationListener( 
				new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						int left = 0;
						int top = _view2.getTop();
						int width = _view2.getWidth();  
						int height = _view2.getHeight();

						_view2.clearAnimation();
						_view2.layout(left, top, left + width, top + height); 
						isAnimationRunning = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

		_view2.startAnimation(inSet);  
		_view1.startAnimation(outAnimation); 
	}

	/**
	 * Flips the date label a full turn about its horizontal axis over 500 ms while dimming it to
	 * half alpha, and sets the new text only when the flip ends. The label shows dd/MM/yyyy for a
	 * day, MM/yyyy for a month, yyyy for a year, and a Sunday-to-Saturday range for a week. The
	 * back view under the label makes a half turn over 300 ms.
	 */
	private void changeDateInfomation(){
		if(mDateInfoView != null){
			AnimationSet _anim = new AnimationSet(true);
			RotateAnimation _tran = new RotateAnimation(0.0f, -360.0f,
					mDateInfoView.getWidth(), mDateInfoView.getHeight()/2, 0.0f, false);
			AlphaAnimation _alpha = new AlphaAnimation(1.0f, 0.5f);
			_alpha.setDuration(500);
			_tran.setDuration(500);
			_anim.addAnimation(_alpha);
			_anim.addAnimation(_tran);
			_anim.setAnimationListener(
					new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							meter_form_type _type = mMeterFormInfo.getFocusType();
							long _time = mMeterFormInfo.getFocusTime();
							Date _date = new Date(_time);
							SimpleDateFormat _simple = new SimpleDateFormat("dd/MM/yyyy");
							String _value;
							switch(_type){
							case month:
								_simple = new SimpleDateFormat("MM/yyyy");
								_value = _simple.format(_date);
								break;
							case week:
							{
								Calendar _c = Calendar.getInstance();
								_c.setTimeInMillis(_time);
								// The label runs from the Sunday to the Saturday of the focus week.
								_c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
								String _end = _simple.format(new Date(_c.getTimeInMillis()));
								_c.get(Calendar.WEEK_OF_YEAR);
								_c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
								_value = _simple.format(new Date(_c.getTimeInMillis()));
								_value = _value + "-" + _end;
								break;
							}
							case year:
							{
								SimpleDateFormat _simple1 = new SimpleDateFormat("yyyy");
								_value = _simple1.format(_date);
								break;
							}
							default:
							{
								SimpleDateFormat _simple1 = new SimpleDateFormat("dd/MM/yyyy");
								_value = _simple1.format(_date);
								break;
							}
							}
							mDateInfoView.setText(_value);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
			mDateInfoView.startAnimation(_anim);
			RotateAnimation _rote = new RotateAnimation(0.0f, -180.0f,
					mDateInfoView.getWidth(), mDateInfoView.getHeight()/2, 0.0f, false);
			_rote.setDuration(300);
			findViewById(R.id.data_info_back).startAnimation(_rote);
		}
	}

	/**
	 * Rotates a view about the horizontal axis through (centerX, centerY) using a 3D Camera, so
	 * the view appears to flip. The angle moves linearly with time; for example, 0 to -360 at half
	 * time gives -180. depthZ is accepted but not stored.
	 */
	public class RotateAnimation extends Animation {
		private final float mFromDegrees;
		private final float mToDegrees;
		private final float mCenterX;
		private final float mCenterY;
		private final boolean mReverse;
		private Camera mCamera;

		public RotateAnimation( float fromDegrees, float toDegrees,
				float centerX, float centerY, float depthZ, boolean reverse){

			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
			mCenterX = centerX;
			mCenterY = centerY;
			mReverse = reverse;
		}

		@Override
		public void initialize( int width, int height, int parentWidth, int parentHeight){
			super.initialize( width, height, parentWidth, parentHeight);
			// The Camera is made in initialize, which the framework calls before the animation
			// runs, so applyTransformation always has one.
			mCamera = new Camera();
		}

		@Override
		protected void applyTransformation( float interpolatedTime, Transformation t){
			final float fromDegrees = mFromDegrees;
			float degrees = fromDegrees + ( mToDegrees - fromDegrees) * interpolatedTime;
			final float centerX = mCenterX;
			final float centerY = mCenterY;
			final Camera camera = mCamera;
			final Matrix matrix = t.getMatrix();
			camera.save();
			if(mReverse)
				camera.translate( 0, 0, 0);
			else
				camera.translate( 0, 0, 0);
			camera.rotateX( degrees);
			camera.getMatrix( matrix);
			camera.restore();
			// Moving the center to the origin before the rotation and back after makes the flip
			// turn about the given point instead of the view's top-left corner.
			matrix.preTranslate( -centerX, -centerY);
			matrix.postTranslate( centerX, centerY);
		}
	}

	/**
	 * Holds the state of the chart screen. The focus fields describe the form on screen, the
	 * update fields describe the request in flight, and the four last-fetch times mark where the
	 * next incremental update starts. A history success copies the update type and time into the
	 * focus.
	 */
	private class MeterFormInfo{
		/**
		 * Number of horizontal grid rows on the Y axis, the same for every form type.
		 */
		private int YRowSize = 8;
		private int XRowSize;

		private meter_form_type mFocusType = meter_form_type.day;
		private meter_form_type mUpdateType;

		private long updateTime;
		private int updateAndCoverSize;
		private long DayFormLastTime;
		private long WeekFormLastTime;
		private long MonthFormLastTime;
		private long YearFormLastTime;
		private int FocusIndex;
		
		private long FocusTimeEnd;
		private long FocusTime;

		/**
		 * 25 labels for the day form, one every third hour from 0 to 24.
		 */
		private String mOneDayText[] = {
				"0",
				"",
				"",
				"3",
				"",
				"",
				"6",
				"",
				"",
				"9",
				"",
				"",
				"12",
				"",
				"",
				"15",
				"",
				"",
				"18",
				"",
				"",
				"21",
				"",
				"",
				"24"
		};

		/**
		 * Seven labels starting on Sunday, matching the Sunday-to-Saturday week ranges used for
		 * fetching and for the date label.
		 */
		private String mOneWeekText[] = {
				"SUN",
				"MON",
				"TUE",
				"WED",
				"THU",
				"FRI",
				"SAT"
		};

		/**
		 * The four month label arrays have one entry per day of the month, so entry i labels day i
		 * + 1, and only a few days carry text.
		 */
		private String mOneMonthText28[] = {
				"1",
				"",
				"",
				"",
				"",
				"",
				"7",
				"",
				"",
				"",
				"",
				"",
				"",
				"14",
				"",
				"",
				"",
				"",
				"",
				"",
				"21",
				"",
				"",
				"",
				"",
				"",
				"",
				"28"
		};
		private String mOneMonthText29[] = {
				"1",
				"",
				"",
				"",
				"",
				"",
				"",
				"8",
				"",
				"",
				"",
				"",
				"",
				"",
				"15",
				"",
				"",
				"",
				"",
				"",
				"",
				"22",
				"",
				"",
				"",
				"",
				"",
				"",
				"29"
		};

		private String mOneMonthText30[] = {
				"1",
				"",
				"",
				"",
				"5",
				"",
				"",
				"",
				"",
				"10",
				"",
				"",
				"",
				"",
				"15",
				"",
				"",
				"",
				"",
				"20",
				"",
				"",
				"",
				"",
				"25",
				"",
				"",
				"",
				"",
				"30"
		};

		private String mOneMonthText31[] = {
				"1",
				"",
				"",
				"",
				"",
				"6",
				"",
				"",
				"",
				"",
				"11",
				"",
				"",
				"",
				"",
				"16",
				"",
				"",
				"",
				"",
				"21",
				"",
				"",
				"",
				"",
				"26",
				"",
				"",
				"",
				"",
				"31"
		};

		/**
		 * One label for each month of the year form.
		 */
		private String mOneYearText[] = {
				"1",
				"2",
				"3",
				"4",
				"5",
				"6",
				"7",
				"8",
				"9",
				"10",
				"11",
				"12"
		};
		public MeterFormInfo(){}

		public void setFocusTime(long time){
			FocusTime = time;
		}


		public void setFocusTimeEnd(long time){
			this.FocusTimeEnd = time;
		}

		public void setFocusIndex(int index){
			this.FocusIndex = index;
		}
		public void setFocusType(meter_form_type type){
			mFocusType = type;
		}
		
		public void setUpdateType(meter_form_type type){
			mUpdateType = type;
			
		}

		public long getFocusTime() {
			return FocusTime;
		}
		
		public void setUpdateTime(long time){
			updateTime = time;
		}

		public long getUpdateTime() {
			return updateTime;
		}
		
		public long getFocusTimeEnd() {
			return FocusTimeEnd;
		}

		public int getFocusIndex(){
			return FocusIndex;
		}

		public meter_form_type getFocusType(){
			return mFocusType;
		}
		
		public meter_form_type getUpdateType(){
			return mUpdateType;
		}

		/**
		 * Returns the bar count for the focus type, reading the focus type through the activity's
		 * mMeterFormInfo. For a month it counts the days of the focus month: months 1 to 7 have 31
		 * days when odd and 30 when even, months 8 to 12 the other way round, and February has 29
		 * days in a year divisible by 400, or by 4 but not 100, else 28. For example, month 9
		 * gives 30 days, and a year divisible by 100 but not 400 gives February 28 days.
		 */
		public int getXRowSize(){
			switch(mMeterFormInfo.getFocusType()){
			case day:

				XRowSize = 24;
				break;
			case week:

				XRowSize = 7;
				break;
			case month:
				Calendar _c = Calendar.getInstance();
				_c.setTimeInMillis(FocusTime);
				int month = _c.get(Calendar.MONTH) +1;
				int year = _c.get(Calendar.YEAR);
				if(month >0){
					if(month == 2){
						if(year%400== 0){
							XRowSize = 29;
						}else if(year%4==0 && year%100!=0){
							XRowSize = 29;
						}else{
							XRowSize = 28;
						}
					}else{
						if(month < 8){
							if(month%2 == 0){
								XRowSize = 30;
							}else{
								XRowSize = 31;
							}
						}else{
							if(month%2 == 0){
								XRowSize = 31;
							}else{
								XRowSize = 30;
							}
						}
					}
				}else{
					XRowSize = 31;
				}

				break;
			case  year:

				XRowSize = 12;
				break;
			default:

				XRowSize = 24;
				break;
			}
			return XRowSize;
		}

		public int getYRowSize(){
			return YRowSize;
		}

		/**
		 * X-axis unit for the focus type: hours for a day, days for a month, months for a year,
		 * and no unit for a week, whose labels are day names.
		 */
		public String getXUnit(){

			String _unit;
			switch(mFocusType){
			case day:

				_unit = HourUnit;
				break;
			case week:
				_unit = WeekUnit;
				break;
			case month:
				_unit = DayUnit;
				break;
			case year:
				_unit = MonthUnit;
				break;
			default:
				_unit = HourUnit;
				break;
			}
			return _unit;
		}

		/**
		 * For a month form the label array is chosen by day count, so the labels line up with the
		 * bars getXRowSize reports.
		 */
		public String[] getXRowText(){
			String _array[];
			switch(mFocusType){
			case day:
				_array = mOneDayText;
				break;
			case week:
				_array = mOneWeekText;
				break;
			case month:
				int _size = getXRowSize();

				if( _size == 28){
					_array = mOneMonthText28;
				}else if( _size == 29){
					_array = mOneMonthText29;
				}else if( _size == 30){
					_array = mOneMonthText30;
				}else{
					_array = mOneMonthText31;
				}

				break;
			case year:
				_array = mOneYearText;
				break;
			default:
				_array = mOneDayText;
				break;
			}
			return _array;

		}
		/**
		 * A positive value is the number of periods an update covers, and -1 marks an
		 * older-history fetch; handleMessage uses the sign to choose the retry path and to decide
		 * whether the last-fetch time moves.
		 */
		public void setUpdateAndCoverSize(int updateAndCoverSize) {
			this.updateAndCoverSize = updateAndCoverSize;
		}

		public int getUpdateAndCoverSize(){
			return updateAndCoverSize;
		}

		/**
		 * Each form type keeps the time of its latest successful update; 0 or less means never,
		 * which makes updateMeterDataByCGI use the first-time ranges.
		 */
		public void setDayFormLastTime(long dayFormLastTime) {
			this.DayFormLastTime = dayFormLastTime;
		}

		public long getDayFormLastTime() {
			return DayFormLastTime;
		}

		public void setWeekFormLastTime(long weekFormLastTime) {
			this.WeekFormLastTime = weekFormLastTime;
		}

		public long getWeekFormLastTime() {
			return WeekFormLastTime;
		}

		public void setMonthFormLastTime(long monthFormLastTime) {
			this.MonthFormLastTime = monthFormLastTime;
		}

		public long getMonthFormLastTime() {
			return MonthFormLastTime;
		}

		public void setYearFormLastTime(long yearFormLastTime) {
			this.YearFormLastTime = yearFormLastTime;
		}

		public long getYearFormLastTime() {
			return YearFormLastTime;
		}

	}
}
