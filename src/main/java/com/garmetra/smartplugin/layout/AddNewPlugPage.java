/*
 * Shows the Wi-Fi networks a smart plug can join, lets the user pick or type one with its security
 * settings, then hands that choice to the plug while a progress dialog counts toward a result
 * page. The SSID list lives in a static list: initSSIDList fills it and sequenceSSIDList sorts it,
 * and a broadcast makes the page re-sort and redisplay it. Each confirm path through the dialogs
 * (name, password, WEP options, manual entry) ends in showProgessDialog, which starts setupWifi
 * and a counting thread. Pulling the list down stretches a header, and releasing it past a
 * threshold height asks the worker for a fresh SSID list. The timer tasks and the progress thread
 * only change fields and post codes to myHandler, and handleMessage does the view work.
 */
package com.garmetra.smartplugin.layout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.SSIDDataSet;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnDialog;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives pull and touch callbacks from the ScrollOverListView, and handles its own Handler
 * messages so that work started on background threads lands back on the handler's looper.
 */
public class AddNewPlugPage extends LinearLayout implements
		ScrollOverListView.OnScrollOverListener, Handler.Callback{

	@SuppressWarnings("unused")
	private static final String ACTIVITY_TAG = "AddNewPlugPage";
	
	private ScrollOverListView mListView;
	
	private PlugSSIDListAdapter mPlugSSIDListAdapter;
    
	/**
	 * Static, so it is shared by every instance and by initSSIDList; it stays null until
	 * initSSIDList gets a non-empty list or sequenceSSIDList creates it.
	 */
	private static ArrayList<SSIDDataSet> mList = null;
	
	/**
	 * Used both as the pixel step and as the period in milliseconds of the header's release
	 * animation, so the header moves 10 px every 10 ms.
	 */
	private static final int AUTO_INCREMENTAL = 10;
	/**
	 * Current header height in pixels, driven by touch callbacks and by timer threads; volatile
	 * because the timer tasks write it off the UI thread.
	 */
	private volatile int mHeaderIncremental;
	
	// Pull-down header view and its layout params
    private LayoutParams mHeaderViewParams;
    private View mHeaderView;
    private TextView mHeaderViewDateView;
    // Header: prompt text view, loading view
    private TextView mHeaderTextView;
    private View mHeaderLoadingView;
    // Finger distance that must be moved before the pull handling starts
    private static final int START_PULL_DEVIATION = 50;
    /**
     * Height the header must reach to trigger a refresh on release; onLayout recomputes it once
     * per instance, and being static the last computed value applies to all pages.
     */
    private static int DEFAULT_HEADER_VIEW_HEIGHT = 93;
    private static final int HEADER_VIEW_STATE_IDLE = 0;
    private static final int HEADER_VIEW_STATE_NOT_OVER_HEIGHT = 1;
    private static final int HEADER_VIEW_STATE_OVER_HEIGHT = 2;
    /**
     * One of the three HEADER_VIEW_STATE values; checkHeaderViewState only changes the prompt text
     * when this state changes, so the text is not reset on every move.
     */
    private int mHeaderViewState;
	
	/**
	 * True while a finger is on the list; the timer tasks cancel themselves as soon as they see
	 * it, so a new touch stops any running header animation.
	 */
	private volatile boolean mIsDown;
	/**
	 * Set once a push-up has collapsed the header to zero during the current gesture, so further
	 * moves in that gesture are not treated as pulls; onMotionDown clears it.
	 */
	private boolean mIsPullUpDone;
	// Y position where the finger pressed the screen
	private float mMotionDownLastY;
	
	/**
	 * Message codes for handleMessage; MSG_percent_update, declared further down, uses 1, and no
	 * two codes share a value.
	 */
	private static final int MSG_GO_RESULT_PAGE = 7;
	private static final int MSG_ON_REFRESH = 4;
	private static final int MSG_SET_HEADER_HEIGHT = 6;
	private static final int MSG_DID_REFRESH = 5;
	private static final int MSG_DID_LOAD_DATA = 3;
	private static final int MSG_UPDATE_LIST = 8;
	
	/**
	 * The setup progress dialog; handleMessage reads its percent text and cancels it when the
	 * result page opens.
	 */
	private OwnDialog mProgressDialog;
	
	/**
	 * Set by ShowHeaderViewTask just before posting MSG_ON_REFRESH and cleared in didRefresh;
	 * while set, pulls are ignored and no second refresh is posted.
	 */
	private boolean mIsRefreshing;

	/**
	 * Firmware version of the stored plug, read once in init; stays 0 when no plug information
	 * exists, which shows the WEP authentication choice.
	 */
	private int mVersion;
	
	/**
	 * Shared formatter for the "last update" line in the pull-down header.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
	
	public AddNewPlugPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public AddNewPlugPage(Context context){
		super(context);
		init();
	}
	
	/**
	 * Order matters here: mListView must be found before sequenceSSIDList runs, because that
	 * method enables or disables it, and mList must be sorted before the adapter is built on it.
	 */
	private void init(){	
		if(SmartPlugInActivity.isTablet(getContext())){
			LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_page_table, this, true);
		}else{
			LayoutInflater.from(getContext()).inflate(R.layout.add_new_plug_page, this, true);
		}
		
		PlugInformation _info =  ConstantClass.getPlugInformation();
		if(_info != null){
			mVersion = _info.getVersion();
		}
		
		mListView = (ScrollOverListView)findViewById(R.id.add_new_plug_ssid_list);
		
        // Makes sure mList holds at least a placeholder entry and is sorted by signal before the
        // adapter sees it.
        sequenceSSIDList();
        mPlugSSIDListAdapter = new PlugSSIDListAdapter(getContext(), mList);
        

        // header view settings
        mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.pulldown_header, null);
        // Header starts with zero height at the top of the list
        LinearLayout _ssid_linearlayout = (LinearLayout)findViewById(R.id.ssid_linearlayout);
        // The header is inserted at the top of the SSID layout with zero height; setHeaderHeight
        // later grows and shrinks it by changing these same params.
        mHeaderViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        _ssid_linearlayout.addView(mHeaderView, 0, mHeaderViewParams);
        mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pulldown_header_text);
        mHeaderLoadingView = mHeaderView.findViewById(R.id.pulldown_header_loading);
        mHeaderViewDateView = (TextView) mHeaderView.findViewById(R.id.pulldown_header_date);
        
        mListView.setOnScrollOverListener(this);
        mListView.setCacheColorHint(0x00000000);
        mListView.setAdapter(mPlugSSIDListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index,
					long arg3) {
				if (mList == null || mList.size() <= index){
					return;
				}
				// Picks the next dialog from the tapped entry: a null or empty name (the
				// placeholder or a hidden network) asks for the SSID first, a nonzero security
				// value asks for a password, and security 0 goes straight to setup.
				String _ssid = mList.get(index).getName();
				if (_ssid == null){
					showInputSSID(view, index);
				}else{
					if(_ssid.equals("")){
						showInputSSID(view, index);
					}else{
						if (mList.get(index).getSecurity() != 0){
							showPasswordDialog(view, index);
						}else{
							showProgessDialog(mList.get(index));
						}
					}
				}
			}
		});
        
        String _tmp = getResources().getString(R.string.list_last_update);
		// Seeds the header's "last update" line with the time the page was built.
		mHeaderViewDateView.setText(_tmp + " " + dateFormat.format(new Date(System.currentTimeMillis())));
		
        // This row opens the manual network entry dialog.
        findViewById(R.id.layout4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddNetwork(view);
			}
		});
        
        requestFocus();
	}
	
	// Manual input of a network
	private void showAddNetwork(final View view){
		// Builds a dialog where the user types an SSID, picks NONE, WEP or WPA/WPA2 and, for WEP,
		// the authentication mode and key index; OK turns the inputs into an SSIDDataSet and
		// starts setup.
		final OwnDialog _dialog = new OwnDialog(getContext(), R.style.MyDialog, OwnDialog.dialog_type.password_input);
        LayoutInflater factory = LayoutInflater.from(getContext());
        if(SmartPlugInActivity.isTablet(getContext())){
        	// DialogView always holds the content of the dialog built most recently; each show
        	// method replaces it before its listeners are attached, and those listeners look their
        	// views up through it.
        	DialogView = factory.inflate(R.layout.own_dialog_input_ssid2_table, null);
        }else{
        	DialogView = factory.inflate(R.layout.own_dialog_input_ssid2, null);
        }
        _dialog.setCancelable(true);
        _dialog.setCanceledOnTouchOutside(true);
        _dialog.setContentView(DialogView);
        
        // Re-enables the view that opened the dialog when the dialog goes away, whether by Cancel,
        // OK (which calls cancel) or a touch outside.
        _dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				view.setEnabled(true);
			}
		});
        _dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			// These fields live on the listener object, so they keep the user's choices across
			// spinner and text events until OK reads them.
			private String mSSID = null;
			private String mPassword = null;
			private String mEncryption = null;
			private String mAuthentication = "OPEN";
			private int mDefaultKey = -1;
			private EditText SSIDEditView;
			private EditText PasswordEditView;
			private boolean isShowPW;
			private Button mOkButton;
			
			@Override
			public void onShow(final DialogInterface dialog) {
				
				mOkButton = (Button)DialogView.findViewById(R.id.ok);
				
				Spinner _wep_authen_spinner = (Spinner)DialogView.findViewById(R.id.wep_authen_spinner);
				Spinner _wep_default_key_spinner = (Spinner)DialogView.findViewById(R.id.wep_default_key_spinner);
				
				final Spinner _securityView = (Spinner)DialogView.findViewById(R.id.security);
				
				SSIDEditView = (EditText)DialogView.findViewById(R.id.wifi_ssid);
				
				PasswordEditView = (EditText)DialogView.findViewById(R.id.wifi_password);
				// WEP authentication choice is hidden for these firmware versions
				if((mVersion > 1 && mVersion < 50) || (mVersion > 50)){
					DialogView.findViewById(R.id.wep_authentication).setVisibility(View.GONE);
				}else{
					DialogView.findViewById(R.id.wep_authentication).setVisibility(View.VISIBLE);
				}
				// Matches the spinner's first entry, so OK gives an open network if no selection
				// event arrives.
				mEncryption = "NONE";

				String[] _list = new String[] { 
		    			"NONE",
		    			"WEP",
		    			"WPA/WPA2PSK"};
		    	AddAdapter adapter = new AddAdapter(getContext(), _list);
		        _securityView.setAdapter(adapter);
		        _securityView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// Position 0 hides both the WEP and password rows, position 1 shows both,
						// and any other position shows only the password row.
						if(position == 0){
							mEncryption = "NONE";
							DialogView.findViewById(R.id.wep_layout).setVisibility(View.GONE);
							DialogView.findViewById(R.id.password_layout).setVisibility(View.GONE);
						}else if(position == 1){
							mEncryption = "WEP";
							DialogView.findViewById(R.id.wep_layout).setVisibility(View.VISIBLE);
							DialogView.findViewById(R.id.password_layout).setVisibility(View.VISIBLE);
						}else{
							// OK reads a null encryption as the WPA case.
							mEncryption = null;// WPA/WPA2: encryption is left null
							DialogView.findViewById(R.id.wep_layout).setVisibility(View.GONE);
							DialogView.findViewById(R.id.password_layout).setVisibility(View.VISIBLE);						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
		        });
		    	String[] _list1 = new String[] { 
		    			getContext().getResources().getString(R.string.share), 
		    			getContext().getResources().getString(R.string.open)};
		
				AddAdapter adapter1 = new AddAdapter(getContext(), _list1);
				_wep_authen_spinner.setAdapter(adapter1);
				_wep_authen_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View view,
							int position, long arg3) {
						// Position 0 is the first string in _list1 and maps to SHARED; every other
						// position maps to OPEN.
						if(position == 0){
				        	mAuthentication = "SHARED";
						}else{
				        	mAuthentication = "OPEN";
				        }
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				
				
				String[] _Ilist = new String[] { "1", "2", "3", "4"};
				AddAdapter adapter_i = new AddAdapter(getContext(), _Ilist);
				_wep_default_key_spinner.setAdapter(adapter_i);
				_wep_default_key_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View view,
							int position, long arg3) {
						// Positions 0 to 3 map to key indexes 1 to 4; the clamp caps anything
						// beyond at 4.
						int value = position + 1;
						if(value > 4){
							value = 4;
						}
						mDefaultKey = value;
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				SSIDEditView.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {	
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					}

					@Override
					public void afterTextChanged(Editable editable) {
						// Re-evaluated on every edit, so clearing the SSID field disables OK
						// again.
						if(editable.toString().length() > 0)
						{
							mOkButton.setEnabled(true);
						}else
						{
							mOkButton.setEnabled(false);
						}
					}
					
				});				
				mOkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String security = null;
						mSSID = SSIDEditView.getText().toString();
						
						// Null encryption means WPA: authentication is dropped and the password is
						// read. NONE forces OPEN and reads no password. Anything else is WEP,
						// which keeps the chosen authentication and reads the password.
						if(mEncryption == null){
							mAuthentication = null;
							
							mPassword = PasswordEditView.getText().toString();

							security = "WPA";
							
						}else if(mEncryption.equals("NONE")){
							security = "NONE";
							mAuthentication = "OPEN";
							
						}else{
							
							security = "WEP";
							
							mPassword = PasswordEditView.getText().toString();
						}
						// Signal is -1 because the network was typed in, not scanned. The key
						// index is applied only after a spinner selection, and the key only if one
						// was typed, so the NONE case never sets a key.
						SSIDDataSet _ssid_data = new SSIDDataSet(mSSID, -1, null, security, null, 
								mEncryption, mAuthentication, null);
						
						// set default key
						if(mDefaultKey > -1){
							_ssid_data.setDefaultKey(mDefaultKey);
						}
						
						// set password
						if(mPassword != null && mPassword.length() > 0){
							_ssid_data.setKey(mPassword);
						}

						showProgessDialog(_ssid_data);
                        
						// The setup dialog is already showing when this one closes, and cancel
						// also fires the listener that re-enables the opening view.
						dialog.cancel();
					}
				});	
				Button _cancel = (Button)DialogView.findViewById(R.id.cancel);
				_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.cancel();
					}
				});
				final ImageButton settings_show_pw_button = (ImageButton)DialogView.findViewById(R.id.settings_show_pw_button);
				settings_show_pw_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Flips between plain and masked password text and swaps the eye icon to
						// match.
						isShowPW = !isShowPW;
						if(isShowPW)
						{			    				
							settings_show_pw_button.setImageResource(R.drawable.on);
							PasswordEditView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());			    				
						}
						else
						{					    				
							settings_show_pw_button.setImageResource(R.drawable.off);
							PasswordEditView.setTransformationMethod(PasswordTransformationMethod.getInstance());
						}
						
						String _value = PasswordEditView.getText().toString();
						if (_value != null){
							// Changing the transformation resets the cursor, so it is moved back
							// to the end of the text.
							PasswordEditView.setSelection(_value.length());
						}
					}});
			}
		});
        _dialog.show();
	}
	
	private static final int MSG_percent_update = 1;
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(!init){
			init = true;
			
			int _total = 0;
			_total = mHeaderTextView.getHeight() + mHeaderLoadingView.getHeight()
					+ mHeaderViewDateView.getHeight();
			DEFAULT_HEADER_VIEW_HEIGHT = _total + 15;
		}
	}
	private boolean init;
	/**
	 * Asks for the name of a hidden or unnamed network, writes it into that mList entry, then
	 * continues like a normal tap: password dialog for a secured entry, setup otherwise.
	 */
	private void showInputSSID(final View view, final int index){
		final OwnDialog _dialog = new OwnDialog(getContext(), R.style.MyDialog, OwnDialog.dialog_type.password_input);
        LayoutInflater factory = LayoutInflater.from(getContext());
        if(SmartPlugInActivity.isTablet(getContext())){
        	DialogView = factory.inflate(R.layout.own_dialog_input_ssid_table, null);
        }else{
        	DialogView = factory.inflate(R.layout.own_dialog_input_ssid, null);
        }
        _dialog.setCancelable(true);
        _dialog.setCanceledOnTouchOutside(true);
        _dialog.setContentView(DialogView);
        _dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				Button _ok = (Button)DialogView.findViewById(R.id.ok);
				_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Changes the list item itself, so the typed name stays on that entry and
						// is shown whenever the list is redrawn.
						mList.get(index).setName(((EditText)DialogView.findViewById(R.id.wifi_ssid)).getText().toString());
						dialog.cancel();
						if (mList.get(index).getSecurity() != 0){
							showPasswordDialog(view, index);
						}else{
							showProgessDialog(mList.get(index));
						}
					}
				});
				Button _cancel = (Button)DialogView.findViewById(R.id.cancel);
				_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
			}
		});
        _dialog.show();
        
	}
	/**
	 * Asks for the password of the mList entry at index. OK stays disabled until the length fits
	 * the entry's security type, and on OK the key is stored on the entry itself.
	 */
	protected void showPasswordDialog(final View view, final int index){
		final OwnDialog _dialog = new OwnDialog(getContext(), R.style.MyDialog, OwnDialog.dialog_type.password_input);
        LayoutInflater factory = LayoutInflater.from(getContext());
        if(SmartPlugInActivity.isTablet(getContext())){
        	DialogView = factory.inflate(R.layout.own_dialog_input_wifi_pw_table, null);
        }else{
        	DialogView = factory.inflate(R.layout.own_dialog_input_wifi_pw, null);
        }
        _dialog.setCancelable(true);
        _dialog.setCanceledOnTouchOutside(true);
        _dialog.setContentView(DialogView);
        
        
        _dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			private boolean isShowPW;

			// The title shows the SSID of the chosen entry above the explanatory text, and the
			// error row starts hidden.
			@Override
			public void onShow(final DialogInterface dialog) {
				((TextView)DialogView.findViewById(R.id.tittle_explain))
				.setText("SSID:" + mList.get(index).getName() + "\n" 
						+ getResources().getString(R.string.other_wifi_describe));
				DialogView.findViewById(R.id.plug_settings_password_error_layout)
				.setVisibility(View.GONE);
				Button _ok = (Button)DialogView.findViewById(R.id.ok);
				// Disabled at first; only the text watcher below turns it on once the length is
				// valid.
				_ok.setEnabled(false);
				_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String _pw = ((EditText)DialogView.findViewById(R.id.wifi_password)).getText().toString();
						if(_pw != null && _pw.length() >= 1){
							mList.get(index).setKey(_pw);
							// Security 1 goes on to the WEP settings dialog with the same entry;
							// any other secured type starts setup at once.
							if(mList.get(index).getSecurity() == 1)
                            {
                                showWEPSettingDialog(mList.get(index));
                            }
                            else
                            {
                                showProgessDialog(mList.get(index));
                            }
                            
                            dialog.cancel();
						}
					}
				});
				Button _cancel = (Button)DialogView.findViewById(R.id.cancel);
				_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				final ImageButton settings_show_pw_button = (ImageButton)DialogView.findViewById(R.id.settings_show_pw_button);
				settings_show_pw_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						isShowPW = !isShowPW;
						EditText _pwview = (EditText)DialogView.findViewById(R.id.wifi_password);
						if(isShowPW)
						{			    				
							settings_show_pw_button.setImageResource(R.drawable.on);
							_pwview.setTransformationMethod(HideReturnsTransformationMethod.getInstance());			    				
						}
						else
						{					    				
							settings_show_pw_button.setImageResource(R.drawable.off);
							_pwview.setTransformationMethod(PasswordTransformationMethod.getInstance());
						}
						
						String _value = _pwview.getText().toString();
						if (_value != null){
							_pwview.setSelection(_value.length());
						}
					}});
				
				EditText _wifi_password = (EditText)DialogView.findViewById(R.id.wifi_password);
				_wifi_password.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence cs,
							int start, int before, int count) {					
					}
					@Override
					public void beforeTextChanged(CharSequence cs,
							int start, int count, int after) {						
					}
					@Override
					public void afterTextChanged(Editable editable) {
						int _value_lenght = editable.length();
						// WEP keys must have one of the valid key lengths
						if (mList.get(index).getSecurity() == 1){							
							// 5 or 13 characters are ASCII keys and 10 or 26 are hex keys (64- and
							// 128-bit WEP); for example, 12 characters keep OK disabled and 13
							// enable it.
							if (_value_lenght == 5 || _value_lenght == 10 || _value_lenght == 13 || _value_lenght == 26){
								DialogView.findViewById(R.id.ok).setEnabled(true);
							}else{
								DialogView.findViewById(R.id.ok).setEnabled(false);
							}
						}else{
							// Accepts 8 to 64 characters inclusive: 7 keeps OK disabled, 8 and 64
							// enable it, 65 disables it again.
							if (_value_lenght > 7 && _value_lenght <= 64){
								DialogView.findViewById(R.id.ok).setEnabled(true);
							}else{
								DialogView.findViewById(R.id.ok).setEnabled(false);
							}
						}
					}				
				});
			}
		});
        _dialog.show();
        
	}
	/**
	 * Lets the user set WEP authentication and the default key index on the given entry, then
	 * starts setup with it. The spinners write straight into ssidDataSet, so the last selection
	 * wins.
	 */
	private void showWEPSettingDialog(final SSIDDataSet ssidDataSet) {
        	final OwnDialog _dialog = new OwnDialog(getContext(), R.style.MyDialog, OwnDialog.dialog_type.password_input);
	        LayoutInflater factory = LayoutInflater.from(getContext());
	        if(SmartPlugInActivity.isTablet(getContext())){
	        	DialogView = factory.inflate(R.layout.own_dialog_wep_setting_table, null);
	        }else{
	        	DialogView = factory.inflate(R.layout.own_dialog_wep_setting, null);
	        }
	        _dialog.setCancelable(true);
	        _dialog.setCanceledOnTouchOutside(true);
	        _dialog.setContentView(DialogView);
	        _dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialogInterface) {
					final Spinner _wep_authen_spinner = (Spinner)DialogView.findViewById(R.id.wep_authen_spinner);

					final Spinner _wep_default_key_spinner = (Spinner)DialogView.findViewById(R.id.wep_default_key_spinner);
					// WEP authentication choice is hidden for these firmware versions
					if((mVersion > 1 && mVersion < 50) || (mVersion > 50)){
						DialogView.findViewById(R.id.wep_authentication).setVisibility(View.GONE);
					}else{
						DialogView.findViewById(R.id.wep_authentication).setVisibility(View.VISIBLE);
					}
					// Preset before the spinners are wired, so the entry has OPEN even if no
					// selection event arrives.
					ssidDataSet.setAuthentication("OPEN");

			    	String[] _list = new String[] {getContext().getResources().getString(R.string.share),
			    			getContext().getResources().getString(R.string.open)};

			    	
					AddAdapter adapter = new AddAdapter(getContext(), _list);
					_wep_authen_spinner.setAdapter(adapter);
					_wep_authen_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							if(position == 0){
					        	ssidDataSet.setAuthentication("SHARED");
							}else{
					        	ssidDataSet.setAuthentication("OPEN");
					        }
						}
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
					
					
					String[] _Ilist = new String[] { "1", "2", "3", "4"};
					AddAdapter adapter_i = new AddAdapter(getContext(), _Ilist);
					_wep_default_key_spinner.setAdapter(adapter_i);
					_wep_default_key_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							// Positions 0 to 3 become key indexes 1 to 4, capped at 4.
							int value = position + 1;
							if(value > 4){
								value = 4;
							}
				        	ssidDataSet.setDefaultKey(value);
						}
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
					Button _ok = (Button)DialogView.findViewById(R.id.ok);
					_ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Setup starts before this dialog closes, so the progress dialog is
							// already up when this one goes away.
							showProgessDialog(ssidDataSet);
							dialogInterface.cancel();
						}
					});
					Button _cancel = (Button)DialogView.findViewById(R.id.cancel);
					_cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialogInterface.cancel();
						}
					});
				}
			});
	        _dialog.show();
	    }

	/**
	 * Stores the chosen network, shows a full-screen progress dialog that the user cannot dismiss,
	 * and once it is visible sends the setup job and starts a thread that counts percent from 0 to
	 * 100.
	 */
	private void showProgessDialog(final SSIDDataSet ssidDataSet){
		// Store the wifi setup information
		ConstantClass.setSetupSSIDInfo(ssidDataSet);
		
		this.percent = 0;
		// At 1200 ms per step, 100 steps take about 120 seconds unless closeProgressBar speeds
		// things up.
		SETUP_WIFI_WAITTIME = 1200;
		mProgressDialog = new OwnDialog(getContext(), R.style.MyDialog,
        		OwnDialog.dialog_type.alert);
		LayoutInflater factory = LayoutInflater.from(getContext());
		if(SmartPlugInActivity.isTablet(getContext())){
			DialogView = factory.inflate(R.layout.own_dialog_plug_check_internet_table, null);
		}else{
			DialogView = factory.inflate(R.layout.own_dialog_plug_check_internet, null);
		}
		
    	mProgressDialog.setCancelable(false);
    	mProgressDialog.setCanceledOnTouchOutside(false);
    	LayoutParams _params = new LayoutParams(
				SmartPlugInActivity.getWidth(), SmartPlugInActivity.getHeight());
    	mProgressDialog.setContentView(DialogView, _params);
    	
    	mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dia) {
				// Setup starts only after the dialog is visible, so the percent text view exists
				// by the time the first update message arrives.
				AddNewPlugPage.this.setupWifi(ssidDataSet);	// setup ssid
				mProgressBarThread = new Thread() { 
	                    @Override 
	                    public void run() { 
	                            try { 
	                                    // Each pass raises percent by one under the page's lock,
	                                    // the same lock closeProgressBar uses, posts a text
	                                    // update, then sleeps for the current SETUP_WIFI_WAITTIME,
	                                    // which closeProgressBar may shorten mid-run.
	                                    while (percent < 100) { 
	                                            synchronized (AddNewPlugPage.this) {
	                                            	percent++;
	                                            }
	                                            sendMessage(MSG_percent_update); 

	                                            Thread.sleep(SETUP_WIFI_WAITTIME); 
	                                    } 
	                            } catch (InterruptedException e) { 
	                            	e.printStackTrace();
	                            }finally{
									// Runs whether the loop ends at 100 or is interrupted, so the
									// result page always opens once, with whatever mResult holds
									// then.
									sendMessage(MSG_GO_RESULT_PAGE);
	                            } 
	                    } 
	            }; 
	            mProgressBarThread.start();
			}
		});
    	mProgressDialog.show();
	}
	/**
	 * Attaches the chosen network to the stored plug information with connect mode 0 and queues a
	 * setup_wifi job on the shared worker.
	 */
	private void setupWifi(SSIDDataSet ssidDataSet){
		PlugInformation _info = ConstantClass.getPlugInformation();
		
		// When no plug is stored, a default plug record is built instead; its address comes from
		// the smartplug.ap.address system property or a built-in default.
		if(_info == null){
			_info = new PlugInformation();
			_info.setIP(System.getProperty("smartplug.ap.address", "192.168.20.3"));
			_info.setName("EdiPlug.Setup");
			_info.setPassword("1234");
		}
		
		_info.setSetupWiFi(ssidDataSet);
		_info.setConnectMode(0);
	
		PlugWorkerObj.getClassObj().doJob(new WorkInfomation(_info, 
				1, 
				PlugWorkerObj.plug_work_item.setup_wifi));
		
	}
	
	// ** init the listview data
	public static void initSSIDList(ArrayList<SSIDDataSet> list){
		// A null or empty input leaves the current list untouched, so an empty scan never replaces
		// earlier results.
		if(list == null || list.size() < 1){
			return;
		}
		
		mList = new ArrayList<SSIDDataSet>();
		synchronized(mList){
			for(int count = 0; count < list.size(); count++){
				SSIDDataSet _data = list.get(count);
				// Entries with an empty name are dropped, so only named networks reach the page.
				if(_data.getName().length() >= 1){
					mList.add(_data);
				}
			}
		}
	}
	
	@Override
	public boolean onListViewTopAndPullDown(int delta) {
		// Pulls grow the header only when no refresh is running and the list has rows; returning
		// false leaves the event to the list view.
		if (!mIsRefreshing && mListView.getCount() != 0) {
			int _d = Math.abs(delta);
			// The finger distance is halved and rounded up, so a 25 px pull adds 13 px to the
			// header.
			int _distance = (int) Math.ceil(_d / 2f);// halve the finger movement
			mHeaderIncremental += _distance;// Header view to change the height of the incremental
			if (mHeaderIncremental >= 0) {// Pull length of the header greater than the 0
				setHeaderHeight(mHeaderIncremental);
				checkHeaderViewState();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onMotionDown(MotionEvent ev) {
		mIsDown = true;
		mIsPullUpDone = false;
		mMotionDownLastY = ev.getRawY();
		return false;
	}

	@Override
	public boolean onMotionMove(MotionEvent ev, int delta) {
		boolean _handled = true;
		// Only after moving a certain distance does the pull handling start
		if (!mIsPullUpDone && Math.abs(ev.getRawY() - mMotionDownLastY) >= START_PULL_DEVIATION) {
			int _d = Math.abs(delta);
			int _distance = (int) Math.ceil(_d / 2f);// halve the finger movement

			// Only pushing up (negative delta) while the header is open shrinks it here, again by
			// half the movement; any other move is left to the list view.
			if (mHeaderViewParams.height > 0 // Pull length of the header greater than the 0
					// Pushing back up
					&& delta < 0) {
				mHeaderIncremental -= _distance;
				if (mHeaderIncremental > 0) {
					setHeaderHeight(mHeaderIncremental);
					checkHeaderViewState();
				} else {
					// The header has collapsed: the state is reset and mIsPullUpDone stops this
					// gesture from reopening it.
					mHeaderViewState = HEADER_VIEW_STATE_IDLE;
					mHeaderIncremental = 0;
					setHeaderHeight(mHeaderIncremental);
					mIsPullUpDone = true;
				}
			} else {
				_handled = false;
			}
		}
		return _handled;
	}
	
	@Override
	public boolean onMotionUp(MotionEvent ev) {
		boolean _handled = false;
		mIsDown = false;
		if (mHeaderViewParams.height > 0) {
			// Compares the height reached with the threshold: with a threshold of 93, a header at
			// 60 animates closed, while one at 130 settles at 93 and starts a refresh.
			int _d = mHeaderIncremental - DEFAULT_HEADER_VIEW_HEIGHT;
			// A daemon timer, so it never keeps the process alive; each task cancels itself when
			// done or when a new touch starts.
			Timer _timer = new Timer(true);
			if (_d < 0) {
				_timer.scheduleAtFixedRate(new HideHeaderViewTask(), 0, AUTO_INCREMENTAL);
			} else {
				_timer.scheduleAtFixedRate(new ShowHeaderViewTask(), 0, AUTO_INCREMENTAL);
			}
			_handled = true;
		}
		return _handled;
	}
	
	/**
	 * Keeps mHeaderIncremental and the layout params in step; it must run on the handler's thread
	 * because it changes a view.
	 */
	private void setHeaderHeight(int height) {
		mHeaderIncremental = height;
		mHeaderViewParams.height = height;
		mHeaderView.setLayoutParams(mHeaderViewParams);
	}
	
	private void checkHeaderViewState() {
		// At or above the threshold the state becomes OVER_HEIGHT. Below it, the state drops to
		// NOT_OVER_HEIGHT only from OVER_HEIGHT; an IDLE state stays IDLE, so a short first pull
		// changes no text.
		if (mHeaderViewParams.height >= DEFAULT_HEADER_VIEW_HEIGHT) {
			if (mHeaderViewState != HEADER_VIEW_STATE_OVER_HEIGHT) {
				mHeaderViewState = HEADER_VIEW_STATE_OVER_HEIGHT;
				mHeaderTextView.setText(R.string.list_pull_down);
			}
		} else {
			if (mHeaderViewState != HEADER_VIEW_STATE_NOT_OVER_HEIGHT && mHeaderViewState != HEADER_VIEW_STATE_IDLE) {
				mHeaderViewState = HEADER_VIEW_STATE_NOT_OVER_HEIGHT;
				mHeaderTextView.setText(R.string.updating);
			}
		}
	}
	
	
	/**
	 * load data
	 */
	public void onRefresh(){
		// Pull down to trigger real search
		PlugWorkerObj.getClassObj().doJob(new WorkInfomation(ConstantClass.getPlugInformation(), 1,
				PlugWorkerObj.plug_work_item.get_ssid_list));	
	}

	/**
	 * Puts a placeholder into an empty ssid list and sorts it by signal
	 */
	public void sequenceSSIDList(){
		// A null or empty list gets one placeholder entry with a null name and signal -1, and the
		// list view is disabled; a real list enables it.
		if(mList == null){
			mList = new ArrayList<SSIDDataSet>();
			mList.add(new SSIDDataSet(null, -1, "", "", "", "", "", ""));
			mListView.setEnabled(false);
			
		}else if(mList.size() < 1){
			mList.add(new SSIDDataSet(null, -1, "", "", "", "", "", ""));
			mListView.setEnabled(false);
			
		}else{
			mListView.setEnabled(true);
		}
		// Strongest signal first: signals 40, 80, 60 become 80, 60, 40.
		Collections.sort(mList, new Comparator<SSIDDataSet>() {
			public int compare(SSIDDataSet first, SSIDDataSet second) {
				return second.getSignal() - first.getSignal();
			}
		});
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		
			// The only action this receiver handles; the re-sort and redraw run through the
			// handler, not in the receiver callback.
			if ( intent.getAction().equals("action.go.addnewplug.page")) {
				sendMessage(MSG_UPDATE_LIST);
			}
		}
	};
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter _Filter = new IntentFilter();
		_Filter.addAction("action.go.addnewplug.page");
		// Registered on attach and unregistered on detach, so the two calls must stay paired.
		getContext().registerReceiver(mBroadcastReceiver, _Filter);
		
		if(mListView!=null){
			mListView.setFocusable(true);
		}
		if(mPlugSSIDListAdapter!=null){
			mPlugSSIDListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		getContext().unregisterReceiver(mBroadcastReceiver);
		super.onDetachedFromWindow();
	}

	private void sendMessage(int mgs){
		// Removing pending messages of the same code first means only the latest of each kind
		// waits in the queue, so fast timer ticks do not pile up.
		myHandler.removeMessages(mgs);
		Message _msg = myHandler.obtainMessage(mgs);
		myHandler.sendMessage(_msg);
	}
	
	/**
	 * Created in the field initializer, so it is bound to the looper of the thread that builds the
	 * view.
	 */
	public Handler myHandler = new Handler(this);
	private Thread mProgressBarThread;
	private volatile int percent;
	/**
	 * Public static and volatile: the progress thread reads it before every sleep, so a change
	 * made elsewhere takes effect from the next step.
	 */
	public static volatile int SETUP_WIFI_WAITTIME = 1300;

	/**
	 * Passed to the result page; stays -99 if closeProgressBar is never called before the count
	 * ends.
	 */
	private int mResult = -99;
	private View DialogView;
	
	 /**
	  * Speeds up the countdown once the plug answers: each step drops to 1000 ms and percent jumps
	  * to 85 on result 0 or to 95 otherwise. From 40 that leaves 15 or 5 steps, about 15 or 5
	  * seconds. It runs under the page's lock, and a null result throws when unboxed.
	  */
	 public synchronized void closeProgressBar(Integer result) {

     	if(mProgressBarThread != null){
     		SETUP_WIFI_WAITTIME = 1000;
     		if(!mProgressBarThread.isInterrupted()){
         		if(result == 0){
         			if(this.percent < 85){
         				this.percent = 85;
         			}
         		}
         		// Failed to connect
         		else{
         			if(this.percent < 95){
         				this.percent = 95;
         			}
         		}
     		}
     	}
     	this.mResult = result;
     }

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Opens the result page with mResult, if the UI controller exists, and closes the progress
		// dialog.
		case MSG_GO_RESULT_PAGE:
			MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
            if(_controll != null){
            	_controll.goOnePage(MainLayout.page_enum.add_new_result, mResult);
            }
			if(mProgressDialog != null){
				mProgressDialog.cancel();
			}
			break;
		case MSG_percent_update:
			if(mProgressDialog != null){
				// Looks the text up through the dialog so it always shows the newest percent, even
				// after several updates were merged into one.
				TextView _progress_text = (TextView)mProgressDialog.findViewById(R.id.progress_percent);
				_progress_text.setText(percent + "%");
			}
			break;
		case MSG_ON_REFRESH:
			// Posted by ShowHeaderViewTask after it has set mIsRefreshing; shows the loading state
			// and queues the SSID list job.
			mHeaderLoadingView.setVisibility(View.VISIBLE);// Show loading icon
			mHeaderTextView.setText(R.string.updating);// Prompt: loading
			onRefresh();// Performance load
			break;
		case MSG_DID_LOAD_DATA:
			// Zeroes the stored header height without applying it to the view, hides the loading
			// icon and stamps the new update time.
			mHeaderViewParams.height = 0;
			mHeaderLoadingView.setVisibility(View.GONE);
			mHeaderTextView.setText(R.string.updating);
			
			// Update the last update time
			mHeaderViewDateView = (TextView) mHeaderView.findViewById(R.id.pulldown_header_date);
			mHeaderViewDateView.setVisibility(View.VISIBLE);
			String _tmp = getResources().getString(R.string.list_last_update);
			mHeaderViewDateView.setText(_tmp + " " + dateFormat.format(new Date(System.currentTimeMillis())));
			break;
		case MSG_DID_REFRESH:
			didRefresh();
			break;
		case MSG_SET_HEADER_HEIGHT:
			setHeaderHeight(mHeaderIncremental);
			break;
		case MSG_UPDATE_LIST:
			// Re-sorts the static list, which may have been replaced by initSSIDList, and points
			// the adapter at the current instance before redrawing.
			sequenceSSIDList();
			mPlugSSIDListAdapter.setList(mList);
			mPlugSSIDListAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		return false;
	}
    
    /**
     * Ends a refresh: redraws the list if there is one, clears mIsRefreshing so new pulls count
     * again, resets the header text and time and collapses it.
     */
    public void didRefresh(){
        if(mList != null){
            mPlugSSIDListAdapter.setList(mList);
            mPlugSSIDListAdapter.notifyDataSetChanged();
        }
        mIsRefreshing = false;
        mHeaderViewState = HEADER_VIEW_STATE_IDLE;
        mHeaderLoadingView.setVisibility(View.GONE);// Hide loading icon
        mHeaderTextView.setText(R.string.list_pull_down);// Prompt: the pull down
        // Update the last update time
        String _tmp = getResources().getString(R.string.list_last_update);
		mHeaderViewDateView.setText(_tmp + " " + dateFormat.format(new Date(System.currentTimeMillis())));
        setHeaderHeight(0);
    }
	
	/**
	 * Every 10 ms shrinks the header by 10 px toward the threshold; once at or below it, the
	 * height is set to exactly the threshold and one refresh starts, guarded by mIsRefreshing.
	 * From 130 with a threshold of 93: 120, 110, 100, then 90 is clamped to 93.
	 */
	private class  ShowHeaderViewTask extends TimerTask {
		@Override
		public void run() {
			if (mIsDown) {
				cancel();
			} else {
				mHeaderIncremental -= AUTO_INCREMENTAL;
				if (mHeaderIncremental > DEFAULT_HEADER_VIEW_HEIGHT) {
					sendMessage(MSG_SET_HEADER_HEIGHT);
				} else {
					mHeaderIncremental = DEFAULT_HEADER_VIEW_HEIGHT;
					sendMessage(MSG_SET_HEADER_HEIGHT);
					if (!mIsRefreshing) {// Not already refreshing
						mIsRefreshing = true;
						sendMessage(MSG_ON_REFRESH);
					}
					cancel();
				}
			}
		}
	}
	
	/**
	 * Every 10 ms shrinks the header by 10 px until it reaches zero, then stops; 25 goes 15, 5,
	 * then -5 is clamped to 0.
	 */
	private class  HideHeaderViewTask extends TimerTask {
		@Override
		public void run() {
			if (mIsDown) {
				cancel();
			} else {
				mHeaderIncremental -= AUTO_INCREMENTAL;
				if (mHeaderIncremental > 0) {
					sendMessage(MSG_SET_HEADER_HEIGHT);
				} else {
					mHeaderIncremental = 0;
					sendMessage(MSG_SET_HEADER_HEIGHT);
					cancel();
				}
			}
		}
	}
	

}
