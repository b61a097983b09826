/*
 * A settings panel for one plug's energy-use limits, shown as a LinearLayout, with a limit, a
 * turn-off switch and a notify switch for each of day, week and month. initData reads the limits,
 * meter rate and flags from ConstantClass.getPlugInformation(). It derives a money figure for each
 * limit by multiplying by the rate. The three limit text views show either the kWh set or the
 * money set, depending on FormType. Tapping a limit opens an input dialog that trims what is
 * typed, and checkNewValue stores the result in the unit shown and recomputes the other unit.
 * sendUsageConfig checks the values, writes them into the plug information and queues a
 * setup_usage job on PlugWorkerObj behind a waiting dialog.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.MeterDataSet;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.PowerUsageDataSet;
import com.garmetra.smartplugin.data.SMTPServerDataSet;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnDialog;
import com.garmetra.smartplugin.widget.OwnPowerPriceDialog;
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

import java.math.BigDecimal;

public class PlugSettingsUsageControlPage extends LinearLayout {
	private OwnDialog mInputDialog;
	private View mDialogView;

	/**
	 * Period codes passed to showInputDialog and switched on in checkNewValue; any code other than
	 * DAY or WEEK falls into the monthly branch there.
	 */
	public static final int DAY = 0x00;
	public static final int WEEK = 0x01;
	public static final int MONTH = 0x02;

	/**
	 * The two values FormType takes; the unit button cycles between them with (FormType + 1) % 2.
	 */
	public static final int KWH = 0x00;
	public static final int MONEY = 0x01;

	private TextView mDailyEditText;
	private TextView mWeekEditText;
	private TextView mMonthEditText;

	/**
	 * Limits in kWh; these, not the money figures, are what sendUsageConfig writes to the plug.
	 */
	private BigDecimal mUsageDailyLimit = BigDecimal.ZERO;
	private BigDecimal mUsageWeeklyLimit = BigDecimal.ZERO;
	private BigDecimal mUsageMonthlyLimit = BigDecimal.ZERO;

	/**
	 * Money figures, each set to its kWh limit times mPowerPrice through multiplyPrice, or set
	 * directly when the user types a money value; they are only displayed.
	 */
	private BigDecimal mUsageDailyLimitMoney = BigDecimal.ZERO;
	private BigDecimal mUsageWeeklyLimitMoney = BigDecimal.ZERO;
	private BigDecimal mUsageMonthlyLimitMoney = BigDecimal.ZERO;

	/**
	 * Meter rate; at zero or below, switching to money opens the price dialog instead of showing
	 * money figures.
	 */
	private float mPowerPrice;
	private float maxPriceValue = 10000.0F;

	/**
	 * Starts at 0, which is KWH, so the page first shows kWh; it picks which limit set the text
	 * views show and which unit the input dialog edits.
	 */
	private int FormType;
	private OwnPowerPriceDialog mPriceDialog;

	/**
	 * Turn-off flags, flipped by their switch buttons and reaching the plug only when
	 * sendUsageConfig succeeds.
	 */
	private boolean mUsageDailyTurnOff;
	private boolean mUsageWeeklyTurnOff;
    private boolean mUsageMonthlyTurnOff;

    /**
     * Notify flags; if any is on, sendUsageConfig also switches the SMTP notify setting on.
     */
    private boolean mUsageDailyNotify;
	private boolean mUsageWeeklyNotify;
    private boolean mUsageMonthlyNotify;

    /**
     * Only stored and returned for callers; no method here reads it.
     */
    private int viewStatus;

    private OwnWaittingDialog mWaittingDialog;
	public PlugSettingsUsageControlPage(Context context) {
		super(context);
		init();
	}

	public PlugSettingsUsageControlPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The tablet and phone layouts must both hold every view id looked up below, or findViewById
	 * returns null and the casts and calls fail.
	 */
	private void init() {
		if(SmartPlugInActivity.isTablet(getContext())){
			LayoutInflater.from(getContext()).inflate(
					R.layout.settings_usage_control_table, this, true);
		}
		else {
			LayoutInflater.from(getContext()).inflate(R.layout.settings_usage_control, this, true);
		}
		// Data has to load before the switch images and texts are set below, otherwise they show
		// the field defaults of false and 0.
		initData();
		checkSwitch(this.mUsageDailyTurnOff, this.findViewById(R.id.daily_usage_turnoff));
		checkSwitch(this.mUsageWeeklyTurnOff,this.findViewById(R.id.week_usage_turnoff));
		checkSwitch(this.mUsageMonthlyTurnOff,this.findViewById(R.id.month_usage_turnoff));
		// Each switch click flips its flag and redraws the image; nothing is sent until
		// sendUsageConfig runs.
		this.findViewById(R.id.daily_usage_turnoff).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mUsageDailyTurnOff = !mUsageDailyTurnOff;
				checkSwitch(mUsageDailyTurnOff, view);
			}
		});
		this.findViewById(R.id.week_usage_turnoff).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mUsageWeeklyTurnOff = !mUsageWeeklyTurnOff;
				checkSwitch(mUsageWeeklyTurnOff, view);
			}
		});
		this.findViewById(R.id.month_usage_turnoff).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mUsageMonthlyTurnOff = !mUsageMonthlyTurnOff;
				checkSwitch(mUsageMonthlyTurnOff, view);
			}
		});
		checkSwitch(this.mUsageDailyNotify, this.findViewById(R.id.daily_usage_notify));
		checkSwitch(this.mUsageWeeklyNotify,this.findViewById(R.id.week_usage_notify));
		checkSwitch(this.mUsageMonthlyNotify,this.findViewById(R.id.month_usage_notify));
		checkSwitch(this.mUsageDailyTurnOff, this.findViewById(R.id.daily_usage_turnoff));
		checkSwitch(this.mUsageWeeklyTurnOff,this.findViewById(R.id.week_usage_turnoff));
		checkSwitch(this.mUsageMonthlyTurnOff,this.findViewById(R.id.month_usage_turnoff));
		this.findViewById(R.id.daily_usage_notify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mUsageDailyNotify = !mUsageDailyNotify;
				checkSwitch(mUsageDailyNotify, view);
			}
		});
		this.findViewById(R.id.week_usage_notify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mUsageWeeklyNotify = !mUsageWeeklyNotify;
				checkSwitch(mUsageWeeklyNotify, view);
			}
		});
		this.findViewById(R.id.month_usage_notify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mUsageMonthlyNotify = !mUsageMonthlyNotify;
				checkSwitch(mUsageMonthlyNotify, view);
			}
		});
		// Unit button: with a positive price it swaps the texts to the other unit at once; with no
		// price the price dialog decides.
		findViewById(R.id.swith_power_money).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FormType = (FormType + 1) % 2;
				if (FormType == MONEY) {
					((ImageButton) view).setImageResource(R.drawable.trans2);
					// FormType is already MONEY here but the texts still show kWh; only the icon
					// changes until updatePrice runs, and cancelling takes FormType back from the
					// dialog's getShowType.
					if (mPowerPrice <= 0) {
						mPriceDialog = new OwnPowerPriceDialog(getContext(), 0, (ImageButton) view);
						mPriceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (view != null) {
									FormType = mPriceDialog.getShowType();
									if (FormType == KWH) {
										((ImageButton) view).setImageResource(R.drawable.trans1);
									} else {
										((ImageButton) view).setImageResource(R.drawable.trans2);
									}
								}
							}
						});
						mPriceDialog.show();
					} else {
						showMoneyLayout();
					}
				} else {
					((ImageButton) view).setImageResource(R.drawable.trans1);
					showPowerLayout();
				}
			}
		});
        mDailyEditText = (TextView) this.findViewById(R.id.daily_usage);
        mWeekEditText = (TextView) this.findViewById(R.id.weeks_usage);
        mMonthEditText = (TextView) this.findViewById(R.id.month_usage);

        // kWh values go in first because FormType starts as KWH.
        mDailyEditText.setText(mUsageDailyLimit.toString());
        mWeekEditText.setText(mUsageWeeklyLimit.toString());
        mMonthEditText.setText(mUsageMonthlyLimit.toString());

        // The limit views act as buttons; each opens the input dialog with its own title and
        // period code.
        mDailyEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showInputDialog(mDailyEditText, getResources().getString(R.string.daily_usage), DAY);
			}
		});
		mWeekEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showInputDialog(mWeekEditText, getResources().getString(R.string.week_usage), WEEK);
			}
		});
		mMonthEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showInputDialog(mMonthEditText, getResources().getString(R.string.month_usage), MONTH);
			}
		});
	}

	/**
	 * The same three text views serve both units; only the surrounding money and power views swap,
	 * and INVISIBLE keeps their space so the row does not shift.
	 */
	private void showMoneyLayout() {
		this.findViewById(R.id.daily_usage_money_view).setVisibility(VISIBLE);
		this.findViewById(R.id.weeks_usage_money_view).setVisibility(VISIBLE);
		this.findViewById(R.id.month_usage_money_view).setVisibility(VISIBLE);
		this.findViewById(R.id.daily_usage_power_view).setVisibility(INVISIBLE);
		this.findViewById(R.id.weeks_usage_power_view).setVisibility(INVISIBLE);
		this.findViewById(R.id.month_usage_power_view).setVisibility(INVISIBLE);
        TextView _daily = (TextView) this.findViewById(R.id.daily_usage);
        TextView _weeks = (TextView) this.findViewById(R.id.weeks_usage);
        TextView _month = (TextView) this.findViewById(R.id.month_usage);
		_daily.setText(mUsageDailyLimitMoney.toString());
        _weeks.setText(mUsageWeeklyLimitMoney.toString());
        _month.setText(mUsageMonthlyLimitMoney.toString());
	}

	private void showPowerLayout() {
		this.findViewById(R.id.daily_usage_money_view).setVisibility(INVISIBLE);
		this.findViewById(R.id.weeks_usage_money_view).setVisibility(INVISIBLE);
		this.findViewById(R.id.month_usage_money_view).setVisibility(INVISIBLE);
		this.findViewById(R.id.daily_usage_power_view).setVisibility(VISIBLE);
		this.findViewById(R.id.weeks_usage_power_view).setVisibility(VISIBLE);
		this.findViewById(R.id.month_usage_power_view).setVisibility(VISIBLE);
        TextView _daily = (TextView) this.findViewById(R.id.daily_usage);
        TextView _weeks = (TextView) this.findViewById(R.id.weeks_usage);
        TextView _month = (TextView) this.findViewById(R.id.month_usage);
		_daily.setText(mUsageDailyLimit.toString());
        _weeks.setText(mUsageWeeklyLimit.toString());
        _month.setText(mUsageMonthlyLimit.toString());
	}

	/**
	 * With no plug information every field keeps its value; a missing meter or usage set is
	 * replaced by a new default object so its getters can still be read.
	 */
	private void initData() {
		PlugInformation _plug = ConstantClass.getPlugInformation();
        if (_plug != null) {
        	MeterDataSet _meter = _plug.getMeterObj();
        	if (_meter == null) {
        		_meter = new MeterDataSet();
        	}
			mPowerPrice = _meter.getRate();
			PowerUsageDataSet _usage = _plug.getPowerUsageDataSet();
			if (_usage == null) {
				_usage = new PowerUsageDataSet();
			}
			// The money figures below are computed from these thirdDecimalPlace results, not from
			// the raw stored limits.
			mUsageDailyLimit = PowerUsageDataSet.thirdDecimalPlace(_usage.getUsageDailyLimit());
			mUsageWeeklyLimit = PowerUsageDataSet.thirdDecimalPlace(_usage.getUsageWeeklyLimit());
			mUsageMonthlyLimit = PowerUsageDataSet.thirdDecimalPlace(_usage.getUsageMonthlyLimit());

			mUsageDailyLimitMoney = PowerUsageDataSet.multiplyPrice(mUsageDailyLimit, mPowerPrice);
			mUsageWeeklyLimitMoney = PowerUsageDataSet.multiplyPrice(mUsageWeeklyLimit, mPowerPrice);
			mUsageMonthlyLimitMoney = PowerUsageDataSet.multiplyPrice(mUsageMonthlyLimit, mPowerPrice);

			mUsageDailyTurnOff = _usage.getUsageDailyTurnOffOver();
			mUsageWeeklyTurnOff = _usage.getUsageWeeklyTurnOffOver();
			mUsageMonthlyTurnOff = _usage.getUsageMonthlyTurnOffOver();

			mUsageDailyNotify = _usage.getUsageDayNotifyEnable();
			mUsageWeeklyNotify = _usage.getUsageWeekNotifyEnable();
			mUsageMonthlyNotify = _usage.getUsageMonthNotifyEnable();
		}
	}

	/**
	 * The view must be an ImageButton, since it is cast without a check.
	 */
	private void checkSwitch(boolean on, View view) {
		if (on) {
			((ImageButton) view).setImageResource(R.drawable.on);
		} else {
			((ImageButton) view).setImageResource(R.drawable.off);
		}
	}

	/**
	 * Returns false with no plug information, with no worker, or when a period has turn-off or
	 * notify on but a zero value. A true result means the job was queued and the waiting dialog
	 * shown, not that the plug accepted it.
	 */
	public boolean sendUsageConfig() {
		boolean result = true;
		PlugInformation _plug = ConstantClass.getPlugInformation();
        if (_plug == null) {
            result = false;
        }else {
        	PowerUsageDataSet _usage = _plug.getPowerUsageDataSet();
			if (_usage == null) {
				_usage = new PowerUsageDataSet();
			}
			SMTPServerDataSet _smtp = _plug.getSMTPServerDataSet();
			if (_smtp == null) {
				_smtp = new SMTPServerDataSet();
			}
			// Notify is only ever switched on here; with all three flags off the SMTP setting
			// keeps its old value.
			_smtp.setNotifyEnable((mUsageDailyNotify || mUsageMonthlyNotify || mUsageWeeklyNotify) ?
					true : _smtp.getNotifyEnable());
			// These notify writes come before the zero check below, so they reach _usage even when
			// the method then returns false.
			_usage.setUsageDayNotifyEnable(mUsageDailyNotify);
			_usage.setUsageWeekNotifyEnable(mUsageWeeklyNotify);
			_usage.setUsageMonthNotifyEnable(mUsageMonthlyNotify);

			TextView _daily = (TextView) this.findViewById(R.id.daily_usage);
            TextView _weeks = (TextView) this.findViewById(R.id.weeks_usage);
            TextView _month = (TextView) this.findViewById(R.id.month_usage);
			// Any text that fails to parse counts as 0. The check uses whichever unit is on
			// screen, so a money value of "0.000" counts as zero too.
			float _dailyF = 0,_weekF = 0, _monthF = 0;
			try {
				_dailyF = Float.parseFloat(_daily.getText().toString());
			}catch (NumberFormatException | NullPointerException e) {}
			try {
				_weekF = Float.parseFloat(_weeks.getText().toString());
			}catch (NumberFormatException | NullPointerException e) {}
			try {
				_monthF = Float.parseFloat(_month.getText().toString());
			}catch (NumberFormatException | NullPointerException e) {}

			// For example, a daily text of "0.000" with daily turn-off on fails the whole call,
			// even when the week and month values are valid.
			if ((_dailyF == 0 && (mUsageDailyTurnOff || mUsageDailyNotify )) ||
				(_weekF == 0 && (mUsageWeeklyTurnOff || mUsageWeeklyNotify)) ||
				(_monthF == 0 && (mUsageMonthlyTurnOff || mUsageMonthlyNotify))) {
				result = false;
			}else {
				// The kWh fields are sent rather than the parsed text, so in money view the kWh
				// value derived by dividePrice goes out.
				_usage.setUsageDailyLimit(mUsageDailyLimit);
				_usage.setUsageWeeklyLimit(mUsageWeeklyLimit);
				_usage.setUsageMonthlyLimit(mUsageMonthlyLimit);
				_usage.setUsageDailyTurnOffOver(mUsageDailyTurnOff);
				_usage.setUsageWeeklyTurnOffOver(mUsageWeeklyTurnOff);
				_usage.setUsageMonthlyTurnOffOver(mUsageMonthlyTurnOff);
				_plug.setPowerUsageDataSet(_usage);
				_plug.setSMTPServerDataSet(_smtp);
				PlugWorkerObj work = PlugWorkerObj.getClassObj();
				if (work == null) {
					result = false;
				}
				else {
					// The waiting dialog stays up until closeWaitingDialog is called.
					showWaittingDialog();
					work.doJob(new WorkInfomation(_plug, 1, PlugWorkerObj.plug_work_item.setup_usage));
				}
			}
		}
		return result;
	}

	/**
	 * A new dialog is built on every tap. The field is disabled while the dialog is shown and
	 * enabled again in the cancel listener, which OK, Cancel, back and outside taps all reach
	 * through cancel().
	 */
	private void showInputDialog(final TextView textView,
								 final String title, final int type) {
		mInputDialog = new OwnDialog(getContext(), R.style.MyDialog, OwnDialog.dialog_type.alert);
		LayoutInflater factory = LayoutInflater.from(getContext());
		if (SmartPlugInActivity.isTablet(getContext())) {
			mDialogView = factory.inflate(R.layout.own_dialog_input2_table, null);
		} else {
			mDialogView = factory.inflate(R.layout.own_dialog_input2, null);
		}
		mInputDialog.setCancelable(true);
		mInputDialog.setCanceledOnTouchOutside(true);
		mInputDialog.setContentView(mDialogView);
		mInputDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				textView.setEnabled(true);
			}
		});
		mInputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			private EditText mEditView;

			@Override
			public void onShow(final DialogInterface dialogInterface) {
				// Disabling the field stops a second tap from opening another dialog for it while
				// this one is up.
				textView.setEnabled(false);
				((TextView)mDialogView.findViewById(R.id.tittle)).setText(title);
				// The unit label follows FormType, matching how checkNewValue reads the entered
				// number.
				if (FormType == KWH) {
					((TextView)mDialogView.findViewById(R.id.unit)).setText(R.string.kwh);
				}
				else {
					((TextView)mDialogView.findViewById(R.id.unit)).setText(R.string.money);
				}
				mEditView = (EditText) mDialogView.findViewById(R.id.kwh_price);
				mEditView.setText(textView.getText());
				// Trimming runs only after an edit that made the text longer and began at the
				// start seen in beforeTextChanged. The watcher's own delete calls come back
				// through it as shrinking edits, so they leave toCheck false and are not trimmed
				// again.
				mEditView.addTextChangedListener(new TextWatcher() {
					private int mbeforeTextLength = 0;
					private boolean toCheck;
					private int mAddTextIndex;
					@Override
					public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
						mbeforeTextLength = charSequence.length();
						mAddTextIndex = start;
						toCheck = false;
					}

					@Override
					public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
						if (charSequence.length() > mbeforeTextLength) {
							toCheck = true;
						}
						if (mAddTextIndex != start) {
							toCheck = false;
						}
					}

					@Override
					public void afterTextChanged(Editable editable) {
						if (toCheck) {
							// If the part after the first dot is longer than 3 digits, the digits
							// past the third are cut. For example, typing 6 into "12.345" gives
							// "12.3456", which goes back to "12.345"; pasting "5.2345" gives "5.234".
							String [] _arrvalue = editable.toString().split("\\.");
							int _dot = editable.toString().indexOf('.');
							if (_arrvalue.length > 0) {
								String _integerPart = _arrvalue[0];
								if (_arrvalue.length > 1) {
									String _decimalPart = _arrvalue[1];
									// ".5" is counted as integer part "0"; only the local copy
									// changes, not the text.
									if (_integerPart.length() == 0) {
										_integerPart = "0";
									}
									if (_decimalPart.length() > 3) {
										try {
											editable.delete(_dot + 4, _dot + 1 + _decimalPart.length());
										}catch (StringIndexOutOfBoundsException e) {}
									}
								}
								// Leading zeros are dropped only from the local copy used for
								// counting, so "007" counts as one integer digit and the text
								// keeps its zeros.
								if (_integerPart.length() > 1) {
									do {
										if (_integerPart.charAt(0) == '0') {
											_integerPart = _integerPart.substring(1);
										}else {
											break;
										}
									}while(_integerPart.length() > 1);
								}
								// Integer digits are capped at 10 for kWh and 14 for money. The
								// digits past the cap are cut from the end of the integer part.
								if ((_integerPart.length() > 10 && FormType == KWH) ||
									(_integerPart.length() > 14 && FormType == MONEY)) {
									try {
										// The cut ends at the first dot, or at the end when there
										// is no dot. For example, in kWh "12345678901.5" has 11
										// integer digits, so delete(10, 11) leaves "1234567890.5".
										int _end = _dot < 0 ? editable.length() : _dot;
										editable.delete(_end - (_integerPart.length() - (FormType == KWH ? 10 : 14)), _end);
									}catch (StringIndexOutOfBoundsException | NumberFormatException e) {}
								}
							}
						}
					}
				});
				mDialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The value is stored before cancel, and the cancel listener then enables
						// the field again.
						checkNewValue(textView, mEditView.getText().toString(), type);
						dialogInterface.cancel();
					}
				});
				mDialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View cancelview) {
						dialogInterface.cancel();
					}
				});
			}
		});
		mInputDialog.show();
	}

	/**
	 * The input is rounded half up to 3 places, so "2" becomes 2.000 and "1.2345" becomes 1.235;
	 * text that is not a number returns before any change.
	 */
	private void checkNewValue(TextView textView, String value, int type) {
		BigDecimal _valueBigD;
		try {
			_valueBigD = new BigDecimal(value).setScale(3, BigDecimal.ROUND_HALF_UP);
		} catch (NumberFormatException e) {
			// Not a number (e.g. empty input): keep the current value
			return;
		}
        try {
            switch (type) {
                case DAY: {
                    // compareTo ignores scale, so 2 and 2.000 count as equal and nothing is
                    // recomputed. Only the unit on screen is taken from the input; the other unit
                    // is derived from it, for example money 3.000 at price 0.5 sets kWh to
                    // dividePrice(3.000, 0.5).
                    if ((_valueBigD.compareTo(mUsageDailyLimit) != 0 && (FormType == KWH))) {
                        mUsageDailyLimit = _valueBigD;
                        mUsageDailyLimitMoney = PowerUsageDataSet.multiplyPrice(mUsageDailyLimit, mPowerPrice);
                    }
                    else if ((_valueBigD.compareTo(mUsageDailyLimitMoney) != 0 && FormType == MONEY)) {
                        mUsageDailyLimitMoney = _valueBigD;
                        mUsageDailyLimit = PowerUsageDataSet.dividePrice(mUsageDailyLimitMoney, mPowerPrice);
                    }
                    break;
                }
                case WEEK: {
                    if (_valueBigD.compareTo(mUsageWeeklyLimit) != 0 &&
                            (FormType == KWH)) {
                        mUsageWeeklyLimit = _valueBigD;
                        mUsageWeeklyLimitMoney = PowerUsageDataSet.multiplyPrice(mUsageWeeklyLimit, mPowerPrice);
                    }
                    else if (_valueBigD.compareTo(mUsageWeeklyLimitMoney) != 0 &&
                            (FormType == MONEY)) {
                        mUsageWeeklyLimitMoney = _valueBigD;
                        mUsageWeeklyLimit = PowerUsageDataSet.dividePrice(mUsageWeeklyLimitMoney, mPowerPrice);
                    }
                    break;
                }
                default: {
                    if (_valueBigD.compareTo(mUsageMonthlyLimit) != 0 &&
                            (FormType == KWH)) {
                        mUsageMonthlyLimit = _valueBigD;
                        mUsageMonthlyLimitMoney = PowerUsageDataSet.multiplyPrice(mUsageMonthlyLimit, mPowerPrice);
                    }
                    else if ((_valueBigD.compareTo(mUsageMonthlyLimitMoney) != 0 && (FormType == MONEY))) {
                        mUsageMonthlyLimitMoney = _valueBigD;
                        mUsageMonthlyLimit = PowerUsageDataSet.dividePrice(mUsageMonthlyLimitMoney, mPowerPrice);
                    }
                    break;
                }
            }
        } catch (NullPointerException e) {}
        catch (ArithmeticException e) {}
        catch (IllegalArgumentException e) {}
		// The field always shows the rounded input, for example "2.000", even when the value was
		// equal and no field changed.
		textView.setText(_valueBigD.toString());
	}

	/**
	 * A new waiting dialog is made only when none is showing, so repeated sends do not stack them.
	 */
	private void showWaittingDialog() {
		if (mWaittingDialog == null || !mWaittingDialog.isShowing()) {
			mWaittingDialog = new OwnWaittingDialog(getContext());
			mWaittingDialog.show();
		}
	}

	/**
	 * Closes the price dialog's own waiting indicator as well as this page's.
	 */
	public void closeWaitingDialog() {
		if (mPriceDialog != null) {
			mPriceDialog.closeWaitingDialog();
		}
		if (mWaittingDialog != null && mWaittingDialog.isShowing()) {
			mWaittingDialog.cancel();
		}
	}

	/**
	 * The kWh limits stay fixed and only the money figures are recomputed from the new rate,
	 * before the view is forced to money. Cancelling the price dialog fires the listener set in
	 * init, which sets FormType and the icon from getShowType.
	 */
	public void updatePrice() {
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if (_plug != null) {
			MeterDataSet _meter = _plug.getMeterObj();
			if (_meter == null) {
				_meter = new MeterDataSet();
			}
			mPowerPrice = _meter.getRate();
			mUsageDailyLimitMoney = PowerUsageDataSet.multiplyPrice(mUsageDailyLimit, mPowerPrice);
			mUsageWeeklyLimitMoney = PowerUsageDataSet.multiplyPrice(mUsageWeeklyLimit, mPowerPrice);
			mUsageMonthlyLimitMoney = PowerUsageDataSet.multiplyPrice(mUsageMonthlyLimit, mPowerPrice);
			FormType = MONEY;
			showMoneyLayout();
			mPriceDialog.cancel();
		}
	}

	/**
	 * Reloads everything from the plug information but keeps the current FormType, so the texts
	 * stay in the unit last chosen.
	 */
	public void updateView() {
		initData();
		// the switches show the reloaded flags
		checkSwitch(this.mUsageDailyNotify, this.findViewById(R.id.daily_usage_notify));
		checkSwitch(this.mUsageWeeklyNotify,this.findViewById(R.id.week_usage_notify));
		checkSwitch(this.mUsageMonthlyNotify,this.findViewById(R.id.month_usage_notify));
		checkSwitch(this.mUsageDailyTurnOff, this.findViewById(R.id.daily_usage_turnoff));
		checkSwitch(this.mUsageWeeklyTurnOff,this.findViewById(R.id.week_usage_turnoff));
		checkSwitch(this.mUsageMonthlyTurnOff,this.findViewById(R.id.month_usage_turnoff));
		if (FormType == MONEY) {
			showMoneyLayout();
		}
		else {
			showPowerLayout();
		}
	}

    public int getViewStatus() {
        return viewStatus;
    }

    public void setViewStatus(int viewStatus) {
        this.viewStatus = viewStatus;
    }
}
