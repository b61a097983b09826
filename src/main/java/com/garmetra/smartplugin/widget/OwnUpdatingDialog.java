/*
 * Shows a loading dialog, using the tablet or phone layout as SmartPlugInActivity.isTablet
 * decides.
 */
package com.garmetra.smartplugin.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;

public class OwnUpdatingDialog extends Dialog 
{
	private View DialogView;
	public OwnUpdatingDialog(Context context) 
	{
		super(context, R.style.MyDialog2);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LayoutInflater factory = LayoutInflater.from(getContext()); 
		if(SmartPlugInActivity.isTablet(getContext()))
        DialogView  = factory.inflate(R.layout.own_dialog_loading_table, null);
		else DialogView  = factory.inflate(R.layout.own_dialog_loading, null);
		// Back press and outside touches do not dismiss it, so the code that showed it must close
		// it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(DialogView);
	}
	
}
