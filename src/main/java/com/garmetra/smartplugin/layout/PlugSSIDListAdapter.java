/*
 * Supplies list rows for nearby Wi-Fi networks, reusing recycled row views and inflating a tablet
 * or phone layout only when none is given. Each row shows the network name, a lock when security
 * is nonzero, and one of four signal icons for levels 0 to 3. An entry with no name becomes a
 * grey, centred pull-down hint whose signal level is forced to -1. Callers call
 * notifyDataSetChanged after setList or addList to refresh.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.SSIDDataSet;

import java.util.ArrayList;
import java.util.List;

public class PlugSSIDListAdapter extends BaseAdapter {

    private Context mC;
    private List<SSIDDataSet> mData;
    /**
     * Fetched once from the context's system service and used for every inflation.
     */
    private LayoutInflater mInflater;
    
    @Override
    public int getCount() {
       return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public PlugSSIDListAdapter(Context context, List<SSIDDataSet> _list) {
    	mC = context;
        mData = _list;
    	mInflater = ( LayoutInflater )mC.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SSIDDataSet holder = mData.get(position);
		
		// A recycled view keeps whichever layout it was first inflated with; the tablet check
		// applies only to new views.
		if (convertView == null) {

			if( SmartPlugInActivity.isTablet(mC)){
				convertView = mInflater.inflate(R.layout.plug_ssid_list_content_table, null);	
			}else{
				convertView = mInflater.inflate(R.layout.plug_ssid_list_content, null);	
			}
		}
			
        int _signal = holder.getSignal();

        TextView _name =(TextView)convertView.findViewById(R.id.ssid_name);
        // Hint row: the level is forced to -1 so the switch below sets no icon.
        if( holder.getName() == null){
		  	Drawable d = mC.getResources().getDrawable(R.drawable.z_arrow_down);
	        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
	        _name.setCompoundDrawables(d,null,null,null);
	        _name.setText("  " + mC.getResources().getString(R.string.list_pull_down));
	        _name.setTextColor(Color.GRAY); 
	        _name.setGravity(Gravity.CENTER);
	        _signal = -1;
        }else{
        	// A recycled view may come from a hint row, so this branch resets the arrow, colour
        	// and gravity that branch set.
        	_name.setCompoundDrawables(null,null,null,null);
	        _name.setTextColor(Color.BLACK); 
	        _name.setGravity(Gravity.TOP | Gravity.START);
	        _name.setText(holder.getName());
        }
 
        if( holder.getSecurity()!=0){
        	convertView.findViewById(R.id.ssid_lock).setVisibility(View.VISIBLE);       	
        }else{
        	convertView.findViewById(R.id.ssid_lock).setVisibility(View.INVISIBLE);
        }
        
        ImageView _signal_image = (ImageView)convertView.findViewById(R.id.ssid_signal);
        // Levels 0 to 3 map to icons 1 to 4; any other value, including -1, leaves the image as it
        // was.
        switch( _signal ){
        case 0:
        	_signal_image.setImageResource(R.drawable.ic_wifi_signal_1);
        	break;
        case 1:
        	_signal_image.setImageResource(R.drawable.ic_wifi_signal_2);
        	break;
        case 2:
        	_signal_image.setImageResource(R.drawable.ic_wifi_signal_3);
        	break;
        case 3:
        	_signal_image.setImageResource(R.drawable.ic_wifi_signal_4);
        	break;
        }
        
        return convertView;
    }

	/**
	 * Replaces the list reference; from then on the adapter reads and appends to the new list.
	 */
	public void setList(ArrayList<SSIDDataSet> list) {
		mData = list;
	}
	
	public void addList(SSIDDataSet ssid) {
		mData.add(ssid);
	}

	public void updateView(){
	}
}
