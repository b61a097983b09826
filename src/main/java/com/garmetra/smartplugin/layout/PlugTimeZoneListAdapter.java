/*
 * Draws the time zone rows and remembers one focused row: the last one tapped, or at first the
 * zone index given to the constructor. The focused row gets the pressed background, and the row
 * flagged as the plug's current zone shows a mark, independently of focus. The page reads the
 * focused index, its minute value and a city name from here when sending.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;

import java.util.List;

public class PlugTimeZoneListAdapter extends BaseAdapter {
	private Context mC;
	private List<PlugSettingsTimeZonePage.TimeZoneDataSet> mData;
	private LayoutInflater mInflater;
	private int mFocuseItem = -1;
	public PlugTimeZoneListAdapter(Context context,List<PlugSettingsTimeZonePage.TimeZoneDataSet> _list,int timezone) {
		this.mC = context;
		this.mData = _list;
		mInflater = (LayoutInflater) mC.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		this.mFocuseItem = timezone;
	}
	public int getCount() {
		return mData.size();
	}
	public Object getItem(int position) {
		return mData.get(position);
	}
	public long getItemId(int position) {
		return 0;
	}
	public int getID(int position) {
		return mData.get(position).getID();
	}
	public View getView(int position, View convertView, ViewGroup viewG) {
		PlugSettingsTimeZonePage.TimeZoneDataSet _data = mData.get(position);
		// Recycled rows are reused. A new row is inflated only when none is passed in, with the
		// layout chosen for tablet or phone.
		if (convertView == null) {  
        	if(SmartPlugInActivity.isTablet(mC))
        		convertView = mInflater.inflate(R.layout.timezone_list_content_table, null); 
        	else
        		convertView = mInflater.inflate(R.layout.timezone_list_content, null); 
        } 
		String _name = _data.getName();
		TextView _nameview = (TextView) convertView.findViewById(R.id.timezone_name);
		_nameview.setText(_name);
		View _mark = convertView.findViewById(R.id.time_zone_mark);
		// Both the mark visibility and the background are set on every call, because a recycled
		// row may still carry another row's state.
		if(_data.isCurrentGMT()) {
			_mark.setVisibility(View.VISIBLE);
		}
		else {
			_mark.setVisibility(View.INVISIBLE);
		}
		if(mFocuseItem==position) {
			convertView.findViewById(R.id.time_zone_bg).setBackgroundResource(R.drawable.settings_item_bg_3_press);
		}
		else {
			convertView.findViewById(R.id.time_zone_bg).setBackgroundResource(R.drawable.settings_item_3_bg);
		}
		return convertView;	
	}
	public void changeFocuseItem(int index) {
		if(mData!=null) {
			// any row takes the focus, the current zone's too, so Done sends the zone last tapped
			this.mFocuseItem = index;
			notifyDataSetChanged(); 
		}
	}
	public int getFocuseItem() {
		return this.mFocuseItem;
	}
	/**
	 * Returns -1 when the focus is out of range, for example when the plug's zone index lies past
	 * the end of the list.
	 */
	public int getFocuseItemMinute() {
		int minute = -1;
		if(mFocuseItem<mData.size()&&mFocuseItem>=0) {
			PlugSettingsTimeZonePage.TimeZoneDataSet _data = mData.get(mFocuseItem); 
			if(_data!=null) {
				minute = _data.getMinute();
			}
		}
		return minute;
	}
	public String getFocuseItemCity() {
		String city = null;
		if(mFocuseItem<mData.size()&&mFocuseItem>=0) {
			// The city is taken from the timezonelistname2 array at the focused row's index. It is
			// null when the focus is out of range or that array is shorter than the index.
			String [] _name_list = mC.getResources().getStringArray(R.array.timezonelistname2);
			if(_name_list!=null&&_name_list.length>mFocuseItem) {
				city = _name_list[mFocuseItem];
			}
		}
		return city;
	}
}
