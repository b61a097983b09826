/*
 * Turns a list of plugs into rows that show each plug's name, next schedule and power state, and
 * runs the dialogs those rows open. A power tap records the tap time under the plug's MAC in a
 * static map, so any row drawn in the next ten seconds shows a progress bar in place of the
 * button. Jobs go to the PlugWorkerObj singleton through doJob, and other code reports results
 * back through public methods such as showScheduleList, showMeterInfo, postNextMeterWork,
 * updateTime and closeWaitingDialog. The meter dialog polls by reposting mMeterRun every 2.5
 * seconds while it is showing. checkTime compares each reachable plug's time zone and DST with the
 * phone's and offers a sync dialog; it moves on to checkFirmwareVersion when nothing needs a sync
 * or once that dialog is cancelled.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.MeterDataSet;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.ScheduleDataSet;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.layout.MainLayout.page_enum;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.obj.PlugWorkerObj.plug_work_item;
import com.garmetra.smartplugin.widget.OwnAlarmDialog;
import com.garmetra.smartplugin.widget.OwnAlertDialog;
import com.garmetra.smartplugin.widget.OwnDialog;
import com.garmetra.smartplugin.widget.OwnDialog.dialog_type;
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * mData starts as the same list object handed to the superclass; getCount, getItem and getView
 * read mData, so after setList the adapter shows the new list while the superclass keeps the old
 * one.
 */
public class PlugListAdapter extends ArrayAdapter<PlugInformation> {
	private Context mContext;
	private List<PlugInformation> mData;
	private LayoutInflater mInflater;
	private OwnWaittingDialog mWaittingDialog;
	private OwnDialog mScheduleWaittingDialog;
	private OwnDialog mMeterDialog;
	private OwnDialog mCheckFWDialog;
	private OwnDialog mCheckTimeDialog;
	private View DialogView;
	private OwnAlarmDialog mAlarmDialog;
	private View mMeterDialogView;
	private MeterLayout mMeterLayout;
	private View mScheduleDialogView;
	/**
	 * MAC of the plug whose schedule or meter dialog was opened last; mMeterRun, showScheduleList
	 * and showMeterInfo look the plug up again through ConstantClass.getOnePlug each time rather
	 * than keeping the object.
	 */
	private String mPresentPlugMAC = null;
	/**
	 * Blocks a second meter dialog from opening; set when the dialog opens and cleared only in its
	 * cancel listener.
	 */
	private boolean isMeterDialogShowing;
	/**
	 * Runs the PowerCountTime callbacks and the check-time timeout; it is bound to the looper of
	 * the thread that builds the adapter.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Milliseconds between one meter reading and the request for the next.
	 */
	final private long MeterDelayed = 2500;

	private CheckTimeListAdapter mCheckTimeListAdapter;
	/**
	 * Length of the window, in milliseconds, during which a row treats a power tap as still in
	 * progress.
	 */
	final private long PowerDelayedTime = 10000;
	/**
	 * Static: reset to false when a schedule or meter dialog opens, and set to true when a meter
	 * dialog button moves to another page; read through isDialogOpen().
	 */
	private static boolean isDialogOpen = false;
	/**
	 * Static and shared by every adapter instance: MAC to the time in milliseconds of that plug's
	 * last power tap; entries leave only through removePowerAction.
	 */
	private static HashMap<String, Long> mPowerSwitchRecord = new HashMap<String, Long>();
	/**
	 * Plugs found out of sync by checkTime. mSyncTime is 1 while a plug is ticked or still
	 * waiting, 0 when unticked, and set to 2 by updateTime once the plug reports the phone's zone
	 * and DST.
	 */
	private ArrayList<PlugInformation> mCheckTimeList = new ArrayList<PlugInformation>();
	private ImageView mMeterLevelImage;
	private TextView mMeterTxtInfoViewA;
	private TextView mMeterTxtInfoViewW;
	/**
	 * Kept in fields because the animation-end listeners in showMeterInfo read these values 300 ms
	 * after they are set.
	 */
	private float mMeterAmpere;
	private float mMeterPower;
	/**
	 * Number of updateTime replies counted since the last Yes tap, compared with mCheckTimeSize,
	 * the number of setup_systemtime jobs that tap sent.
	 */
	private int mCheckTimeCount = 0;
	private int mCheckTimeSize = 0;
	private Handler mMeterHandler = new Handler();
	// Requests the present plug's live meter reading off the UI thread
	private Runnable mMeterRun = new Runnable() {
		public void run() {
			new Thread() {
				public void run() {
					PlugWorkerObj.getClassObj().doJob(new WorkInfomation(ConstantClass.getOnePlug(mPresentPlugMAC), 1, plug_work_item.get_intime_meter));
				}
			}.start();
		}
	};
	/**
	 * Keeps the caller's list itself as mData, so addList also grows the caller's list.
	 */
	public PlugListAdapter(Context context, int textViewResourceId, List<PlugInformation> objects) {
		super(context, textViewResourceId, objects);
		this.mContext = context;
		this.mData = objects;
		this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Returns 0 when the MAC has no record. Zero always falls outside getView's pending window,
	 * because the lower bound there is now minus 10,000 ms, and that is far above zero.
	 */
	public static Long getPowerSwitchID(PlugInformation plug) {
		Long _time = mPowerSwitchRecord.get(plug.getMAC());
		if(_time == null) {
			return 0L;
		} else {
			return _time.longValue();
		}
	}
	
	public static void removePowerAction(PlugInformation plug) {
		mPowerSwitchRecord.remove(plug.getMAC());
	}
	
	/**
	 * Counts mData rather than the superclass's list, so a list swapped in by setList is what the
	 * ListView sizes against.
	 */
	public int getCount() {
		return this.mData.size();
	}
	public PlugInformation getItem(int position) {
		return this.mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new row on every call, the tablet or phone layout, whatever convertView holds, so
	 * each listener below is bound to this position's info and no listener carries over from
	 * another row.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if(SmartPlugInActivity.isTablet(mContext)) {
			itemView = this.mInflater.inflate(R.layout.plug_list_content_table, null);
		} else {
			itemView = this.mInflater.inflate(R.layout.plug_list_content, null);
		}
		
		final PlugInformation info = this.mData.get(position);
		TextView _name = (TextView) itemView.findViewById(R.id.plug_name);
		final TextView _next_schedule = (TextView) itemView.findViewById(R.id.plug_next_schedule);
		ImageButton _icon = (ImageButton) itemView.findViewById(R.id.plug_icon);

		final ImageButton _Power = (ImageButton) itemView.findViewById(R.id.plug_power);
		ImageButton _settings = (ImageButton) itemView.findViewById(R.id.plug_settings);
		ImageView _drag = (ImageView) itemView.findViewById(R.id.plug_drag);
		final ProgressBar _loadbar = (ProgressBar) itemView.findViewById(R.id.plug_power_load);
		_name.setText(info.getName());
		
		// Normal mode shows power and schedule controls; the other mode shows the settings and
		// drag handles instead.
		if(HomePage.getViewMode() == HomePage.VIEWMODE_NORMAL) {
			itemView.setEnabled(false);
			if(info.getPowerStatus()) {
				_Power.setImageResource(R.drawable.on);
			} else {
				_Power.setImageResource(R.drawable.off);
			}

			// A null schedule and an empty one both hide the next-schedule line.
			String _n_schedule = info.getNextSchedule(mContext);
			if(_n_schedule == null) {
				_next_schedule.setVisibility(View.GONE);
			} else {
				if(_n_schedule.length() < 1) {
					_next_schedule.setVisibility(View.GONE);
				} else {
					_next_schedule.setVisibility(View.VISIBLE);
					_next_schedule.setText(_n_schedule);
				}
			}
			
			// A present status below -1 is drawn as an alarm: the power button is hidden, the
			// schedule text is red and the icon opens the settings_alarm page; the icon choice
			// near the end repeats the same test.
			if(info.getPresentStatus() < -1) {
				_Power.setVisibility(View.INVISIBLE);
				_next_schedule.setTextColor(mContext.getResources().getColor(R.color.my_red));
				_icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(HomePage.getViewMode() == HomePage.VIEWMODE_NORMAL) {
							final PlugWorkerObj _work = PlugWorkerObj.getClassObj();
							final MainLayout_UIControll _control = MainLayout_UIControll.getClassObj();
							
							if(_work != null && _control != null) {
								ConstantClass.setFocusePlugMAC(info.getMAC());
								ConstantClass.setPlugInformation(info);

								HomePage.pageMoving = true;
								_control.goOnePage(page_enum.settings_alarm, info.getName(), 2);
							}
						}
					}
				});
			} else {
				// A power switch is still pending while it was requested within the last PowerDelayedTime
				if(getPowerSwitchID(info) >= System.currentTimeMillis() - PowerDelayedTime && getPowerSwitchID(info) <= System.currentTimeMillis()) {
					_Power.setVisibility(View.GONE);
					_loadbar.setVisibility(View.VISIBLE);
				} else {
					_Power.setVisibility(View.VISIBLE);
					_loadbar.setVisibility(View.GONE);
				}
				
				_next_schedule.setTextColor(Color.GRAY);
				_icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Disabled and re-enabled inside the same click, so a repeated tap is only
						// blocked while this handler is running.
						v.setEnabled(false);
						if(HomePage.getViewMode() == HomePage.VIEWMODE_NORMAL) {
							// Remembered as a row tap is, so that checkDialog reopens this plug's dialog.
							HomePage.ChoosedItem = position;
							// Plugs with version below 50 get the schedule dialog with a spinner,
							// which the home_get_control_rules job's result later fills through
							// showScheduleList; others get the meter dialog.
							if(info.getVersion() < 50) {
								showScheduleWaittingDialog(info);
								PlugWorkerObj.getClassObj().doJob(new WorkInfomation(info, 1, plug_work_item.home_get_control_rules));
							} else {
								showInformationOfPlugDialog(info);
							}
						}
						v.setEnabled(true);
					}
				});

				_Power.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						v.setEnabled(false);
						// The job is sent with the inverse of the current state read from info.
						PlugInformation _plug = info.copy();
						_plug.setPowerStatus(!info.getPowerStatus());
						v.setVisibility(View.GONE);
						long _now = System.currentTimeMillis();
						// The tap time is recorded before anything else, so a redraw during the
						// job already finds it inside the pending window; the same time goes on
						// the plug object and to PowerCountTime.
						addPowerAction(_plug.getMAC(), _now);
						_plug.setSwitchPowerTime(_now);
						// Posted 50 ms before the window closes, at 9,950 ms.
						mHandler.postDelayed(new PowerCountTime(_plug, mContext, _now), PowerDelayedTime - 50);
						_loadbar.setVisibility(View.VISIBLE);
						
						PlugWorkerObj _worker = PlugWorkerObj.getClassObj();
						if(_worker != null) {
							PlugWorkerObj.getClassObj().doJob(new WorkInfomation(_plug, 1, plug_work_item.setup_power_state));
						}
					}
				});
			}
			_settings.setVisibility(View.GONE);
			_drag.setVisibility(View.GONE);
		} else {
			itemView.setEnabled(true);
			_next_schedule.setVisibility(View.GONE);
			_Power.setVisibility(View.GONE);
			_settings.setVisibility(View.VISIBLE);
			_drag.setVisibility(View.VISIBLE);
			_settings.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ConstantClass.setFocusePlugMAC(info.getMAC());
					ConstantClass.setPlugInformation(info);

					HomePage.pageMoving = true;
					MainLayout_UIControll.getClassObj().goOnePage(page_enum.settings);
				}
			});
		}

		// A negative connect state overrides both modes: settings, power and schedule are hidden,
		// and this icon listener replaces any set earlier. State -7 opens the password dialog; any
		// other negative state shows a busy alert and starts a test_one_connect job. In both cases
		// a plug that checkIsPnV3 matches only gets the firmware-not-supported alert.
		if(info.getConnectState() < 0) {
			_settings.setVisibility(View.INVISIBLE);
			_next_schedule.setVisibility(View.GONE);
			_icon.setImageResource(R.drawable.plug_icon_error);
			_name.setTextColor(Color.GRAY);
			_Power.setVisibility(View.GONE);
			_icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(info.getConnectState() == -7) {
						if(ConstantClass.checkIsPnV3(info, info.getRelayInfo())) {
				    		showAlertDialog(mContext.getResources().getString(R.string.fw_not_supported), info.getName());
				    	} else {
							showPasswordDialog(v, info);
				    	}
					} else {
						if(ConstantClass.checkIsPnV3(info, info.getRelayInfo())) {
				    		showAlertDialog(mContext.getResources().getString(R.string.fw_not_supported), info.getName());
				    	} else {
				    		showAlertDialog(mContext.getResources().getString(R.string.add_plug_plug_busy), 
								mContext.getResources().getString(R.string.home_cant_conn_plug));
							PlugWorkerObj.getClassObj().doJob(new WorkInfomation(info, 1, plug_work_item.test_one_connect));
				    	}
					}
				}
			});
		} else {
			if(info.getPresentStatus() < -1) {
				_icon.setImageResource(R.drawable.plug_icon_alarm);
			} else {
				_icon.setImageResource(R.drawable.plug_icon_general);
			}
			
			_name.setTextColor(Color.BLACK);
		}

		return itemView;
	}
	
	/**
	 * The map lock covers this remove-and-put, so two taps at once leave a single entry holding
	 * one of the two times.
	 */
	protected void addPowerAction(String mac, long _now) {
		synchronized(mPowerSwitchRecord) {
			if(mPowerSwitchRecord.get(mac) == null) {
				mPowerSwitchRecord.put(mac, _now);
			} else {
				mPowerSwitchRecord.remove(mac);
				mPowerSwitchRecord.put(mac, _now);
			}
		}
	}

	/**
	 * DialogView is a field that each call overwrites, and the listeners set in onShow read it
	 * when they run. The icon view passed in is re-enabled whenever the dialog is cancelled,
	 * including after a successful Done.
	 */
	protected void showPasswordDialog(final View view, final PlugInformation info) {
        OwnDialog _dialog = new OwnDialog (getContext(), R.style.MyDialog, dialog_type.password_input);
		LayoutInflater factory = LayoutInflater.from(getContext());
		if(SmartPlugInActivity.isTablet(mContext)) {
			DialogView = factory.inflate(R.layout.own_dialog_input_plug_pw_homepage_table, null);
		} else {
			DialogView = factory.inflate(R.layout.own_dialog_input_plug_pw_homepage, null);
		}
		_dialog.setCancelable(true);
		_dialog.setCanceledOnTouchOutside(true);
		_dialog.setContentView(DialogView);
		_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				view.setEnabled(true);
			}
		});
		_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			// Whether this dialog currently shows the password in plain text; each tap on the eye
			// button flips it and swaps the icon and the transformation method.
			private boolean _isDialogShowPW = false;
			
			public void onShow(final DialogInterface dialog) {
				
				Button _done = (Button) DialogView.findViewById(R.id.done);
				_done.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						v.setEnabled(false);
						String _pw = ((EditText)DialogView.findViewById(R.id.plug_settings_password)).getText().toString();
						if(_pw == null) {
							DialogView.findViewById(R.id.plug_settings_password_error).setVisibility(View.VISIBLE);
							((TextView)DialogView.findViewById(R.id.plug_settings_password_error)).setText(R.string.add_plug_no_password);
							v.setEnabled(true);
							return;
						} else if(_pw.length() < 1) {
							DialogView.findViewById(R.id.plug_settings_password_error).setVisibility(View.VISIBLE);
							((TextView)DialogView.findViewById(R.id.plug_settings_password_error)).setText(R.string.add_plug_no_password);
							v.setEnabled(true);
							return;
						} else {
							// Sets the new password on info itself, shows the waiting dialog,
							// queues setup_correct_password and then cancels, which runs the
							// cancel listener above.
							PlugInformation _plug = info;
							_plug.setNewPassword(_pw);
							showWaittingDialog();
							PlugWorkerObj.getClassObj().doJob(new WorkInfomation(_plug, 1, plug_work_item.setup_correct_password));
							dialog.cancel();
						}
					}	
				});
				Button _cancel = (Button)DialogView.findViewById(R.id.cancel);
				_cancel.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						v.setEnabled(false);
						dialog.cancel();
					}	
				});

				final ImageButton settings_show_pw_button = (ImageButton) DialogView.findViewById(R.id.settings_dialog_show_pw_button);
				settings_show_pw_button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						v.setEnabled(false);
						_isDialogShowPW = !_isDialogShowPW;
						if(_isDialogShowPW) {
							settings_show_pw_button.setImageResource(R.drawable.on);
							((EditText)DialogView.findViewById(R.id.plug_settings_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						} else {
							settings_show_pw_button.setImageResource(R.drawable.off);
							((EditText)DialogView.findViewById(R.id.plug_settings_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
						}
						v.setEnabled(true);
					}
				});
			}
		});
       
        _dialog.show();
    }
	
	/**
	 * Builds a new waiting dialog only when none is showing, so repeated calls never stack two;
	 * closeWaitingDialog closes it.
	 */
	public void showWaittingDialog() {
		if(mWaittingDialog == null || !mWaittingDialog.isShowing()) {
			this.mWaittingDialog = new OwnWaittingDialog(this.getContext());
			this.mWaittingDialog.show();
		}
	}
	
	/**
	 * Only mData changes, which getCount, getItem and getView read. Nothing here notifies the list
	 * view.
	 */
	public void setList(ArrayList<PlugInformation> list) {
		this.mData = list;
	}

	/**
	 * Appends to mData only; the caller must notify the list for the row to appear.
	 */
	public void addList(PlugInformation plug) {
		this.mData.add(plug);	
	}
	private void showAlertDialog(String txt, String tittle){
		OwnAlertDialog _dialog= new OwnAlertDialog(this.getContext(), txt);
		_dialog.setTittle(tittle);
		_dialog.show();
	}
	/**
	 * Closes the alarm dialog's own waiting view and the general waiting dialog, and for the
	 * schedule dialog only hides its spinner, leaving the dialog open to show a list or an error.
	 */
	public void closeWaitingDialog() {
		if(this.mAlarmDialog != null && this.mAlarmDialog.isShowing()) {
			this.mAlarmDialog.closeWatingDialog();
		}
		
		if(this.mWaittingDialog != null && this.mWaittingDialog.isShowing()) {
			this.mWaittingDialog.cancel();
		}
		if(mScheduleWaittingDialog != null && mScheduleWaittingDialog.isShowing()) {
			if(this.mScheduleDialogView != null) {
				View _view = mScheduleDialogView.findViewById(R.id.schedule_waiiting);
				if(_view != null) {
					_view.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Opens the schedule dialog with its list hidden and its spinner shown; showScheduleList or
	 * showScheduleListFailed fill it later. Size example: on a 1080 by 1920 screen it is 1030 wide
	 * and (int)(1920 * 0.314) = 602 high.
	 */
	public void showScheduleWaittingDialog(PlugInformation _plug) {
		isDialogOpen = false;
		mPresentPlugMAC = _plug.getMAC();
		mScheduleWaittingDialog = new OwnDialog (this.getContext(), R.style.MyDialog1, dialog_type.alert);
		LayoutInflater factory = LayoutInflater.from(this.getContext());
		if(SmartPlugInActivity.isTablet(mContext)) {
			mScheduleDialogView = factory.inflate(R.layout.own_dialog_schedule_list_table, null);
		} else {
			mScheduleDialogView = factory.inflate(R.layout.own_dialog_schedule_list, null);
		}
		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams (SmartPlugInActivity.getWidth() - 50, (int)(SmartPlugInActivity.getHeight() * 0.314));
		mScheduleWaittingDialog.setContentView(mScheduleDialogView, parm);
		Window window = mScheduleWaittingDialog.getWindow();
		window.setWindowAnimations(R.style.dialogWindowAnim);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = -50;
		wl.y = SmartPlugInActivity.getHeight();
		mScheduleWaittingDialog.onWindowAttributesChanged(wl);
		mScheduleWaittingDialog.setCanceledOnTouchOutside(true);
		mScheduleWaittingDialog.setCancelable(true);
		mScheduleWaittingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(final DialogInterface dialog) {
				mScheduleDialogView.findViewById(R.id.schedule_list).setVisibility(View.GONE);
				mScheduleDialogView.findViewById(R.id.schedule_waiiting).setVisibility(View.VISIBLE);
			}
		});
		mScheduleWaittingDialog.show();	
	}
	
	/**
	 * Every missing piece ends in showScheduleListFailed: no MAC, no plug, no schedule, no list,
	 * or fewer than seven day lists. The day index is DAY_OF_WEEK minus 1, so Sunday is 0, and the
	 * plug's own clock is used in place of the phone's when it reports a time above zero.
	 */
	public void showScheduleList() {
		if(mPresentPlugMAC == null) {
			showScheduleListFailed();
			return;
		}
		PlugInformation _plug = ConstantClass.getOnePlug(mPresentPlugMAC);
		if(_plug == null) {
			showScheduleListFailed();
			return;
		}
		ScheduleDataSet _schedule = _plug.getScheduleData();
		if(_schedule == null) {
			showScheduleListFailed();
			return;
		}
		ArrayList<ArrayList<Integer>>  _schedule_list = _schedule.getScheduleList();
		if(_schedule_list == null) {
			showScheduleListFailed();
			return;
		}
		if(_schedule_list.size() < 7) {
			showScheduleListFailed();
			return;
		}
		Calendar _cal = Calendar.getInstance();
		int _weekday = _cal.get(Calendar.DAY_OF_WEEK) - 1;

		if(_plug.getCurrentTime() > 0) {
			_cal.setTimeInMillis(_plug.getCurrentTime());
			_weekday = _cal.get(Calendar.DAY_OF_WEEK) - 1;
		}
		
		ArrayList<Integer> _day_list = _schedule_list.get(_weekday);
		boolean _ScheduleSwitch = _schedule.getOneDayOnOff(_weekday);
		
		// _long counts the entries in the current run and starts at 1 for entry 0; _start_time is
		// where that run began, so both are used as minutes from midnight below.
		long _long = 0, _start_time = 0;
		int _pre_value = _day_list.get(0);
		_long++;
		SimpleDateFormat _simple = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		
		ArrayList<ScheduleListData> _list = new ArrayList<ScheduleListData>();
		
		// Merge runs of equal per-minute values into on/off time ranges
		if(_ScheduleSwitch) {
			boolean _power = _pre_value != 0;
			ScheduleListData _schedule_data;
			// Trace with 1440 entries, 0 up to index 479 and 1 after: at index 480 end = 480,
			// 08:00 becomes 07:59, giving "00:00:00 ~ 07:59:59" off. The last index always closes
			// a run: end = 480 + 959 = 1439, that is 23:59, kept because the last two values
			// match, giving "08:00:00 ~ 23:59:59" on.
			for(int count = 1;count < _day_list.size();count++) {
				int _current_value = _day_list.get(count);
				if(_current_value == _pre_value && count != _day_list.size() - 1) {
					_long++;
				} else {
					long _end_time = _start_time + _long;
					String _msg = "";
					boolean isLastone = false;
					
					int _s_h = (int) (_start_time / 60);
					int _s_m = (int) (_start_time % 60);
					int _e_h = (int) (_end_time / 60);
					int _e_m = (int) (_end_time % 60);
					// An end exactly on the hour steps back to the previous hour's minute 59, and
					// other ends step back one minute, so each range stops just before the next
					// one starts.
					if(_e_m == 0) {
						_e_h--;
						_e_m = 59;
					} else if(_e_m == 59 && _e_h == 23) {
						// When only the final entry differs, the run before it ends at 23:58 and
						// an extra range "23:59:00 ~ 23:59:59" is added with the flipped power
						// state.
						if(_day_list.get(_day_list.size() - 1) != _day_list.get(_day_list.size() - 2)) {
							_e_m--;
							isLastone = true;
						}
					} else {
						_e_m--;
					}
					
					// Only the hour, minute and second fields matter, since the formatter prints
					// HH:mm:ss; the date stays today's.
					Calendar cal = Calendar.getInstance(); 
					cal.set(Calendar.HOUR_OF_DAY, _s_h);
					cal.set(Calendar.MINUTE, _s_m);
					cal.set(Calendar.SECOND, 0);
					
					Date _start_date = new Date(cal.getTimeInMillis());
					_msg += _simple.format(_start_date);
					_msg += " ~ ";
					
					cal.set(Calendar.HOUR_OF_DAY, _e_h);
					cal.set(Calendar.MINUTE, _e_m);
					cal.set(Calendar.SECOND, 59);
					
					Date _end_date = new Date(cal.getTimeInMillis());
					_msg += _simple.format(_end_date);
					
					_start_time = _end_time;
					_pre_value = _current_value;
					_long = 1;
					
					_schedule_data = new ScheduleListData(_msg, _power);
					_list.add(_schedule_data);
					
					// The on or off flag flips once per run; the first run's flag comes from
					// whether entry 0 is nonzero.
					_power = !_power;

					if(isLastone) {
						_schedule_data = new ScheduleListData("23:59:00 ~ 23:59:59", _power);
						_list.add(_schedule_data);
					}
				}
			}
		}
		
		// With the schedule switched off for that day, the empty list is passed and showDialog
		// shows the disabled message.
		showDialog(_list, _weekday, _ScheduleSwitch);
	}
	
	/**
	 * Fills the dialog only when a schedule view exists. The default branch covers weekday 6 and
	 * any other value, titling them Saturday.
	 */
	private void showDialog(ArrayList<ScheduleListData> _list, int weekday, boolean status) {
		if(this.mScheduleDialogView != null) {
			ListView _schedule_list = (ListView) mScheduleDialogView.findViewById(R.id.schedule_list);
			TextView _tittleview = (TextView)mScheduleDialogView.findViewById(R.id.schedule_tittle);
			TextView _sch_info = (TextView) mScheduleDialogView.findViewById(R.id.schedule_error_msg);
			
			if(status) {
				_sch_info.setVisibility(View.GONE);
				_schedule_list.setVisibility(View.VISIBLE);
				_schedule_list.setAdapter(new ScheduleListAdapter(getContext(), 0, _list, ScheduleListAdapter.style.style1));
			} else {
				_schedule_list.setVisibility(View.GONE);
				_sch_info.setVisibility(View.VISIBLE);
				_sch_info.setText(R.string.schedule_disable);
			}
			
			switch(weekday) {
				case 0: _tittleview.setText(R.string.sunday_schedule); break;
				case 1: _tittleview.setText(R.string.monday_schedule); break;
				case 2: _tittleview.setText(R.string.tuesday_schedule); break;
				case 3: _tittleview.setText(R.string.wednesday_schedule); break;
				case 4: _tittleview.setText(R.string.thursday_schedule); break;
				case 5: _tittleview.setText(R.string.friday_schedule); break;
				default: _tittleview.setText(R.string.saturday_schedule); break;
			}
		}
	}
	
	/**
	 * Shows the error text only while the list is not visible; the spinner is left as it is, and
	 * closeWaitingDialog hides it.
	 */
	public void showScheduleListFailed() {
		if(mScheduleDialogView != null) {
			View _view = mScheduleDialogView.findViewById(R.id.schedule_list);
			if(_view != null) {
				if(_view.getVisibility() != View.VISIBLE) {
					if(mScheduleDialogView.findViewById(R.id.schedule_error_msg) != null) {
						mScheduleDialogView.findViewById(R.id.schedule_error_msg).setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	/**
	 * Restarts meter polling at once when the meter dialog is still showing.
	 */
	public void restoreHandler() {
		if(mMeterDialog != null && mMeterDialog.isShowing() && mMeterHandler != null) {
			mMeterHandler.post(mMeterRun);
		}
	}
	/**
	 * Opens only when no meter dialog is flagged as showing. Cancelling clears the view and stops
	 * polling; if the view is already null when onShow runs, the dialog cancels itself.
	 */
	public void showInformationOfPlugDialog(final PlugInformation plug) {
		if(!isMeterDialogShowing) {
			isMeterDialogShowing = true;
			isDialogOpen = false;
			mPresentPlugMAC = plug.getMAC();
			final String _name = plug.getName();
			mMeterDialog = new OwnDialog (this.getContext(), R.style.MyDialog2, dialog_type.meter);
			LayoutInflater factory = LayoutInflater.from(this.getContext());
			if(SmartPlugInActivity.isTablet(mContext)) {
				mMeterDialogView = factory.inflate(R.layout.own_dialog_info_table, null);
			} else {
				mMeterDialogView = factory.inflate(R.layout.own_dialog_info, null);
			}
			LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams (SmartPlugInActivity.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
			mMeterDialog.setContentView(mMeterDialogView, parm);
			Window window = mMeterDialog.getWindow();
			window.setWindowAnimations(R.style.dialogWindowAnim_up);
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.x = 0;
			wl.y = SmartPlugInActivity.getHeight();
			mMeterDialog.onWindowAttributesChanged(wl);
			mMeterDialog.setCanceledOnTouchOutside(true);
			mMeterDialog.setCancelable(true);
			mMeterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface dialog) {
					isMeterDialogShowing = false;
					mMeterDialogView = null;
					mMeterHandler.removeCallbacks(mMeterRun);
				}
			});
			mMeterDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(final DialogInterface dialog) {
					if(mMeterDialogView == null) {
						mMeterDialog.cancel();
					} else {
						((TextView)mMeterDialogView.findViewById(R.id.plug_name)).setText(_name);
						mMeterLayout = ((MeterLayout)mMeterDialogView.findViewById(R.id.at_time_meter_layout));
						mMeterTxtInfoViewA = (TextView) mMeterDialogView.findViewById(R.id.meter_info_txt_a);
						mMeterTxtInfoViewW = (TextView) mMeterDialogView.findViewById(R.id.meter_info_txt_w);
						mMeterLevelImage = ((ImageView) mMeterDialogView.findViewById(R.id.power_level));
						// The first reading is requested as soon as the dialog shows; later ones
						// are rescheduled by showMeterInfo or postNextMeterWork.
						mMeterHandler.post(mMeterRun);
						mMeterDialogView.findViewById(R.id.info_button).setOnClickListener(new OnClickListener() {
							public void onClick(View view) {
								// The info, schedule and form buttons do nothing for version 100;
								// otherwise they stop polling, set the focused plug, change page,
								// cancel the dialog and set isDialogOpen.
								if(plug.getVersion() != 100) {
									mMeterHandler.removeCallbacks(mMeterRun);
									MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
									if(_controll != null) {
										ConstantClass.setFocusePlugMAC(plug.getMAC());
										ConstantClass.setPlugInformation(plug);
										
										_controll.goOnePage(page_enum.meter_info);
										mMeterDialog.cancel();
										isDialogOpen = true;
									}
								}
							}
						});
						
						mMeterDialogView.findViewById(R.id.schedule_button).setOnClickListener(new OnClickListener() {
							public void onClick(View view) {
								if(plug.getVersion() != 100) {
									mMeterHandler.removeCallbacks(mMeterRun);
									MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
									if(_controll != null) {
										ConstantClass.setFocusePlugMAC(plug.getMAC());
										ConstantClass.setPlugInformation(plug);

										Calendar _cal = Calendar.getInstance();
										// The same weekday rule as showScheduleList: the phone's
										// day unless the plug reports a time above zero.
										int _weekday = _cal.get(Calendar.DAY_OF_WEEK) - 1;
										
										if(plug.getCurrentTime() > 0) {
											_cal.setTimeInMillis(plug.getCurrentTime());
											_weekday = _cal.get(Calendar.DAY_OF_WEEK) - 1;
										}
										
										_controll.goOnePage(page_enum.schedule_list, _weekday);
										mMeterDialog.cancel();
										isDialogOpen = true;
									}
								}
							}
						});
						
						mMeterDialogView.findViewById(R.id.form_button).setOnClickListener(new OnClickListener() {
							public void onClick(View view) {
								if(plug.getVersion() != 100) {
									mMeterHandler.removeCallbacks(mMeterRun);
									MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
									if(_controll != null) {
										mMeterDialog.cancel();
										isDialogOpen = true;
										ConstantClass.setFocusePlugMAC(plug.getMAC());
										ConstantClass.setPlugInformation(plug);
										_controll.goOnePage(page_enum.meter_form);
									}
								}
							}
						});
						
						// Touching outside the gauge area closes the dialog
						mMeterDialogView.findViewById(R.id.at_time_meter_layout).setOnTouchListener(new OnTouchListener() {
							public boolean onTouch(View view, MotionEvent motionEvent) {
								if(mMeterDialogView != null) {
									View _bg = mMeterDialogView.findViewById(R.id.meter_bg);
									if(_bg != null) {
										// Example with the background's bottom at 600 and right at
										// 1000: a touch with y below 400, x below 100 or x above
										// 900 cancels. Returning false lets the view still handle
										// the touch.
										int _h = _bg.getBottom(), _w = _bg.getRight();
										if(motionEvent.getY() < ((_h / 3) * 2)) {
											mMeterDialog.cancel();
										} else if(motionEvent.getX() < ((_w / 10) * 1)) {
											mMeterDialog.cancel();
										} else if(motionEvent.getX() > ((_w / 10) * 9)) {
											mMeterDialog.cancel();
										}
									}
								}
								
								return false;
							}
						});
					}
				}
			});
			mMeterDialog.show();
		}
	}
	
	/**
	 * Removes any pending request before posting the next one, so at most one mMeterRun waits at a
	 * time.
	 */
	public void postNextMeterWork() {
		if(mMeterDialogView != null) {
			mMeterHandler.removeCallbacks(mMeterRun);
			if(this.mMeterDialog != null && this.mMeterDialog.isShowing()) {
				mMeterHandler.postDelayed(mMeterRun, MeterDelayed);
			}
		}
	}
	
	/**
	 * Schedules the next request first, then animates the reading only when the returned plug's
	 * MAC matches mPresentPlugMAC, ignoring case.
	 */
	public void showMeterInfo() {
		if(mMeterDialogView != null) {
			mMeterHandler.removeCallbacks(mMeterRun);
			if(this.mMeterDialog != null && this.mMeterDialog.isShowing()) {
				mMeterHandler.postDelayed(mMeterRun, MeterDelayed);
				if(mPresentPlugMAC != null) {
					PlugInformation _plug = ConstantClass.getOnePlug(mPresentPlugMAC);
					if(_plug != null) {
						if(mPresentPlugMAC.equalsIgnoreCase(_plug.getMAC())) {
							MeterDataSet _data = _plug.getMeterObj();
							if(_data != null) {
								mMeterAmpere = _data.getNowAmpere();
								mMeterPower = _data.getNowPower();
								if(mMeterLevelImage != null) {
									final AlphaAnimation _alpha = new AlphaAnimation(1.0f, 0.0f);
									_alpha.setDuration(300);
									_alpha.setAnimationListener(new AnimationListener() {
										public void onAnimationStart(Animation animation) {}
										public void onAnimationRepeat(Animation animation) {}
										public void onAnimationEnd(Animation animation) {
											// The level picture fades out over 300 ms, then takes
											// its colour from the current: for example 5.9 A gives
											// green, 7.5 A yellow and 12 A or more orange.
											if(mMeterAmpere < 6) {
												mMeterLevelImage.setImageResource(R.drawable.plug_green);
											} else if(mMeterAmpere < 12) {
												mMeterLevelImage.setImageResource(R.drawable.plug_yellow);
											} else {
												mMeterLevelImage.setImageResource(R.drawable.plug_orange);
											}
										}
									});
									mMeterLevelImage.startAnimation(_alpha);
								}
								
								AnimationSet _anim1 = new AnimationSet(true);
								// Each number slides down two thirds of its view's height while
								// fading to 0.3; when the slide ends the new text is set and the
								// animation cleared, so the text returns to place showing the new
								// value.
								TranslateAnimation _tran = new TranslateAnimation(0.0f, 0.0f, 0.0f, ((mMeterTxtInfoViewA.getHeight() * 2) / 3));
								AlphaAnimation _alpha = new AlphaAnimation(1.0f, 0.3f);
								_alpha.setDuration(300);
								_tran.setDuration(300);
								_anim1.addAnimation(_alpha);
								_anim1.addAnimation(_tran);
								_anim1.setAnimationListener(new AnimationListener() {
									public void onAnimationStart(Animation animation) {}
									public void onAnimationRepeat(Animation animation) {}
									public void onAnimationEnd(Animation animation) {
										float _value = mMeterAmpere;
										// Rounds to one decimal: 3.456 gives Math.round(34.56) =
										// 35, then 3.5.
										String _Svalue = String.valueOf(Math.round(_value * 10) / 10f);
										mMeterTxtInfoViewA.clearAnimation();
										mMeterTxtInfoViewA.setText(_Svalue);
										mMeterLayout.setValue(_value);
									}
								});
								mMeterTxtInfoViewA.startAnimation(_anim1);
								
								AnimationSet _anim2 = new AnimationSet(true);
								TranslateAnimation _tran1 = new TranslateAnimation(0.0f, 0.0f, 0.0f, ((mMeterTxtInfoViewW.getHeight() * 2) / 3));
								_alpha.setDuration(300);
								_tran1.setDuration(300);
								_anim2.addAnimation(_alpha);
								_anim2.addAnimation(_tran1);
								_anim2.setAnimationListener(new AnimationListener() {
									public void onAnimationStart(Animation animation) {}
									public void onAnimationRepeat(Animation animation) {}
									public void onAnimationEnd(Animation animation) {
										float _value = mMeterPower;
										String _Svalue = String.valueOf(Math.round(_value * 10) / 10f);
										// From 100 up the watts are cut to a whole number, so
										// 123.7 shows "123". 99.96 stays below 100 and rounds to
										// "100.0".
										if(_value >= 100) {
											_Svalue = String.valueOf((int) _value);
										}
										mMeterTxtInfoViewW.clearAnimation();
										mMeterTxtInfoViewW.setText(_Svalue);
									}
								});
								mMeterTxtInfoViewW.startAnimation(_anim2);
							}
						}
					}
				}
			}
		}
	}
	
	public static boolean isDialogOpen() {
		return isDialogOpen;
	}
	
	/**
	 * Only acts while the alarm dialog is showing: moves it to its usage page and then cancels it.
	 */
	public void updateUsage() {
		if(this.mAlarmDialog != null && this.mAlarmDialog.isShowing()) {
			this.mAlarmDialog.goUsagePage();
			this.mAlarmDialog.cancel();
		}
	}
	
	public void closeAlarmDialog() {
		if(this.mAlarmDialog != null && this.mAlarmDialog.isShowing()) {
			this.mAlarmDialog.cancel();
		}
	}

	/**
	 * Picks reachable plugs with version below 100 whose time zone string or DST flag differs from
	 * the phone's, adding only those with version above 0, each pre-ticked. An empty result, a
	 * missing list or a missing worker goes straight to the firmware check.
	 */
	public void checkTime() {
		ArrayList<PlugInformation> _list = ConstantClass.getAllPlugsList();
		if(_list == null) {
			checkFirmwareVersion();
			return;
		}
		if(_list.size() < 1) {
			checkFirmwareVersion();
			return;
		}
		PlugWorkerObj work = PlugWorkerObj.getClassObj();
		if(work == null) {
			checkFirmwareVersion();
			return;
		}
		PlugInformation _plug;
		mCheckTimeList.clear();
		for(int index = 0;index < _list.size();index++) {
			_plug = _list.get(index);
			if(_plug.getVersion() < 100 && _plug.getConnectState() >= 0) {
				String _Ptimezone = work.getGMTString(_plug.getTimeZoneID(), _plug.getVersion());
				String _Ltimezone = work.getGMTString(work.getTimeZoneNumber(_plug.getVersion()), _plug.getVersion());
				boolean _LDS = work.isDSTime(TimeZone.getDefault()), _PDS = _plug.getDSTEnable();
				
				if(!_Ptimezone.equalsIgnoreCase(_Ltimezone) || _LDS != _PDS) {
					if(_plug.getVersion() > 0) {
						_plug.mSyncTime = 1;
						mCheckTimeList.add(_plug);
					}
				}
			}
		}
		if(mCheckTimeList.size() > 0) {
			// Power checking is stopped before the dialog opens; the cancel listener restarts it.
			// The dialog cannot be closed by back or by touching outside, only through No or a
			// finished sync.
			work.doJob(new WorkInfomation(null, 1, plug_work_item.stop_power_checked_thread));
			mCheckTimeDialog = new OwnDialog (this.getContext(), R.style.MyDialog, dialog_type.alert);
			final View DialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.own_dialog_check_time, null);
			mCheckTimeDialog.setContentView(DialogView);
			mCheckTimeDialog.setCancelable(false);
			mCheckTimeDialog.setCanceledOnTouchOutside(false);

			mCheckTimeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface dialog) {
					checkFirmwareVersion();
					// polling was paused while the dialog was open
					PlugWorkerObj _work = PlugWorkerObj.getClassObj();
					if(_work != null) {
						_work.doJob(new WorkInfomation(null, 1, plug_work_item.start_power_checked_thread));
					}
				}
			});
			
			mCheckTimeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				
				public void onShow(final DialogInterface dialog) {
					ListView _plug_list = (ListView)DialogView.findViewById(R.id.plug_list);
					mCheckTimeListAdapter = new CheckTimeListAdapter(getContext(), mCheckTimeList);
					_plug_list.setAdapter(mCheckTimeListAdapter);

			    	_plug_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    		public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
			    			// A row tap switches between 0 and 1, so a plug already marked 2
			    			// becomes 0. Yes is enabled only while the list adapter's
			    			// getClickedCount is at least 1.
			    			int status = mCheckTimeList.get(position).mSyncTime;
			    			mCheckTimeList.get(position).mSyncTime = (status == 0 ? 1 : 0);
			    			mCheckTimeListAdapter.notifyDataSetChanged();
			    			if(mCheckTimeListAdapter.getClickedCount() < 1) {
			    				DialogView.findViewById(R.id.yes).setEnabled(false);
			    			} else {
			    				DialogView.findViewById(R.id.yes).setEnabled(true);
			    			}
			    		}
			    	});

					DialogView.findViewById(R.id.no).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// the cancel listener resumes polling
							mCheckTimeDialog.cancel();
						}
					});
					
					DialogView.findViewById(R.id.yes).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Both counters are reset for this round; mCheckTimeSize counts the
							// ticked plugs, and each of them gets the phone's zone, DST, minute
							// offset and city on its copy() result.
							mCheckTimeCount = 0;
							mCheckTimeSize = 0;
							PlugInformation _plug;
							PlugWorkerObj _work = PlugWorkerObj.getClassObj();
							if(_work != null) {
								showWaittingDialog();
								for(int count = 0;count < mCheckTimeList.size();count++) {
									_plug = mCheckTimeList.get(count).copy();
									if(_plug.mSyncTime == 1) {
										mCheckTimeSize++;
										int[] _numberlist;
										String[] _namelist;
										
										int _version = _plug.getVersion();
										
										// Versions 0, 1 and 50 use the first pair of arrays and
										// all others the second: 30 gives the second, 50 the
										// first, 51 the second. The phone's zone number is used as
										// an index into the chosen arrays.
										if(_version < 51 && (_version < 2 || _version >= 50)) {
											_numberlist = mContext.getResources().getIntArray(R.array.timezonelistnumber);
											_namelist = mContext.getResources().getStringArray(R.array.timezonelistname);
										} else {
											_numberlist = mContext.getResources().getIntArray(R.array.timezonelistnumber2);
											_namelist = mContext.getResources().getStringArray(R.array.timezonelistname2);
										}
										
										int _timezoneID = _work.getTimeZoneNumber(_version);
										
										_plug.setDSTEnable(_work.isDSTime(TimeZone.getDefault()));
										_plug.setTimeZoneID(_timezoneID);
										_plug.setTimeZoneMinute(_numberlist[_timezoneID]);
										_plug.setTimeZoneCity(_namelist[_timezoneID]);
										
										_work.doJob(new WorkInfomation(_plug, 1, plug_work_item.setup_systemtime));
									}
								}
								
								mHandler.removeCallbacks(checkTimeRunnable);
								// The timeout allows 20 seconds per plug sent, so three plugs give
								// 60,000 ms; if replies are missing when it fires,
								// checkTimeRunnable still runs updateCheckTimeLayout.
								mHandler.postDelayed(checkTimeRunnable, mCheckTimeSize * 20000);
							}
						}
					});
				}
				
			});
			
			mCheckTimeDialog.show();
		} else {
			checkFirmwareVersion();
		}
	}
	
	/**
	 * Runs only when ConstantClass asks for a check and at least one plug exists. A plug counts as
	 * old when the char code of the first character of its firmware version is below 50.
	 */
	private void checkFirmwareVersion() {
		if(ConstantClass.needTocheckFW()) {
			boolean check = false;
			ArrayList<PlugInformation> _list = ConstantClass.getAllPlugsList();
			if(_list != null) {
				if(_list.size() >= 1) {
					PlugInformation info;
					for(int index = 0;index < _list.size();index++) {
						info = _list.get(index);
						if(info.getFWVersion() != null) {
							if(info.getFWVersion().length() >= 1) {
								int _version = (int) info.getFWVersion().charAt(0);
								ConstantClass.printForDebug("_version : " + _version + ", " + info.getFWVersion());
								if(_version < 50) {
									check = true;
								}
							}
						}
					}
				} else {
					return;
				}
			} else {
				return;
			}
			
			if(check) {
				mCheckFWDialog = new OwnDialog (this.getContext(), R.style.MyDialog, dialog_type.alert);
				final View DialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.own_dialog_check_fw, null);
				mCheckFWDialog.setContentView(DialogView);
				mCheckFWDialog.setCancelable(false);
				mCheckFWDialog.setCanceledOnTouchOutside(false);
				// Cancelling, which the OK button does, opens a web page through ACTION_VIEW; the
				// checkbox turns future checks off while it is ticked.
				mCheckFWDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						String url = "http://firmware.example/FWUpgradeTool.html";
				        Intent intent = new Intent(Intent.ACTION_VIEW);
				        intent.setData(Uri.parse(url));
				        getContext().startActivity(intent);
					}
				});
				mCheckFWDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					public void onShow(final DialogInterface dialog) {
						((CheckBox) DialogView.findViewById(R.id.checkfw_again)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								ConstantClass.checkFirmware(!isChecked);
							}
						});
						
						DialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								mCheckFWDialog.cancel();
							}
						});
					}
				});
				mCheckFWDialog.show();
			}
		}
	}
	
	/**
	 * Called once per sync reply. The count goes up even when the worker or plug is missing, so
	 * the round can still finish. A matching entry gets the plug's reported zone, DST and time,
	 * and is marked 2 only when both zone and DST equal the phone's.
	 */
	public void updateTime(String mac) {
		mCheckTimeCount++;
		PlugInformation _plug;
		PlugWorkerObj _work = PlugWorkerObj.getClassObj();
		PlugInformation __plug = ConstantClass.getOnePlug(mac); 
		if(_work != null && __plug != null) {
			for(int index = 0;index < mCheckTimeList.size();index++) {
				_plug = mCheckTimeList.get(index);
				if(__plug.getMAC().equalsIgnoreCase(_plug.getMAC())) {
					int timezone = __plug.getTimeZoneID();
					boolean _dst = __plug.getDSTEnable();
					if(_work.getTimeZoneNumber(_plug.getVersion()) == timezone) {
						if(_dst == _work.isDSTime(TimeZone.getDefault())) {
							_plug.mSyncTime = 2;
						}
					}
					_plug.setTimeZoneID(__plug.getTimeZoneID());
					_plug.setDSTEnable(__plug.getDSTEnable());
					_plug.setCurrentTime(__plug.getCurrentTime());
				}
			}
		}
		
		if(mCheckTimeListAdapter != null) {
			mCheckTimeListAdapter.notifyDataSetChanged();
		}

		// When every plug sent a job has replied, the round is closed at once instead of waiting
		// for the timeout.
		if(mCheckTimeCount >= mCheckTimeSize) {
			updateCheckTimeLayout();
		}
	}
	
	/**
	 * Timeout fallback posted by the Yes button; it runs the same check as the last reply would.
	 */
	private Runnable checkTimeRunnable = new Runnable() {
		
		public void run() {
			updateCheckTimeLayout();
		}
	};
	
	/**
	 * Any entry still at 1 shows the sync-failure alert and leaves the check-time dialog open for
	 * another try or No. Otherwise the dialog is cancelled, and its cancel listener runs the
	 * firmware check and restarts power checking. Both paths close the waiting dialog and drop the
	 * pending timeout.
	 */
	private void updateCheckTimeLayout() {
		boolean finish = true;
		for(int index = 0;index < mCheckTimeList.size();index++) {
			if(mCheckTimeList.get(index).mSyncTime == 1) {
				new OwnAlertDialog(this.getContext(), this.getContext().getString(R.string.sync_fail_set)).show();
				finish = false;
				break;
			}
		}
		
		if(mCheckTimeDialog != null && finish) {
			if(mCheckTimeDialog.isShowing()) {
				mCheckTimeDialog.cancel();
			}
		}
		
		closeWaitingDialog();
		
		mHandler.removeCallbacks(checkTimeRunnable);
	}
}
