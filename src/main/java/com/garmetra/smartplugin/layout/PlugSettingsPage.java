/*
 * Settings screen for the plug held in ConstantClass: it shows the plug's name and masked password
 * and opens sub-pages, dialogs and a help page. Building the view starts a background thread that
 * queues three fetch jobs on the PlugWorkerObj singleton. The failedTo… methods re-queue each
 * fetch until its counter passes 2. Each attach to a window inflates the phone or tablet layout
 * and wires the listeners. Name, password and reset changes go to the worker as jobs while a
 * waiting dialog shows. Background threads reach the UI only through mHandler, whose handleMessage
 * updates the countdown, closes the waiting dialog or returns to the home page.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnAlertDialog;
import com.garmetra.smartplugin.widget.OwnDialog;
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

public class PlugSettingsPage extends LinearLayout implements Handler.Callback {
	/**
	 * Show or mask state of the page's password row. It is a field, so a re-attach through init
	 * restores the form the user last chose.
	 */
	private boolean isShowPW = false;
	/**
	 * Text behind the password row. setHidePassWord masks by the length of this value, not by the
	 * view's current text.
	 */
	private String mPassword = "";
	private String mName = "";

	private TextView mNameEditView;
	private TextView mPasswordEditView;
	/**
	 * Content view of whichever dialog was opened last. Each opener assigns it before show, and
	 * the show and button listeners read the field only when they run.
	 */
	private View DialogView;
	/**
	 * Countdown length used by countWaittingDialog: one MSG_UPDATE_COUNT per second, showing 45
	 * down to 1.
	 */
	private final int Reset_Default_Count = 45;
	private final int MSG_UPDATE_COUNT = 1;
	private final int MSG_CLOSE_WAITING_DIALOG = 2;
	private final int MSG_BACK_TO_HOME_PAGE = 3;

	private Handler mHandler;
	private OwnWaittingDialog mWaittingDialog;
	/**
	 * Attempt counters for the three fetches. requestData sets each to 1 after the first request,
	 * and the matching failure method re-sends while the count is 2 or less.
	 */
	private int mGetScheduleRetry;
	private int mGetUsageRetry;
	private int mGetSystemRetry;
	private OwnDialog mPlugNameDialog;

	public PlugSettingsPage(Context context) {
		super(context);
		// The Handler binds to the Looper of the thread that builds the view, so background
		// threads can post UI work through it.
		mHandler = new Handler(this);
		// The data fetch starts at construction, before init has inflated any layout.
		requestData();
	}

	public PlugSettingsPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandler = new Handler(this);
		requestData();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		init();
	}

	private void requestData() {
		new Thread() {
			@Override
			public void run() {
				// Nothing is requested, and the counters stay unchanged, when no plug is selected.
				PlugInformation _Plug = ConstantClass.getPlugInformation();
				if (_Plug != null) {
					mGetScheduleRetry = 0;
					mGetSystemRetry = 0;
					mGetUsageRetry = 0;
					PlugWorkerObj _work = PlugWorkerObj.getClassObj();
					if (_work != null) {
						// Raises the busy flags for all three fetches. The failure methods lower
						// each flag once its retries run out; the email flag goes with the
						// system-info fetch.
						_work.setIsGettingSchedule(true);
						_work.setIsGettingUsage(true);
						_work.setIsGettingEmail(true);
						_work.doJob(new WorkInfomation(_Plug, 1,
								PlugWorkerObj.plug_work_item.setting_get_control_rules));
						// The counter counts the request just sent, so a value of 1 means one
						// attempt has been made.
						mGetScheduleRetry++;
						_work.doJob(new WorkInfomation(_Plug, 1,
								PlugWorkerObj.plug_work_item.setting_get_usage));
						mGetUsageRetry++;
						_work.doJob(new WorkInfomation(_Plug, 1,
								PlugWorkerObj.plug_work_item.setting_get_system_info));
						mGetSystemRetry++;
					}
				}
			}
		}.start();
	}

	private void init() {
		// the page is reused: each attach builds it anew in place of the last copy
		removeAllViews();
		// The tablet and phone layouts must both contain every id looked up below.
		if (SmartPlugInActivity.isTablet(getContext())) {
			LayoutInflater.from(getContext()).inflate(R.layout.settings_page_table, this, true);
		} else {
			LayoutInflater.from(getContext()).inflate(R.layout.settings_page, this, true);
		}

		LinearLayout _notify = (LinearLayout) findViewById(R.id.plug_settings_notify);
		LinearLayout _schedule = (LinearLayout) findViewById(R.id.plug_settings_schedule);
		LinearLayout _advance = (LinearLayout) findViewById(R.id.plug_settings_advance);
		LinearLayout _budget = (LinearLayout) findViewById(R.id.plug_settings_budget);
		mNameEditView = (TextView) findViewById(R.id.plug_settings_name);
		mPasswordEditView = (TextView) findViewById(R.id.plug_settings_password);
		// initData writes into the two rows found just above, so it must come after them. It runs
		// before the toggle block so that a shown password can replace the masking initData
		// applies.
		initData();
		mNameEditView.setOnClickListener(mNameEditViewListener);
		mPasswordEditView.setOnClickListener(mPasswordClickListener);
		_notify.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if (_controll != null) {
					_controll.goOnePage(MainLayout.page_enum.settings_notify);
				}
			}
		});

		_schedule.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if (_controll != null) {
					_controll.goOnePage(MainLayout.page_enum.settings_schedule);
				}
			}
		});

		final ImageButton settings_show_pw_button = (ImageButton) findViewById(R.id.settings_show_pw_button);
		// Restores a shown password after a re-attach, since initData has just masked the row.
		if (isShowPW) {
			settings_show_pw_button.setImageResource(R.drawable.on);
			setShowPassWord(mPasswordEditView);
		} else {
			settings_show_pw_button.setImageResource(R.drawable.off);
		}

		settings_show_pw_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isShowPW = !isShowPW;
				if (isShowPW) {
					settings_show_pw_button.setImageResource(R.drawable.on);
					setShowPassWord(mPasswordEditView);
				} else {
					settings_show_pw_button.setImageResource(R.drawable.off);
					setHidePassWord(mPasswordEditView);
				}
			}
		});
		Button _reset_button = (Button) findViewById(R.id.reset_button);
		_reset_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Confirmation dialog for the reset. Yes shows the waiting dialog, queues
				// reset_default and cancels the dialog; No only cancels.
				OwnDialog _AlertDialog = new OwnDialog(getContext(), R.style.MyDialog,
						OwnDialog.dialog_type.password_input);
				LayoutInflater factory = LayoutInflater.from(getContext());
				if (SmartPlugInActivity.isTablet(getContext())) {
					DialogView = factory.inflate(R.layout.own_dialog_yesno_table, null);
				} else {
					DialogView = factory.inflate(R.layout.own_dialog_yesno, null);
				}

				_AlertDialog.setCancelable(true);
				_AlertDialog.setCanceledOnTouchOutside(true);
				_AlertDialog.setContentView(DialogView);
				_AlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(final DialogInterface dialog) {
						TextView _msg = (TextView) DialogView.findViewById(R.id.yesno_msg);
						_msg.setText(R.string.settings_reset_dialog);

						DialogView.findViewById(R.id.yes).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// The waiting dialog must already be showing for handleMessage to
								// write countdown text into it.
								showWaittingDialog();
								PlugWorkerObj.getClassObj().doJob(
										new WorkInfomation(ConstantClass.getPlugInformation(), 1,
												PlugWorkerObj.plug_work_item.reset_default));
								dialog.cancel();
							}
						});

						DialogView.findViewById(R.id.no).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								dialog.cancel();
							}
						});
					}

				});
				_AlertDialog.show();

			}
		});
		
		// Opens the FAQ page in an external viewer through an ACTION_VIEW intent started from the
		// view's context.
		findViewById(R.id.setting_help_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = "http://www.plugmaker.example/SP-1101W_FAQ.html";
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				getContext().startActivity(intent);
			}
		});

		_advance.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				PlugInformation _plug = ConstantClass.getPlugInformation();
				// isNewFW stays true when no plug is selected or its version is above 0. It is
				// false only for a version of 0 or below.
				boolean isNewFW = true;
				if (_plug != null) {
					if (_plug.getVersion() > 0) {
						isNewFW = true;
					} else {
						isNewFW = false;
					}
				}
				if (_controll != null) {
					_controll.goOnePage(MainLayout.page_enum.settings_advance, isNewFW);
				}
			}
		});

		_budget.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
				if (_controll != null) {
					_controll.goOnePage(MainLayout.page_enum.settings_budget);
				}
			}
		});
		findViewById(R.id.setting_about_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View view) {
				// The button stays disabled while the dialog is open; the cancel listener
				// re-enables it.
				view.setEnabled(false);
				OwnDialog _dialog = new OwnDialog(getContext(), R.style.MyDialog, OwnDialog.dialog_type.alert);
				LayoutInflater factory = LayoutInflater.from(getContext());
				if (SmartPlugInActivity.isTablet(getContext())) {
					DialogView = factory.inflate(R.layout.own_dialog_about_table, null);
				} else {
					DialogView = factory.inflate(R.layout.own_dialog_about, null);
				}
				_dialog.setContentView(DialogView);
				_dialog.setCancelable(true);
				_dialog.setCanceledOnTouchOutside(true);
				_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						view.setEnabled(true);
					}
				});
				_dialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialogInterface) {
						TextView _text = (TextView) DialogView.findViewById(R.id.app_info);
						_text.setText(getResources().getString(R.string.app_version) + " " + getAPPVersion());
						PlugInformation _plug = ConstantClass.getPlugInformation();
						if (_plug != null) {
							_text = (TextView) DialogView.findViewById(R.id.plug_info);
							_text.setText(getResources().getString(R.string.smart_plug) + " " + _plug.getName());
							_text = (TextView) DialogView.findViewById(R.id.fw_info);
							// A null or empty firmware version is shown as "---".
							_text.setText(getResources().getString(R.string.fw_version) + " "
									+ (_plug.getFWVersion() == null ? "---" : (_plug.getFWVersion().length() < 1 ? "---"
											: _plug.getFWVersion())));
						}
						DialogView.findViewById(R.id.info_of_upgrade).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View view) {
								String url = "http://www.plugmaker.example/FWUpgradeTool.html";
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								getContext().startActivity(intent);
							}
						});
					}
				});
				_dialog.show();
			}
		});
	}

	private String getAPPVersion() {
		String versionName = "";
		try {
			// Returns an empty string when the package lookup throws.
			versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	private void showWaittingDialog() {
		// A new waiting dialog is created only when none is showing, so repeated calls never stack
		// dialogs.
		if (mWaittingDialog == null || !mWaittingDialog.isShowing()) {
			mWaittingDialog = new OwnWaittingDialog(getContext());
			mWaittingDialog.show();
		}
	}

	private void initData() {
		PlugInformation _Plug = ConstantClass.getPlugInformation();
		if (_Plug != null) {
			mName = _Plug.getName();
			mNameEditView.setText(mName);

			mPassword = _Plug.getPassword();
			mPasswordEditView.setText(mPassword);
			setHidePassWord(mPasswordEditView);

			// Plugs reporting a version below 50 hide the budget row: 49 hides it, 50 shows it.
			if (_Plug.getVersion() < 50) {
				findViewById(R.id.plug_settings_budget).setVisibility(View.GONE);
			} else {
				findViewById(R.id.plug_settings_budget).setVisibility(View.VISIBLE);
			}
		}
	}

	private View.OnClickListener mNameEditViewListener = new OnClickListener() {

		@Override
		public void onClick(final View view) {
			// The name row stays disabled until this dialog is cancelled. Both the success path
			// and updatePlugName cancel it, which fires onCancel and re-enables the row.
			view.setEnabled(false);
			mPlugNameDialog = new OwnDialog(getContext(), R.style.MyDialog, OwnDialog.dialog_type.password_input);
			LayoutInflater factory = LayoutInflater.from(getContext());
			if (SmartPlugInActivity.isTablet(getContext())) {
				DialogView = factory.inflate(R.layout.own_dialog_change_plug_name_table, null);
			} else {
				DialogView = factory.inflate(R.layout.own_dialog_change_plug_name, null);
			}
			mPlugNameDialog.setCancelable(true);
			mPlugNameDialog.setCanceledOnTouchOutside(true);
			mPlugNameDialog.setContentView(DialogView);
			mPlugNameDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					view.setEnabled(true);
				}
			});
			mPlugNameDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(final DialogInterface dialog) {
					// old name
					TextView _textview = (TextView) DialogView.findViewById(R.id.plug_settings_old_name);
					_textview.setText(mName);

					DialogView.findViewById(R.id.plug_settings_new_name).requestFocus();

					Button _done = (Button) DialogView.findViewById(R.id.done);
					_done.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							String _new_name = ((EditText) DialogView.findViewById(R.id.plug_settings_new_name))
									.getText().toString();
							// An empty name, or no selected plug, shows the error view and keeps
							// the dialog open.
							if (_new_name == null) {
								DialogView.findViewById(R.id.plug_settings_password_error).setVisibility(
										View.VISIBLE);
							} else if (_new_name.length() < 1) {
								DialogView.findViewById(R.id.plug_settings_password_error).setVisibility(
										View.VISIBLE);
							} else {
								final PlugInformation _plug = ConstantClass.getPlugInformation();
								if (_plug == null) {
									DialogView.findViewById(R.id.plug_settings_password_error).setVisibility(
											View.VISIBLE);
								} else {
									// The shared plug object takes the new name before any
									// confirmation. mName and the row change only in the local
									// branch below or in updatePlugName.
									_plug.setName(_new_name);
									// For a version above 0, the worker sends the name on a
									// background thread. For a version of 0 or below, the name is
									// saved locally at once.
									if (_plug.getVersion() > 0) {
										showWaittingDialog();
										new Thread() {
											public void run() {
												PlugWorkerObj _work = PlugWorkerObj.getClassObj();
												if (_work != null) {
													_work.doJob(new WorkInfomation(_plug, 1,
															PlugWorkerObj.plug_work_item.setting_plug_name));
												} else {
													// This runs on a background thread, so the waiting
													// dialog is closed and the error shown through the handler.
													Message _msg = mHandler.obtainMessage(MSG_CLOSE_WAITING_DIALOG);
													mHandler.sendMessage(_msg);
													mHandler.post(new Runnable() {
														public void run() {
															DialogView.findViewById(R.id.plug_settings_password_error)
																	.setVisibility(View.VISIBLE);
														}
													});
												}
											};
										}.start();
									} else {
										mName = _new_name;
										mNameEditView.setText(mName);
										// Stores the plug and updates it locally. Cancelling the
										// dialog then re-enables the name row through onCancel.
										ConstantClass.setPlugInformation(_plug);
										ConstantClass.updatePlugInfo(_plug, 1);
										mPlugNameDialog.cancel();
										showAlertDialog(getResources().getString(R.string.other_succeed_set));
									}
								}
							}
						}
					});

					Button _cancel = (Button) DialogView.findViewById(R.id.cancel);
					_cancel.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.cancel();
						}
					});
				}
			});
			mPlugNameDialog.show();
		}
	};

	private View.OnClickListener mPasswordClickListener = new OnClickListener() {

		@Override
		public void onClick(final View view) {
			view.setEnabled(false);
			OwnDialog _dialog = new OwnDialog(getContext(), R.style.MyDialog, OwnDialog.dialog_type.password_input);
			LayoutInflater factory = LayoutInflater.from(getContext());
			if (SmartPlugInActivity.isTablet(getContext())) {
				DialogView = factory.inflate(R.layout.own_dialog_input_plug_pw_table, null);
			} else {
				DialogView = factory.inflate(R.layout.own_dialog_input_plug_pw, null);
			}
			_dialog.setCancelable(true);
			_dialog.setCanceledOnTouchOutside(true);
			_dialog.setContentView(DialogView);
			_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					view.setEnabled(true);
				}
			});
			_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				// Show toggle for this dialog only. Each tap builds a new listener, so every
				// password dialog starts masked.
				private boolean _isDialogShowPW;

				@Override
				public void onShow(final DialogInterface dialog) {
					((EditText) DialogView.findViewById(R.id.plug_settings_new_password))
							.setTransformationMethod(PasswordTransformationMethod.getInstance());
					((EditText) DialogView.findViewById(R.id.plug_settings_cnew_password))
							.setTransformationMethod(PasswordTransformationMethod.getInstance());
					DialogView.findViewById(R.id.plug_settings_new_password).requestFocus();
					Button _done = (Button) DialogView.findViewById(R.id.done);
					_done.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							final String _new_pw = ((EditText) DialogView.findViewById(R.id.plug_settings_new_password))
									.getText().toString();
							String _cnew_pw = ((EditText) DialogView.findViewById(R.id.plug_settings_cnew_password))
									.getText().toString();
							// The checks run in order, mismatch before emptiness: "ab" against
							// "abc" reports the wrong-password message, while "" against ""
							// reports the no-password message.
							if (_new_pw == null || _cnew_pw == null) {
								((TextView) DialogView.findViewById(R.id.plug_settings_password_error))
										.setText(R.string.add_plug_no_password);
								DialogView.findViewById(R.id.plug_settings_password_error).setVisibility(View.VISIBLE);
							} else if (!_new_pw.equals(_cnew_pw)) {
								((TextView) DialogView.findViewById(R.id.plug_settings_password_error))
										.setText(R.string.add_plug_password_worng);
								DialogView.findViewById(R.id.plug_settings_password_error).setVisibility(View.VISIBLE);
							} else {
								if (_new_pw.length() < 1 || _cnew_pw.length() < 1) {
									((TextView) DialogView.findViewById(R.id.plug_settings_password_error))
											.setText(R.string.add_plug_no_password);
									DialogView.findViewById(R.id.plug_settings_password_error).setVisibility(
											View.VISIBLE);
								} else {
									PlugInformation _plug = ConstantClass.getPlugInformation();
									if (_new_pw != null && _cnew_pw != null && _plug != null
											&& PlugWorkerObj.getClassObj() != null) {
										// The value is stored as the new password. The page row
										// shows getPassword through updatePage, so the row changes
										// only once that value is updated.
										_plug.setNewPassword(_new_pw);
										showWaittingDialog();
										PlugWorkerObj.getClassObj().doJob(
												new WorkInfomation(_plug, 1,
														PlugWorkerObj.plug_work_item.setup_new_password));
									}
									// The dialog closes even when no plug or worker is present and
									// no job was queued.
									dialog.cancel();
								}
							}
						}
					});

					Button _cancel = (Button) DialogView.findViewById(R.id.cancel);
					_cancel.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					final ImageButton settings_show_pw_button = (ImageButton) DialogView
							.findViewById(R.id.settings_dialog_show_pw_button);
					settings_show_pw_button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							_isDialogShowPW = !_isDialogShowPW;
							EditText _pwview = (EditText) DialogView.findViewById(R.id.plug_settings_new_password);
							EditText _cpwview = (EditText) DialogView.findViewById(R.id.plug_settings_cnew_password);
							String _value;
							if (_isDialogShowPW) {
								settings_show_pw_button.setImageResource(R.drawable.on);
								_pwview.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
								_cpwview.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
							} else {
								settings_show_pw_button.setImageResource(R.drawable.off);
								_pwview.setTransformationMethod(PasswordTransformationMethod.getInstance());
								_cpwview.setTransformationMethod(PasswordTransformationMethod.getInstance());
							}
							// Puts the cursor at the end of each field after the display mode is
							// switched.
							_value = _pwview.getText().toString();
							if (_value != null) {
								_pwview.setSelection(_value.length());
							}
							_value = _cpwview.getText().toString();
							if (_value != null) {
								_cpwview.setSelection(_value.length());
							}
						}
					});
				}
			});
			_dialog.show();
		}
	};

	/**
	 * A null value leaves the row unchanged. Otherwise mPassword is replaced and the row is
	 * redrawn in the current show or mask form.
	 */
	private void setPasswordView(String _new_pw) {
		if (_new_pw != null) {
			mPassword = _new_pw;
			if (isShowPW) {
				setShowPassWord(mPasswordEditView);
			} else {
				setHidePassWord(mPasswordEditView);
			}
		}
	}

	private void setShowPassWord(TextView textview) {
		textview.setText(mPassword);
	}

	private void setHidePassWord(TextView textview) {
		// Builds one asterisk per character, so "abcd" becomes "****".
		int _len = mPassword.length();
		String _newStr = "";
		for (int count = 0; count < _len; count++) {
			_newStr += "*";
		}
		textview.setText(_newStr);
	}

	protected void showAlertDialog(String txt) {
		new OwnAlertDialog(getContext(), txt).show();
	}

	public void failedToGetSystemInformation() {
		PlugWorkerObj _work = PlugWorkerObj.getClassObj();
		if (_work != null) {
			// Trace: the first request leaves the count at 1. Failures at 1 and 2 re-send and
			// raise it to 2 and 3; the failure at 3 lowers the email flag. That makes three
			// requests in all. The count is not reset here.
			if (mGetSystemRetry > 2) {
				_work.setIsGettingEmail(false);
			} else {
				_work.doJob(new WorkInfomation(ConstantClass.getPlugInformation(), 1,
						PlugWorkerObj.plug_work_item.setting_get_system_info));
				mGetSystemRetry++;
			}
		}
	}

	public void failedToGetUsageInformation() {
		PlugWorkerObj _work = PlugWorkerObj.getClassObj();
		if (_work != null) {
			// Same retry rule as the system-info fetch: three requests at most, then the usage
			// flag is lowered. The count is not reset.
			if (mGetUsageRetry > 2) {
				_work.setIsGettingUsage(false);
			} else {
				_work.doJob(new WorkInfomation(ConstantClass.getPlugInformation(), 1,
						PlugWorkerObj.plug_work_item.setting_get_usage));
				mGetUsageRetry++;
			}
		}
	}

	public void failedToGetSchedule() {
		PlugWorkerObj _work = PlugWorkerObj.getClassObj();
		if (_work != null) {
			// After the third failed request the counter returns to 0 along with lowering the
			// schedule flag.
			if (mGetScheduleRetry > 2) {
				mGetScheduleRetry = 0;
				_work.setIsGettingSchedule(false);
			} else {
				_work.doJob(new WorkInfomation(ConstantClass.getPlugInformation(), 1,
						PlugWorkerObj.plug_work_item.setting_get_control_rules));
				mGetScheduleRetry++;
			}
		}
	}

	public void closeWaitingDialog() {
		if (mWaittingDialog != null && mWaittingDialog.isShowing()) {
			mWaittingDialog.cancel();
		}
	}

	/**
	 * Refreshes the password row from the stored plug through setPasswordView.
	 */
	public void updatePage() {
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if (_plug != null) {
			String _new_pw = _plug.getPassword();
			setPasswordView(_new_pw);
		}
	}

	/**
	 * Runs off the UI thread. It sends counts 0 to 44, one per second; an interrupted sleep sends
	 * the same count again. When the count ends it marks the plug disconnected and powered off. It
	 * then asks the handler to close the waiting dialog and go to the home page, in that order.
	 */
	public void countWaittingDialog() {
		new Thread() {
			public void run() {
				int _count = 0;
				while (_count < Reset_Default_Count) {
					try {
						Message _msg = mHandler.obtainMessage(MSG_UPDATE_COUNT, _count);
						mHandler.sendMessage(_msg);
						Thread.sleep(1000);
						_count++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				PlugInformation _plug = ConstantClass.getPlugInformation();
				if (_plug != null) {
					// Both states become -1 and power becomes off. The plug is stored before the
					// home-page message is sent.
					_plug.setConnectState(-1);
					_plug.setConnectMode(-1);
					_plug.setPowerStatus(false);
					ConstantClass.setPlugInformation(_plug);
					ConstantClass.updatePlugInfo(_plug, 20496);
				}
				Message _msg = mHandler.obtainMessage(MSG_CLOSE_WAITING_DIALOG);
				mHandler.sendMessage(_msg);
				_msg = mHandler.obtainMessage(MSG_BACK_TO_HOME_PAGE);
				mHandler.sendMessage(_msg);
			};
		}.start();
	}

	public boolean handleMessage(Message arg0) {
		switch (arg0.what) {
		case MSG_UPDATE_COUNT:
			// Remaining seconds: an obj of 0 shows 45s and an obj of 44 shows 1s, after the
			// waiting string and a space.
			int _s = Reset_Default_Count - (Integer) arg0.obj;
			if (mWaittingDialog != null && mWaittingDialog.isShowing()) {
				mWaittingDialog.updateText(getContext().getString(R.string.waitting) + ' ' + _s + 's');
			}
			break;
		case MSG_CLOSE_WAITING_DIALOG:
			if (mWaittingDialog != null && mWaittingDialog.isShowing()) {
				mWaittingDialog.cancel();
			}
			break;
		case MSG_BACK_TO_HOME_PAGE:
			MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
			if (_controll != null) {
				_controll.goOnePage(MainLayout.page_enum.home);
			}
			break;
		}
		// Returning false lets the Handler run its own handleMessage as well.
		return false;
	}

	public void updatePlugName() {
		// The waiting dialog is closed only while the name dialog is still open. The name row
		// updates whenever a plug is present.
		if (mPlugNameDialog != null && mPlugNameDialog.isShowing()) {
			closeWaitingDialog();
		}
		PlugInformation _plug = ConstantClass.getPlugInformation();
		if (_plug != null) {
			mName = _plug.getName();
			mNameEditView.setText(mName);
			if (mPlugNameDialog != null && mPlugNameDialog.isShowing()) {
				mPlugNameDialog.cancel();
			}
		}
	}

}
