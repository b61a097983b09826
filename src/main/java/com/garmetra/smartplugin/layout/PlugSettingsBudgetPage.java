/*
 * Shows the billing settings page: the current price per kWh on a button, plus buttons that move
 * to the usage-limit page and the over-current/over-power page. Tapping the price opens a price
 * dialog. updatePrice later reloads the rate into the button, and saveData parses the button text
 * back into the plug's meter data. If the worker is already getting usage info when the page is
 * built, an updating dialog appears and a 7-second timer closes it unless the user cancels it
 * first; initWaitting records whether that timer is still armed.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.MeterDataSet;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnPowerPriceDialog;
import com.garmetra.smartplugin.widget.OwnUpdatingDialog;
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

/**
 *  設定-帳單設定介面
 *
 */
public class PlugSettingsBudgetPage extends LinearLayout {
	
	private Handler mHandler = new Handler();
	private OwnPowerPriceDialog mPriceDialog;
	private OwnUpdatingDialog mUpdatingDialog;
	private OwnWaittingDialog mWaittingDialog;
	/** 初始化等待中表示旗標*/
	private boolean initWaitting;
	/** 每度電單價*/
	private float mKWHPrice;
	private float maxPriceValue = 10000;
	private View mDialogView;
	
	/**
	 * constructor
	 * 
	 * @param context
	 *            plug setting context.
	 */
	public PlugSettingsBudgetPage(Context context) {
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
	public PlugSettingsBudgetPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 初始化PlugSettingsBudgetPage，初始化變數、畫面顯示、監聽器
	 */
	private void init() {
		// mHandler, closeInitWaittingRun and mPriceButtonListener are field initializers, which
		// run right after super() and before this body, so they are ready when init uses them.
		PlugWorkerObj worker = PlugWorkerObj.getClassObj();
		//若正在取得累積用電資訊，初始化頁面時需顯示等待對話框
		if (worker != null && worker.isGettingUsageInfo()) {
			initWaitting = true;
			if (mUpdatingDialog != null && mUpdatingDialog.isShowing()) {
				mHandler.removeCallbacks(closeInitWaittingRun);
				mHandler.postDelayed(closeInitWaittingRun, 7000);
				return;
			}
			
			mUpdatingDialog = new OwnUpdatingDialog(getContext());
			mUpdatingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// 解除初始化顯示等待cancel功能
					initWaitting = false;
					// Clearing the flag and the pending runnable on cancel stops the timer from
					// later closing dialogs that were opened after this one.
					mHandler.removeCallbacks(closeInitWaittingRun);
				}
			});			
			mUpdatingDialog.show();
			// After 7000 ms closeInitWaittingRun closes every dialog unless the updating dialog
			// was cancelled first.
			mHandler.postDelayed(closeInitWaittingRun, 7000);
		}

		initLayout();
	}
	
	@Override
	protected void onAttachedToWindow() {		
		super.onAttachedToWindow();
	}

	/**
	 * 將搜集到的資料呈現於畫面之上，針對手機與平板載入不同版面
	 */
	private void initLayout() {
		if(SmartPlugInActivity.isTablet(getContext())){
			LayoutInflater.from(getContext()).inflate(R.layout.settings_budget_table, this, true);	
		}else{
			LayoutInflater.from(getContext()).inflate(R.layout.settings_budget, this, true);	
		}
		// Reads the rate after inflation so the price button below can be filled in.
		initData();
		//使用者可以在此頁面設定自己的電費
		Button _price = (Button) findViewById(R.id.plug_settings_price);
		// Concatenation uses Float.toString, so a rate of 3 shows as 3.0 and 2.5 as 2.5; saveData
		// later parses this same text.
		_price.setText(mKWHPrice + "");
		_price.setOnClickListener(mPriceButtonListener);
		//若按下此按鈕可以至設定電力使用上限頁面	
		findViewById(R.id.plug_settings_usage).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MainLayout_UIControll _control = MainLayout_UIControll.getClassObj();
				if (_control != null) {
					_control.goOnePage(MainLayout.page_enum.settings_usage_control);
				}
			}
		});
		//若按下此按鈕可以至過流、過功率設定頁面
		findViewById(R.id.plug_settings_over).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MainLayout_UIControll _control = MainLayout_UIControll.getClassObj();
				if (_control != null) {
					_control.goOnePage(MainLayout.page_enum.settings_over_control);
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
			MeterDataSet meter = plug.getMeterObj();
			if (meter == null) {
				meter = new MeterDataSet();
			}

			// Without plug information mKWHPrice keeps its last value, which is 0 on the first
			// call.
			mKWHPrice = meter.getRate();
		}
	}
	
	/**
	 * 儲存使用者設定的電價
	 */
	public void saveData() {
		Button _price = (Button) findViewById(R.id.plug_settings_price);
		// The button text is the only source of the new price; Float.parseFloat throws
		// NumberFormatException if the text is not a number.
		mKWHPrice = Float.parseFloat(_price.getText().toString());
		PlugInformation plug = ConstantClass.getPlugInformation();
		if (plug != null) {
			MeterDataSet meter = plug.getMeterObj();
			if (meter == null) {
				meter = new MeterDataSet();
			}
			// The rate is written into the meter object, which is created if missing, then stored
			// back on the plug before the plug is passed to updatePlugInfo.
			meter.setRate(mKWHPrice);
			plug.setMeterDataSet(meter);
			ConstantClass.setPlugInformation(plug);
			ConstantClass.updatePlugInfo(plug, 1048576);
		}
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
	 * 關閉所有等待中通知訊息框
	 */
	public void closeWaitingDialog() {
		if (mUpdatingDialog != null && mUpdatingDialog.isShowing()) {
			mUpdatingDialog.cancel();
		}
		if (mWaittingDialog != null && mWaittingDialog.isShowing()) {
			mWaittingDialog.cancel();
		}
		// The price dialog manages its own waiting dialog, so it is asked to close that dialog
		// rather than being cancelled itself.
		if (mPriceDialog != null) {
			mPriceDialog.closeWaitingDialog();
		}
	}

	/**
	 * 按下設定價錢按鈕時開啟電價對話框
	 */
	private OnClickListener mPriceButtonListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Each tap creates a new price dialog seeded with the current rate; the field keeps
			// only the latest one for closeWaitingDialog and updatePrice.
			mPriceDialog = new OwnPowerPriceDialog(getContext(), mKWHPrice);
			mPriceDialog.show();
		}
	};
	
	private Runnable closeInitWaittingRun = new Runnable() {
		@Override
		public void run() {
			// The flag makes the timer act at most once, and not at all after the user has
			// cancelled the updating dialog.
			if (initWaitting) {
				initWaitting = false;
				closeWaitingDialog();
			}
		}
	};
	
	/**
	 * 將外部設定的新價錢更新
	 */
	public void updatePrice() {
		// Ends any wait, reloads the rate from the stored plug data, shows it on the button, then
		// closes the price dialog.
		if(mWaittingDialog != null && mWaittingDialog.isShowing()){
			mWaittingDialog.cancel();
		}
		initData();
		Button _price = (Button) findViewById(R.id.plug_settings_price);
		_price.setText(mKWHPrice + "");
		if(mPriceDialog != null && mPriceDialog.isShowing()){
			mPriceDialog.cancel();
		}
	}
}
