/*
 * Draws one row per plug with its name, its current time as year/month/day hour:minute, and either
 * a checkbox or a done mark, chosen from the plug's mSyncTime field. Rows read from the list
 * passed in or later given to setList, and addList appends to that same list, so the owning view
 * must be notified after either change. getClickedCount counts the plugs with mSyncTime 1, which
 * are exactly the rows drawn checked.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckTimeListAdapter extends BaseAdapter {

	private Context mC;
	private List<PlugInformation> mData;
	private LayoutInflater mInflater;

	public CheckTimeListAdapter(Context context,
			List<PlugInformation> _list) {
		mC = context;
		mData = _list;
		mInflater = (LayoutInflater) mC.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled convertView is reused as is; only a missing one is inflated from
	 * check_time_content, with no parent attached.
	 */
	public View getView(int position, View convertView, ViewGroup viewG) {
		boolean _sync = true;
		PlugInformation plug = mData.get(position);
		if (convertView == null) {
			if(SmartPlugInActivity.isTablet(mC))
			{
				convertView = mInflater.inflate(R.layout.check_time_content, null);
			}
			else
			{
				convertView = mInflater.inflate(R.layout.check_time_content, null);			
			}
			
		}
		
		CheckBox _checktime = (CheckBox) convertView.findViewById(R.id.checktime);
		TextView _name = (TextView) convertView.findViewById(R.id.plug_name);
		TextView _time = (TextView) convertView.findViewById(R.id.plug_time);
		// Only mSyncTime 1 draws the box checked; 0, 2 or any other value leaves it unchecked.
		_sync = plug.mSyncTime == 1;
		SimpleDateFormat simple = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm");		
		_checktime.setChecked(_sync);
		_name.setText(plug.getName());
		// getCurrentTime is read as milliseconds since the epoch and printed in the device's
		// default time zone, on the 24-hour clock.
		_time.setText(simple.format(new Date(plug.getCurrentTime())));
		
		// sync state 2 means the time is already synced: show the done mark instead of the checkbox
		if(plug.mSyncTime == 2)
		{
			convertView.findViewById(R.id.done).setVisibility(View.VISIBLE);
			_checktime.setVisibility(View.GONE);			
		}
		else
		{
			// Both visibilities are set in each branch because a recycled row may still carry the
			// previous plug's state; for example, a row last showing a plug with state 2 would
			// otherwise keep its checkbox hidden.
			convertView.findViewById(R.id.done).setVisibility(View.GONE);
			_checktime.setVisibility(View.VISIBLE);	
		}
		
		return convertView;
	}


	/**
	 * Only the reference is swapped; the view is not refreshed until notifyDataSetChanged is
	 * called.
	 */
	public void setList(ArrayList<PlugInformation> list) {
		mData = list;
	}

	public void addList(PlugInformation plug) {
		mData.add(plug);
		
	}
	/**
	 * Counts plugs still marked to be synced (state 1); plugs in state 2 are not counted.
	 */
	public int getClickedCount()
	{
		int count = 0;
		for(int index = 0;index<mData.size();index++)
		{
			if(mData.get(index).mSyncTime == 1)
				count++;
		}
		return count;
	}
}
