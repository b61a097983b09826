/*
 * Shows ScheduleListData rows as an on or off icon beside the schedule text.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;

import java.util.List;

public class ScheduleListAdapter extends ArrayAdapter<ScheduleListData> {
	private Context mC;
	private List<ScheduleListData> mData;
	private style mStyle;
	public enum style {
		style1,style2
	}
	/**
	 * textViewResourceId only goes to the super constructor, since rows are built in getView. The
	 * same list is kept as mData for position lookups.
	 */
	public ScheduleListAdapter(Context context, int textViewResourceId,
			List<ScheduleListData> objects,style style) {
		super(context, textViewResourceId, objects);
		this.mC = context;
		this.mData = objects;
		this.mStyle = style;
	}
	/**
	 * The passed view is not reused. Every call inflates one of four row layouts, chosen by tablet
	 * or phone and by style1 or style2.
	 */
	public View getView(int position, View view, ViewGroup viewG) {
		if(SmartPlugInActivity.isTablet(mC)) {
			if(this.mStyle==style.style1) {
				view = LayoutInflater.from(mC).inflate(R.layout.schedule_list_content_table, null); 
			}
			else {
				view = LayoutInflater.from(mC).inflate(R.layout.schedule_list_content_table2, null); 
			}
		}
		else {
			if(this.mStyle==style.style1) {
				view = LayoutInflater.from(mC).inflate(R.layout.schedule_list_content, null); 
			}
			else {
				view = LayoutInflater.from(mC).inflate(R.layout.schedule_list_content2, null); 
			}
		}		
		ScheduleListData _data = mData.get(position);
		if(_data.getPowerStatus()) {
			((ImageView) view.findViewById(R.id.plug_schedule_icon)).setImageResource(R.drawable.schedule_on);
		}
		else {
			((ImageView) view.findViewById(R.id.plug_schedule_icon)).setImageResource(R.drawable.schedule_off);
		}
		// The text is shown exactly as stored, such as a time range like "00:00:00 ~ 00:02:59".
		String _str = _data.getScheduleStr();
		((TextView) view.findViewById(R.id.plug_schedule)).setText(_str);
		return view;
	}
}
