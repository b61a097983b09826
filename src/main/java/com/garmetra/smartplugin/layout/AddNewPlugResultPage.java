/*
 * Shows the outcome of adding a plug by inflating one of several result layouts. The layout is
 * chosen from a numeric setup result and the firmware version of the current plug. The result code
 * is fixed at construction and read back by getSetupResult, and every constructor runs init once.
 * Firmware versions whose first character is '1' use one code table and all others use another,
 * and each table picks a tablet or phone variant. When there is no plug information, or its
 * firmware version is null or empty, nothing is inflated and the page stays empty.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;

public class AddNewPlugResultPage extends LinearLayout {
	/**
	 * Setup result code, where 0 means success. The single-argument and attribute constructors
	 * leave it at 0, so they show the success layout.
	 */
	private int mResult = 0;
	
	/**
	 * Thread for progress bar
	 */
	protected Thread mProgressBarThread;
	
	public AddNewPlugResultPage(Context context) {
		super(context);
		init();
	}
	
	public AddNewPlugResultPage(Context context, int result) {
		super(context);
		
		mResult = result;
		
		init();
	}

	public AddNewPlugResultPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	private void init() {
		final boolean isTable = SmartPlugInActivity.isTablet(this.getContext());
		PlugInformation plugInformation = ConstantClass.getPlugInformation();
		
		// Firmware versions starting with '1' use the old result code mapping
		if(plugInformation != null && plugInformation.getFWVersion() != null && !plugInformation.getFWVersion().isEmpty()) { 
			if(plugInformation.getFWVersion().charAt(0) == '1')
				setResultPageForOldVersion(isTable);
			else
				setResultPageForNewVersion(isTable);
		}
	}
	
	/**
	 * Newer firmware has its own pages only for codes 0, 2, 4 and 6; for example code 4 shows
	 * failed3 and code 6 shows failed5. Any other code, including 1, 3 or 5, falls back to
	 * failed2.
	 */
	private void setResultPageForNewVersion(boolean isTable) {
		switch(mResult) {
		case 0://success
			if(isTable)
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_page_table, this, true);
			else
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_page, this, true);
			
			
			break;
		case 2:
			if(isTable)
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed1_page_table, this, true);
			else
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed1_page, this, true);
			break;
		case 4:
			if(isTable)
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed3_page_table, this, true);
			else
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed3_page, this, true);
			break;
		case 6:
			if(isTable)
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed5_page_table, this, true);
			else
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed5_page, this, true);
			break;
		default:
			if(isTable)
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed2_page_table, this, true);
			else
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed2_page, this, true);
			break;
		}
	}
	
	/**
	 * Older firmware maps codes 1 to 5 one-to-one onto failed1 to failed5. Any other non-zero
	 * code, such as 6 or a negative value, falls back to failed2, the same page that code 2 shows.
	 */
	private void setResultPageForOldVersion(boolean isTable) {
		switch(mResult) {
		case 0://success
			if(isTable)
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_page_table, this, true);
			else
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_page, this, true);
			
			
			break;
		case 1:
			if(isTable)
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed1_page_table, this, true);
			else
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed1_page, this, true);
			break;
		case 2:
			if(isTable)
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed2_page_table, this, true);
			else
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed2_page, this, true);
			break;
		case 3:
			if(isTable)
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed3_page_table, this, true);
			else
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed3_page, this, true);
			break;
		case 4:
			if(isTable)
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed4_page_table, this, true);
			else
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed4_page, this, true);
			break;
		case 5:
			if(isTable)
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed5_page_table, this, true);
			else
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed5_page, this, true);
			break;
		default:
			if(isTable)
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed2_page_table, this, true);
			else
				LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_result_failed2_page, this, true);
			break;
		}
	}
	
	/**
	 * Returns the code given at construction, not anything read back from the inflated layout.
	 */
	public int getSetupResult() {
		return mResult;
	}
}
