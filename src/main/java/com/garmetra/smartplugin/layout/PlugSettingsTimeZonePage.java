/*
 * Builds a settings page that lists time zones and sends the chosen one to the plug. On
 * construction it reads the plug's version and current zone from the shared PlugInformation. It
 * then picks one of two name/minute resource array pairs by version and fills a ListView through
 * PlugTimeZoneListAdapter, which tracks the tapped row. sendTimeZoneCGI copies the tapped row's
 * index, minute value and city back into that shared object, shows a waiting dialog and queues a
 * setup_timezone job on the worker. Closing the dialog is left to closeWaitingDialog.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

import java.util.ArrayList;

public class PlugSettingsTimeZonePage extends LinearLayout {
	private ArrayList<TimeZoneDataSet> mList = new ArrayList<TimeZoneDataSet> ();
	private PlugTimeZoneListAdapter mAdapter;
	private Handler mHandler = new Handler();
	private OwnWaittingDialog mWaittingDialog;
	/**
	 * These hold the zone index, minute value and city read from the plug. They stay at 0, 0 and
	 * null when no plug information is available.
	 */
	private int mTimeZone;
	private int mTimeZoneMinute;
	private String mTimeZoneCity;
	private int mVersion;
	public class TimeZoneDataSet {
		private int ID = 0;
		private int mMinute = 0;
		private String mName = "";
		private boolean isCurrentGMT = false;
		public TimeZoneDataSet(String name,int index,int minute,boolean iscurrentGMT) {
			this.ID = index;
			this.mName = name;
			this.mMinute = minute;
			this.isCurrentGMT  = iscurrentGMT;
		}
		public int getID() {return ID;}
		public String getName() {return mName;}
		public int getMinute() {return mMinute;}
		public boolean isCurrentGMT() {return isCurrentGMT;}
	}
	
	public PlugSettingsTimeZonePage(Context context) {
		super(context);
		init();
	}
	public PlugSettingsTimeZonePage(Context context,AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	private void init() {
		initLayout();
	}
	private void initLayout() {
		if(SmartPlugInActivity.isTablet(getContext())) {
			 LayoutInflater.from(getContext()).inflate(R.layout.settings_time_zone_page,this,true);
		}
		else {
			 LayoutInflater.from(getContext()).inflate(R.layout.settings_time_zone_page,this,true);
		}
		// initData must run first, because both the array choice and the preselected row depend on
		// mVersion and mTimeZone.
		initData();
		String [] _list;
		int [] _list_minute;
		// Versions 0 to 1 and exactly 50 use the first array pair, while versions 2 to 49 and 51
		// and up use the second. Each minute array is indexed alongside its name array, so it must
		// be at least as long.
		if(mVersion<51 && (mVersion<2 || mVersion>=50)) {
			_list = getResources().getStringArray(R.array.timezonelist);
			_list_minute = getResources().getIntArray(R.array.timezonelistnumber);
		}
		else {
			_list = getResources().getStringArray(R.array.timezonelist2);
			_list_minute = getResources().getIntArray(R.array.timezonelistnumber2);
		}
		mList.clear();
		for(int index = 0;index<_list.length;index++) {
			// Each row's ID is its array index, which is also the zone ID stored on the plug. Only
			// the row whose index equals the current zone is flagged for the current-zone mark.
			mList.add(new TimeZoneDataSet(_list[index], index,_list_minute[index],(mTimeZone==index)));
		}
		mAdapter = new PlugTimeZoneListAdapter(getContext(),mList,mTimeZone);
		ListView _listview = (ListView) this.findViewById(R.id.time_zone_list);
		_listview.setAdapter(mAdapter);
		// Scrolls to the current zone, which is the same index the adapter was given as its
		// initial focus.
		_listview.setSelection(mTimeZone);
		_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// A tap only moves the highlighted row; nothing is sent until sendTimeZoneCGI.
				mAdapter.changeFocuseItem(i);
			}
		});
	}
	private void initData() {
		PlugInformation _Plug = ConstantClass.getPlugInformation();
		if(_Plug!=null) {
			mVersion = _Plug.getVersion();
			mTimeZone = _Plug.getTimeZoneID();
			mTimeZoneMinute = _Plug.getTimeZoneMinute();
			mTimeZoneCity = _Plug.getTimeZoneCity();
		}
	}
	private void showWaittingDialog() {
		// A new dialog is created only when none is showing, so repeated sends do not stack
		// dialogs.
		if(mWaittingDialog==null||!mWaittingDialog.isShowing()) {
			mWaittingDialog = new OwnWaittingDialog(getContext());
			mWaittingDialog.show();
		}
	}
	public void closeWaitingDialog() {
		if(mWaittingDialog!=null&&mWaittingDialog.isShowing()) {
			mWaittingDialog.cancel();
		}
	}
	/**
	 * Returns true only when both the plug information and the worker exist, yet the plug fields
	 * are updated even when the worker is missing. The minute is -1 when the focus lies outside
	 * the list, and a null city leaves the stored city unchanged.
	 */
	public boolean sendTimeZoneCGI() {
		boolean result = false;
		int _item = mAdapter.getFocuseItem();
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if(_plug!=null) {
			_plug.setTimeZoneID(_item);
			_plug.setTimeZoneMinute(mAdapter.getFocuseItemMinute());
			if(mAdapter.getFocuseItemCity()!=null) {
				_plug.setTimeZoneCity(mAdapter.getFocuseItemCity());
			}
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if(_work!=null)  {
				showWaittingDialog();
				_work.doJob(
						new WorkInfomation(_plug,1,PlugWorkerObj.plug_work_item.setup_timezone));
				result = true;
			}
		}
		return result;
	}
	
}
