/*
 * Lets the user edit the plug's over-current limit in amps and its over-power limit in watts.
 * initData loads both limits and sets the allowed maximums from the plug's country code. Text
 * watchers on the two fields clamp any entry above its maximum and show an alert. sendUsageConfig
 * parses the fields, writes positive values into the plug's usage data and hands a setup job to
 * the plug worker. A waiting dialog stays up until closeWaitingDialog is called.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.PowerUsageDataSet;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnAlertDialog;
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

/**
 *  設定-過流、過功率上限介面
 *
 */
public class PlugSettingsOverControlPage extends LinearLayout {
	/** 安培數最大值*/
	private int mAValue;
	/** 瓦特數最大值*/
	private int mWValue;
	/** 使用者可以選用之瓦特數最大值*/
	private int maxW = 3680;
	/** 使用者可以選用之安培數最大值*/
	private int maxA = 16;
	/** 瓦特數最大值控制元件*/
	private EditText mWEditView;
	/** 安培數最大值控制元件*/
	private EditText mAEditView;
	/** 等待對話盒*/
	private OwnWaittingDialog mWaittingDialog;
	
	/**
	 * constructor
	 * 
	 * @param context
	 *            plug setting context.
	 */
	public PlugSettingsOverControlPage(Context context) {
		super(context);
		init();
	}

	/**
	 * constructor
	 * 
	 * @param context
	 *            plug setting root context.
	 * @param attrs
	 *            plug setting attr.
	 */
	public PlugSettingsOverControlPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 初始化PlugSettingsOverControlPage，初始化變數、畫面顯示、監聽器
	 */
	private void init() {
		//判斷使用平板或手機來顯示畫面		
		if(SmartPlugInActivity.isTablet(getContext())){
			LayoutInflater.from(getContext()).inflate(R.layout.settings_over_control_table, this, true);	
		}else{
			LayoutInflater.from(getContext()).inflate(R.layout.settings_over_control, this, true);	
		}
		// Limits are loaded after inflation and before the fields are filled, so the initial text
		// reflects the stored values.
		initData();
		mAEditView = (EditText)findViewById(R.id.a_txt);
		mWEditView = (EditText)findViewById(R.id.w_txt);
		// Text is set before the watchers are added, so a stored value above the cap is shown as
		// it is here, with no alert.
		mAEditView.setText("" + mAValue);
		mWEditView.setText("" + mWValue);
		//當使用者更改安培量時，判斷是否已經超過此國家能使用之上限，若超過則更正數值
		mAEditView.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				// Empty or non-numeric text leaves _value at 0, which never exceeds the cap, so
				// partial input is allowed.
				float _value = 0;
				try{
				_value = Float.parseFloat(mAEditView.getText().toString());
				}catch(NullPointerException e){					
				}catch(NumberFormatException e){					
				}
				// With the AU caps, typing 12 A resets the field to 10 and shows the alert; the
				// setText re-enters this watcher, but 10 is not above 10, so it stops there.
				if(_value > maxA){
					mAEditView.setText("" + maxA);
					OwnAlertDialog alert = new OwnAlertDialog(getContext(), getResources().getString(R.string.value_over_max) + maxA);
					alert.show();
				}
			}			
		});
		//當使用者更改瓦特數時，判斷是否已經超過此國家能使用之上限，若超過則更正數值
		mWEditView.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				float _value = 0;
				try{
				_value = Float.parseFloat(mWEditView.getText().toString());
				}catch(NullPointerException e){					
				}catch(NumberFormatException e){					
				}
				// Same clamping as the amp field, so 4000 W becomes 3680 under the EU caps.
				if(_value > maxW){
					mWEditView.setText("" + maxW);
					OwnAlertDialog alert = new OwnAlertDialog(getContext(), getResources().getString(R.string.value_over_max) + maxW);
					alert.show();
				}
			}			
		});
	}

	/*
	 * 初始化本頁面之變數數值	
	 */
	private void initData() {
		PlugInformation plug = ConstantClass.getPlugInformation();
		if (plug != null) {
			PowerUsageDataSet _usage = plug.getPowerUsageDataSet();
			if (_usage != null) {
				// Stored limits are truncated to int for display, so 10.9 shows as 10.
				mAValue = (int)_usage.getOverCurrentLimit();
				mWValue = (int)_usage.getOverPowerLimit();
				//根據不同的國家碼更改可以設定的上限功率值
				PowerUsageDataSet.country_code country_code = _usage.getCountryCode();
				// AU, EU and UK have their own caps, and every other code gets 15 A and 1800 W;
				// without a usage set the caps keep their earlier values, which are 16 A and 3680
				// W at first.
				switch (country_code){
				case AU:
					maxA = 10;
					maxW = 2400;
					break;
				case EU:					
					maxA = 16;
					maxW = 3680;
					break;
				case UK:
					maxA = 13;
					maxW = 3120;
					break;
				default:
					maxA = 15;
					maxW = 1800;
					break;
				}				
			}
		}
	}	
	
	/**
	 * 傳送過流、過功率上限設定
	 * 
	 * @return true send to server，false send fail.
	 */
	public boolean sendUsageConfig() {
		boolean _send_data = false;
		try{
		if(mAEditView != null ){
			// Integer.parseInt rejects decimals, so an entry such as 10.5, which the watcher
			// allowed, makes this method return false.
			mAValue = Integer.parseInt(mAEditView.getText().toString());	
		}
		if(mWEditView != null){
			mWValue = Integer.parseInt(mWEditView.getText().toString());	
		}
		}catch(NumberFormatException e){
			return _send_data;
		}
		// Zero or negative limits are refused before anything is stored.
		if(mAValue <= 0 || mWValue <= 0){
			return _send_data;
		}
		//將使用者設定的新上限值儲存到插座資訊，並交由PlugWorkerObj送出
		PlugInformation plug = ConstantClass.getPlugInformation();

		if (plug != null) {
			PowerUsageDataSet _usage = plug.getPowerUsageDataSet();

			if (_usage == null) {
				_usage = new PowerUsageDataSet();
			}

			// The new limits are put on the plug object before the worker check, so they stay
			// there even when no worker exists and nothing is sent.
			_usage.setOverCurrentLimit(mAValue);
			_usage.setOverPowerLimit(mWValue);
			plug.setPowerUsageDataSet(_usage);
			PlugWorkerObj worker = PlugWorkerObj.getClassObj();
			if (worker != null) {
				showWaittingDialog();
				WorkInfomation workInfo = new WorkInfomation(plug,
						1, PlugWorkerObj.plug_work_item.setup_usage_over);
				worker.doJob(workInfo);
				// True only means the job was handed to the worker, not that the plug accepted it.
				_send_data = true;
			}
		}	

		return _send_data;
	}

	/**
	 * 顯示等待中通知訊息框，等待server回應
	 */
	private void showWaittingDialog() {
		if (mWaittingDialog == null || !mWaittingDialog.isShowing()) {
			mWaittingDialog = new OwnWaittingDialog(getContext());
			mWaittingDialog.show();
		}
	}

	/**
	 * 取消等待中通知訊息框
	 */
	public void closeWaitingDialog() {
		if (mWaittingDialog != null && mWaittingDialog.isShowing()) {
			mWaittingDialog.cancel();
		}
	}

	/**
	 * 當資料更新時，更新顯示資訊	
	 */
	public void updateView() {
		initData();
		if(mAEditView != null){
			// Setting the text fires the watchers, so a reloaded limit above the current cap is
			// clamped and an alert is shown.
			mAEditView.setText("" + mAValue);
		}
		if(mWEditView != null){
			mWEditView.setText("" + mWValue);
		}
	}
}
