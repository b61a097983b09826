/*
 * Shows a message dialog with an optional title and an optional tappable link, using a
 * tablet-specific layout when SmartPlugInActivity.isTablet is true. The text, title and link are
 * applied in onShow, so setTittle takes effect the next time the dialog is shown. OK, back or a
 * touch outside cancels the dialog.
 */
package com.garmetra.smartplugin.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;

public class OwnAlertDialog extends Dialog implements DialogInterface.OnShowListener, View.OnClickListener{
	private String mMSG;
	private String mTittle=null;
	private View DialogView;
	
	/** 是否有URL */
	private boolean hasURL;
	
	/** 網址Urt */
	private Uri mURL;
	
	public OwnAlertDialog(Context context,  String msg) {
		super(context, R.style.MyDialog);
		
		mMSG=msg;
	}
	
	public OwnAlertDialog(Context context,  String msg, String url) {
		super(context, R.style.MyDialog);
		
		mMSG=msg;
		
		// Uri.parse does not validate, so any string becomes the link target.
		mURL=Uri.parse(url);
		hasURL=true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater factory = LayoutInflater.from(getContext());
		
		if (SmartPlugInActivity.isTablet(getContext())){
			DialogView = factory.inflate(R.layout.own_dialog_alert_table, null);
		}else{
			DialogView = factory.inflate(R.layout.own_dialog_alert, null);
		}
		
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		
		setContentView(DialogView);
		
		setOnShowListener(this);
	}

	@Override
	public void onShow(DialogInterface dialog) {
		TextView _msg=(TextView)findViewById(R.id.alert_msg);
		_msg.setText(mMSG);

		TextView title = (TextView) findViewById(R.id.alert_tittle);
		if (mTittle != null) {
			title.setText(mTittle);
			title.setVisibility(View.VISIBLE);
		} else {
			// With no title set, the title view is removed from the layout instead of being left
			// empty.
			title.setVisibility(View.GONE);
		}

		findViewById(R.id.ok).setOnClickListener(this);
		
		if (hasURL){
			TextView _url=(TextView)findViewById(R.id.url);
			// The link text is the URI string wrapped in an underline tag; tapping it starts an
			// ACTION_VIEW intent for mURL from the dialog's context.
			_url.setText( Html.fromHtml("<u>"+mURL.toString()+"</u>"));
			_url.setVisibility(View.VISIBLE);
			_url.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent it =new Intent(Intent.ACTION_VIEW, mURL);
					getContext().startActivity(it);
				}
				
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		cancel();
	}
	
	public void setTittle(String msg){
		mTittle=msg;
	}
}
