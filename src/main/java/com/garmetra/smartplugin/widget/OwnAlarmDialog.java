/*
 * Shows a confirmation dialog for one plug alarm. onShow chooses the title from the alarm type,
 * and OK shows a waiting dialog and queues a PlugWorkerObj job: alarm_get_usage for daily, weekly
 * and monthly alarms, and alarm_clean_current_power for current and power alarms. Cancel, a touch
 * outside or back closes the dialog without a job. Other code closes the waiting dialog through
 * closeWatingDialog and can move to the usage page through goUsagePage, reading getType and
 * getPlugInformation to tell alarms apart.
 */
package com.garmetra.smartplugin.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.layout.MainLayout;
import com.garmetra.smartplugin.layout.MainLayout_UIControll;
import com.garmetra.smartplugin.obj.PlugWorkerObj;

public class OwnAlarmDialog extends Dialog implements DialogInterface.OnShowListener, View.OnClickListener {

	public enum alarm_type{
		/** 超過電流 */
		over_current,
		/** 超過功率 */
		over_power,
		/** 日用電統計 */
		daily,
		/** 周用電統計 */
		weekly,
		/** 月用電統計 */
		monthly
	}
	
	private PlugInformation mPlug;
	
	private View DialogView;
	
	private alarm_type mType;
	
	private OwnWaittingDialog mWaittingDialog;
	
	public OwnAlarmDialog(Context context, alarm_type type, PlugInformation _plug) {
		super(context, R.style.MyDialog);
		mType=type;
		mPlug=_plug;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater factory = LayoutInflater.from(getContext());
		
		if (SmartPlugInActivity.isTablet(getContext())){
			DialogView = factory.inflate(R.layout.own_dialog_ok_cancel, null);
		}else{
			DialogView = factory.inflate(R.layout.own_dialog_ok_cancel, null);
		}
		
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		
		setContentView(DialogView);
		
		// The plug name goes before the layout's text once, however often the dialog shows.
		TextView _msg=(TextView)findViewById(R.id.alert_msg);
		_msg.setText(mPlug.getName()+" "+_msg.getText());
		
		setOnShowListener(this);
	}

	@Override
	public void onShow(DialogInterface dialog) {
		TextView _title=(TextView)findViewById(R.id.alert_tittle);
		
		switch (mType){
		case daily:
			_title.setText(R.string.daily_usage_alarm);
			break;
		case weekly:
			_title.setText(R.string.weekly_usage_alarm);
			break;
		case monthly:
			_title.setText(R.string.month_usage_alarm);
			break;
		case over_current:
			_title.setText(R.string.turn_off_while_current);
			break;
		case over_power:
			_title.setText(R.string.turn_off_while_power);
			break;
		}
		
		findViewById(R.id.cancel).setOnClickListener(this);
		// OK is wired to a separate listener, so the dialog's own onClick serves only Cancel.
		findViewById(R.id.ok).setOnClickListener(mAlarmDialogListener);
	}
	
	private View.OnClickListener mAlarmDialogListener=new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			PlugWorkerObj _work=PlugWorkerObj.getClassObj();
			// If no PlugWorkerObj instance exists, tapping OK does nothing and the dialog stays
			// open.
			if (_work!=null){
				showWaitingDialog();
				switch (mType){
				case daily:
				case weekly:
				case monthly:
					_work.doJob(new WorkInfomation(mPlug, 1, PlugWorkerObj.plug_work_item.alarm_get_usage));
					break;
				case over_current:
				case over_power:
					_work.doJob(new WorkInfomation(mPlug, 1, PlugWorkerObj.plug_work_item.alarm_clean_current_power));
					break;
				}
			}
		}
		
	};
	
	@Override
	public void onClick(View v) {
		cancel();
	}
	
	public void goUsagePage(){
		MainLayout_UIControll _control=MainLayout_UIControll.getClassObj();
		if (_control!=null){
			// The focused plug MAC and information are stored before navigation so that the usage
			// settings page can read them.
			ConstantClass.setFocusePlugMAC(mPlug.getMAC());
			ConstantClass.setPlugInformation(mPlug);
			_control.goOnePage(MainLayout.page_enum.settings_usage_control);
		}
	}
	
	public void closeWatingDialog(){
		// Only the most recently created waiting dialog is tracked, because each OK tap makes a
		// new one and replaces the reference.
		if (mWaittingDialog!=null && mWaittingDialog.isShowing())
		{
			mWaittingDialog.cancel();
		}
	}
	
	public void showWaitingDialog(){
		mWaittingDialog=new OwnWaittingDialog(getContext());
		mWaittingDialog.show();
	}
	
	public void setTittle(String msg){
		
	}
	
	public alarm_type getType(){
		return mType;
	}
	
	public PlugInformation getPlugInformation(){
		return mPlug;
	}
}
