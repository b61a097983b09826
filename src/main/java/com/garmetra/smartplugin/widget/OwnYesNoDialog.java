/*
 * Shows a message dialog that can be dismissed by back press or an outside touch. The message and
 * the button listener are applied in onShow each time the dialog appears.
 */
package com.garmetra.smartplugin.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;

public class OwnYesNoDialog extends Dialog implements DialogInterface.OnShowListener,android.view.View.OnClickListener
{
	private View DialogView;
	private String mMSG;
	public OwnYesNoDialog(Context context,String msg)
	{
		super(context, R.style.MyDialog);
		mMSG = msg;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LayoutInflater factory = LayoutInflater.from(getContext()); 
		if(SmartPlugInActivity.isTablet(getContext()))
        DialogView  = factory.inflate(R.layout.own_dialog_yesno_table, null);
		else DialogView  = factory.inflate(R.layout.own_dialog_yesno, null);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(DialogView);
		// The show listener defers filling the message until show, after onCreate has set the
		// content view.
		setOnShowListener(this);
	}

	@Override
	public void onShow(DialogInterface dialog)
	{
		((TextView)findViewById(R.id.yesno_msg)).setText(mMSG);
		// Only the no button is wired, and its click cancels the dialog.
		findViewById(R.id.no).setOnClickListener(this);
	}
	
	public void setTittle(String msg)
	{

	}

	@Override
	public void onClick(View v)
	{
		// cancel runs any registered cancel listener and then dismisses the dialog.
		cancel();
	}

}
