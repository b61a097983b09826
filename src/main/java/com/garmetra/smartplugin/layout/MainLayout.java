/*
 * Frames the app: a title bar with left and right buttons over a content area, with page_enum
 * naming the pages shown there. Each layout pass looks the views up again, gets the shared
 * controller for this layout and hands both button clicks to it. While attached, a broadcast
 * receiver handles two actions, one moving to the add-new-plug page and one showing a
 * firmware-not-supported alert with the hotspot SSID. Detaching unregisters the receiver and drops
 * the controller instance.
 */
package com.garmetra.smartplugin.layout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;

public class MainLayout extends LinearLayout implements View.OnClickListener {
	private static final String LAYOUT_TAG = "MainLayout.";
	/**
	 * Page names passed to MainLayout_UIControll.goOnePage, as HomePage does with settings and
	 * settings_alarm.
	 */
	public enum page_enum {init,
		home, add_plug, add_new_plug, add_new_result,
		settings, settings_notify, settings_notify_manual,
		schedule, settings_schedule, settings_advance,
		add_new_result_static,add_plug_help, meter_info,schedule_list,meter_form,settings_budget,
		schedule_settting,
		schedule_settting_detail, settings_usage_control, settings_over_control,settings_timezone,settings_alarm
};

	protected enum animation_enum
	{
		UP_to_DOWN, DOWN_to_UP, LEFT_to_RIGHT, RIGHT_to_LEFT
	}

	private AbsoluteLayout mPageView;
	private Button mTopLeftButton, mTopRightButton;
	protected MainLayout_UIControll mMainLayout_UIControll;

	public MainLayout(Context context) {
		super(context);



	}

	public MainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Runs on every layout pass, so this is also where the controller is fetched again after a
	 * detach has cleared it.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		mPageView = (AbsoluteLayout) findViewById(R.id.content_page);
		mTopLeftButton = (Button) findViewById(R.id.top_left_button);
		mTopRightButton = (Button) findViewById(R.id.top_right_button);
		mMainLayout_UIControll = MainLayout_UIControll.getInstance(MainLayout.this);
		mTopLeftButton.setOnClickListener(this);
		mTopRightButton.setOnClickListener(this);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		IntentFilter _Filter = new IntentFilter();
		_Filter.addAction("action.go.addnewplug.page");
		_Filter.addAction("action.show.not.support.action");
		// Registered on attach so it pairs with the unregister in onDetachedFromWindow.
		getContext().registerReceiver(mBroadcastReceiver, _Filter);
	}
	@Override
	protected void onDetachedFromWindow()
	{
		// The receiver registered in onAttachedToWindow is released here, together with the
		// controller instance. mMainLayout_UIControll then stays null until the next layout pass.
		getContext().unregisterReceiver(mBroadcastReceiver);
		mMainLayout_UIControll.removeInstance();
		mMainLayout_UIControll = null;
		super.onDetachedFromWindow();
	}

	public AbsoluteLayout getPageView() {
		return mPageView;
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String _action = intent.getAction();
			if(_action.equals("action.go.addnewplug.page"))
			{
				// The controller is null between a detach and the next layout pass, so a broadcast
				// arriving then is ignored.
				if (mMainLayout_UIControll != null)
				mMainLayout_UIControll.goOnePage(page_enum.add_new_plug);
			}
			else if(_action.equals("action.show.not.support.action"))
			{
				if (mMainLayout_UIControll != null)
				mMainLayout_UIControll.showAlertDialog(getContext().getString(R.string.fw_not_supported), ConstantClass.getHotSpotWiFiSSID());
			}
		}

	};

	/**
	 * Relies on onLayout having set the controller, which it has once the buttons are on screen.
	 */
	@Override
	public void onClick(View v) {
		int _id = v.getId();

		if (_id == mTopLeftButton.getId()) {
			mMainLayout_UIControll.leftButton();
		} else if (_id == mTopRightButton.getId()) {
			mMainLayout_UIControll.rightButton();
		}
	}

	/**
	 * Each getter looks its view up again on every call instead of reading the fields set in
	 * onLayout.
	 */
	public TextView getTittleView()
	{
		return (TextView) findViewById(R.id.top_tittle);
	}
	public View getTopView()
	{
		return findViewById(R.id.top_bar);
	}

	public Button getLeftButton()
	{
		return (Button) findViewById(R.id.top_left_button);
	}
	public Button getRightButton()
	{
		return (Button) findViewById(R.id.top_right_button);
	}
}
