/*
 * Supplies list rows for discovered plugs from a list the caller passes in, inflating a tablet or
 * phone row layout. A plug with no name becomes a grey, centred pull-down hint with an arrow icon;
 * other rows show the name. A marker appears for plugs already added. Neither setList nor addList
 * notifies observers, so callers call notifyDataSetChanged to refresh.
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
import android.widget.TextView;

import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;

import java.util.ArrayList;
import java.util.List;

public class PlugFoundListAdapter extends BaseAdapter {

    private Context mC;
    /**
     * Held by reference, so addList appends to the caller's own list.
     */
    private List<PlugInformation> mData;
    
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
        // Positions serve as ids, so ids are not stable across setList.
        return position;
    }

    public PlugFoundListAdapter(Context context, List<PlugInformation> _list) {
    	mC = context;
        mData = _list;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	
    	// A new row is inflated on every call and the recycled view is not used, so styling from
    	// an earlier row cannot carry over.
    	View itemView;
		if( SmartPlugInActivity.isTablet(mC)){
			itemView = LayoutInflater.from(mC).inflate(R.layout.plug_found_list_content_table, null);	
		}else{
	        itemView = LayoutInflater.from(mC).inflate(R.layout.plug_found_list_content, null);	
		}
		
        PlugInformation info = mData.get(position);

        TextView _name =(TextView)itemView.findViewById(R.id.plug_name);
        if( info.getName() == null){
		  	Drawable d = mC.getResources().getDrawable(R.drawable.z_arrow_down);
	        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
	        _name.setCompoundDrawables(d,null,null,null);
	        _name.setText("  " + mC.getResources().getString(R.string.list_pull_down));
	        _name.setTextColor(Color.GRAY); 
	        _name.setGravity(Gravity.CENTER);
	        itemView.findViewById(R.id.plug_found_bg).setBackgroundResource(R.drawable.settings_item_bg_2);
        }else{
            _name.setText(info.getName());
            itemView.findViewById(R.id.plug_found_bg).setBackgroundResource(R.drawable.add_plug_item_bg);
        }
        	
        // INVISIBLE keeps the marker's space, so names line up whether or not the plug was added.
        if( info.isAlreadyAdd()){
        	itemView.findViewById(R.id.plug_already_add).setVisibility(View.VISIBLE);       	
        }else{
        	itemView.findViewById(R.id.plug_already_add).setVisibility(View.INVISIBLE);
        }
        
        return itemView;
    }

	public void setList(ArrayList<PlugInformation> list) {
		mData = list;
	}
	
	public void addList(PlugInformation plug) {
		mData.add(plug);
	}

}
