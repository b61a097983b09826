/*
 * Shows and edits a plug's advanced time settings: a DST switch, a GMT offset label and the plug's
 * clock. initData copies the shared PlugInformation from ConstantClass into fields, and initLayout
 * draws them and wires the buttons. Changes go out as WorkInfomation jobs to the PlugWorkerObj
 * singleton behind a waiting dialog, which stays up until a caller runs updateDSTInformation,
 * updateSystemTime, checkSystemTime or closeWaitingDialog. Time zone editing and syncing are
 * offered only when the plug version is 1 or higher, and the Handler routes MSG_UPDATE_SYSTEM_TIME
 * back into handleMessage on this page.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnAlertDialog;
import com.garmetra.smartplugin.widget.OwnUpdatingDialog;
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PlugSettingsAdvancePage extends LinearLayout implements Handler.Callback {
	private Handler mHandler = new Handler(this);
	private OwnWaittingDialog mWaittingDialog;
	private OwnUpdatingDialog mUpdatingDialog;
	/**
	 * Starts as a 12-hour format with English AM/PM; init replaces it when the system 12/24
	 * setting is present, and those replacements take no Locale argument.
	 */
	private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm aa",Locale.ENGLISH);
	private String mTimeZoneCity;
	private String mGMT;
	
	/**
	 * Index into the time zone resource arrays; a negative value is shown as "GMT ----".
	 */
	private int mTimeZoneIndex;
	/**
	 * Offset from GMT in minutes, read only by handleMessage.
	 */
	private int mTimeZoneMinute;
	private boolean mDSTEnable;
	private long mCurrentTime;
	private int mVersion;
	private final int MSG_UPDATE_SYSTEM_TIME = 1;
	/**
	 * True while the startup updating dialog waits for the worker; it is cleared by the 7000 ms
	 * timeout or by cancelling that dialog.
	 */
	private boolean initWaitting;
	
	public PlugSettingsAdvancePage(Context context) {
		super(context);
		init();
	}

	public PlugSettingsAdvancePage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		// The setting can be null when the user never picked one, and then the field's default
		// format is kept.
		String _str= android.provider.Settings.System.getString(getContext().getContentResolver(), android.provider.Settings.System.TIME_12_24);
		if(_str!=null){
			if(_str.equals(("24"))){
				mSimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			}else{
				mSimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm aa");
			}
		}
		PlugWorkerObj _work = PlugWorkerObj.getClassObj();
		// While the worker is still getting email info, an updating dialog blocks the page for at
		// most 7000 ms before closeInitWaittingRun dismisses it.
		if(_work!=null&&_work.isGettingEmailInfo()){
			initWaitting = true;
			if(mUpdatingDialog!=null&&mUpdatingDialog.isShowing()){
				mHandler.removeCallbacks(closeInitWaittingRun);
				mHandler.postDelayed(closeInitWaittingRun, 7000);
				return;
			}
			mUpdatingDialog = new OwnUpdatingDialog(getContext());
			mUpdatingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					initWaitting = false;
					mHandler.removeCallbacks(closeInitWaittingRun);
				}
			});
			mUpdatingDialog.show();
			mHandler.postDelayed(closeInitWaittingRun, 7000);
		}
		// Both layouts must contain every view id that initLayout and the refresh methods look up.
		if(SmartPlugInActivity.isTablet(getContext())){
			LayoutInflater.from(getContext()).inflate(R.layout.settings_advance_page_table, this, true);
		}else{
			LayoutInflater.from(getContext()).inflate(R.layout.settings_advance_page, this, true);
		}
		initLayout();
	}
	
	/**
	 * Closes the dialogs only if the startup wait is still pending, so a dialog that was already
	 * cancelled is not touched again.
	 */
	private Runnable closeInitWaittingRun = new Runnable() {
		
		@Override
		public void run() {
			if(initWaitting){
				initWaitting = false;
				closeWaitingDialog();
			}
		}
	};
	
	/**
	 * Must run after inflation; initData runs first so the fields the views show are filled.
	 */
	private void initLayout() {
		initData();
		ImageButton _dst = (ImageButton)findViewById(R.id.settings_dst);
		if(mDSTEnable){
			_dst.setImageResource(R.drawable.on);
		}else{
			_dst.setImageResource(R.drawable.off);
		}
		_dst.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showWaittingDialog();
				mDSTEnable = !mDSTEnable;
				((ImageView)v).setImageResource(R.drawable.onoff);
				PlugInformation _plug = ConstantClass.getPlugInformation();
				// The shared plug object takes the new flag at once, while the worker gets a copy
				// of it.
				_plug.setDSTEnable(mDSTEnable);
				PlugWorkerObj _worker = PlugWorkerObj.getClassObj();
				if(_worker!=null){
					_worker.doJob(new WorkInfomation(_plug.copy(),1,PlugWorkerObj.plug_work_item.setup_dst));
				}else{
					closeWaitingDialog();
				}
			}
		});
		TextView _gmt = (TextView)findViewById(R.id.system_time_gmt);
		_gmt.setText(mGMT);
		
		TextView _current_time = (TextView)findViewById(R.id.system_time);
		Calendar _c = Calendar.getInstance();
		_c.setTimeInMillis(mCurrentTime);
		_current_time.setText(mSimpleDateFormat.format(_c.getTime()));
		findViewById(R.id.set_timezone).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Plugs below version 1 get no time zone page.
				if(mVersion>=1){
					MainLayout_UIControll _control = MainLayout_UIControll.getClassObj();
					if(_control!=null){
						_control.goOnePage(MainLayout.page_enum.settings_timezone);
					}
				}
			}
		});
		if(mVersion<1){
			findViewById(R.id.sync_time).setVisibility(View.GONE);
			findViewById(R.id.sync_time).setEnabled(false);
		}else{
			findViewById(R.id.sync_time).setVisibility(View.VISIBLE);
			findViewById(R.id.sync_time).setEnabled(true);
		}
		findViewById(R.id.sync_time).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mVersion>=1){
					// The button is disabled and re-enabled within this same call.
					v.setEnabled(false);
					PlugWorkerObj _work = PlugWorkerObj.getClassObj();
					if(_work!=null){
						int _timezone = _work.getTimeZoneNumber(mVersion);
						boolean _ds = _work.isDSTime(TimeZone.getDefault());
						// A job is sent only when the device's zone index or DST state differs
						// from the plug's.
						if(mTimeZoneIndex!=_timezone||_ds!=mDSTEnable){
							PlugInformation _plug = ConstantClass.getPlugInformation();
							if(_plug!=null){
								int _version = _plug.getVersion();
								int[] _numberlist;
								String[] _namelist;
								// Versions below 2 and 50 use the first array set, and versions 2
								// to 49 and 51 up use the second, so version 1 gives the first set
								// and 10 gives the second.
								if(_version<51&&(_version<2||_version>=50)){
									_numberlist = getResources().getIntArray(R.array.timezonelistnumber);
									_namelist = getResources().getStringArray(R.array.timezonelistname);
								}else{
									_numberlist = getResources().getIntArray(R.array.timezonelistnumber2);
									_namelist = getResources().getStringArray(R.array.timezonelistname2);
								}
								_plug.setDSTEnable(_ds);
								_plug.setTimeZoneID(_timezone);
								_plug.setDSTEnable(_work.isDSTime(TimeZone.getDefault()));
								// If the index is outside an array, the plug keeps its old minute
								// offset or city.
								if(_timezone<_numberlist.length){
									_plug.setTimeZoneMinute(_numberlist[_timezone]);
								}
								if(_timezone<_namelist.length){
									_plug.setTimeZoneCity(_namelist[_timezone]);
								}
								showWaittingDialog();
								// Unlike the DST job, this one passes the shared plug object
								// itself and not a copy.
								_work.doJob(new WorkInfomation(_plug,1,PlugWorkerObj.plug_work_item.setup_systemtime));
							}
						}
					}
					v.setEnabled(true);
				}
			}
		});
		// Older plugs also hide the time row and grey out the time zone arrow.
		if(mVersion<1){
			findViewById(R.id.sys_time).setVisibility(View.GONE);
			findViewById(R.id.timezone_set_img).setVisibility(View.INVISIBLE);
			findViewById(R.id.timezone_set_img).setEnabled(false);
		}
	}

	/**
	 * When no plug info exists, the fields keep their previous values, which are 0, false or null
	 * on the first run.
	 */
	private void initData() {
		PlugInformation _Plug = ConstantClass.getPlugInformation();
		if(_Plug!=null){
			mTimeZoneIndex = _Plug.getTimeZoneID();
			mTimeZoneMinute = _Plug.getTimeZoneMinute();
			mTimeZoneCity = _Plug.getTimeZoneCity();
			mVersion = _Plug.getVersion();
			String[] _array;
			if(mTimeZoneIndex<0){
				mGMT = "GMT ----";
			}else{
				// Uses the same version split as the sync button.
				if(mVersion<51&&(mVersion<2||mVersion>=50)){
					_array = getResources().getStringArray(R.array.timezonelistgmt);
				}else{
					_array = getResources().getStringArray(R.array.timezonelistgmt2);
				}
				mGMT = getResources().getString(R.string.gmt);
				if(mTimeZoneIndex<_array.length&&mTimeZoneIndex>=0){
					// Puts a colon after the first three characters of the entry, so an entry such
					// as "+0800" is shown as "+08:00".
					mGMT += _array[mTimeZoneIndex].substring(0, 3)
						+":"+_array[mTimeZoneIndex].substring(3, _array[mTimeZoneIndex].length());
				}else{
					mGMT += " ----";
				}
			}
			mDSTEnable = _Plug.getDSTEnable();
			mCurrentTime = _Plug.getCurrentTime();
		}
	}
	
	public void resumeView(){
		
	}
	
	/**
	 * Reuses a dialog that is already showing, so repeated clicks don't stack dialogs.
	 */
	private void showWaittingDialog() {
		if(mWaittingDialog==null||!mWaittingDialog.isShowing()){
			mWaittingDialog = new OwnWaittingDialog(getContext());
			mWaittingDialog.show();
		}
	}

	/**
	 * Cancelling the updating dialog also fires its cancel listener, which clears initWaitting and
	 * removes the pending timeout.
	 */
	public void closeWaitingDialog() {
		if(mUpdatingDialog!=null&&mUpdatingDialog.isShowing()){
			mUpdatingDialog.cancel();
		}
		if(mWaittingDialog!=null&&mWaittingDialog.isShowing()){
			mWaittingDialog.cancel();
		}
	}
	
	/**
	 * Redraws only the DST button and the clock from the shared plug info, and closes only the
	 * waiting dialog; the GMT label is left as it is.
	 */
	public void updateDSTInformation(){
		if(mWaittingDialog!=null&&mWaittingDialog.isShowing()){
			mWaittingDialog.cancel();
		}
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if(_plug!=null){
			mDSTEnable = _plug.getDSTEnable();
			ImageButton _dst = (ImageButton)findViewById(R.id.settings_dst);
			if(mDSTEnable){
				_dst.setImageResource(R.drawable.on);
			}else{
				_dst.setImageResource(R.drawable.off);
			}
			mCurrentTime = _plug.getCurrentTime();
			TextView _current_time = (TextView)findViewById(R.id.system_time);
			if(_current_time!=null){
				_current_time.setText(mSimpleDateFormat.format(new Date(mCurrentTime)));
			}
		}
	}
	
	/**
	 * The waiting dialog is shown only when a worker exists to take the get_system_time job.
	 */
	public void doUpdateSystemTime(){
		PlugWorkerObj _work = PlugWorkerObj.getClassObj();
		if(_work!=null){
			showWaittingDialog();
			_work.doJob(new WorkInfomation(ConstantClass.getPlugInformation(),1,PlugWorkerObj.plug_work_item.get_system_time));
		}
	}
	
	/**
	 * Re-reads every field before redrawing, so the GMT label also follows any new zone index.
	 */
	public void updateSystemTime() {
		closeWaitingDialog();
		initData();
		TextView _gmt = (TextView)findViewById(R.id.system_time_gmt);
		_gmt.setText(mGMT);
		TextView _current_time = (TextView)findViewById(R.id.system_time);
		_current_time.setText(mSimpleDateFormat.format(new Date(mCurrentTime)));
		
		ImageButton _dst = (ImageButton)findViewById(R.id.settings_dst);
		if(mDSTEnable){
			_dst.setImageResource(R.drawable.on);
		}else{
			_dst.setImageResource(R.drawable.off);
		}
	}

	/**
	 * Only the format changes; the shown clock text is updated at the next refresh.
	 */
	public void changeDateTxtFormat(boolean is24Hour) {
		if(is24Hour){
			mSimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm",Locale.ENGLISH);
		}else{
			mSimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm aa",Locale.ENGLISH);
		}
	}

	/**
	 * After re-reading, the plug's zone index and DST flag are checked against the device's; a
	 * mismatch shows an error alert, then the page is redrawn the same way as updateSystemTime.
	 */
	public void checkSystemTime() {
		initData();
		PlugWorkerObj _work = PlugWorkerObj.getClassObj();
		if(_work!=null){
			int _timezone = _work.getTimeZoneNumber(mVersion);
			boolean _ds = _work.isDSTime(TimeZone.getDefault());
			if(mTimeZoneIndex!=_timezone||_ds!=mDSTEnable){
				new OwnAlertDialog(getContext(), getResources().getString(R.string.error)).show();
			}
		}
		closeWaitingDialog();
		TextView _gmt = (TextView)findViewById(R.id.system_time_gmt);
		_gmt.setText(mGMT);
		TextView _current_time = (TextView)findViewById(R.id.system_time);
		_current_time.setText(mSimpleDateFormat.format(new Date(mCurrentTime)));
		
		ImageButton _dst = (ImageButton)findViewById(R.id.settings_dst);
		if(mDSTEnable){
			_dst.setImageResource(R.drawable.on);
		}else{
			_dst.setImageResource(R.drawable.off);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case MSG_UPDATE_SYSTEM_TIME:
			int _hour = Math.abs(mTimeZoneMinute)/60;
			String _min;
			if(mTimeZoneMinute%60==0){
				_min = "00";
			}else{
				_min = ""+Math.abs(mTimeZoneMinute%60);
			}
			String sign = mTimeZoneMinute<0?"-":"+";
			Calendar _c = Calendar.getInstance();
			_c.setTimeZone(TimeZone.getTimeZone("GMT"+sign+_hour+":"+_min));
			_c.setTimeInMillis(mCurrentTime);
			TextView _current_time = (TextView)findViewById(R.id.system_time);
			_current_time.setText(mSimpleDateFormat.format(_c.getTime()));
			break;
		}
		return false;
	}
}
