/*
 * Shows the alarm page for one plug and lets the user respond to it. The plug's present status
 * picks one of two views. Below the usage-limit threshold it shows day, week and month energy use
 * with cost, and marks in red each period that is over an enabled limit. Otherwise it shows when
 * the over-current or over-power trip happened. initData copies plug, meter and limit values into
 * fields and initLayout renders them; updateView repeats both steps when new data arrives.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.MeterDataSet;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.PowerUsageDataSet;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  設定-功率使用通知介面
 *
 */
public class PlugSettingsAlarmPage extends LinearLayout {
	/** 插座狀態 */
	private int mStatus;
	/** 過功率發生時間*/
	private long mOverPowerTime;
	/** 過電流發生時間*/
	private long mOverCurrentTime;
	/** 電價*/
	private float mPowerPrice;
	/** 本月用量*/
	private BigDecimal mMonthlyUsed;
	/** 本周用量*/
	private BigDecimal mWeeklyUsed;
	/** 本日用量*/
	private BigDecimal mDailyUsed;
	/** 每日限額之功率*/
	private BigDecimal mUsageDailyLimit;
	/** 每周限額之功率*/
	private BigDecimal mUsageWeeklyLimit;
	/** 每月限額之功率*/
	private BigDecimal mUsageMonthlyLimit;
	/** 每日限額關閉停用開關*/
	private boolean mUsageDailyOnoff;
	/** 每周限額關閉停用開關*/
	private boolean mUsageWeeklyOnoff;
	/** 每月限額關閉停用開關*/
	private boolean mUsageMonthlyOnoff;	
	
	/** 表示目前正在顯示甚麼view*/
	private int viewStatus;
	private Handler mHandler = new Handler();
	/** 狀態值低於此值表示達到用電上限*/
	private final int KWhUsed = -4;
	/**
	 * Holds the most recent waiting dialog so closeWaitingDialog can cancel it; it is replaced
	 * only when no dialog is showing.
	 */
	private OwnWaittingDialog mWaittingDialog;
	
	/**
	 * constructor
	 * 
	 * @param context
	 *            plug setting context.
	 */
	public PlugSettingsAlarmPage(Context context) {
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
	public PlugSettingsAlarmPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 初始化PlugSettingsAlarmPage，初始化變數、畫面顯示、監聽器
	 */
	private void init() {
		// Fields must be loaded first because the status read here decides both the usage request
		// below and which panels initLayout shows.
		initData();
		PlugWorkerObj worker = PlugWorkerObj.getClassObj();
		//判斷如果是達到用電上限，則需同時取得各上限的累積用電狀態
		if (worker != null && mStatus < KWhUsed) {
			showWaittingDialog();
			worker.doJob(new WorkInfomation(ConstantClass.getPlugInformation(), 
					1, PlugWorkerObj.plug_work_item.alarm_get_usage));
		}
		//判斷使用平板或手機來顯示畫面
		if(SmartPlugInActivity.isTablet(getContext())){
			LayoutInflater.from(getContext()).inflate(R.layout.settings_alarm_table, this, true);	
		}else{
			LayoutInflater.from(getContext()).inflate(R.layout.settings_alarm, this, true);	
		}
		// Must run after inflation, because every findViewById in initLayout needs the inflated
		// layout as a child of this view.
		initLayout();
	}
	
	/**
	 * 將搜集到的資料呈現於畫面之上
	 */
	private void initLayout() {
		TextView error_msg = (TextView)findViewById(R.id.error_msg);
		TextView today_power = (TextView)findViewById(R.id.plug_today_power);
		TextView week_power = (TextView)findViewById(R.id.plug_week_power);
		TextView month_power = (TextView)findViewById(R.id.plug_month_power);
		TextView current_alarm = (TextView)findViewById(R.id.plug_current_alarm);
		TextView power_alarm = (TextView)findViewById(R.id.plug_power_alarm);
		View day_layout = findViewById(R.id.day_layout);
		View week_layout = findViewById(R.id.week_layout);
		View month_layout = findViewById(R.id.month_layout);
		View current_layout = findViewById(R.id.current_layout);
		View power_layout = findViewById(R.id.power_layout);
		//判斷是否為用電過量、過流、過功率
		if (mStatus < KWhUsed) {	// 達到用電上限
			findViewById(R.id.title).setVisibility(View.VISIBLE);
			day_layout.setVisibility(View.VISIBLE);
			week_layout.setVisibility(View.VISIBLE);
			month_layout.setVisibility(View.VISIBLE);
			current_layout.setVisibility(View.GONE);
			power_layout.setVisibility(View.GONE);
			error_msg.setText(R.string.usage_alarm_explain);
			BigDecimal month_money = PowerUsageDataSet.multiplyPrice(mMonthlyUsed, mPowerPrice);
			BigDecimal week_money = PowerUsageDataSet.multiplyPrice(mWeeklyUsed, mPowerPrice);
			BigDecimal day_money = PowerUsageDataSet.multiplyPrice(mDailyUsed, mPowerPrice);
			//顯示用電量與電費
			if(mMonthlyUsed.compareTo(BigDecimal.ZERO) > 0){
				month_power.setText(mMonthlyUsed + "kWh/$" + month_money);	
			}
			if(mWeeklyUsed.compareTo(BigDecimal.ZERO) > 0){
				week_power.setText(mWeeklyUsed + "kWh/$" + week_money);
			}
			if(mDailyUsed.compareTo(BigDecimal.ZERO) > 0){
				today_power.setText(mDailyUsed + "kWh/$" + day_money);	
			}
			//判斷各電量使用狀況，若超出則以紅色背景表示該用量已超過負荷	
			if (mMonthlyUsed.compareTo(mUsageMonthlyLimit) >= 0 && mUsageMonthlyOnoff) {
				findViewById(R.id.month_layout).setBackgroundColor(getResources().getColor(R.color.my_red));
				month_power.setTextColor(Color.WHITE);
				((TextView)findViewById(R.id.plug_month_power_title)).setTextColor(Color.WHITE);
			}
			if (mWeeklyUsed.compareTo(mUsageWeeklyLimit) >= 0 && mUsageWeeklyOnoff) {
				findViewById(R.id.week_layout).setBackgroundColor(getResources().getColor(R.color.my_red));
				week_power.setTextColor(Color.WHITE);
				((TextView)findViewById(R.id.plug_week_power_title)).setTextColor(Color.WHITE);
			}
			if (mDailyUsed.compareTo(mUsageDailyLimit) >= 0 && mUsageDailyOnoff) {
				findViewById(R.id.day_layout).setBackgroundColor(getResources().getColor(R.color.my_red));
				today_power.setTextColor(Color.WHITE);
				((TextView)findViewById(R.id.plug_today_power_title)).setTextColor(Color.WHITE);
			}
		} else {					// 過流、過功率
			findViewById(R.id.title).setVisibility(View.GONE);
			day_layout.setVisibility(View.GONE);
			week_layout.setVisibility(View.GONE);
			month_layout.setVisibility(View.GONE);
			SimpleDateFormat simple = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// Status -2 shows the over-current panel; any other status from -4 up shows the
			// over-power panel.
			if (mStatus == -2) {		// 過流
				current_layout.setVisibility(View.VISIBLE);
				power_layout.setVisibility(View.GONE);
				// A trip time of zero or less leaves the layout text in place instead of
				// formatting the epoch start.
				if (mOverCurrentTime > 0) {
					current_alarm.setText(getResources().getString(R.string.turn_off_while_current_at) + " " + simple.format(new Date(mOverCurrentTime)));
				}
			} else {					// 過功率
				current_layout.setVisibility(View.GONE);
				power_layout.setVisibility(View.VISIBLE);
				if (mOverPowerTime > 0) {
					power_alarm.setText(getResources().getString(R.string.turn_off_while_power_at) + " " + simple.format(new Date(mOverPowerTime)));
				}
			}
			error_msg.setText(R.string.current_power_alarm_explain);
		}
		//按下按鈕清除過流過功率狀態	
		findViewById(R.id.ok).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mStatus < KWhUsed){
					MainLayout_UIControll _control = MainLayout_UIControll.getClassObj();
					if (_control != null) {
						//用電量過量的處理方式為直接跳回功率負荷設定頁面
						_control.goOnePage(MainLayout.page_enum.settings_usage_control);
					}
				}else{
					// If no worker exists, the dialog is closed at once so it is not left open
					// with no job to end it.
					showWaittingDialog();
					PlugWorkerObj worker = PlugWorkerObj.getClassObj();
					if (worker != null) {
						worker.doJob(new WorkInfomation(ConstantClass.getPlugInformation(), 
								1, PlugWorkerObj.plug_work_item.alarm_clean_current_power));
					} else {
						closeWaitingDialog();
					}
				}
			}
		});
	}
	
	/**
	 * 初始化本頁面之變數數值	
	 */
	private void initData() {
		PlugInformation plug = ConstantClass.getPlugInformation();
		// Without plug information every field keeps its previous value, or its default on the
		// first call.
		if (plug != null) {
			MeterDataSet meter = plug.getMeterObj();
			mStatus = plug.getPresentStatus();
			mOverCurrentTime = plug.getOverCurrentTime();
			mOverPowerTime = plug.getOverPowerTime();

			// A missing meter or usage set is replaced by a newly constructed object so the
			// getters below can be called without further null checks.
			if (meter == null) {
				meter = new MeterDataSet();
			}

			mPowerPrice = meter.getRate();
			mMonthlyUsed = meter.getMonthKWH();
			mWeeklyUsed = meter.getWeekKWH();
			mDailyUsed = meter.getTodayKWH();
			
			PowerUsageDataSet _usage = plug.getPowerUsageDataSet();
			if (_usage == null) {
				_usage = new PowerUsageDataSet();
			}
			mUsageDailyLimit = _usage.getUsageDailyLimit();
			mUsageWeeklyLimit = _usage.getUsageWeeklyLimit();
			mUsageMonthlyLimit = _usage.getUsageMonthlyLimit();
			mUsageDailyOnoff = _usage.getUsageDailyTurnOffOver();
			mUsageWeeklyOnoff = _usage.getUsageWeeklyTurnOffOver();
			mUsageMonthlyOnoff = _usage.getUsageMonthlyTurnOffOver();	
		}
	}

	
	/**
	 * 檢查開/關狀態，並把開關圖變成對應狀態
	 * 
	 * @param b
	 *            false/true.
	 * @param v
	 *            目標view。
	 */
	private void checkSwitch(boolean b, View v) {
		if (b) {
			((ImageButton) v).setImageResource(R.drawable.on);
		} else {
			((ImageButton) v).setImageResource(R.drawable.off);
		}
	}

	/**
	 * 顯示等待中訊息框
	 */
	private void showWaittingDialog() {
		// A new dialog is created only when none is showing, so repeated calls never stack
		// dialogs.
		if (mWaittingDialog == null || !mWaittingDialog.isShowing()) {
			mWaittingDialog = new OwnWaittingDialog(getContext());
			mWaittingDialog.show();
		}
	}

	/**
	 * 關閉等待中訊息框
	 */
	public void closeWaitingDialog() {
		if (mWaittingDialog != null && mWaittingDialog.isShowing()) {
			mWaittingDialog.cancel();
		}
	}	

	/**
	 * 更新畫面資訊
	 */
	public void updateView() {
		initData();
		initLayout();
		PlugWorkerObj worker = PlugWorkerObj.getClassObj();
		// The dialog shown for the usage-limit case closes only after the worker stops getting
		// usage info; in other states this method only refreshes the fields and views.
		if (worker != null && mStatus < KWhUsed && !worker.isGettingUsageInfo()) {
			closeWaitingDialog();
		}
	}
	
	/**
	 * 處裡清除後的狀態	
	 */
	public void cleanAlarmSuccess() {
		MainLayout_UIControll _control = MainLayout_UIControll.getClassObj();
		if (_control != null) {
			// viewStatus is set by the caller through setViewStatus; 1 returns to the settings
			// page, and any other value, including the default 0, returns to home.
			if(viewStatus == 1){
				_control.goOnePage(MainLayout.page_enum.settings);
			}else{
				_control.goOnePage(MainLayout.page_enum.home);
			}
		}
	}

	/**
	 * 取得目前所屬階層狀態
	 * @return int Level of View
	 */
	public int getViewStatus() {
		return viewStatus;
	}

	/**
	 * 設定目前所屬階層狀態
	 * @param viewStatus 堆疊狀態
	 */
	public void setViewStatus(int viewStatus) {
		this.viewStatus = viewStatus;
	}	
}
