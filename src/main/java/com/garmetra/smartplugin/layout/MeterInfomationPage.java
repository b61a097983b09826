/*
 * Shows a plug's meter readings: energy for the month, week and day, their cost at the plug's
 * rate, present power and current, and the last on/off time. Building the page shows a waiting
 * dialog, asks the shared worker for meter info, inflates a tablet or phone layout, then fills it
 * from cached data. showMeterInfo closes that dialog and queues a new request 30 seconds later
 * through mHandler. getMeterInfoFailed re-asks up to three times, then shows a busy alert before
 * first data or waits for the next 30-second poll. Queued polls are dropped when the view
 * detaches.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.MeterDataSet;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.PowerUsageDataSet;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.obj.PlugWorkerObj.plug_work_item;
import com.garmetra.smartplugin.widget.OwnAlertDialog;
import com.garmetra.smartplugin.widget.OwnUpdatingDialog;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MeterInfomationPage extends LinearLayout{

	public MeterInfomationPage(Context context) {
		super(context);
		init();
	}
	
	public MeterInfomationPage(Context context,AttributeSet attr) {
		super(context,attr);
		init();
	}
	
	/**
	 * Created on the constructing thread, so mMyRun is posted to that thread's looper.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onDetachedFromWindow() {
		// the page is left: no more polls for it (a new page is built on the next visit)
		mHandler.removeCallbacks(mMyRun);
		super.onDetachedFromWindow();
	}
	/**
	 * Delay in milliseconds between polls, so 30 seconds.
	 */
	private final int DelayTime = 30000;
	private OwnAlertDialog mDialog;
	/**
	 * Becomes true once data has been shown or the busy alert has been raised. After that, running
	 * out of retries reschedules a poll instead of alerting.
	 */
	private boolean alreadyInit;
	private int	MaxRetryTimes = 3;
	/**
	 * Counts failures since the last poll started. The call that raises it to 4 ends the retries,
	 * so one request gets three re-requests.
	 */
	private int retryTime = 0;
	
	private void init(){
		PlugWorkerObj _work = PlugWorkerObj.getClassObj();
		if(_work != null ){
			showWaittingDialog();
			_work.doJob(new WorkInfomation(ConstantClass.getPlugInformation(),1,plug_work_item.get_meter_info));
		}else{
			// With no worker, getMeterInfoFailed calls itself until the retry count passes three.
			getMeterInfoFailed();
		}
		
		if(SmartPlugInActivity.isTablet(getContext())){
			LayoutInflater.from(getContext()).inflate(R.layout.meter_info_table,this,true);
		}else{
			LayoutInflater.from(getContext()).inflate(R.layout.meter_info,this,true);
		}
		// Needs the inflated views, so it must follow inflation. It shows whatever meter data is
		// already cached.
		initData();
	}
	
	/**
	 * Does nothing if the plug or its meter is null. A negative reading skips its setText, so the
	 * field keeps its earlier text.
	 */
	private void initData(){		
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if(_plug != null ){
			MeterDataSet _meter = _plug.getMeterObj();
			if(_meter != null ){
				BigDecimal _month = _meter.getMonthKWH();
				BigDecimal _week = _meter.getWeekKWH();
				BigDecimal _day  = _meter.getTodayKWH();
				float _power = _meter.getNowPower();
				float _ampere = _meter.getNowAmpere();
				long _time = _meter.getOnOffTime();
				
				float _rate = _meter.getRate();
				
				
				TextView _plug_ampere = (TextView)findViewById(R.id.current_info);
				TextView _plug_power = (TextView)findViewById(R.id.power_info);
				TextView _plug_today_power = (TextView)findViewById(R.id.plug_today_power);
				TextView _plug_month_power = (TextView)findViewById(R.id.plug_month_power);
				TextView _plug_week_power = (TextView)findViewById(R.id.plug_week_power);
				TextView _plug_today_money = (TextView)findViewById(R.id.plug_today_money);
				TextView _plug_month_money = (TextView)findViewById(R.id.plug_month_money);
				TextView _plug_week_money = (TextView)findViewById(R.id.plug_week_money);
				// Cost is each energy total priced at the plug's rate.
				BigDecimal _month_money = PowerUsageDataSet.multiplyPrice(_month,_rate);
				BigDecimal _week_money = PowerUsageDataSet.multiplyPrice(_week,_rate);
				BigDecimal _day_money = PowerUsageDataSet.multiplyPrice(_day,_rate);
				
				if(_month.compareTo(BigDecimal.ZERO) >= 0){
					_plug_month_power.setText(_month + " KWH");
				}
				if(_week.compareTo(BigDecimal.ZERO) >= 0){
					_plug_week_power.setText(_week + " KWH");
				}
				if(_day.compareTo(BigDecimal.ZERO) >= 0){
					_plug_today_power.setText(_day + " KWH");
				}
				
				if(_month_money.compareTo(BigDecimal.ZERO) >= 0){
					_plug_month_money.setText("$" + _month_money);
				}
				if(_week_money.compareTo(BigDecimal.ZERO) >= 0){
					_plug_week_money.setText("$" + _week_money);
				}
				if(_day_money.compareTo(BigDecimal.ZERO) >= 0){
					_plug_today_money.setText("$" + _day_money);
				}
				
				if(_power >= 0){
					// Rounds to one decimal, e.g. 12.347 becomes 123.47, then 123, then 12.3.
					String _value = String.valueOf(Math.round(_power*10)/10.f);
					_plug_power.setText(_value);
				}
				if(_ampere >= 0){
					String _value = String.valueOf(Math.round(_ampere*10)/10.f);
					_plug_ampere.setText(_value);
				}
				
				ImageView _power_level = (ImageView)findViewById(R.id.power_level);
				// Icon by current: up to 6 A is green, up to 12 A is yellow, and above that is
				// orange. So 8.5 A is yellow, and a negative reading also shows green.
				if(_ampere <= 6 ){
					_power_level.setImageResource(R.drawable.plug_green);
				}else if(_ampere <= 12){
					_power_level.setImageResource(R.drawable.plug_yellow);
				}else{
					_power_level.setImageResource(R.drawable.plug_orange);
				}
				
				// With no rate the cost fields are hidden but keep their layout space.
				if(_rate == 0){
					_plug_month_money.setVisibility(INVISIBLE);
					_plug_week_money.setVisibility(INVISIBLE);
					_plug_today_money.setVisibility(INVISIBLE);
				}else{
					_plug_month_money.setVisibility(VISIBLE);
					_plug_week_money.setVisibility(VISIBLE);
					_plug_today_money.setVisibility(VISIBLE);
				}
				
				// A time of zero or less leaves the on-from fields as they were.
				if(_time > 0 ){
					TextView _plug_year = (TextView)findViewById(R.id.on_from_year);
					TextView _plug_month = (TextView)findViewById(R.id.on_from_month);
					TextView _plug_day = (TextView)findViewById(R.id.on_from_days);
					TextView _plug_time = (TextView)findViewById(R.id.on_from_time);
					
					SimpleDateFormat _simple = new SimpleDateFormat("yyyy");
					_plug_year.setText(_simple.format(new Date(_time)));
					
					Calendar _c = Calendar.getInstance();
					_c.setTimeInMillis(_time);
					// Calendar.MONTH is zero-based, so 0 keeps the JAN default and 11 maps to DEC.
					// Formatting uses the device's default time zone.
					int month = _c.get(Calendar.MONTH);
					String _monthS = "JAN";
					switch(month){
					case 1:
						_monthS = "FEB";
						break;
					case 2:
						_monthS = "MAR";
						break;
					case 3:
						_monthS = "APR";
						break;
					case 4:
						_monthS = "MAY";
						break;
					case 5:
						_monthS = "JUN";
						break;
					case 6:
						_monthS = "JUL";
						break;
					case 7:
						_monthS = "AUG";
						break;
					case 8:
						_monthS = "SEP";
						break;
					case 9:
						_monthS = "OCT";
						break;
					case 10:
						_monthS = "NOV";
						break;
					case 11:
						_monthS = "DEC";
						break;
					}
					_plug_month.setText(_monthS);
					
					_simple = new SimpleDateFormat("dd");
					_plug_day.setText(_simple.format(new Date(_time)));
					
					_simple = new SimpleDateFormat("HH:mm");
					_plug_time.setText(_simple.format(new Date(_time)));
				}			
			}
		}
	}
	
	/**
	 * Each call queues exactly one more poll, so polls run 30 seconds after each successful reply
	 * rather than on a fixed clock.
	 */
	public void showMeterInfo(){
		alreadyInit = true;
		mHandler.postDelayed(mMyRun, DelayTime );
		closeWaitingDialog();
		
		initData();
	}
	
	// Requests fresh meter info on a background thread
	private Runnable mMyRun = new Runnable(){

		@Override
		public void run() {
			// The request runs on a new thread, off the handler's thread.
			Thread _job = new Thread(){
				@Override
				public void run(){
					// Each poll gets a fresh budget of three re-requests.
					retryTime = 0;
					PlugWorkerObj _work = PlugWorkerObj.getClassObj();
					if(_work != null ){
						_work.doJob(new WorkInfomation(ConstantClass.getPlugInformation(),1,plug_work_item.get_meter_info));
					}else{
						getMeterInfoFailed();
					}
				}
			};
			_job.start();
		}
		
	};
	
	/**
	 * Each failure bumps the counter. The first three failures re-send the request at once, and
	 * the fourth ends retrying.
	 */
	public void getMeterInfoFailed(){
		retryTime++;
		if(retryTime > MaxRetryTimes ){
			if(!alreadyInit){
				alreadyInit = true;
				closeWaitingDialog();
				mDialog = new OwnAlertDialog(getContext(),getResources().getString(R.string.add_plug_plug_busy));
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
		
					@Override
					public void onCancel(DialogInterface dialog) {
						MainLayout_UIControll _control = MainLayout_UIControll.getClassObj();
						if(_control != null ){
							_control.goBackView();
						}
					}
					
				});
				mDialog.show();
			}else{
				// Once data has been shown, a failed poll just waits for the next one.
				mHandler.postDelayed(mMyRun, DelayTime );
			}
		}else{
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if(_work != null ){
				_work.doJob(new WorkInfomation(ConstantClass.getPlugInformation(),1,plug_work_item.get_meter_info));
			}else{
				getMeterInfoFailed();
			}
		}
	}
	
	private OwnUpdatingDialog		mWaittingDialog;
	private void showWaittingDialog(){
		// Builds a new dialog only when none is showing, so repeated calls don't stack dialogs.
		if(mWaittingDialog == null || !mWaittingDialog.isShowing() ){
			mWaittingDialog = new OwnUpdatingDialog(getContext());
			mWaittingDialog.show();
		}
	}

	public void closeWaitingDialog(){
		// A dialog never shown or already closed is left alone.
		if(mWaittingDialog != null && mWaittingDialog.isShowing()){
			mWaittingDialog.cancel();
		}
	}
}
