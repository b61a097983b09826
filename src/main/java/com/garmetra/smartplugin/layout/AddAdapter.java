/*
 * Feeds a spinner from a fixed list of strings. Each call inflates a tablet or phone row layout
 * and writes the string at that position into its name text. The closed spinner row and the
 * drop-down rows share one layout, and only the drop-down rows hide the spinner_more image.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;

import java.util.ArrayList;

public class AddAdapter extends BaseAdapter {
	private Context mC;
	private LayoutInflater mInflater;
	/**
	 * Filled from the constructor array, so later changes to that array do not reach the adapter;
	 * a position indexes straight into this list.
	 */
	private final ArrayList<String> mItems = new ArrayList<String>();
	
	public AddAdapter(Context launcher, String[] list) {
		mC = launcher;
		mInflater = (LayoutInflater)
				launcher.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for(String name:list) {
			mItems.add(name);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if(SmartPlugInActivity.isTablet(mC))
			view = mInflater.inflate(R.layout.settings_spinner_page_table, null);
		else
			view = mInflater.inflate(R.layout.settings_spinner_page, null);
		
		TextView _textView = (TextView) view.findViewById(R.id.spinner_name);
		_textView.setText(mItems.get(position));
		
		return view;
	}
	
	/**
	 * Same row as getView, but the spinner_more image is made invisible rather than gone, so the
	 * row still keeps its space.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view;
		if(SmartPlugInActivity.isTablet(mC))
			view = mInflater.inflate(R.layout.settings_spinner_page_table, null);
		else
			view = mInflater.inflate(R.layout.settings_spinner_page, null);
		
		ImageView _img = (ImageView) view.findViewById(R.id.spinner_more);
		_img.setVisibility(View.INVISIBLE);
		
		TextView _textView = (TextView) view.findViewById(R.id.spinner_name);
		_textView.setText(mItems.get(position));
		
		return view;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Ids are just positions; the list never changes after construction, so each id stays tied to
	 * one string.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
}
