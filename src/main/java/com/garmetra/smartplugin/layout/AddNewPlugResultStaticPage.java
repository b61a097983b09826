/*
 * Collects a static IP configuration for a plug's Wi-Fi setup and checks it. It then sends the
 * setup job and shows a full-screen progress dialog until the page moves on to the result page.
 * setStaticIPDone reads and validates the four fields; on success it stores them on the saved SSID
 * data and calls showProgessDialog, which starts the job and a counter thread once the dialog is
 * shown. The thread raises percent and posts messages that handleMessage turns into UI updates on
 * the handler's thread, ending with a switch to the result page. closeProgressBar records a result
 * code and pushes the counter toward its end.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.SSIDDataSet;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.widget.OwnDialog;

public class AddNewPlugResultStaticPage extends LinearLayout implements Handler.Callback {
	private int mResult = 0;
	/**
	 * Milliseconds slept per percent step, shared by all instances. At 1200, a full run of 100
	 * steps takes about two minutes.
	 */
	private static volatile int SETUP_WIFI_WAITTIME = 1200;
	private final int MSG_percent_update = 1;
	private final int MSG_go_result_page = 2;
	/**
	 * Progress from 0 to 100. The counter thread and closeProgressBar write it, and the handler's
	 * thread reads it when it redraws the text.
	 */
	private volatile int percent;
	/**
	 * Thread for progress bar
	 */
	private Thread mProgressBarThread;
	
	private EditText mEditDNSView;
	private EditText mEditGatewayView;
	
	
	/**
	 * message handle
	 */
	private Handler myHandler = new Handler(this);

	/**
	 * Progress Dialog view
	 */
	private OwnDialog mProgressDialog;
	
	public AddNewPlugResultStaticPage(Context context) {
		super(context);
		init();
	}
	
	public AddNewPlugResultStaticPage(Context context, int result) {
		super(context);
		
		mResult = result;
		
		init();
	}

	public AddNewPlugResultStaticPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	private void init() {
		if(SmartPlugInActivity.isTablet(this.getContext()))
			LayoutInflater.from(getContext()).inflate(R.layout.own_dialog_input_static_table, this, true);
		else
			LayoutInflater.from(getContext()).inflate(R.layout.own_dialog_input_static, this, true);
			
		mEditDNSView = (EditText) findViewById(R.id.wifi_setup_static_dns1);
		mEditGatewayView = (EditText) findViewById(R.id.wifi_setup_static_gateway);
		
		// Pre-fill an empty DNS field with the gateway address
		mEditDNSView.setOnFocusChangeListener(new OnFocusChangeListener(){
	        @Override
	        public void onFocusChange(View view, boolean hasFocus) {
	        	if(hasFocus) {
		            final String _value = mEditGatewayView.getText().toString();
		            if(_value != null) {
		            	if(mEditDNSView.getText() == null)
		            		mEditDNSView.setText(_value);
		            	else {
		            		if(mEditDNSView.getText().length() == 0)
		            			mEditDNSView.setText(_value);
		            	}
		            }
	        	}
	        }
		});
		// The gateway losing focus is a second trigger for the same copy, so DNS gets filled even
		// if the user never enters that field.
		mEditGatewayView.setOnFocusChangeListener(new OnFocusChangeListener(){
	        @Override
	        public void onFocusChange(View view, boolean hasFocus) {
	        	if(!hasFocus) {
		            final String _value = mEditGatewayView.getText().toString();
		            if(_value != null) {
		            	if(mEditDNSView.getText() == null)
		            		mEditDNSView.setText(_value);
		            	else {
			            	if(mEditDNSView.getText().length() == 0)
			            		mEditDNSView.setText(_value);
		            	}
		            }
	        	}
	        }
		});
	}
	
	private void showProgessDialog(SSIDDataSet ssidDataSet) {
		// The SSID data is kept in ConstantClass, where setStaticIPDone looks for it. Percent and
		// the wait are reset so a repeated setup starts again from 0 at the slow pace.
		ConstantClass.setSetupSSIDInfo(ssidDataSet);
		percent = 0;
		SETUP_WIFI_WAITTIME = 1200;
		mProgressDialog = new OwnDialog(getContext(), R.style.MyDialog,
				OwnDialog.dialog_type.alert);
		final View DialogView = LayoutInflater.from(getContext())
				.inflate(R.layout.own_dialog_plug_check_internet, null);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		LayoutParams params = new LinearLayout.LayoutParams(
				SmartPlugInActivity.getWidth(),
				SmartPlugInActivity.getHeight());
		mProgressDialog.setContentView(DialogView, params);
		// The job and the counter thread start only once the dialog is shown, so percent updates
		// find the dialog's text view in place.
		mProgressDialog
				.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface arg0) {
						setupWifi(ssidDataSet);

						mProgressBarThread = new Thread() {
							@Override
							public void run() {
								try {
									while (percent < 100) {
										// Locks on the page, the same monitor closeProgressBar
										// holds, so the increment cannot interleave with its jump
										// to 85 or 95.
										synchronized (AddNewPlugResultStaticPage.this) {
											percent++;
										}
										Message m = myHandler
												.obtainMessage(MSG_percent_update);
										myHandler.sendMessage(m);

										Thread.sleep(SETUP_WIFI_WAITTIME);
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								} finally {
									Message m = myHandler
											.obtainMessage(MSG_go_result_page);
									myHandler.sendMessage(m);
								}
							}
						};
						mProgressBarThread.start();
					}
				});
		mProgressDialog.show();
	}
	
	/**
	 * With no saved plug, it builds a placeholder whose IP comes from the smartplug.ap.address
	 * system property, with a built-in default. The SSID data and connect mode 0 are set before
	 * the setup_wifi job is handed to PlugWorkerObj.
	 */
	protected void setupWifi(SSIDDataSet ssidDataSet) {
		PlugInformation _info = ConstantClass.getPlugInformation();
		if(_info == null) {
			_info = new PlugInformation();
			_info.setIP(System.getProperty("smartplug.ap.address", "192.168.20.3"));
			_info.setName("EdiPlug.Setup");
			_info.setPassword("1234");
		}

		_info.setSetupWiFi(ssidDataSet);
		_info.setConnectMode(0);
		PlugWorkerObj.getClassObj().doJob(new WorkInfomation(_info, 1, PlugWorkerObj.plug_work_item.setup_wifi));
	}
	
	public int getSetupResult() {
		return mResult;
	}
	
	/**
	 * Returns -1 when no SSID data is saved, after sending the UI back to the add-new-plug page.
	 * Codes 1 to 4 name the first bad field, checked in the order IP, gateway, netmask, DNS, so a
	 * bad gateway and a bad netmask together give 2. A return of 0 means the values were stored
	 * and setup started.
	 */
	public int setStaticIPDone() {
		int _result;
		SSIDDataSet _ssidDataSet = ConstantClass.getSetupSSIDInfo();
		if(_ssidDataSet == null) {
			MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
			if(_controll != null) {
				_controll.goOnePage(MainLayout.page_enum.add_new_plug);
			}
			
			_result = -1;
		}
		else {
			String _ip, _netmask, _gateway, _dns1;
			
			_ip = ((EditText) findViewById(R.id.wifi_setup_static_ip)).getText().toString();
			_netmask = ((EditText) findViewById(R.id.wifi_setup_static_netmask)).getText().toString();
			_gateway = ((EditText) findViewById(R.id.wifi_setup_static_gateway)).getText().toString();
			_dns1 = ((EditText) findViewById(R.id.wifi_setup_static_dns1)).getText().toString();
			
			boolean result = checkAddressValue(_ip);
			if(!result) {
				_result = 1;
			}
			else if(!checkAddressValue(_gateway)) {
				_result = 2;
			}
			else if(!checkMaskValue(_netmask)) {
				_result = 3;
			}
			else if(!checkAddressValue(_dns1)) {
				_result = 4;
			}
			else {
				_ssidDataSet.setStaticConfig(_ip, _netmask, _gateway, _dns1);
				showProgessDialog(_ssidDataSet);
				_result = 0;
			}
		}
		
		return _result;
	}
	
	private boolean checkMaskValue(String value) {
		boolean result = false;
		
		if(value == null || value.length() < 1)
			return result;
		
		String[] _array = value.split("\\.");
		if(_array.length == 4) {
			int _i;
			value = _array[0];
			_i = -1;
			try {
				_i = Integer.parseInt(value);   
            } catch(NumberFormatException e){
            }
			
			// Becomes true after the first octet that is not 255, including 0.
			boolean _address_mask = false;
			if(_i != 255)
				return result;
			
			value = _array[1];
			_i = -1;
			try {
				_i = Integer.parseInt(value);   
            } catch(NumberFormatException e){
            }
			
			// Once an octet is not 255, all following octets must be 0
			if(_i == 0)
				_address_mask = true;
			else if(_i == 254)
				_address_mask = true;
			else if(_i == 252)
				_address_mask = true;
			else if(_i == 248)
				_address_mask = true;
			else if(_i == 240)
				_address_mask = true;
			else if(_i == 224)
				_address_mask = true;
			else if(_i == 192)
				_address_mask = true;
			else if(_i == 128)
				_address_mask = true;
			else if(_i != 255)
				return result;
			
			value = _array[2];
			_i = -1;
			try {
				_i = Integer.parseInt(value);   
            } catch(NumberFormatException e){
            }

			if(_address_mask && _i != 0)
				return result;
			
			if(_i == 0)
				_address_mask = true;
			else if(_i == 254)
				_address_mask = true;
			else if(_i == 252)
				_address_mask = true;
			else if(_i == 248)
				_address_mask = true;
			else if(_i == 240)
				_address_mask = true;
			else if(_i == 224)
				_address_mask = true;
			else if(_i == 192)
				_address_mask = true;
			else if(_i == 128)
				_address_mask = true;
			else if(_i != 255)
				return result;
			
			value = _array[3];
			_i = -1;
			try {
				_i = Integer.parseInt(value);   
            } catch(NumberFormatException e){
            }

			if(_address_mask && _i != 0)
				return result;
			
			// The last octet has no later octet to check, so any contiguous value passes here,
			// which admits 255.255.255.255.
			if(_i == 0)
				result = true;
			else if(_i == 254)
				result = true;
			else if(_i == 252)
				result = true;
			else if(_i == 248)
				result = true;
			else if(_i == 240)
				result = true;
			else if(_i == 224)
				result = true;
			else if(_i == 192)
				result = true;
			else if(_i == 128)
				result = true;
			else if(_i == 255)
				result = true;
		}

		return result;
	}

	private boolean checkAddressValue(String value) {
		boolean result = false;
		
		if(value == null || value.length() < 1)
			return result;
		
		String[] _array = value.split("\\.");
		if(_array.length == 4) {
			int _i;
			value = _array[0];
			_i = -1;
			try {
				_i = Integer.parseInt(value);   
            } catch(NumberFormatException e){
            }
			if(_i < 1 || _i > 223)
				return result;
			
			value = _array[1];
			_i = -1;
			try {
				_i = Integer.parseInt(value);   
            } catch(NumberFormatException e){
            }
			if(_i < 0 || _i > 255)
				return result;
			
			value = _array[2];
			_i = -1;
			try {
				_i = Integer.parseInt(value);   
            } catch(NumberFormatException e){
            }
			if(_i < 0 || _i > 255)
				return result;
			
			value = _array[3];
			_i = -1;
			try {
				_i = Integer.parseInt(value);   
            } catch(NumberFormatException e){
            }
			if(_i < 0 || _i > 254)
				return result;
			
			result = true;
		}
		
		return result;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_percent_update:
			if (mProgressDialog != null) {
				final TextView _percent = (TextView) mProgressDialog
						.findViewById(R.id.progress_percent);
				_percent.setText(percent + "%");
			}
			break;
		// mResult here is whatever closeProgressBar last set, or the constructor value if that
		// method was never called.
		case MSG_go_result_page:
			MainLayout_UIControll _controll = MainLayout_UIControll.getClassObj();
			if(_controll != null) {
				_controll.goOnePage(MainLayout.page_enum.add_new_result, mResult);
			}
			if(mProgressDialog != null)
				mProgressDialog.cancel();
			break;
		}

		return false;
	}
	/**
	 * Shortens the step to 1000 ms and lifts percent to at least 85 for result 0, or to at least
	 * 95 otherwise. For example, at 40 percent with result 0, the counter resumes at 85 and
	 * reaches 100 about 15 seconds later. If no thread has started, the counter is left alone but
	 * the result is still stored.
	 */
	public synchronized void closeProgressBar(Integer obj) {
		if (mProgressBarThread != null) {
			SETUP_WIFI_WAITTIME = 1000;
			if (!mProgressBarThread.isInterrupted()) {
				if (obj == 0) {
					if (percent < 85)
						percent = 85;
				} else {
					if (percent < 95)
						percent = 95;
				}
			}
		}

		mResult = obj.intValue();
	}
}
