/*
 * A LinearLayout page that sets up mail notifications for the plug held in ConstantClass, either
 * through a fixed Gmail server or a hand-entered SMTP server chosen with a spinner. init inflates
 * the layout, initData copies the stored SMTP and power-usage settings into fields and widgets,
 * and the two table builders wire toggle buttons that flip those fields. The notify, switch,
 * usage-alarm and report flags are shared by both tables, so flipping one in either table changes
 * what the other shows the next time it is built. sendMailConfig reads the visible table back,
 * stores new data sets on the plug and queues a setup or test job on PlugWorkerObj, showing a
 * waiting dialog that closeWaitingDialog or updateView later dismisses.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.PowerUsageDataSet;
import com.garmetra.smartplugin.data.SMTPServerDataSet;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnAlertDialog;
import com.garmetra.smartplugin.widget.OwnDialog;
import com.garmetra.smartplugin.widget.OwnUpdatingDialog;
import com.garmetra.smartplugin.widget.OwnWaittingDialog;

import java.math.BigDecimal;

/**
 * Edited settings live in these fields, not in the plug data, until sendMailConfig runs; limits
 * typed into the limit dialog are likewise kept here and only written out on send.
 */
public class PlugSettingsNotifyPage extends LinearLayout
{
	/**
	 * Show-password state of the Gmail and manual password fields; kept across table rebuilds so
	 * each show button keeps its state when the spinner switches tables.
	 */
	private boolean isShowPW = false;
	private boolean isUserShowPW = false;
	private TextView mPasswordEditView;
	
	/**
	 * Master notify flag loaded from the stored SMTP data; the notify buttons of both tables flip
	 * this one field and sendMailConfig stores it as the notify-enable value.
	 */
	private boolean isAction = false;	
	/**
	 * Per-event flags loaded from the stored usage data; each is flipped by a button in either
	 * table and copied into the usage data set on send.
	 */
	private boolean isSwitchNotifyEnable;
	private boolean isUsageDayNotifyEnable;
	private boolean isUsageWeekNotifyEnable;
	private boolean isUsageMonthNotifyEnable;
	private boolean isReportDayNotifyEnable;
	private boolean isReportWeekNotifyEnable;
	private boolean isReportMonthNotifyEnable;
	/**
	 * State of the manual table's auto button, stored as the server auto-enable flag for a
	 * hand-entered server; the Gmail path stores true instead.
	 */
	private boolean isUserAuto = false;
	/**
	 * Position in the security spinner, ordered as the list built in initUserTable; the Gmail path
	 * stores 1 regardless of this field.
	 */
	private int mCertificate;
	/**
	 * Loaded in initData and used by init to choose the starting spinner entry.
	 */
	private String mServerAddr, mSenderAddress, mRecipientAddress;
	/**
	 * Must match the order of the provider list built in init.
	 */
	private final int SpinnerGmailPosition = 0;
	private final int SpinnerUserPosition = 1;
	private final String GmailServerAddr = "smtp.gmail.com";
	private final int GmailServerPort = 465;
	/**
	 * Created on the thread that builds the view, so runnables posted here run on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set by checkFWVersion; the notify buttons show or hide the mail tables only when this is
	 * true.
	 */
	private boolean isMeterVersion;
	
	/**
	 * Content view of the latest password dialog, held in a field so the show listener and its
	 * click listeners can reach it.
	 */
	private View DialogView;
	private OwnUpdatingDialog mUpdatingDialog;
	private OwnWaittingDialog mWaittingDialog;
	
	/**
	 * Periods passed to checkUsageLimit; they also pick which limit field and switch images the
	 * limit dialog updates.
	 */
	private final int DAY = 0;
	private final int WEEK = 1;
	private final int MONTH = 2;
	/**
	 * Limits entered in the limit dialog; zero means none was entered, and sendMailConfig writes a
	 * limit only when it differs from zero.
	 */
	private BigDecimal mUsageDailyLimit = BigDecimal.ZERO;
	private BigDecimal mUsageWeeklyLimit = BigDecimal.ZERO;
	private BigDecimal mUsageMonthlyLimit = BigDecimal.ZERO;
	/**
	 * Content view of the limit dialog, read by its show listener and the OK, cancel and text
	 * listeners.
	 */
	private View mDialogView;
	
	/**
	 * Both constructors build the whole page at once; if ConstantClass holds no plug, the fields
	 * keep their defaults and the Gmail entry is selected.
	 */
	public PlugSettingsNotifyPage(Context context)
	{
		super(context);
		init();
	}

	public PlugSettingsNotifyPage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	/**
	 * When the worker reports it is still fetching both the mail and the usage info, shows an
	 * updating dialog and arms a 7000 ms timeout that closes it; the showing check stops a second
	 * dialog on reattach.
	 */
	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		
		// Both fetches must be in progress; if either has finished, no dialog is shown.
		if(PlugWorkerObj.getClassObj().isGettingEmailInfo() && PlugWorkerObj.getClassObj().isGettingUsageInfo())
		{
			if(mUpdatingDialog == null || !mUpdatingDialog.isShowing())
			{
				mUpdatingDialog = new OwnUpdatingDialog(getContext());
				mUpdatingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					
					@Override
					public void onCancel(DialogInterface arg0) 
					{
						// Canceling the dialog clears the flag and drops the pending timeout so it
						// does not fire later.
						initWaitting = false;
						mHandler.removeCallbacks(closeInitWaittingRun);
					}
				});
				
				mUpdatingDialog.show();
				initWaitting = true;
				// After 7 seconds the runnable closes the dialog unless a cancel came first; a
				// call to updateView closes it earlier.
				mHandler.postDelayed(closeInitWaittingRun, 7000);
			}
		}
	}
	
	/**
	 * True while the updating dialog from onAttachedToWindow is up and its timeout is pending.
	 */
	private boolean initWaitting;
	private Runnable closeInitWaittingRun = new Runnable()
	{
		
		@Override
		public void run() 
		{
			// closeWaitingDialog closes both dialogs, so a timeout firing here also dismisses a
			// waiting dialog shown by sendMailConfig during that window.
			if(initWaitting)
			{
				initWaitting = false;
				closeWaitingDialog();
			}
		}
	};
	
	/**
	 * Rebuilds the page: picks the tablet or phone layout, loads data into the widgets, wires both
	 * tables, then selects the spinner entry. initData must run before initTable because the table
	 * builders read the fields it sets.
	 */
	private void init()
	{
		// updateView builds the page anew in place of the last copy
		removeAllViews();
		if(SmartPlugInActivity.isTablet(getContext()))
		{
			LayoutInflater.from(getContext()).inflate( R.layout.settings_notify_page_table, this, true);
		}
		else
		{
			LayoutInflater.from(getContext()).inflate( R.layout.settings_notify_page, this, true);
		}
		
		initData();
		
		initTable();
		
		Spinner spinner = (Spinner)findViewById(R.id.setting_notify_mail_vice);
		
		// Order must match SpinnerGmailPosition and SpinnerUserPosition.
		String[] _list = new String[]{
				getContext().getResources().getString(R.string.mail_vice_gmail), 
				getContext().getResources().getString(R.string.settings_notify_manual)
			};
		
		final AddAdapter adapter = new AddAdapter(getContext(), _list);
		
		spinner.setAdapter(adapter);
		
		// With no stored server the Gmail entry is used. Otherwise Gmail is chosen only when the
		// server is smtp.gmail.com, the sender contains "@gmail" and the recipient equals the
		// sender, the shape sendMailConfig stores for Gmail; a Gmail server with a different
		// recipient opens the manual table.
		if(mServerAddr == null)
		{
			((Spinner)findViewById(R.id.setting_notify_mail_vice)).setSelection(SpinnerGmailPosition);
		}
		else
		{
			if(mServerAddr.equalsIgnoreCase(GmailServerAddr) && mSenderAddress.indexOf("@gmail") >= 0 && mRecipientAddress.equals(mSenderAddress))
			{
				((Spinner)findViewById(R.id.setting_notify_mail_vice)).setSelection(SpinnerGmailPosition);
			}
			else
			{
				((Spinner)findViewById(R.id.setting_notify_mail_vice)).setSelection(SpinnerUserPosition);
			}
		}
		
		// Each selection shows one table, hides the other and rewires the shown one from the
		// shared fields.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) 
			{
				TableLayout _gmail = (TableLayout) findViewById(R.id.gmail_table);
				TableLayout _user = (TableLayout) findViewById(R.id.user_table);
				
				switch (arg2) 
				{
					case SpinnerGmailPosition:
						_gmail.setVisibility(View.VISIBLE);
						_user.setVisibility(View.GONE);
						initGMailTable();
						break;
	
					// The manual case falls through to default, so any position other than Gmail
					// shows the manual table.
					case SpinnerUserPosition:
	
					default:
						_gmail.setVisibility(View.GONE);
						_user.setVisibility(View.VISIBLE);	
						initUserTable();
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
				
			}
		});
	}
	
	/**
	 * Copies the stored plug settings into fields and into both tables' widgets; with no plug it
	 * does nothing. A missing SMTP data set is replaced by an empty one so the reads below need no
	 * null checks, and missing usage data leaves the flags as they were.
	 */
	private void initData()
	{
		PlugInformation _plug = ConstantClass.getPlugInformation();
		
		if(_plug != null)
		{
			// Must come before the visibility updates below, which depend on isMeterVersion.
			checkFWVersion(_plug);
			
			SMTPServerDataSet _smtp = _plug.getSMTPServerDataSet();
			PowerUsageDataSet _usage = _plug.getPowerUsageDataSet();
			
            if(_smtp == null)
            {
            	_smtp = new SMTPServerDataSet();
            }
			
			mServerAddr = _smtp.getServerAddress();
			
			TableLayout _gmail = (TableLayout) findViewById(R.id.gmail_table);
			TableLayout _user = (TableLayout) findViewById(R.id.user_table);
			
			if(_usage != null)
			{
				isSwitchNotifyEnable = _usage.getSwitchNotifyEnable();
				isUsageDayNotifyEnable = _usage.getUsageDayNotifyEnable();
				isUsageWeekNotifyEnable = _usage.getUsageWeekNotifyEnable();
				isUsageMonthNotifyEnable = _usage.getUsageMonthNotifyEnable();
				isReportDayNotifyEnable = _usage.getReportDayNotifyEnable();
				isReportWeekNotifyEnable = _usage.getReportWeekNotifyEnable();
				isReportMonthNotifyEnable = _usage.getReportMonthNotifyEnable();
			}
			
			boolean _Bvalue = _smtp.getNotifyEnable();
			isAction = _Bvalue;

			String _value = null;
			
			mSenderAddress = _smtp.getSender();
			mRecipientAddress = _smtp.getRecipient();
			
			// A sender longer than one character fills the Gmail fields only if it contains
			// "@gmail"; a shorter one instead gets a focus listener that moves the cursor to the
			// start.
			if(mSenderAddress != null)
			{
				if(mSenderAddress.length() > 1)
				{
					if(mSenderAddress.indexOf("@gmail") >= 0)
					{
						((EditText)_gmail.findViewById(R.id.gmail_email)).setText(mSenderAddress);
						
						// The Gmail table shows the stored server auto password as its password,
						// matching sendMailConfig, which stores the Gmail password there.
						_value = _smtp.getServerAutoPassword();
						
						if(_value != null)
						{
							((TextView)_gmail.findViewById(R.id.gmail_password)).setText(_value);
						}
					}
				}
				else
				{
					_gmail.findViewById(R.id.gmail_email).setOnFocusChangeListener(new OnFocusChangeListener() 
					{
						
						@Override
						public void onFocusChange(View v, boolean hasFocus) 
						{
							if(hasFocus)
								((EditText)v).setSelection(0);
						}
					});
				}
			}
			
			// _Bvalue here is the stored notify-enable flag; it sets the Gmail notify button and,
			// on meter firmware, the Gmail mail table.
			if(_Bvalue)
			{
			    ((ImageButton)_gmail.findViewById(R.id.gmail_notify)).setImageResource(R.drawable.on);
			    
			    if(isMeterVersion)
			    _gmail.findViewById(R.id.gmail_mailtable).setVisibility(View.VISIBLE);
			}
			else
			{
			   ((ImageButton)_gmail.findViewById(R.id.gmail_notify)).setImageResource(R.drawable.off);
			   
			   if(isMeterVersion)
			   _gmail.findViewById(R.id.gmail_mailtable).setVisibility(View.GONE);
			}
			
			_value = _smtp.getServerAddress();
			
			if(_value != null)
			{
				((EditText)_user.findViewById(R.id.user_smtp_server)).setText(_value);
			}
			
			int _Ivalue = _smtp.getServerPort();
			
			// -1 marks an unset port, so the field keeps its layout text.
			if(_Ivalue != -1)
			{
				((EditText)_user.findViewById(R.id.user_smtp_server_port)).setText(""+_Ivalue);
			}
			
			_value = _smtp.getRecipient();
			
			if(_value != null)
			{
				((EditText)_user.findViewById(R.id.user_recipient)).setText(_value);
			}
			
			_value = _smtp.getSender();
			
			if(_value != null)
			{
				((EditText)_user.findViewById(R.id.user_sender)).setText(_value);
			}
			
			// Kept as a field so initUserTable can restore the security spinner each time the
			// table is rebuilt.
			mCertificate = _smtp.getServerCertificate();
			     
			// From here _Bvalue holds the auto-enable flag; initUserTable later redraws the auto
			// button from isUserAuto and the manual notify button from isAction.
			_Bvalue = _smtp.getServerAutoEnable();
			isUserAuto = _Bvalue;
			
			if(_Bvalue)
			{
			    ((ImageButton)_user.findViewById(R.id.user_auto)).setImageResource(R.drawable.on);
			}
			else
			{
			    ((ImageButton)_user.findViewById(R.id.user_auto)).setImageResource(R.drawable.off);
			}
			
			_value = _smtp.getServerAutoName();
			
			if(_value != null)
			{
				((EditText)_user.findViewById(R.id.user_account)).setText(_value);
			}
			
			_value = _smtp.getServerAutoPassword();
			
			if(_value != null)
			{
				((TextView)_user.findViewById(R.id.user_password)).setText(_value);
			}
			
			if(_Bvalue)
			{
			    ((ImageButton)_user.findViewById(R.id.user_notify)).setImageResource(R.drawable.on);
			    
			    if(isMeterVersion)
			    _user.findViewById(R.id.user_mailtable).setVisibility(View.VISIBLE);
			}
			else
			{
			   ((ImageButton)_user.findViewById(R.id.user_notify)).setImageResource(R.drawable.off);
			   
			   if(isMeterVersion)
			   _user.findViewById(R.id.user_mailtable).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Wires both tables once and starts with the Gmail table visible; the spinner listener later
	 * swaps the visible table and rewires it.
	 */
	private void initTable()
	{
		TableLayout _gmail = (TableLayout) findViewById(R.id.gmail_table);
		TableLayout _user = (TableLayout) findViewById(R.id.user_table);
		
		initGMailTable();
		initUserTable();

		_gmail.setVisibility(View.VISIBLE);
		_user.setVisibility(View.GONE);
	}
	
	/**
	 * Firmware version 50 or above counts as a meter version; within one page the flag is set but
	 * never cleared.
	 */
	private void checkFWVersion(PlugInformation _plug)
	{
		if(_plug.getVersion() >= 50)
			isMeterVersion = true;
	}
	
	/**
	 * Wires every control of the manual table and redraws each toggle from the shared fields. It
	 * runs again on each spinner selection; setting a listener again replaces the earlier one
	 * rather than adding another.
	 */
	private void initUserTable()
	{
		final ImageButton user_auto = (ImageButton)findViewById(R.id.user_auto);
		
		if(isUserAuto)
		{
			user_auto.setImageResource(R.drawable.on);
		}
		else
		{
			user_auto.setImageResource(R.drawable.off);
		}
		
		user_auto.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0) 
			{
				// Only the field and image change; sendMailConfig reads the field as the
				// auto-enable flag.
				isUserAuto = !isUserAuto;
				
				if(isUserAuto)
				{
					user_auto.setImageResource(R.drawable.on);
				}
				else
				{
					user_auto.setImageResource(R.drawable.off);
				}
			}
		});
		
		Spinner spinner = (Spinner)findViewById(R.id.user_ssl_spinner);
		
		// Positions 0, 1 and 2 of this list are the values mCertificate and the stored certificate
		// type take.
		String[] _list = new String[]{
				getContext().getResources().getString(R.string.sercurity_type_none),
				getContext().getResources().getString(R.string.sercurity_type_ssl),
				getContext().getResources().getString(R.string.sercurity_type_tls)
			};
		
		final AddAdapter adapter = new AddAdapter(getContext(), _list);
		
		spinner.setAdapter(adapter);
		
		// Restores the last chosen security type; mCertificate must be a position in the list
		// above.
		spinner.setSelection(mCertificate);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) 
			{
				// the table shows the chosen type again when it is opened anew
				mCertificate = arg2;
				// The choice is also written straight into the stored SMTP data, unlike the other
				// fields, which wait for sendMailConfig; nothing is written when the plug or its
				// SMTP data is missing.
				PlugInformation _plug = ConstantClass.getPlugInformation();
				
				if(_plug != null)
				{
					SMTPServerDataSet _smtp = _plug.getSMTPServerDataSet();
					
					if(_smtp != null)
					{
						_smtp.setServerCertificate(arg2);
						
						_plug.setSMTPServerDataSet(_smtp);
						
						ConstantClass.setPlugInformation(_plug);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				
			}
		});
		
		// The notify buttons of both tables flip the same isAction, so its state carries over when
		// the spinner switches tables.
		final ImageButton plug_setting_action = (ImageButton)findViewById(R.id.user_notify);
		
		if(isAction)
		{
			plug_setting_action.setImageResource(R.drawable.on);
		    
		    if(isMeterVersion)
		    findViewById(R.id.user_mailtable).setVisibility(View.VISIBLE);
		}
		else
		{
			plug_setting_action.setImageResource(R.drawable.off);
		 
		    if(isMeterVersion)
		    findViewById(R.id.user_mailtable).setVisibility(View.GONE);
		}
		
		plug_setting_action.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0) 
			{
				isAction = !isAction;
				
				if(isAction)
				{
					plug_setting_action.setImageResource(R.drawable.on);
				    
				    if(isMeterVersion)
				    findViewById(R.id.user_mailtable).setVisibility(View.VISIBLE);
				}
				else
				{
					plug_setting_action.setImageResource(R.drawable.off);
					
				    if(isMeterVersion)
				    findViewById(R.id.user_mailtable).setVisibility(View.GONE);
				}
			}
		});
		
		// Switch notifications toggle with no check.
		findViewById(R.id.user_switch_action_alarm).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0) 
			{
				isSwitchNotifyEnable = !isSwitchNotifyEnable;
				
				checkSwitch(isSwitchNotifyEnable, findViewById(R.id.user_switch_action_img));
			}
		});
		
		// Usage alarms toggle only when checkUsageLimit finds a positive stored limit; otherwise
		// it opens the limit dialog, whose OK button does the toggle instead.
		findViewById(R.id.user_daily_usage_alarm_switch).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				if(checkUsageLimit(DAY))
				{
					isUsageDayNotifyEnable = !isUsageDayNotifyEnable;
					
					checkSwitch(isUsageDayNotifyEnable, findViewById(R.id.user_daily_usage_alarm_img));
				}
			}
		});
		
		findViewById(R.id.user_week_usage_alarm_switch).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				if(checkUsageLimit(WEEK))
				{
					isUsageWeekNotifyEnable = !isUsageWeekNotifyEnable;
					
					checkSwitch(isUsageWeekNotifyEnable, findViewById(R.id.user_week_usage_alarm_img));
				}
			}
		});
		
		findViewById(R.id.user_month_usage_alarm_switch).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				if(checkUsageLimit(MONTH))
				{
					isUsageMonthNotifyEnable = !isUsageMonthNotifyEnable;
					
					checkSwitch(isUsageMonthNotifyEnable, findViewById(R.id.user_month_usage_alarm_img));
				}
			}
		});
		
		findViewById(R.id.user_daily_report_switch).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				isReportDayNotifyEnable = !isReportDayNotifyEnable;
				
				checkSwitch(isReportDayNotifyEnable, findViewById(R.id.user_daily_report_img));
			}
		});
		
		findViewById(R.id.user_week_report_switch).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				isReportWeekNotifyEnable = !isReportWeekNotifyEnable;
				
				checkSwitch(isReportWeekNotifyEnable, findViewById(R.id.user_week_report_img));
			}
		});
		
		findViewById(R.id.user_month_report_switch).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				isReportMonthNotifyEnable = !isReportMonthNotifyEnable;
				
				checkSwitch(isReportMonthNotifyEnable, findViewById(R.id.user_month_report_img));
			}
		});
		
		// Restores the manual password's show state, since this table is rebuilt on each spinner
		// selection.
		final ImageButton settings_show_pw_button = (ImageButton)findViewById(R.id.settings_user_show_pw_button);

	    if(isUserShowPW)
		{
	    	settings_show_pw_button.setImageResource(R.drawable.on);
	    	
			((TextView) findViewById(R.id.user_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
		else
		{
			settings_show_pw_button.setImageResource(R.drawable.off);
			
			((TextView) findViewById(R.id.user_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

	    settings_show_pw_button.setOnClickListener(new OnClickListener()
		{
			public void onClick(final View v) 
			{
				isUserShowPW = !isUserShowPW;
				TextView _pwview = ((TextView) findViewById(R.id.user_password));
				if(isUserShowPW)
				{
					settings_show_pw_button.setImageResource(R.drawable.on);
					_pwview.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				else
				{
					settings_show_pw_button.setImageResource(R.drawable.off);
					_pwview.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
					
				String _pw = _pwview.getText().toString();
			}
		});
	    
	    // The button is disabled only during the call; sendMailConfig queues the job and returns,
	    // and a false return, from a field failing validation or no plug or worker, shows an error
	    // alert.
	    findViewById(R.id.user_send_test_mail).setOnClickListener(new OnClickListener()
		{
	    	@Override
			public void onClick(View v) 
			{
				v.setEnabled(false);
				
				if(!sendMailConfig(true))
				{
					new OwnAlertDialog(getContext(), getResources().getString(R.string.error)).show();
				}
				
				v.setEnabled(true);
			}
		});
		
		((TextView)findViewById(R.id.user_password)).setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				// Opens the password dialog, which writes the entered text into this field on
				// Done.
				showPasswordDialog(arg0, ((TextView)findViewById(R.id.user_password)));
			}
		});
		
		// Redraws every switch image from the fields, so a rebuilt table reflects changes made in
		// the other table.
		checkSwitch(isSwitchNotifyEnable, findViewById(R.id.user_switch_action_img));
		checkSwitch(isUsageDayNotifyEnable, findViewById(R.id.user_daily_usage_alarm_img));
		checkSwitch(isUsageWeekNotifyEnable, findViewById(R.id.user_week_usage_alarm_img));
		checkSwitch(isUsageMonthNotifyEnable, findViewById(R.id.user_month_usage_alarm_img));
		checkSwitch(isReportDayNotifyEnable, findViewById(R.id.user_daily_report_img));
		checkSwitch(isReportWeekNotifyEnable, findViewById(R.id.user_week_report_img));
		checkSwitch(isReportMonthNotifyEnable, findViewById(R.id.user_month_report_img));
		
	}
	
	/**
	 * Sets the on or off image; the view must be an ImageView or the cast throws.
	 */
	private void checkSwitch(boolean switchEnable, View viewById)
	{
		if(switchEnable)
		{
			((ImageView)viewById).setImageResource(R.drawable.on);
		}
		else
		{
			((ImageView)viewById).setImageResource(R.drawable.off);
		}
	}
	
	/**
	 * Counterpart of initUserTable for the Gmail table: it wires the same shared fields to the
	 * Gmail widget ids and points mPasswordEditView at the Gmail password field for its listeners.
	 */
	private void initGMailTable()
	{
	    mPasswordEditView = ((TextView) findViewById(R.id.gmail_password));
		
		final ImageButton settings_show_pw_button = (ImageButton)findViewById(R.id.settings_show_pw_button);

	    // Restores the show-password state chosen earlier, since the table is rebuilt on each
	    // spinner selection.
	    if(isShowPW)
		{
			settings_show_pw_button.setImageResource(R.drawable.on);
		}
		else
		{
			settings_show_pw_button.setImageResource(R.drawable.off);
		}
		
		if(isShowPW)
		{
			settings_show_pw_button.setImageResource(R.drawable.on);
			
			mPasswordEditView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
		else
		{
			settings_show_pw_button.setImageResource(R.drawable.off);
			
			mPasswordEditView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		
		String _pw = mPasswordEditView.getText().toString();

	    settings_show_pw_button.setOnClickListener(new OnClickListener()
		{
			public void onClick(final View v) 
			{
				isShowPW = !isShowPW;
				
				if(isShowPW)
				{
					settings_show_pw_button.setImageResource(R.drawable.on);
					
					mPasswordEditView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				else
				{
					settings_show_pw_button.setImageResource(R.drawable.off);
					
					mPasswordEditView.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				
				String _pw = mPasswordEditView.getText().toString();
			}
		});
	    
	    final ImageButton plug_setting_action = (ImageButton)findViewById(R.id.gmail_notify);
		
		if(isAction)
		{
			plug_setting_action.setImageResource(R.drawable.on);
		    
		    if(isMeterVersion)
		    findViewById(R.id.gmail_mailtable).setVisibility(View.VISIBLE);
		}
		else
		{
			plug_setting_action.setImageResource(R.drawable.off);
		 
		    if(isMeterVersion)
		    findViewById(R.id.gmail_mailtable).setVisibility(View.GONE);
		}
		
		// These handlers act like their manual-table twins but redraw the Gmail images.
		findViewById(R.id.switch_action_alarm_switch).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0) 
			{
				isSwitchNotifyEnable = !isSwitchNotifyEnable;
				
				checkSwitch(isSwitchNotifyEnable, findViewById(R.id.switch_action_img));
			}
		});
		
		findViewById(R.id.daily_usage_alarm_switch).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				if(checkUsageLimit(DAY))
				{
					isUsageDayNotifyEnable = !isUsageDayNotifyEnable;
					
					checkSwitch(isUsageDayNotifyEnable, findViewById(R.id.daily_usage_alarm_img));
				}
			}
		});
		
		findViewById(R.id.weekly_usage_alarm_switch).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				if(checkUsageLimit(WEEK))
				{
					isUsageWeekNotifyEnable = !isUsageWeekNotifyEnable;
					
					checkSwitch(isUsageWeekNotifyEnable, findViewById(R.id.weekly_usage_alarm_img));
				}
			}
		});
		
		findViewById(R.id.month_usage_alarm_switch).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				if(checkUsageLimit(MONTH))
				{
					isUsageMonthNotifyEnable = !isUsageMonthNotifyEnable;
					
					checkSwitch(isUsageMonthNotifyEnable, findViewById(R.id.month_usage_alarm_img));
				}
			}
		});
		
		findViewById(R.id.daily_report_switch).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				isReportDayNotifyEnable = !isReportDayNotifyEnable;
				
				checkSwitch(isReportDayNotifyEnable, findViewById(R.id.daily_report_img));
			}
		});
		
		findViewById(R.id.week_report_switch).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				isReportWeekNotifyEnable = !isReportWeekNotifyEnable;
				
				checkSwitch(isReportWeekNotifyEnable, findViewById(R.id.week_report_img));
			}
		});
		
		findViewById(R.id.month_report_switch).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				isReportMonthNotifyEnable = !isReportMonthNotifyEnable;
				
				checkSwitch(isReportMonthNotifyEnable, findViewById(R.id.month_report_img));
			}
		});
		
	    plug_setting_action.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				isAction = !isAction;
				
				if(isAction)
				{
					plug_setting_action.setImageResource(R.drawable.on);
				    
				    if(isMeterVersion)
				    findViewById(R.id.gmail_mailtable).setVisibility(View.VISIBLE);
				}
				else
				{
					plug_setting_action.setImageResource(R.drawable.off);
					
				    if(isMeterVersion)
				    findViewById(R.id.gmail_mailtable).setVisibility(View.GONE);
				}
			}
		});
	    
	    // Same flow as the manual table's test button; sendMailConfig reads whichever table the
	    // spinner shows.
	    findViewById(R.id.send_test_mail).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				arg0.setEnabled(false);
				
				if(!sendMailConfig(true))
				{
					new OwnAlertDialog(getContext(), getResources().getString(R.string.error)).show();
				}
				
				arg0.setEnabled(true);
			}
		});
		
		// The field is disabled only while the dialog is built, since show does not block; the
		// dialog's cancel listener enables it again.
		mPasswordEditView.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				arg0.setEnabled(false);
				
				showPasswordDialog(arg0, mPasswordEditView);
				
				arg0.setEnabled(true);
			}
		});
		
		checkSwitch(isSwitchNotifyEnable, findViewById(R.id.switch_action_img));
		checkSwitch(isUsageDayNotifyEnable, findViewById(R.id.daily_usage_alarm_img));
		checkSwitch(isUsageWeekNotifyEnable, findViewById(R.id.weekly_usage_alarm_img));
		checkSwitch(isUsageMonthNotifyEnable, findViewById(R.id.month_usage_alarm_img));
		checkSwitch(isReportDayNotifyEnable, findViewById(R.id.daily_report_img));
		checkSwitch(isReportWeekNotifyEnable, findViewById(R.id.week_report_img));
		checkSwitch(isReportMonthNotifyEnable, findViewById(R.id.month_report_img));
		
	}
	
	/**
	 * Asks for a password and, on Done with a non-empty entry, writes it into textview; it is
	 * stored on the plug only when the page is sent. v is the view that opened the dialog and is
	 * enabled again on cancel.
	 */
	protected void showPasswordDialog(View v, final TextView textview)
	{
		final OwnDialog _dialog = new OwnDialog(getContext(), R.style.MyDialog, OwnDialog.dialog_type.password_input);
		final View view = v;

		LayoutInflater factory = LayoutInflater.from(getContext());
		
		if(SmartPlugInActivity.isTablet(getContext()))
			DialogView = factory.inflate(R.layout.own_dialog_input_plug_pw_homepage_table, null);
		else
			DialogView = factory.inflate(R.layout.own_dialog_input_plug_pw_homepage, null);
		

		_dialog.setCancelable(true);
		_dialog.setCanceledOnTouchOutside(true);
		_dialog.setContentView(DialogView);
		
		_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			
			@Override
			public void onCancel(DialogInterface arg0) 
			{
				view.setEnabled(true);
			}
		});
		
		// Buttons are wired once the dialog is shown, after its content view is attached.
		_dialog.setOnShowListener(new DialogInterface.OnShowListener() 
		{
			
			// Show state of this dialog's own password field; each new dialog starts hidden.
			private boolean _isDialogShowPW;

			@Override
			public void onShow(final DialogInterface arg0) 
			{
				Button _done = (Button) DialogView.findViewById(R.id.done);
				
				TextView _title = (TextView) DialogView
						.findViewById(R.id.title);
				_title.setText(getResources().getString(R.string.settings_password));
								
				_done.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(final View v) 
					{
						v.setEnabled(false);
						
						String _pw = ((EditText) DialogView
								.findViewById(R.id.plug_settings_password))
								.getText().toString();

						// An empty entry shows the no-password error and keeps the dialog open,
						// with Done enabled again for a retry.
						if(_pw == null)
						{
							DialogView.findViewById(R.id.plug_settings_password_error).setVisibility(View.VISIBLE);
							((TextView) DialogView.findViewById(R.id.plug_settings_password_error)).setText(R.string.add_plug_no_password);
							v.setEnabled(true);
						}
						else if(_pw.length()<1)
						{
							DialogView.findViewById(R.id.plug_settings_password_error).setVisibility(View.VISIBLE);
							((TextView) DialogView.findViewById(R.id.plug_settings_password_error)).setText(R.string.add_plug_no_password);
							v.setEnabled(true);
						}
						else
						{
							textview.setText(_pw);

							// cancel rather than dismiss, so the cancel listener enables the
							// opening view again.
							arg0.cancel();
						}
					}
				});

				Button _cancel = ((Button) DialogView.findViewById(R.id.cancel));
				_cancel.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v) 
					{
						v.setEnabled(false);
						
						arg0.cancel();
					}
				});
				
				final ImageButton settings_show_pw_button = (ImageButton) DialogView.findViewById(R.id.settings_dialog_show_pw_button);

				settings_show_pw_button.setOnClickListener(new OnClickListener()
				{
					public void onClick(final View v) 
					{
						v.setEnabled(false);
						
						_isDialogShowPW = !_isDialogShowPW;
						
						if(_isDialogShowPW)
						{
							settings_show_pw_button.setImageResource(R.drawable.on);
							((EditText)DialogView.findViewById(R.id.plug_settings_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());												
						}
						else
						{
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
	 * Returns true when the stored limit for the period is above zero, letting the caller flip the
	 * alarm. Otherwise, or with no plug, it returns false; if the plug exists but the limit is
	 * zero or below, it first opens a dialog to enter one. For example, a stored daily limit of 0
	 * opens the dialog, and entering 5 sets mUsageDailyLimit to 5 and flips the daily alarm from
	 * off to on.
	 */
	private boolean checkUsageLimit( final int type)
	{
		PlugInformation _plug = ConstantClass.getPlugInformation();
		
		if(_plug != null)
		{
			PowerUsageDataSet _usage = _plug.getPowerUsageDataSet();
			
			if(_usage == null)
			{
				// Replaced by a new object for this read only; it is not stored on the plug.
				_usage = new PowerUsageDataSet();
			}
			
			BigDecimal _value;
			
			switch (type) {
			case DAY:
				_value = _usage.getUsageDailyLimit();
				break;

			case WEEK:
				_value = _usage.getUsageWeeklyLimit();
				break;
				
			// Any other type is treated as monthly.
			case MONTH:
			default:
				_value = _usage.getUsageMonthlyLimit();
				break;
			}
			
			// The check reads the stored limit, not the fields, so until sendMailConfig writes an
			// entered limit, another click opens the dialog again.
			if(_value.compareTo(new BigDecimal(0)) <= 0)
			{
				final OwnDialog _dialog = new OwnDialog(getContext(), R.style.MyDialog1, OwnDialog.dialog_type.alert);
				
				LayoutInflater factory = LayoutInflater.from(getContext());
				
				if(SmartPlugInActivity.isTablet(getContext()))
					mDialogView = factory.inflate(R.layout.own_dialog_input, null);
				else
					mDialogView = factory.inflate(R.layout.own_dialog_input, null);
				
				_dialog.setCancelable(true);
				_dialog.setCanceledOnTouchOutside(true);
				_dialog.setContentView(mDialogView);
				
				// Widgets are filled when shown; type picks the explanation text, and any other
				// value leaves the layout's text.
				_dialog.setOnShowListener(new DialogInterface.OnShowListener() 
				{
					
					@Override
					public void onShow(final DialogInterface arg0) 
					{
						((TextView)mDialogView.findViewById(R.id.tittle)).setText(getResources().getString(R.string.setting_usage_control));
						
						switch (type) 
						{
						case DAY:
							((TextView)mDialogView.findViewById(R.id.tittle_explain)).setText(getResources().getString(R.string.daily_usage));
							break;

						case WEEK:
							((TextView)mDialogView.findViewById(R.id.tittle_explain)).setText(getResources().getString(R.string.week_usage));
							break;

						case MONTH:
							((TextView)mDialogView.findViewById(R.id.tittle_explain)).setText(getResources().getString(R.string.month_usage));
							break;

						default:
							break;
						}
						
						((TextView)mDialogView.findViewById(R.id.unit)).setText(getResources().getString(R.string.kwh));
						
						mDialogView.findViewById(R.id.ok).setEnabled(false);
						
						// OK is only enabled for a positive limit
						((EditText)mDialogView.findViewById(R.id.kwh_price)).addTextChangedListener(new TextWatcher()
						{

							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) 
							{
								
							}

							@Override
							public void onTextChanged(CharSequence s, int start,
									int before, int count)
							{
								
							}

							@Override
							public void afterTextChanged(Editable editable)
							{
								// Float.parseFloat throws NumberFormatException, a subclass of
								// IllegalArgumentException, on empty text or text such as "1.2.3",
								// which keeps OK disabled; "0.5" enables it, "0" or "-1" do not.
								String _value = editable.toString();
								
								if(_value != null)
								{
									try
									{
										if((Float.parseFloat(_value)) > 0)
										{
											mDialogView.findViewById(R.id.ok).setEnabled(true);
										}
										else
										{
											mDialogView.findViewById(R.id.ok).setEnabled(false);
										}
									}
									catch(IllegalArgumentException e)
									{
										mDialogView.findViewById(R.id.ok).setEnabled(false);
									}
								}
							}
						});
					
						
						mDialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener()
						{
							
							@Override
							public void onClick(View view)
							{
								EditText _value_view=(EditText) (mDialogView.findViewById(R.id.kwh_price));
								String _value_S = _value_view.getText().toString();		
								// The text becomes the limit for the chosen period and that alarm
								// flips; both tables' images are redrawn since either may be on
								// screen, and the limit reaches the plug only when sendMailConfig
								// runs.
								BigDecimal _UsageLimit = new BigDecimal(_value_S);
									
								if(_value_S != null)
								{
									try
									{
										switch (type) 
										{
										case DAY:
											mUsageDailyLimit = _UsageLimit;
											isUsageDayNotifyEnable = !isUsageDayNotifyEnable;
										    checkSwitch(isUsageDayNotifyEnable, findViewById(R.id.daily_usage_alarm_img));
										    checkSwitch(isUsageDayNotifyEnable, findViewById(R.id.user_daily_usage_alarm_img));
											break;

										case WEEK:
											mUsageWeeklyLimit = _UsageLimit;
											isUsageWeekNotifyEnable = !isUsageWeekNotifyEnable;
											checkSwitch(isUsageWeekNotifyEnable, findViewById(R.id.weekly_usage_alarm_img));
											checkSwitch(isUsageWeekNotifyEnable, findViewById(R.id.user_week_usage_alarm_img));
											break;
											
										case MONTH:
											mUsageMonthlyLimit = _UsageLimit;
											isUsageMonthNotifyEnable = !isUsageMonthNotifyEnable;
											checkSwitch(isUsageMonthNotifyEnable, findViewById(R.id.month_usage_alarm_img));
											checkSwitch(isUsageMonthNotifyEnable, findViewById(R.id.user_month_usage_alarm_img));
											break;
										
										default:
											break;
										}
									}
									catch(IllegalArgumentException e)
									{
										
									}
								}

								// Closes the limit dialog whichever branch ran.
								arg0.cancel();
							}
						});
						
						// Cancel closes the dialog without storing a limit or flipping the alarm.
						mDialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener()
						{
							
							@Override
							public void onClick(View cancelview)
							{
								arg0.cancel();
							}
						});
					}
				});
				
				_dialog.show();
			}
			else
			{
				return true;
			}
		}
		
		// Reached with no plug, or after opening the limit dialog.
		return false;
	}
	
	/**
	 * Validates the table chosen in the spinner, builds a new SMTP data set from it and the shared
	 * flags, stores it and the usage flags on the plug, and queues a setup job, or a test job when
	 * isTest is true. It returns false before touching the plug when the spinner or plug is
	 * missing or a field fails; with no worker it returns false after storing. True means the job
	 * was queued, not that it succeeded.
	 */
	public boolean sendMailConfig( final boolean isTest)
	{
		Spinner _spinner = (Spinner)findViewById(R.id.setting_notify_mail_vice);
		String _Svalue;
		int _Ivalue;
		
		if(_spinner == null)
		{
			return false;
		}
		
		int _position = _spinner.getSelectedItemPosition();
		
		String _Recipient;
		String _Sender;
		String _ServerAutoName;
		String _ServerAutoPassword;
		int _ServerCertificate;
		String _ServerAddress;
		boolean _ServerAutoEnable;
		boolean _SwitchNotifyEnable;
		boolean _UsageDayNotifyEnable;
		boolean _UsageWeekNotifyEnable;
		boolean _UsageMonthNotifyEnable;
		boolean _ReportDayNotifyEnable;
		boolean _ReportWeekNotifyEnable;
		boolean _ReportMonthNotifyEnable;
		
		PlugInformation _plug = ConstantClass.getPlugInformation();
		
		if(_plug == null)
		{
			return false;
		}
		
		PowerUsageDataSet _usage = _plug.getPowerUsageDataSet();
		
		if(_usage == null)
		{
			_usage = new PowerUsageDataSet();
		}
		
		int _ServerPort = -1;
		
		TableLayout _gmail = (TableLayout) findViewById(R.id.gmail_table);
		TableLayout _user = (TableLayout) findViewById(R.id.user_table);
		
		SMTPServerDataSet _smtp;
		
		// Position 0 reads the Gmail table; every other position reads the manual table.
		switch (_position) {
		case SpinnerGmailPosition:
			_Svalue = ((EditText)_gmail.findViewById(R.id.gmail_email)).getText().toString();
			
			if(_Svalue == null)
			{
				return false;
			}
			else
			{
				if(_Svalue.length() < 1 || _Svalue.charAt(0) == '@')
				{
					return false;
				}
				else
				{
					String[] _array = _Svalue.split("@");
					
					if(_array.length != 2)
					{
						return false;
					}
				}
					
				// One address serves as recipient, sender and login name, the shape init
				// recognises as Gmail.
				_Recipient = _Svalue;
				
				_Sender = _Svalue;
				
				_ServerAutoName = _Svalue;

				_Svalue = ((TextView)_gmail.findViewById(R.id.gmail_password)).getText().toString();
				
				if(_Svalue == null)
				{
					return false;
				}
				else
				{
				    if(_Svalue.length()<1)
				    {
				    	return false;
				    }
				    
					_ServerAutoPassword = _Svalue;
					
					// Gmail always uses certificate type 1, server smtp.gmail.com on port 465 and
					// auto-enable on, whatever the manual table holds.
					_ServerCertificate = 1;
					_ServerAddress = GmailServerAddr;
					_ServerAutoEnable = true;
					_SwitchNotifyEnable = isSwitchNotifyEnable;
					_UsageDayNotifyEnable = isUsageDayNotifyEnable;
					_UsageWeekNotifyEnable = isUsageWeekNotifyEnable;
					_UsageMonthNotifyEnable = isUsageMonthNotifyEnable;
					_ReportDayNotifyEnable = isReportDayNotifyEnable;
					_ReportWeekNotifyEnable = isReportWeekNotifyEnable;
					_ReportMonthNotifyEnable = isReportMonthNotifyEnable;
					
					boolean _NotifyEnable = isAction;
					
					_smtp = new SMTPServerDataSet(_ServerAddress,
							   GmailServerPort, _ServerCertificate,
							   _ServerAutoEnable, _ServerAutoName,
							   _ServerAutoPassword, _Sender, _Recipient, _NotifyEnable);
				}
			}
			break;

		default:
			_Svalue = ((EditText)_user.findViewById(R.id.user_smtp_server)).getText().toString();
			
			if(_Svalue == null)
			{
				return false;
			}
			else
			{
				if(_Svalue.length()<1)
				{
					return false;
				}
				else
				{
					_ServerAddress = _Svalue;
				}
			}

			// Empty or non-numeric text fails; any integer is accepted, and -1 leaves _ServerPort
			// at its -1 default, which initData treats as unset.
			_Svalue = ((EditText)_user.findViewById(R.id.user_smtp_server_port)).getText().toString();
			
			try
			{
				_Ivalue = Integer.parseInt(_Svalue);
			}
			catch(NumberFormatException e)
			{
				return false;
			}
			
			if(_Ivalue != -1)
			{
				_ServerPort = _Ivalue;
			}
			
			_Svalue = ((EditText)_user.findViewById(R.id.user_recipient)).getText().toString();
			
			if(_Svalue == null)
			{
				return false;
			}
			else
			{
				if(_Svalue.length()<1)
				{
					return false;
				}
				else
				{
					_Recipient = _Svalue;
				}
			}
			
			_Svalue = ((EditText)_user.findViewById(R.id.user_sender)).getText().toString();
			
			if(_Svalue == null)
			{
				return false;
			}
			else
			{
				if(_Svalue.length()<1)
				{
					return false;
				}
				else
				{
					_Sender = _Svalue;
				}
			}
			
			// The spinner position is turned into text and parsed back, so this step yields the
			// position unchanged.
			_Svalue = ((Spinner)_user.findViewById(R.id.user_ssl_spinner)).getSelectedItemPosition()+"";
			
			if(_Svalue == null)
			{
				return false;
			}
			else
			{
				try
				{
					_Ivalue = Integer.parseInt(_Svalue);
				}
				catch(NumberFormatException e)
				{
					return false;
				}
				
				_ServerCertificate = _Ivalue;				
			}
			
			// Auto-enable comes from the toggle, while the login name and password below are
			// required whatever its state.
			_ServerAutoEnable = isUserAuto;
			
			_Svalue = ((EditText)_user.findViewById(R.id.user_account)).getText().toString();
			
			if(_Svalue == null)
			{
				return false;
			}
			else
			{
				if(_Svalue.length()<1)
				{
					return false;
				}
				else
				{
					_ServerAutoName = _Svalue;
				}
			}
			
			_Svalue = ((TextView)_user.findViewById(R.id.user_password)).getText().toString();
			
			if(_Svalue == null)
			{
				return false;
			}
			else
			{
				if(_Svalue.length()<1)
				{
				    return false;
				}
				else
				{
					_ServerAutoPassword = _Svalue;
				}
			}
			
			
			boolean _NotifyEnable = isAction;
			
			_SwitchNotifyEnable = isSwitchNotifyEnable;
			_UsageDayNotifyEnable = isUsageDayNotifyEnable;
			_UsageWeekNotifyEnable = isUsageWeekNotifyEnable;
			_UsageMonthNotifyEnable = isUsageMonthNotifyEnable;
			_ReportDayNotifyEnable = isReportDayNotifyEnable;
			_ReportWeekNotifyEnable = isReportWeekNotifyEnable;
			_ReportMonthNotifyEnable = isReportMonthNotifyEnable;
			
			_smtp = new SMTPServerDataSet(_ServerAddress,
					   _ServerPort, _ServerCertificate,
					   _ServerAutoEnable, _ServerAutoName,
					   _ServerAutoPassword, _Sender, _Recipient, _NotifyEnable);
			break;
		}
		
		// Every check has passed by here, so both data sets are written to the plug only after
		// full validation.
		_usage.setSwitchNotifyEnable(_SwitchNotifyEnable);
		_usage.setUsageDayNotifyEnable(_UsageDayNotifyEnable);
		_usage.setUsageWeekNotifyEnable(_UsageWeekNotifyEnable);
		_usage.setUsageMonthNotifyEnable(_UsageMonthNotifyEnable);
		_usage.setReportDayNotifyEnable(_ReportDayNotifyEnable);
		_usage.setReportWeekNotifyEnable(_ReportWeekNotifyEnable);
		_usage.setReportMonthNotifyEnable(_ReportMonthNotifyEnable);
		
		_plug.setPowerUsageDataSet(_usage);
		
		_plug.setSMTPServerDataSet(_smtp);  
		
		
		// Only limits entered in the limit dialog, which are non-zero, replace stored ones; a zero
		// field leaves the stored limit as it is.
		if(mUsageMonthlyLimit.compareTo(BigDecimal.ZERO)!=0)
			_usage.setUsageMonthlyLimit(mUsageMonthlyLimit);
		
		if(mUsageDailyLimit.compareTo(BigDecimal.ZERO)!=0)
			_usage.setUsageDailyLimit(mUsageDailyLimit);
		
		if(mUsageWeeklyLimit.compareTo(BigDecimal.ZERO)!=0)
			_usage.setUsageWeeklyLimit(mUsageWeeklyLimit);
		
		PlugWorkerObj work = PlugWorkerObj.getClassObj();
		
		if(work == null)
		{
			return false;
		}
		else
		{
			// The waiting dialog stays up until closeWaitingDialog runs, for example through
			// updateView.
			showWaittingDialog();
			
			if(!isTest)
			work.doJob(new WorkInfomation(_plug, 1, PlugWorkerObj.plug_work_item.setup_smtp));
			else
			work.doJob(new WorkInfomation(_plug, 1, PlugWorkerObj.plug_work_item.test_smtp));
		}
			
		return true;
	}
	
	/**
	 * Keeps at most one waiting dialog up at a time by creating a new one only when none is
	 * showing.
	 */
	private void showWaittingDialog()
	{
		if(mWaittingDialog == null || !mWaittingDialog.isShowing())
		{
			mWaittingDialog = new OwnWaittingDialog(getContext());
			mWaittingDialog.show();
		}
	}
	
	/**
	 * Cancels whichever of the updating and waiting dialogs is showing; either or both may be
	 * absent.
	 */
	public void closeWaitingDialog()
	{
		if(mUpdatingDialog != null && mUpdatingDialog.isShowing())
		{
			mUpdatingDialog.cancel();
		}
		
		if(mWaittingDialog != null && mWaittingDialog.isShowing())
		{
			mWaittingDialog.cancel();
		}
	}
	
	/**
	 * Closes any dialogs and rebuilds the whole page from the plug data now in ConstantClass.
	 * Fields that initData sets are reloaded, while entered limits and password show states keep
	 * their values.
	 */
	public void updateView()
	{
		closeWaitingDialog();
		init();
	}
}
