package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.ScheduleDataSet;
import com.garmetra.smartplugin.data.ScheduleInformation;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.MyWheelView;
import com.garmetra.smartplugin.widget.OwnDialog;
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Adds a schedule rule to one day, or edits one (mode EDIT). Start and end time are picked with
 * two wheels; Done sends the day's rules through the worker as the day page does.
 */
public class PlugScheduleSettingsDetailPage extends LinearLayout {
	private final ScheduleInformation mInfo;
	private final int mMode;
	private final int mDay;
	/** Start and end as minutes of the day. */
	private final int[] mTimes = new int[2];
	private OwnWaittingDialog mWaittingDialog;

	public PlugScheduleSettingsDetailPage(Context context, ScheduleInformation info, int mode, int day) {
		super(context);
		mInfo = info;
		mMode = mode;
		mDay = day;
		if (mode == PlugScheduleSettingPage.EDIT && info != null) {
			mTimes[0] = minuteOfDay(info.getStartTime());
			mTimes[1] = minuteOfDay(info.getEndTime());
		}
		LayoutInflater.from(context).inflate(SmartPlugInActivity.isTablet(context)
				? R.layout.schedule_setting_detail_table : R.layout.schedule_setting_detail, this, true);
		initTimeView(R.id.start_time, 0);
		initTimeView(R.id.end_time, 1);
	}

	public int getDay() {
		return mDay;
	}

	private void initTimeView(int id, final int which) {
		final TextView _view = (TextView) findViewById(id);
		_view.setText(format(mTimes[which]));
		_view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker(_view, which);
			}
		});
	}

	private void showTimePicker(final TextView view, final int which) {
		final OwnDialog _dialog = new OwnDialog(getContext(), R.style.MyDialog2, OwnDialog.dialog_type.weel);
		_dialog.setContentView(LayoutInflater.from(getContext()).inflate(
				SmartPlugInActivity.isTablet(getContext()) ? R.layout.own_dialog_time_picker_table
						: R.layout.own_dialog_time_picker, null));
		final MyWheelView _hour = (MyWheelView) _dialog.findViewById(R.id.hour_pick);
		final MyWheelView _min = (MyWheelView) _dialog.findViewById(R.id.min_pick);
		_hour.setAdapterList(numbers(24));
		_hour.setCurrentItem(mTimes[which] / 60);
		_min.setAdapterList(numbers(60));
		_min.setCurrentItem(mTimes[which] % 60);
		_dialog.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTimes[which] = _hour.getCurrentItem() * 60 + _min.getCurrentItem();
				view.setText(format(mTimes[which]));
				_dialog.cancel();
			}
		});
		_dialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_dialog.cancel();
			}
		});
		_dialog.show();
	}

	/**
	 * Puts the rule into a copy of the focused plug's schedule and queues setup_schedule_detail.
	 * Returns false, sending nothing, when the end is not after the start or there is no plug.
	 */
	public boolean sendScheduleRule() {
		PlugInformation _plug = ConstantClass.getPlugInformation();
		// an end of 00:00 is midnight; any other end must come after the start
		if (mTimes[0] == mTimes[1] || (mTimes[1] != 0 && mTimes[1] < mTimes[0]) || _plug == null || _plug.getScheduleData() == null) {
			return false;
		}
		ScheduleDataSet _sch = _plug.getScheduleData().copy();
		ScheduleInformation _rule = null;
		ArrayList<ScheduleInformation> _rules = _sch.getOneRule(mDay);
		if (mMode == PlugScheduleSettingPage.EDIT && mInfo != null && mInfo.getIndex() < _rules.size()) {
			_rule = _rules.get(mInfo.getIndex());
		}
		if (_rule == null) {
			_rule = new ScheduleInformation(timeOf(mTimes[0]), timeOf(mTimes[1]), true);
			_sch.addOneInRules(mDay, _rule);
		} else {
			_rule.setStartTime(timeOf(mTimes[0]));
			_rule.setEndTime(timeOf(mTimes[1]));
			_sch.coverOneOfRules(mDay, _rule);
		}
		_sch.mergeRuleToList(mDay);
		_sch.setModifyDay(mDay, 0);
		_plug.setScheduleData(_sch);
		PlugWorkerObj _work = PlugWorkerObj.getClassObj();
		if (_work == null) {
			return false;
		}
		mWaittingDialog = new OwnWaittingDialog(getContext());
		mWaittingDialog.show();
		_work.doJob(new WorkInfomation(_plug, 1, PlugWorkerObj.plug_work_item.setup_schedule_detail));
		return true;
	}

	public void closeWaitingDialog() {
		if (mWaittingDialog != null && mWaittingDialog.isShowing()) {
			mWaittingDialog.cancel();
		}
	}

	/** The plug took the rule: back to the day's list. */
	public void setupSucceed() {
		closeWaitingDialog();
		MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
		if (_controll != null) {
			_controll.goBackView();
		}
	}

	private static String[] numbers(int count) {
		String[] _list = new String[count];
		for (int index = 0; index < count; index++) {
			_list[index] = String.format(Locale.US, "%02d", index);
		}
		return _list;
	}

	private static String format(int minutes) {
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	private static int minuteOfDay(long time) {
		Calendar _c = Calendar.getInstance();
		_c.setTimeInMillis(time);
		return _c.get(Calendar.HOUR_OF_DAY) * 60 + _c.get(Calendar.MINUTE);
	}

	private static long timeOf(int minutes) {
		Calendar _c = Calendar.getInstance();
		_c.set(Calendar.HOUR_OF_DAY, minutes / 60);
		_c.set(Calendar.MINUTE, minutes % 60);
		return _c.getTimeInMillis();
	}
}
