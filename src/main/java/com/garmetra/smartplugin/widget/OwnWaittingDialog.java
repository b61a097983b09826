/*
 * Shows a waiting dialog in the tablet or phone layout that cannot be cancelled by back press or
 * outside touch, and whose explanation text can be replaced while it shows.
 */
package com.garmetra.smartplugin.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;

public class OwnWaittingDialog extends Dialog
{

	private View DialogView;

	public OwnWaittingDialog(Context context)
	{
		super(context, R.style.MyDialog2);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LayoutInflater factory = LayoutInflater.from(getContext());
		// The layout chosen here must contain R.id.explain, because updateText looks it up without
		// a null check.
		if(SmartPlugInActivity.isTablet(getContext()))
		DialogView = factory.inflate(R.layout.own_dialog_waitting_table, null);
		else DialogView = factory.inflate(R.layout.own_dialog_waitting, null);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(DialogView);
	}

	/**
	 * Works only after onCreate has set the content view, since before that findViewById has
	 * nothing to search.
	 */
	public void updateText(String text)
	{
		((TextView) findViewById(R.id.explain)).setText(text);
	}
}
