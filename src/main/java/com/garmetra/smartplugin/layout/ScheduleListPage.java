/*
 * Shows the plug's on/off schedule for one day as a list of time ranges. Building the page shows a
 * waiting state and queues a home_get_control_rules job from a new thread. When called,
 * showScheduleList reads the schedule stored on the shared PlugInformation and turns the day's
 * values into runs of equal on/off state, one row per run. It passes them to showDialog, which
 * shows either the list or a disabled message. showScheduleListFailed shows the error view
 * whenever the data is missing.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.ScheduleDataSet;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ScheduleListPage extends LinearLayout {
	private static final String ACTIVITY_TAG = "ScheduleListPage."; 
	
	public ScheduleListPage(Context context) {
		super(context);		
		init();
	}
	public ScheduleListPage(Context context,AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	private void init() {
		if(SmartPlugInActivity.isTablet(getContext())) {
			 LayoutInflater.from(getContext()).inflate(R.layout.schedule_list,this,true);
		}
		else {
			 LayoutInflater.from(getContext()).inflate(R.layout.schedule_list,this,true);
		}
		initData();
	}
	private void initData() {
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if(_plug!=null) {
			// The request is started only when plug information exists; otherwise the layout keeps
			// its default visibility.
			showScheduleWaitting();
		}
	}
	public void showScheduleWaitting() {
		this.findViewById(R.id.schedule_error_msg).setVisibility(View.GONE);		
		this.findViewById(R.id.schedule_list).setVisibility(View.GONE);
		this.findViewById(R.id.schedule_waiiting).setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				PlugWorkerObj.getClassObj().doJob(new WorkInfomation(
						ConstantClass.getPlugInformation(),1,PlugWorkerObj.plug_work_item.home_get_control_rules));
			}
		};
		t.start();
	}
	
	
	private void showDialog(ArrayList<ScheduleListData> _list,int weekday,boolean oneDayOnOff) {
		this.findViewById(R.id.schedule_waiiting).setVisibility(View.GONE);
		// When the day's flag is false, the schedule_disable text replaces the list, whatever the
		// list holds.
		if(!oneDayOnOff) {
			ConstantClass.printForDebug(ACTIVITY_TAG+"shoDialog - oneDayOnOff : "+oneDayOnOff);
			TextView _error = (TextView) this.findViewById(R.id.schedule_error_msg);
			_error.setVisibility(View.VISIBLE);
			_error.setText(R.string.schedule_disable);
			ListView _schedule_list = (ListView) this.findViewById(R.id.schedule_list);
			_schedule_list.setVisibility(View.GONE);
		}
		else {
			this.findViewById(R.id.schedule_error_msg).setVisibility(View.GONE);
			ListView _schedule_list = (ListView) this.findViewById(R.id.schedule_list);
			_schedule_list.setVisibility(View.VISIBLE);
			_schedule_list.setAdapter(new ScheduleListAdapter(
					getContext(),0,_list,ScheduleListAdapter.style.style2));
		}
	}
	public void showScheduleListFailed() {
		ConstantClass.printForDebug(ACTIVITY_TAG+"showScheduleFailed");
		this.findViewById(R.id.schedule_waiiting).setVisibility(View.GONE);
		this.findViewById(R.id.schedule_error_msg).setVisibility(View.VISIBLE);
		this.findViewById(R.id.schedule_list).setVisibility(View.GONE);
	}
	public void showScheduleList() {
		PlugInformation _plug = ConstantClass.getPlugInformation();	
		if(_plug==null) {
			showScheduleListFailed();
			return;
		}
		ScheduleDataSet _schedule = _plug.getScheduleData();
		if(_schedule==null) {
			showScheduleListFailed();
			return;
		}
		// At least seven day lists are needed, indexed 0 for Sunday through 6 for Saturday, which
		// is what DAY_OF_WEEK minus one gives.
		ArrayList<ArrayList<Integer>> _schedule_list = _schedule.getScheduleList();
		if(_schedule_list==null) {
			showScheduleListFailed();
			return;
		}
		else if(_schedule_list.size()<7) {
			showScheduleListFailed();
			return;
		}
		Calendar _cal = Calendar.getInstance();
		int _weekday = _cal.get(Calendar.DAY_OF_WEEK) - 1;
		ConstantClass.printForDebug(ACTIVITY_TAG+"_weekday : " + _weekday);
		// When the plug's own time is positive, it picks the weekday instead of the phone's clock.
		if(_plug.getCurrentTime()>0) {
			_cal.setTimeInMillis(_plug.getCurrentTime());
			_weekday = _cal.get(Calendar.DAY_OF_WEEK) - 1;
		}
		ArrayList<Integer> _day_list = _schedule_list.get(_weekday);
		long _long = 0;
		long _start_time = 0;
		// Element 0 opens the first run with length 1. Each entry counts as one minute, since
		// start and end are split by 60 into hours and minutes. A day list with a single element
		// yields an empty list.
		int _pre_value = _day_list.get(0);
		_long++;
		SimpleDateFormat _simple = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
		ArrayList<ScheduleListData> _list = new ArrayList<ScheduleListData>();
		boolean _power;
		if(_pre_value==0) {
			_power = false;
		}
		else {
			_power = true;
		}
		for(int count = 1;count<_day_list.size();count++) {
			int _current_value = _day_list.get(count);
			// Only zero versus non-zero matters here. The same state extends the run, and a change
			// closes it.
			if((_current_value!=0)==(_pre_value!=0)) {
				// On the last element, the run closes without counting that element, so end_time
				// equals the last index. For a 1440-entry day this is 1439, shown as 23:59:59
				// because no minute is taken off below.
				if(count==_day_list.size()-1) {
					long _end_time = _start_time+_long;
					String _msg = "";
					boolean isLastone = false;
					int _s_h =(int) (_start_time / 60);
					int _s_m =(int) (_start_time % 60);
					int _e_h =(int) (_end_time / 60);
					int _e_m =(int) (_end_time % 60);
					// end_time is the first minute after the run, so the end shown is one minute
					// earlier with :59 seconds. For example, end_time 180 gives 02:59:59.
					if(_e_m==0) {
						_e_h = _e_h - 1;
						_e_m = 59;
					}
					else if(_e_m==59&&_e_h==23) {
						if(!_day_list.get(_day_list.size()-1).equals(_day_list.get(_day_list.size()-2))) {
							_e_m = _e_m - 1; 
							isLastone = true;
						}
					}
					else {
						_e_m = _e_m - 1;
					}
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, _s_h);
					cal.set(Calendar.MINUTE, _s_m);
					cal.set(Calendar.SECOND, 0);
					long _msg_long = cal.getTimeInMillis();
					Date _start_date = new Date(_msg_long);
					_msg = _msg + _simple.format(_start_date);
					_msg = _msg +" ~ ";					
					cal.set(Calendar.HOUR_OF_DAY, _e_h);
					cal.set(Calendar.MINUTE, _e_m);
					cal.set(Calendar.SECOND, 59);
					_msg_long = cal.getTimeInMillis();
					Date _end_date = new Date(_msg_long);
					_msg = _msg + _simple.format(_end_date);
					// The closed run's end becomes the next run's start, and the current element
					// begins the new run with length 1.
					_start_time = _end_time;
					_pre_value = _current_value;
					_long = 1;
					ScheduleListData _schedule_data = new ScheduleListData(_msg, _power);
					_list.add(_schedule_data);
					if(!_power) {
						_power = true;
					}
					else {
						_power = false;
					}
					if(isLastone) {
						ScheduleListData _schedule_data1 = new ScheduleListData("23:59:00 ~ 23:59:59", _power);
						_list.add(_schedule_data1);
					}
				}
				else {
					_long++;
				}
			}
			else {
				// A change at index count closes the run from start_time to count-1. For example,
				// values 1,1,1,0 give end_time 3 and the row "00:00:00 ~ 00:02:59", marked on.
				long _end_time = _start_time+_long;
				String _msg = "";
				boolean isLastone = false;
				int _s_h =(int) (_start_time / 60);
				int _s_m =(int) (_start_time % 60);
				int _e_h =(int) (_end_time / 60);
				int _e_m =(int) (_end_time % 60);
				if(_e_m==0) {
					_e_h = _e_h - 1;
					_e_m = 59;
				}
				else if(_e_m==59&&_e_h==23) {
					// In a 1440-entry day whose last value differs from the one before, end_time
					// is 1439. The row then ends at 23:58:59, and after the state flips, a fixed
					// "23:59:00 ~ 23:59:59" row adds the last minute with its own state.
					if(!_day_list.get(_day_list.size()-1).equals(_day_list.get(_day_list.size()-2))) {
						_e_m = _e_m - 1; 
						isLastone = true;
					}
				}
				else {
					_e_m = _e_m - 1;
				}
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, _s_h);
				cal.set(Calendar.MINUTE, _s_m);
				cal.set(Calendar.SECOND, 0);
				long _msg_long = cal.getTimeInMillis();
				Date _start_date = new Date(_msg_long);
				_msg = _msg + _simple.format(_start_date);
				_msg = _msg +" ~ ";				
				cal.set(Calendar.HOUR_OF_DAY, _e_h);
				cal.set(Calendar.MINUTE, _e_m);
				cal.set(Calendar.SECOND, 59);
				_msg_long = cal.getTimeInMillis();
				Date _end_date = new Date(_msg_long);
				_msg = _msg + _simple.format(_end_date);
				_start_time = _end_time;
				_pre_value = _current_value;
				_long = 1;
				ScheduleListData _schedule_data = new ScheduleListData(_msg, _power);
				_list.add(_schedule_data);
				if(!_power) {
					_power = true;
				}
				else {
					_power = false;
				}
				if(isLastone) {
					ScheduleListData _schedule_data1 = new ScheduleListData("23:59:00 ~ 23:59:59", _power);
					_list.add(_schedule_data1);
				}
			}
		}
		showDialog(_list,_weekday,_schedule.getOneDayOnOff(_weekday));
	}
}
