/*
 * Runs smart-plug commands on background threads and reports each outcome as a Handler message.
 * Callers queue a WorkInfomation with doJob. A Manager thread moves every queued job to the Worker
 * that reports the fewest jobs. Each of the five Worker threads runs its own jobs in order,
 * picking the steps by the job's plug_work_item and sending commands through the connection
 * service binder. Most results are stored in ConstantClass and posted to the main activity
 * Handler, or to the meter Handler for meter-page jobs. Helper methods switch the phone onto the
 * plug's setup hotspot and back, and fill in the time-zone data a plug needs. getInstance must run
 * first, and Destroy stops every thread and clears the instance.
 */
package com.garmetra.smartplugin.obj;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.garmetra.smartplugin.ConnectManagerService;
import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.ConstantClass.cgi_cmd.cgi_item;
import com.garmetra.smartplugin.CustomLogUtils;
import com.garmetra.smartplugin.PlugMeterActivity;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.SSIDDataSet;
import com.garmetra.smartplugin.data.ScheduleDataSet;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.layout.AddNewPlugPage;
import com.garmetra.smartplugin.layout.PlugListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class PlugWorkerObj {
    /**
     * The single shared instance. getInstance creates it, getClassObj returns it (null before the
     * first getInstance and after Destroy), and Destroy sets it back to null.
     */
    private static PlugWorkerObj mPlugWorkerObj = null;

    private static final String ACTIVITY_TAG = "PlugWorkerObj.";
    
    /**
     * Kinds of job a WorkInfomation can carry. Worker.run switches on this value to choose the
     * commands to send and the messages to post.
     */
    public static enum plug_work_item{
    	setup_power_state,
    	test_one_connect,
    	setup_correct_password,
    	home_do_search,
    	add_do_search,
    	setting_get_system_info,
    	setting_get_control_rules,
    	setup_new_password,
    	reset_default,
    	setup_smtp,
    	setup_wifi,
    	add_new_conn_plug_hotspot,
    	setup_schedule_power,
    	setup_schedule_detail,
    	get_ssid_list,
    	stop_power_checked_thread,
    	start_power_checked_thread,
    	home_get_control_rules,
    	setup_dst,
    	restore_wifi,
    	get_intime_meter,
    	get_meter_info,
    	get_meter_history,
    	get_current_time,
    	get_control_rules,
    	setup_usage,
    	setup_price,
    	meterpage_setup_price,
    	setup_usage_over,
    	setting_get_usage,
    	test_smtp,
    	setting_plug_name,
    	get_system_time,
    	setup_timezone,
    	alarm_get_usage,
    	alarm_clean_current_power,
    	close_connect,
    	get_current_time_price,
    	delete_one_schedule,
    	setup_systemtime,
    }
    
    /**
     * The activity supplies resources, the connection service binder through getService, and the
     * application context used to reach the WifiManager.
     */
    private SmartPlugInActivity mContext;
    private Handler mHandler;
    /**
     * Target for meter-page results, set through setMeterHandler. While it is null, the meter-only
     * jobs do nothing, and get_current_time falls back to mHandler.
     */
    private Handler mMeterHandler;
    /**
     * Network id returned by addNetwork the last time checkPlugHotSpotWiFi had to create a
     * configuration for the hotspot.
     */
    private int mAPConfigID ;
    /**
     * Shared inbox filled by doJob and drained by the Manager while it holds this Vector's lock.
     * Inside Worker, a field of the same name hides this one.
     */
    private Vector<WorkInfomation> mWorkApplication = new Vector<WorkInfomation>();
    private final int MyWorks = 5;
    private Manager mManager;
    /**
     * Worker pool of MyWorks threads. startWork fills it, the Manager indexes it when it balances
     * jobs, and Destroy empties it.
     */
    private Vector<Worker> mWorkers= new Vector<Worker>(MyWorks);
    
    
    /**
     * The three flags below record whether a fetch of mail, schedule or usage data is still
     * pending. The matching worker cases clear a flag only when their fetch succeeds.
     */
    private boolean isGettingEmail;
    private boolean isGettingSchedule;
    private boolean isGettingUsage;
    
    /**
     * Starts the Manager first and then the five Workers, each one added to mWorkers before it
     * starts. The constructor calls this, so the threads run as soon as the instance exists.
     */
    public void startWork(){
    	
    	mManager = new Manager();
    	mManager.start();
    	
    	for(int _count = 0; _count < MyWorks; _count++){
    		Worker _worker = new Worker();
    		mWorkers.add(_worker);
    		_worker.start();
    	}

    }
    
    /**
     * Keeps the activity and Handler, then starts every thread at once.
     */
    private PlugWorkerObj(SmartPlugInActivity context, Handler _handler){
    	mHandler = _handler;
    	mContext = context;
    	startWork();
    }
    
    /**
     * Double-checked creation under the class lock. Only the first call's context and Handler are
     * kept; later calls return the existing instance and ignore their arguments.
     */
    public static PlugWorkerObj getInstance(SmartPlugInActivity context, Handler mHandler){
    	if(mPlugWorkerObj == null){
    		synchronized(PlugWorkerObj.class){
    			if(mPlugWorkerObj == null){
    				mPlugWorkerObj = new PlugWorkerObj(context, mHandler);
    			}
    		}
    	}
    	return mPlugWorkerObj;
    }
    
    public static PlugWorkerObj getClassObj(){
    	return mPlugWorkerObj;
    }
    
    /**
     * Replaces the meter target. Passing null makes the meter-only jobs skip their work.
     */
    public void setMeterHandler(Handler meterHandler){
    	mMeterHandler = meterHandler;
    }
    
    /**
     * Queues the job for the Manager and starts a new Manager if the current one has its interrupt
     * flag set. A Manager whose loop simply ended is not restarted by this check.
     */
    public void doJob(WorkInfomation item){
    	mWorkApplication.add(item);
    	
    	if(mManager.isInterrupted()){
	    	mManager = new Manager();
	    	mManager.start();
    	}
    }
    
    /**
     * One job runner. The Manager drops jobs into this Worker's own mWorkApplication through
     * addJob, and run moves them into mWorkList and executes them there.
     */
    private class Worker extends Thread{
    	private Vector<WorkInfomation> mWorkList = new Vector<WorkInfomation>();
    	private Vector<WorkInfomation> mWorkApplication = new Vector<WorkInfomation>();
    	/**
    	 * Total of both lists, taken at the start of each pass before any jobs are moved. The
    	 * Manager reads it to balance load, and addJob does not change it.
    	 */
    	private int mWorklistSize;
    	/**
    	 * Loop flag; cancelWorker clears it so the thread stops after its current pass.
    	 */
    	private boolean isAlive = true;
    	public Worker(){
    	}
    	
    	public int getJobCount(){
    		return mWorklistSize;
    	}
    	
    	/**
    	 * Vector.add locks the Vector itself, so this waits while run holds the same lock to move
    	 * jobs across.
    	 */
    	public void addJob(WorkInfomation work){
    		mWorkApplication.add(work);
    	}
    	
    	/**
    	 * Each pass moves the inbox into mWorkList, then runs every listed job in order and
    	 * removes each one after its case finishes, then sleeps 30 ms. An InterruptedException
    	 * escaping any job's sleep ends the thread, because the only catch sits outside the loop.
    	 */
    	@Override
    	public void run(){

    		try{
	    		while(isAlive){
	    			synchronized(mWorkApplication){
	    				// Counted before the move, so a job waiting in either list is included,
	    				// for example 2 being worked plus 1 waiting gives 3.
	    				mWorklistSize = mWorkList.size() + mWorkApplication.size();
	    				Iterator<WorkInfomation> _work_list = mWorkApplication.iterator();
	    				while(_work_list.hasNext()){
				    		WorkInfomation _work = _work_list.next();
				    		mWorkList.add(_work);
				    		_work_list.remove();
				    	}
			    	}
	    			
	    			// The lock is held for the whole run of every job, which can last many seconds
	    			// for the Wi-Fi jobs.
	    			synchronized(mWorkList){
		    			Iterator<WorkInfomation> _work_list = mWorkList.iterator();
		    			
		    			while(_work_list.hasNext()){
		    				WorkInfomation _work = _work_list.next();
		    				plug_work_item _item = _work.getWorkItem();
		    				PlugInformation _plug = _work.getPlugInfo();
		    				
		    				switch(_item){
		    				case setup_power_state:
		    					// Sends the power switch and stores the returned plug with the
		    					// given value. The waiting dialog closes whether or not it worked.
		    					boolean result = sendSetupCGI(_plug, cgi_item.setup_power_state, 16);
		    					
		    					Message msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
		    	            	mHandler.sendMessage(msg);
		    					
		    					// The pending power action is always removed. The list update is sent
		    					// only when the recorded ID equals this plug's switch time.
		    					long _id = PlugListAdapter.getPowerSwitchID(_plug);
		    					PlugListAdapter.removePowerAction(_plug);
		    					
		    					if(_id == _plug.getSwitchPowerTime()){
		    						msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_PLUG_LIST);
				    	            mHandler.sendMessage(msg);
		    					}
		    					
		    					// The power state is read back only after a successful switch, and
		    					// the read's own result is not checked.
		    					if(result)
		    						sendGetCGI(_plug, cgi_item.get_power_state, 16);
		    					
		    					break;
		    				// testOneConnect posts MSG_UPDATE_PLUG_LIST only when the connection
		    				// test succeeds.
		    				case test_one_connect:
		    					
		    					testOneConnect(_plug);
		    					
		    					break;
		    				// The new password is put on the plug before the command so that
		    				// setup_account carries it. Every failure path restores the old one,
		    				// including a missing service.
		    				case setup_correct_password:
		    					
		    					String _old_pw = _plug.getPassword();
		    					_plug.setPassword(_plug.getNewPassword());
		    					
		    					ConnectManagerService.CMBinder _controll = mContext.getService();
		                		if(_controll != null){
		                			ConnectResultData _resultData = _controll.doCommandbyServer(_plug, cgi_item.setup_account);
		                			int _Result = _resultData.getConnectResult();
		                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
	        		            	mHandler.sendMessage(msg);
		    	                	if(_Result == 0)
		    	                	{			    	            			    		                		
		    	                		_plug.setConnectState(0);
		                				// Success marks the plug as connected (state 0) and stores
		                				// it with value 16392.
		                				ConstantClass.updatePlugInfo(_plug, 16392);
		                				
		                				msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
	            		                		mContext.getResources().getString(R.string.other_succeed_set));
	            		                mHandler.sendMessage(msg);
	            		                
	            		                msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_PLUG_LIST);
			                			mHandler.sendMessage(msg);
		                			}
			    	            	else
			    	            	{
			    	            		_plug.setPassword(_old_pw);
			    	            		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
			    	            				mContext.getResources().getString(R.string.home_password_wrong));
				                		mHandler.sendMessage(msg);
			    	            	}
		                			
		                		}else{
		                			_plug.setPassword(_old_pw);
		                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
	        		            	mHandler.sendMessage(msg);
		                		}
		  				
		    					break;
		    				// Unlike setup_correct_password, the plug's password is replaced only
		    				// after setup_account succeeds, and the plug is then stored both in
		    				// the list and as the current plug.
		    				case setup_new_password:
		    					ConnectManagerService.CMBinder _controllNewPassword = mContext.getService();
		    					
			    	            if(_controllNewPassword != null){
		                			ConnectResultData _resultData = _controllNewPassword.doCommandbyServer(_plug, cgi_item.setup_account);
		                			int _Result = _resultData.getConnectResult();
		                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
	        		            	mHandler.sendMessage(msg);
	    	    	            	if(_Result == 0)
	    	    	            	{
	    	    	            		_plug.setPassword(_plug.getNewPassword());
	    	    	            		ConstantClass.updatePlugInfo(_plug, 8);
	    	    	            		ConstantClass.setPlugInformation(_plug);
	    	    	            		
	    	    	            		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
	        		                		mContext.getResources().getString(R.string.other_succeed_set));
	        		            		mHandler.sendMessage(msg);
	        		            		
	        		            		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_SETTING_PAGE_PW_UPDATE);
				    	            	mHandler.sendMessage(msg);
	    	    	            	}
	    	    	            	else
	    	    	            	{
	    	    	            		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
	        		                		mContext.getResources().getString(R.string.settings_changepassword_failed));
	    	    	            		mHandler.sendMessage(msg);
	    	    	            	}
	    	    	            	
	    	    	            }else{
	    	    	            	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
	        		            	mHandler.sendMessage(msg);
	        		            	
	        		            	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
	        		                	mContext.getResources().getString(R.string.settings_changepassword_failed));
	                            	mHandler.sendMessage(msg);
	    	    	            }
		    					
		    					break;
		    				case home_do_search:
		    					
		    					// runSearch returns null or an empty list when nothing is found.
		    					// In that case no plug is changed and no message is sent.
		    					CustomLogUtils.e(ACTIVITY_TAG, "home_do_search", CustomLogUtils.NORMAL_PRIORITY);
		    					
		    					ArrayList<PlugInformation> _list = SearchObj.getInstance().runSearch(10, 3000);
		    					
		    					if(_list != null && _list.size() >= 1){
		    						Iterator<PlugInformation> _it = _list.iterator();
		    						PlugInformation _splug = null;
		    						while(_it.hasNext()){
		    							_splug = _it.next();
		    							// Plugs for which checkPlugIsPnV3 is true keep their
		    							// existing connection. Every other found plug gets a new
		    							// LocalLanObj, state 0, and is stored with value 284116.
		    							if(ConstantClass.checkIsPnV3(_splug))
		    								continue;
		    							_splug.setConnect(new LocalLanObj(mContext));
		    							_splug.setConnectState(0);
		    							ConstantClass.updatePlugInfo(_splug, 284116);
		    						}
		    						
		    						// Power state is refreshed for every known plug, not just the
		    						// ones found. The list update is sent only when the search found at
		    						// least one plug.
		    						_list = ConstantClass.getAllPlugsList();
		    						
		    						if(_list != null && _list.size() >= 1){
		    							_it = _list.iterator();
			    						_splug = null;
			    						while(_it.hasNext()){
			    							_splug = _it.next();
			    							
			    							// Because record is true, each plug whose read
			    							// succeeds also becomes the current plug in turn, so
			    							// the last one that succeeded stays current.
			    							sendGetCGI(_splug, cgi_item.get_power_state, 16, true);
			    							
			    	                    }
		    							
		    							msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_PLUG_LIST);
						            	mHandler.sendMessage(msg);
		    						}
		    					}
		    					break;
		    				case add_do_search:
		    					
		    					CustomLogUtils.e(ACTIVITY_TAG, "add_do_search", CustomLogUtils.NORMAL_PRIORITY);
		    					
		    					// The search list is cleared first, so an empty result leaves it
		    					// empty. The list update is still sent below.
		    					ConstantClass.cleanSearchPlug();
		    					// Fills only the search list. When no plugs are known yet every
		    					// found plug is added; otherwise only those whose MAC is absent
		    					// from the known list are added.
		    					_list = SearchObj.getInstance().runSearch(10, 1500);
		    					
		    					if(_list != null && !_list.isEmpty()){
		    						ArrayList<PlugInformation> _oldList = ConstantClass.getAllPlugsList();
		    						
		    						if(_oldList.isEmpty()){
		    							Iterator<PlugInformation> _it = _list.iterator();
		    							PlugInformation _splug = null;
		    							while(_it.hasNext()){
		    								_splug = _it.next();
		    								ConstantClass.addOneSearchPlug(_splug);
		    							}
		    						}else{
		    							Iterator<PlugInformation> _it = _list.iterator();
		    							Iterator<PlugInformation> _it2;
		    							PlugInformation _splug = null;
		    							PlugInformation _splug2 = null;
		    							boolean _found = false;
		    							
		    							while(_it.hasNext()){
		    								_splug = _it.next();
		    								_it2 = _oldList.iterator();
		    								
		    								_found = false;
		    								while(_it2.hasNext()){
		    									_splug2 = _it2.next();
		    									
		    									// MACs compare without case, so a found "aa:bb"
		    									// matches a known "AA:BB" and is not added again.
		    									if(_splug2.getMAC().equalsIgnoreCase(_splug.getMAC())){
		    										_found = true;	//find it, not add
		    										break;
		    									}
		    								}
		    								
		    								if(!_found){
		    									ConstantClass.addOneSearchPlug(_splug);
		    								}
		    							}
		    						}
		    					}
		    					
		    					msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_PLUG_LIST);
				            	mHandler.sendMessage(msg);
				            	break;
				            	
		    				case setting_get_system_info:
		    					// On success the mail, system time and name views are told to
		    					// refresh, and isGettingEmail is cleared. On failure the flag
		    					// stays as it was.
		    					if(!sendGetCGI(_plug, cgi_item.get_system_info, 4325761, true))
		    					{
		    						msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_SETTINGPAGE_FIALED_TO_GET_SYSTEM_INFO);
				            		mHandler.sendMessage(msg);
		    						
		    					}
		    					else
		    					{	    						
    		    					msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_GET_MAIL_INFO);
    		    	            	mHandler.sendMessage(msg);
    		    	            	
    		    	            	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_SYSTEM_TIME);
    		    	            	mHandler.sendMessage(msg);
    		    	            	
    		    	            	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_PLUG_NAME);
    		    	            	mHandler.sendMessage(msg);
		    						isGettingEmail = false;
		    					}
		    					break;
		    					
		    				case setting_get_control_rules:
		    					// On success the schedule view refreshes and isGettingSchedule is
		    					// cleared. On failure only the failure message is sent.
		    					if(!sendGetCGI(_plug, cgi_item.get_control_rules, 65536, true))
		    					{
		    						msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_SETTINGPAGE_FIALED_TO_GET_SCHEDULE);
				            		mHandler.sendMessage(msg);
		    						
		    					}
		    					else
		    					{
		    						msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_SCHEDULE);
			    	            	mHandler.sendMessage(msg);
			    	            	
		    						isGettingSchedule = false;
		    					}
		    					break;
		    					
		    				case reset_default:
		    					// Uses the three-argument sendSetupCGI with value -1, so the
		    					// returned plug is stored in the list but does not become the
		    					// current plug.
		    					if(!sendSetupCGI(_plug, cgi_item.reset, -1))
		    					{
		    						// The reset result carries whether the reset command succeeded.
		    						msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_RESETDEFAULT_RESULT, false);
    	    	            		mHandler.sendMessage(msg);
		    					}else{
    	    	            		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_RESETDEFAULT_RESULT, true);
    	    	            		mHandler.sendMessage(msg);
    	    	            	}
		    					break;
		    				
		    				case setup_smtp:
		    					// On success the dialog closes, the success alert shows and the
		    					// settings page is opened. On failure only the close and the
		    					// failure alert are sent.
		    					if(!sendSetupCGI(_plug, cgi_item.setup_smtpserver, 8519680, true))
		    					{
		    						msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
					            	mHandler.sendMessage(msg);
		    						
	    							msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
		                					mContext.getResources().getString(R.string.other_fail_set));
	    		                	mHandler.sendMessage(msg);
		    					}else{
		    						msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
					            	mHandler.sendMessage(msg);
		    						
		    						msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
		                    				mContext.getResources().getString(R.string.other_succeed_set));
	    		                	mHandler.sendMessage(msg);
	    		                	
	    		                	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_GO_SETTING_PAGE);
			                		mHandler.sendMessage(msg);
		    					}
		    					break;
		    					
		    				// Sets the plug's clock and time zone over its hotspot, sends the
		    				// Wi-Fi setup, waits, then polls whether the plug reached the
		    				// internet. count adds up the elapsed milliseconds against multiples
		    				// of AddNewPlugPage.SETUP_WIFI_WAITTIME. If the service is missing
		    				// after the clock step, this case ends without posting any message.
		    				case setup_wifi:
		    					
		    					int count = 0;
		    					int _Result = -1;
		    					
		    					long _time = System.currentTimeMillis();
		    					// setNTPClock already retries up to 21 times. Its time counts
		    					// toward the limit, and a failure reports -1 at once.
		    					boolean b_result = setNTPClock(_plug);
		    					count += (int)(System.currentTimeMillis() - _time);
		    							    					
			    				if(!b_result){
			    					msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_SETWIFI_WAITTING_DIALOG, _Result);
				            		mHandler.sendMessage(msg);
			    					break;
			    				}
		    					
		    					ConnectManagerService.CMBinder _controllWifi = mContext.getService();
	            				
		        				if(_controllWifi != null){        					
		        					// The loop repeats only while the result is negative. Any
		        					// result of 0 or above ends it, and a non-zero one is reported
		        					// below.
		        					while(_Result < 0){
		        						
		        						_time = System.currentTimeMillis();
		        						checkPlugHotSpotWiFi();
		        						
		        						// checkPlugHotSpotWiFi runs before each try so the phone
		        						// is back on the plug's hotspot. An interrupt during the
		        						// 50 ms sleep that follows ends the whole worker, because
		        						// it lies outside the try below.
		        						_Result = _controllWifi.doCommandInAPModebyServer(_plug, cgi_item.setup_wifi);
		        						Thread.sleep(50);
		        						count += (int)(System.currentTimeMillis() - _time);
		        						
		        						if(count > AddNewPlugPage.SETUP_WIFI_WAITTIME * 10)
		        							break;
		        					}
		        					
		        					if(_Result != 0){
		    	                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_SETWIFI_WAITTING_DIALOG, _Result);
			            				mHandler.sendMessage(msg);
		    	                		break;
		    	                	}
		    	                	
		        					// firmware versions starting with '1' use the old result codes
		        					boolean isNew = true;
		        					// The version is read from the current plug in ConstantClass,
		        					// not from the job's plug. A null or empty version counts as
		        					// new.
		        					PlugInformation _plug_temp = ConstantClass.getPlugInformation();
		        					if( _plug_temp != null && _plug_temp.getFWVersion() != null && !_plug_temp.getFWVersion().isEmpty())
		        						if(_plug_temp.getFWVersion().charAt(0) == '1')
		        							isNew = false;
		        					
		        					try{
			        					// After the pause the loop polls get_internet in AP mode,
			        					// resetting the connect mode to 0 before each poll. It
			        					// keeps polling only while isChecking says the plug is
			        					// still working, and stops once count passes 87 times the
			        					// wait constant.
			        					Thread.sleep(20000);
			        					count += 25000;
			        					
			        					while(true){
										
											checkPlugHotSpotWiFi();
											
											_time = System.currentTimeMillis();
											_plug.setConnectMode(0);
											_Result = _controllWifi.doCommandInAPModebyServer(_plug, cgi_item.get_internet);
											
											if(isChecking(isNew, _Result)){
												Thread.sleep(100);
												count += (int)(System.currentTimeMillis() - _time);
												
												if(count > AddNewPlugPage.SETUP_WIFI_WAITTIME * 87)
													break;
											}else
												break;
										}
	
		        					}catch(InterruptedException e){
		        						// interrupted: report the last result below
		        					}finally{
		        						// Runs after a normal end and after an interrupted sleep,
		        						// so the plug is always stored as current and the result
		        						// is always reported.
		        						ConstantClass.setPlugInformation(_plug);
		        		            	
		        		            	if(_Result == 0){
		        		            		_plug = ConstantClass.getPlugInformation();
		        		            		String _mac = _plug.getMAC();
		        		            		int _mac_size = _mac.length();
		        		                		
		        		            		// The default name is "Plug" plus the last six MAC
		        		            		// characters. For example "00112233AABB" (length 12)
		        		            		// takes substring(6, 12) and gives "Plug33AABB", while
		        		            		// a MAC shorter than six characters is used whole.
		        		            		String plugName = "Plug"+_mac.substring(
		        		            				_mac_size - (_mac_size < 6 ? _mac_size : 6), _mac_size);
		        		            		
		        		            		if(_plug.getName() == null || _plug.getName().length() < 1){
		        		            			_plug.setName(plugName);
		        		            		}	        	                	
		        	            			else{
		        	            				plugName = _plug.getName();
		        	            				_plug.setName(plugName);
		        	            			}
		        		            		
		        		            		// Before the plug is saved, connect mode and state
		        		            		// become -1, SMTP data is cleared and the password is
		        		            		// set to the fixed value shown.
		        		            		_plug.setConnectMode(-1);
		        		            		_plug.setConnectState(-1);
		        		            		_plug.setSMTPServerDataSet(null);
		        		            		_plug.setPassword("1234");
		        		            		
		        		            		// When addOnePlug returns false, the plug is passed to
		        		            		// updatePlugInfo with value 151561 instead.
		        		            		boolean _added = ConstantClass.addOnePlug(_plug);
			        	            			if(!_added){
			        	            				ConstantClass.updatePlugInfo(_plug, 151561);
			        	            			}
		        		            		
		        		            		restoreWiFi();
		        		            		
		        		            	}else if(isSSIDError(isNew, _Result)){
		        		            		_Result = -1;
		        	                		if(_controllWifi != null){
		        	                			ArrayList<SSIDDataSet> _list2 = _controllWifi.postSetupCGI_array(cgi_item.get_ssid_list);
		        	                		
		        	                			if(_list2 != null){
		        	                				AddNewPlugPage.initSSIDList(_list2);
		        	                			}
		        	                		}
		        	                }
		        		           
		        		            	// Every path that reaches here sends MSG_CLOSE_SETWIFI_WAITTING_DIALOG carrying
		        		            	// the final result, including the interrupted path.
		        		            	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_SETWIFI_WAITTING_DIALOG, _Result);
		        	            		mHandler.sendMessage(msg);
		        						
		        					}
									
	            		        	break;
	            		        	
		        				}
		        				break;
		    					
		    				// checkPlugSSIDExist runs first to record the hotspot SSID if a scan
		    				// shows it. Each connect attempt then uses that SSID through the
		    				// service.
		    				case add_new_conn_plug_hotspot:
		    					
		    					_Result = -1;
		    					count = 0;
		                		boolean _conn = false;
		    					checkPlugSSIDExist();
		    					
		    					ConnectManagerService.CMBinder _controllHotspot = mContext.getService();
	            				if(_controllHotspot != null){
		                			// There are at most 50 attempts with 600 ms pauses between
		                			// failures, which is about 30 s of sleeping plus call time. A
		                			// result of 44 stops at once and is reported through
		                			// MSG_SHOW_NOT_SUPPORT_DIALOG instead of
		                			// MSG_ADDPAGE_CONNECT_TO_PLUG_HOTSPOT.
		                			while(count < 50){
		                				if(_Result != 0){
				                			_Result = _controllHotspot.connectToPlugHotSpot(1);
				                			
				                			CustomLogUtils.e(ACTIVITY_TAG, "result : " + 
				            						_Result + ", count : " + count, CustomLogUtils.NORMAL_PRIORITY);
		                				}
		    		                	
		    		                	if(_Result == 0)
		    		                	{
		    		                 		// On connection the plug's SSID list is fetched and
		    		                 		// handed to the add page before the loop stops.
		    		                 		ArrayList<SSIDDataSet> _list2 = _controllHotspot.postSetupCGI_array(cgi_item.get_ssid_list);
			    		                 	AddNewPlugPage.initSSIDList(_list2);
			    		                 		
			    		                 	_conn = true;
		    		                 		
		    		                		break;
		    		                	}else{
		    		                		if(_Result == 44)
		    		                		{
		    		                			break;
		    		                		}else{
				    	            			try {
												
													Thread.sleep(600);
													
											    } catch (InterruptedException e) {
											    }
		    			                		
		    		                		}
		    		                	}
		                			
		                			count++;
		                		}
		                		
		                		// Whenever no connection was made, including result 44, the
		                		// phone's Wi-Fi is restored and the thread waits 5 s. An interrupt
		                		// during that wait ends the worker.
		                		if(!_conn){
		                			restoreWiFi();
		                			Thread.sleep(5000);
		                		}
		                		
		                		if(_Result == 44){
		                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_SHOW_NOT_SUPPORT_DIALOG);
					            	mHandler.sendMessage(msg);
		                		}else{
			                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ADDPAGE_CONNECT_TO_PLUG_HOTSPOT, _conn);
			                		mHandler.sendMessage(msg);
		                		}
		                		
	                		} 
						break;
		    				case setup_schedule_power:
		                		ScheduleDataSet _schedule_set = _plug.getScheduleData();
	    	                	// Without schedule data, MSG_UPDATE_SCHEDULE_POWER is sent with no argument and
	    	                	// no command is sent.
	    	                	if(_schedule_set == null){
	    	                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_SCHEDULE_POWER);
		            				mHandler.sendMessage(msg);
		        					break;
		            			}
		                		int _day = _schedule_set.getModifyDay();
	        	            	
	    	                	// A plug with an empty IP and no relay info gets MSG_UPDATE_SCHEDULE_POWER
	    	                	// carrying the modified day, and no command is sent.
	    	                	if(_plug.getIP().equals("") && _plug.getRelayInfo() == null){
	    	                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_SCHEDULE_POWER, _day);
		            				mHandler.sendMessage(msg);
		        					break;
	    	                	}

		                		// With no service, no command is sent but
		                		// MSG_UPDATE_SCHEDULE_POWER is still posted below.
		                		ConnectManagerService.CMBinder _controllSchedule = mContext.getService();
		            			if(_controllSchedule != null){
				        			ConnectResultData _resultData = _controllSchedule.doCommandbyServer(_plug, cgi_item.setup_control_rules);
				        			
				        			PlugInformation __plug = _resultData.getPlugInformation();
				                	_Result = _resultData.getConnectResult();
		    	                	// The returned plug is stored only when the command succeeded
		    	                	// and a plug came back. MSG_UPDATE_SCHEDULE_POWER follows in every case.
		    	                	if(_Result == 0 && __plug != null){
		    	                		ConstantClass.updatePlugInfo(__plug, 65536);
		    	                		ConstantClass.setPlugInformation(__plug);
		    	                	}
		            			}
	    	                	
	    	                	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_SCHEDULE_POWER);
		                		mHandler.sendMessage(msg);
	    	                	break;
		    				// Sends the plug's whole control-rule set; delete_one_schedule below
		    				// sends the same command and differs only in its success message.
		    				case setup_schedule_detail:
		    					
		    					boolean _result = sendSetupCGI(_plug, cgi_item.setup_control_rules, 65536, true);
		    					
		    					msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
		                		mHandler.sendMessage(msg);
		                		
	    		            	if(_result)
	    	                	{
	    		            		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_SCHEDULE_SETUP_SUCCEED);
			            			mHandler.sendMessage(msg);
	    	                	}
	    	                	else
	    	                	{
	    	                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
		                					mContext.getResources().getString(R.string.other_fail_set));
	    		                	mHandler.sendMessage(msg);
	    	                	}
		    					break;
		    				// The deletion is carried by the schedule data already on the plug,
		    				// sent with the same setup_control_rules command as
		    				// setup_schedule_detail.
		    				case delete_one_schedule:
		    					
		    					boolean _deleted = sendSetupCGI(_plug, cgi_item.setup_control_rules, 65536, true);
		    					
		    					msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
		                		mHandler.sendMessage(msg);
		                		
	    		            	if(_deleted)
	    	                	{
	    		            		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_SCHEDULE_DELETE_SUCCEED);
			            			mHandler.sendMessage(msg);
	    	                	}
	    	                	else
	    	                	{
	    	                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
		                					mContext.getResources().getString(R.string.other_fail_set));
	    		                	mHandler.sendMessage(msg);
	    	                	}
		    					break;
		    				case get_ssid_list:
				                ConnectManagerService.CMBinder _controllSSID = mContext.getService();
				                if(_controllSSID != null){
				                	
				                	// The phone is moved onto the plug's hotspot before the list
				                	// is asked for, since the request goes to the plug directly.
				                	checkPlugHotSpotWiFi();
				                	
				                	ArrayList<SSIDDataSet> _list2 = _controllSSID.postSetupCGI_array(cgi_item.get_ssid_list);
				                	AddNewPlugPage.initSSIDList(_list2);
				                	
		                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_SEQUENCE_SSIDList);
		                			mHandler.sendMessage(msg);

				                }
				                
				                // MSG_DID_REFRESH is always sent. MSG_SEQUENCE_SSIDList is sent only when the
				                // service was available.
				                msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_DID_REFRESH);
			                	mHandler.sendMessage(msg);
		    					break;
		    				// This case and the next only forward to the service, doing nothing
		    				// when it is missing, and post no message.
		    				case stop_power_checked_thread:
		    					ConnectManagerService.CMBinder _controllStop = mContext.getService();
	                			if(_controllStop != null){
	                				_controllStop.stopPowerCheckThread();
	                			}
		    					
		    					break;
		    				case start_power_checked_thread:
		    					
		    					ConnectManagerService.CMBinder _controllStart = mContext.getService();
		    					CustomLogUtils.e(ACTIVITY_TAG, "Start power check thread : " + _controllStart, CustomLogUtils.HIGH_PRIORITY);
	                			if(_controllStart != null){
	                				_controllStart.startPowerCheckThread();
	                			}
		    					
		    					break;
		    				// On success the returned plug becomes current inside sendGetCGI, and
		    				// then the job's own plug object replaces it. The waiting dialog
		    				// closes in both outcomes.
		    				case home_get_control_rules:

		    					boolean _homeRulesRead = sendGetCGI(_plug, cgi_item.get_control_rules, 65536, true);
    		                	if(!_homeRulesRead)
    		                	{	    	                		
    		                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_HOMEPAGE_FIALED_TO_GET_SCHEDULE);
    	            				mHandler.sendMessage(msg);
    	            				
    		                	}else{
    		                		
    		                		ConstantClass.setPlugInformation(_plug);
    		                		
    		                		Message msg_ = mHandler.obtainMessage(SmartPlugInActivity.MSG_HOMEPAGE_SUCCEED_TO_GET_SCHEDULE);
    		                		mHandler.sendMessage(msg_);
    		                	}

    		                	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
	                    		mHandler.sendMessage(msg);
	                		
	                		break;
		    				case setup_dst:

		    					sendSetupCGI(_plug, cgi_item.setup_dst, 524288, true);
		    					// The time is read back only for versions above 0. Neither result
		    					// is checked, so both messages are always sent.
		    					if(_plug.getVersion() > 0)
		    						sendSetupCGI(_plug, cgi_item.get_system_time,
		    								2097152, true);

		            			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
		                		mHandler.sendMessage(msg);
		                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_SETTINGPAGE_DST);
			            		mHandler.sendMessage(msg);
			            		
		    					break;
		    					
		    				// Only the success path closes the meter waiting dialog. Failure sends
		    				// just MSG_FAILED_GET_METER_HISTORY.
		    				case get_meter_history:
		    					
		    					if(mMeterHandler == null)
		    						break;
		    					
		    					boolean _historyRead = sendGetCGI(_plug, cgi_item.get_meter_history, 1048576, true);
    		                	if(!_historyRead)
    		                	{	    	                		
    		                		msg = mMeterHandler.obtainMessage(PlugMeterActivity.MSG_FAILED_GET_METER_HISTORY);
    	            				mMeterHandler.sendMessage(msg);
    	            				
    		                	}else{
    		                		msg = mMeterHandler.obtainMessage(PlugMeterActivity.MSG_CLOSE_WAITING_DIALOG);
    		            			mMeterHandler.sendMessage(msg);
    		                		
    		                		msg = mMeterHandler.obtainMessage(PlugMeterActivity.MSG_SUCCEED_GET_METER_HISTORY);
    		            			mMeterHandler.sendMessage(msg);
    		                	}
		                	
		    					break;
		    					
		    				// Messages go to the meter Handler when one is set, and otherwise to
		    				// the main one. A failure there shows the failed_get_data alert, and a
		    				// success posts MSG_UPDATE_SYSTEM_TIME.
		    				case get_current_time:
			    				boolean _timeRead = sendGetCGI(_plug, cgi_item.get_system_time, 2097152, true);
			    				
			    				if(!_timeRead){
			    					if(mMeterHandler != null){
		    	            			msg = mMeterHandler.obtainMessage(PlugMeterActivity.MSG_FAILED_GET_SYSTEM_CURRENT_TIME);
			    	            		mMeterHandler.sendMessage(msg);
			    	            		break;
		    	            		}
		    	                	
		    	                	if(mHandler != null){
			    	        			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
			    	    	                            mContext.getResources().getString(R.string.failed_get_data));
			    	                	mHandler.sendMessage(msg);
		    	                	}
		    	                	
		    	                	break;
			                	}
			    				
			    				if(mMeterHandler != null){
			    					msg = mMeterHandler.obtainMessage(PlugMeterActivity.MSG_SUCCEED_GET_SYSTEM_CURRENT_TIME);
			                		mMeterHandler.sendMessage(msg);
			                		break;
			    				}else{
			    					
			    					if(mHandler != null){
			    	            		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_SYSTEM_TIME);
					    	            mHandler.sendMessage(msg);
			    					}
			    					
			    					break;
			    				}
		    				case get_control_rules:

		    					boolean _rulesRead = sendGetCGI(_plug, cgi_item.get_control_rules, 65536, true);
    		                	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
                	    		mHandler.sendMessage(msg);
    		                	if(!_rulesRead)
    		                	{	    	                		
    		                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
		                						mContext.getResources().getString(R.string.failed_get_schedule));
	    		                	mHandler.sendMessage(msg);
    	            				
    		                	}else{
    		                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_SCHEDULE);
	                        		mHandler.sendMessage(msg);
	    		                	}
		                	

		    					break;
		    				// This case and get_meter_info post the same pair of success and
		    				// failure messages to the main Handler.
		    				case get_intime_meter:
		    					
		    					boolean _intimeMeterRead = sendGetCGI(_plug, cgi_item.get_intime_meter, 1048576, true);
    		                	if(!_intimeMeterRead)
    		                	{
		    						msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_FAILED_TO_GET_METER_INFO);
	            	    			mHandler.sendMessage(msg);
    	            			}
		    					else
    	                		{
		    						msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_SUCCEED_TO_GET_METER_INFO);
	            	    			mHandler.sendMessage(msg);
    	                		}
		                	
		    					break;
		    					
		    				case get_meter_info:

		    					boolean _meterInfoRead = sendGetCGI(_plug, cgi_item.get_meter_info, 1048576, true);
    		                	if(!_meterInfoRead)
    		                	{
		    						msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_FAILED_TO_GET_METER_INFO);
	            	    			mHandler.sendMessage(msg);
    	            			}
		    					else
    	                		{
		    						msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_SUCCEED_TO_GET_METER_INFO);
	            	    			mHandler.sendMessage(msg);
    	                		}
		                	
		    					break;
		    					
		    				// A setup item sent through sendGetCGI. Success stores and records the
		    				// returned plug, shows the success alert, and posts
		    				// MSG_SUCCEED_TO_SETUP_USAGE.
		    				case setup_usage:
		    					boolean _usageSet = sendGetCGI(_plug, cgi_item.setup_usage, 8519680, true);
		    					
		    					msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
		                		mHandler.sendMessage(msg);
		                		
	    		            	if(!_usageSet)
	    	                	{
		    	            		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
		                					mContext.getResources().getString(R.string.other_fail_set));
	    		                	mHandler.sendMessage(msg);
	    	                	}
		    	                	else
	    	                	{
	    	                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
			                				mContext.getResources().getString(R.string.other_succeed_set));
		    		            	mHandler.sendMessage(msg);
		    		            	
		                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_SUCCEED_TO_SETUP_USAGE);
				                	mHandler.sendMessage(msg);
	    	                	}
		    					
		    					break;
		    				// Reports to the main Handler. meterpage_setup_price sends the same
		    				// command and reports to the meter Handler instead.
		    				case setup_price:
		    					boolean _priceSet = sendGetCGI(_plug, cgi_item.setup_price, 1048576, true);
		    					
		    					msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
		                		mHandler.sendMessage(msg);
		                		
	    		            	if(!_priceSet)
	    	                	{
		    	            		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
		                					mContext.getResources().getString(R.string.other_fail_set));
	    		                	mHandler.sendMessage(msg);
	    	                	}
		    	                else
	    	                	{
	    	                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_POWER_PRICE);
		    		            	mHandler.sendMessage(msg);
	    	                	}
		    					
		    					break;
		    				case meterpage_setup_price:
		    					if(mMeterHandler == null)
		    						break;
		    					
		    					boolean _meterPriceSet = sendGetCGI(_plug, cgi_item.setup_price, 1048576, true);
		    					
		    					msg = mMeterHandler.obtainMessage(PlugMeterActivity.MSG_CLOSE_WAITING_DIALOG);
		    					mMeterHandler.sendMessage(msg);
		                		
	    		            	if(!_meterPriceSet)
	    	                	{
		    	            		msg = mMeterHandler.obtainMessage(PlugMeterActivity.MSG_FAILED_SET_POWER_PRICE,
		                					mContext.getResources().getString(R.string.other_fail_set));
	    		            		mMeterHandler.sendMessage(msg);
	    	                	}
		    	                else
	    	                	{
		    	                	msg = mMeterHandler.obtainMessage(PlugMeterActivity.MSG_UPDATE_POWER_PRICE);
	    		            		mMeterHandler.sendMessage(msg);
	    	                	}
		    					
		    					break;
		    				// Success shows the success alert and then returns to the previous
		    				// page.
		    				case setup_usage_over:
		    					boolean _usageOverSet = sendGetCGI(_plug, cgi_item.setup_usage_over, 8388608, true);
		    					
		    					msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
		                		mHandler.sendMessage(msg);
		                		
	    		            	if(!_usageOverSet)
	    	                	{
		    	            		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
		                					mContext.getResources().getString(R.string.other_fail_set));
	    		                	mHandler.sendMessage(msg);
	    	                	}
		    	                	else
	    	                	{
	    	                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
			                				mContext.getResources().getString(R.string.other_succeed_set));
		    		            	mHandler.sendMessage(msg);
		    		            	
		                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_GO_PRE_PAGE);
				                	mHandler.sendMessage(msg);
	    	                	}
		    					
		    					break;
		    				// On success the usage and mail views refresh and isGettingUsage is
		    				// cleared. On failure the flag stays set.
		    				case setting_get_usage:

		    					boolean _usageRead = sendGetCGI(_plug, cgi_item.get_usage, 9568256, true);
		                		
	    		            	if(!_usageRead)
	    	                	{
		    	            		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_SETTINGPAGE_FIALED_TO_GET_USAGE);
		    		            	mHandler.sendMessage(msg);
	    	                	}
		    	                else
	    	                	{
	    	                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_USAGE);
			                		mHandler.sendMessage(msg);
			                		
			                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_GET_MAIL_INFO);
			                		mHandler.sendMessage(msg);
			                		
			                		isGettingUsage = false;
	    	                	}
		                	
		    					break;
		    				// The service's result code selects the alert text: 0 means the test
		    				// mail succeeded, 1 a domain name failure, 2 a mail server connection
		    				// failure, 3 a wrong account, and 4 a connection or data failure. Any
		    				// other code shows the time-out text.
		    				case test_smtp:
		    					
		    					ConnectManagerService.CMBinder _controllSmtp = mContext.getService();
        	                	if(_controllSmtp != null){
        	                		ConnectResultData _resultData = _controllSmtp.doCommandbyServer(_plug, cgi_item.test_smtpserver);
        	                		_Result = _resultData.getConnectResult();
        	                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
        							mHandler.sendMessage(msg);
        							
        	                		if(_Result == 0)
        	                		{
        								msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
        										mContext.getResources().getString(R.string.succeed_test_mail));
        								mHandler.sendMessage(msg);
        	                		}else if(_Result == 1){
        	                			
        	                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
        								mContext.getResources().getString(R.string.failed_parse_domain_name));
        								mHandler.sendMessage(msg);
        	                			
        	                		}else if(_Result == 2){
        	                			
        	                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
            									mContext.getResources().getString(R.string.failed_connect_mail_server));
            							mHandler.sendMessage(msg);
        	                			
        	                		}else if(_Result == 3){
    	                			
        	                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
            									mContext.getResources().getString(R.string.incorrect_account));
            							mHandler.sendMessage(msg);
        	                			
        	                		}else if(_Result == 4){
        	                			
    	                				msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
    	                						mContext.getResources().getString(R.string.failed_to_conn_or_wrong_data));
    	                				mHandler.sendMessage(msg);
    	                			
    	                			}else
        	                		{
        	                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
            									mContext.getResources().getString(R.string.time_out));
            							mHandler.sendMessage(msg);
        	                		}
        	                	}else{
        	                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
            	            		mHandler.sendMessage(msg);
            	            		
            						msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
            								mContext.getResources().getString(R.string.other_fail_set));
            		                mHandler.sendMessage(msg);
        	                	}
		    					
		    					
		    					break;
		    				// Only the failure path sends the waiting-dialog close. Success shows
		    				// the success alert and refreshes the plug name.
		    				case setting_plug_name:
			    				
			    				boolean _nameSet = sendGetCGI(_plug, cgi_item.setup_plug_name, 1, true);
	    		                	
			    				if(!_nameSet){
		                			
		                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
		    	                	mHandler.sendMessage(msg);
		    	                	
	                				msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
			            					mContext.getResources().getString(R.string.other_fail_set));
			        	            mHandler.sendMessage(msg);
	                				
	                			}else{	                			
	                				
	                				msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
			            					mContext.getResources().getString(R.string.other_succeed_set));
			        	            mHandler.sendMessage(msg);
			        	            
	                				msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_PLUG_NAME);
		                			mHandler.sendMessage(msg);
		        	            }
			    				break;
			    			
		    				case get_system_time:
		    					
			    				boolean _systemTimeRead = sendGetCGI(_plug, cgi_item.get_system_time, 19398656, true);
	    		                
			    				msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
	    		                mHandler.sendMessage(msg);
	    		                
	    		                if(!_systemTimeRead){
	    		                	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
					                mContext.getResources().getString(R.string.failed_get_data));
	    		                	mHandler.sendMessage(msg);
	    		                }else{
    		    	            	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_SYSTEM_TIME);
    		    	            	mHandler.sendMessage(msg);
    		                	}
		    					break;
		    				// Sets the time zone, then reads the plug's time back. Success at both
		    				// steps closes the dialog, shows success and returns to the previous
		    				// page. A failure at either step closes the dialog and shows the
		    				// failure alert.
		    				case setup_timezone:
		    					
			    				boolean _timezoneSet = sendGetCGI(_plug, cgi_item.setup_timezone, 16777216, true);
			    				if(!_timezoneSet){
			    					msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
	    		                	mHandler.sendMessage(msg);
	    		                	
	    		                	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
	    	                				mContext.getResources().getString(R.string.other_fail_set));
	    		                	mHandler.sendMessage(msg);
	    		                	break;
			    				}
			    				

		    					_timezoneSet = sendGetCGI(_plug, cgi_item.get_system_time, 
		    							19398656, true);

			    				if(!_timezoneSet){
			    					msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
	    		                	mHandler.sendMessage(msg);
	    		                	
	    		                	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
	    	                				mContext.getResources().getString(R.string.other_fail_set));
	    		                	mHandler.sendMessage(msg);
			    					
			    				}else{	    		                	
			                		
	    		                	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
	    		                	mHandler.sendMessage(msg);
	    		                	
		                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
				            				mContext.getResources().getString(R.string.other_succeed_set));
				                	mHandler.sendMessage(msg);
				                	
		                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_GO_PRE_PAGE);
		                			mHandler.sendMessage(msg);
		                			
		                			break;
			    				}
			    				
		    					break;
		    				// One read plus up to three retries 100 ms apart. Four failures in a
		    				// row give count_retry values 0, 1 and 2 before the loop ends, which
		    				// is four calls in all.
		    				case alarm_get_usage:

		    					int count_retry = 0;
		    					boolean _usageLimitRead = sendGetCGI(_plug, cgi_item.get_usage_limit, 9568256, true);
		    					while(!_usageLimitRead && count_retry < 3){
		    						Thread.sleep(100);
		    						_usageLimitRead = sendGetCGI(_plug, cgi_item.get_usage_limit, 9568256, true);
		    						count_retry++;
		    					}

    		                	msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
	                    		mHandler.sendMessage(msg);
	                    		
    		                	if(!_usageLimitRead)
    		                	{	    	                		
    		                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
    		                				mContext.getResources().getString(R.string.add_plug_plug_busy));
	    		                	mHandler.sendMessage(msg);
    	            				
    		                	}else{
    		            			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_USAGE);
			                		mHandler.sendMessage(msg);
	    		                	}
		    					break;
		    				case alarm_clean_current_power:

		    					// Value 0 and record false: the returned plug is stored with value
		    					// 0 and does not become current. Retries follow the same
		    					// one-plus-three pattern as alarm_get_usage.
		    					boolean _alarmCleaned = sendGetCGI(_plug, cgi_item.clean_current_power_alarm, 0, false);
		    					
		    					count_retry = 0;
		    					while(!_alarmCleaned && count_retry < 3){
		    						Thread.sleep(100);
		    						_alarmCleaned = sendGetCGI(_plug, cgi_item.clean_current_power_alarm, 0, false);
		    						count_retry++;
		    					}
		    					msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_WAITTING_DIALOG);
	                    		mHandler.sendMessage(msg);
	                    		
    		                	if(!_alarmCleaned)
    		                	{	    	                		
    		                		msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_ALERT_DIALOG, 
    	                				mContext.getResources().getString(R.string.other_fail_set));
	    		                	mHandler.sendMessage(msg);
    	            				
    		                	}else{
    		                		
    		                		// If the follow-up power read fails, the plug's present status
    		                		// is set to -1 and stored both in the list and as current, so
    		                		// it does not keep a stale state.
    		                		if(!sendGetCGI(_plug, cgi_item.get_power_state, 16, true)){
    		                			_plug.setPresentStatus(-1);
    		    	                	ConstantClass.updatePlugInfo(_plug, 16);
    		    	                	ConstantClass.setPlugInformation(_plug);
    		                		}
    		                		
    		                		Message msg_ = mHandler.obtainMessage(SmartPlugInActivity.MSG_CLOSE_ALARM_DIALOG);
    		    	            	mHandler.sendMessage(msg_);
    		                		
		                			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_PLUG_LIST);
				                	mHandler.sendMessage(msg);
		                		}
		                		
		                		break;
		                		
		    				// Closes the plug's connection object if it has one. The plug list is
		    				// refreshed either way.
		    				case close_connect:
		    					ConnectInterface _connect = _plug.getConnectObj();
		    					if(_connect != null)
		    						_connect.closeConnect();
		    					
		    					msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_PLUG_LIST);
				            	mHandler.sendMessage(msg);
				            	break;
				            	
		    				case get_current_time_price:

		    					if(mMeterHandler == null)
		    						break;
		    					// The time and then the price are read. A failure at either step
		    					// sends the failure and stops, and the success is sent only when both
		    					// succeed.
		    					boolean _currentTimeRead = sendGetCGI(_plug, cgi_item.get_system_time, 2097152, true);
    		                	if(!_currentTimeRead)
    		                	{
    		                		msg = mMeterHandler.obtainMessage(PlugMeterActivity.MSG_FAILED_GET_SYSTEM_CURRENT_TIME);
			            			mMeterHandler.sendMessage(msg);
			            			
    		                		break;
    		                	}
    		                	
    		                	boolean _currentPriceRead = sendGetCGI(_plug, cgi_item.get_price, 2097152, true);
    		                	if(!_currentPriceRead)
    		                	{
    		                		msg = mMeterHandler.obtainMessage(PlugMeterActivity.MSG_FAILED_GET_SYSTEM_CURRENT_TIME);
			            			mMeterHandler.sendMessage(msg);
			            			
    		                		break;
    		                	}
    		                	
    		                	msg = mMeterHandler.obtainMessage(PlugMeterActivity.MSG_SUCCEED_GET_SYSTEM_CURRENT_TIME);
			         			mMeterHandler.sendMessage(msg);
		    					break;
		    				// Neither setup result is checked. MSG_UPDATE_PLUG_TIME carries the
		    				// plug's MAC so the receiver can find which plug changed, and no
		    				// dialog is closed here.
		    				case setup_systemtime:
		    					
		    					sendSetupCGI(_plug, cgi_item.setup_systemtime, 17301504, true);
		    					if(_plug.getVersion() > 0)
		    						sendSetupCGI(_plug, cgi_item.get_system_time,
		    								2097152, true);

		            			msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_PLUG_TIME, _plug.getMAC());
    		            		mHandler.sendMessage(msg);
			            		
		    					break;
		    				case restore_wifi:
		    					restoreWiFi();
		    					break;
		    				default:
		    			}
		    			
		    			// Removing through the iterator after each job keeps the loop valid while
		    			// mWorkList is locked.
		    			_work_list.remove();
		    		}
	    		}
	    		
	        	Thread.sleep(30);
	        	
	    		}
    		}catch(InterruptedException e)
    		{
    			// Reached on interrupt, which ends this worker for good, since only startWork
    			// creates workers.
    			e.printStackTrace();
    		}
    	}
    	
    	/**
    	 * Clears the loop flag and interrupts, so a worker sleeping between passes or inside a job
    	 * wakes and stops.
    	 */
    	public void cancelWorker(){
    		
    		isAlive = false;
    		
    		if(!isInterrupted())
    			interrupt();
    	}
    
    }
    
    
    /**
     * Every 10 ms it moves each queued job from the outer mWorkApplication, locked on that Vector
     * as doJob's add is, into the chosen worker's inbox.
     */
    private class Manager extends Thread{
    	
    	private boolean isAlive = true;
    
    	public Manager(){
    		
    	}
    	
    	@Override
    	public void run(){
    		
    		try{
	    		while(isAlive){
	    	
		    		synchronized(mWorkApplication){
		    			Iterator<WorkInfomation> _work_list = mWorkApplication.iterator();
		    			
		    			// hand each pending job to the worker with the fewest jobs
		    			while(_work_list.hasNext()){
		    				// Snapshot of each worker's mWorklistSize, which changes only when
		    				// that worker starts a new pass. All jobs moved in one Manager pass
		    				// therefore see the same counts and go to the same worker.
		    				int[] _jobCounts = new int[mWorkers.size()];
		    				
		    				for(int count = 0; count < mWorkers.size(); count++){
		    					_jobCounts[count] = mWorkers.get(count).getJobCount();
		    				}
		    				
		    				// Keeps the lowest count seen, and on a tie the earlier index. Counts
		    				// [2,0,0,1,3] pick index 1: 2>0 switches to 1, and then 0 is never
		    				// greater than 0, 1 or 3.
		    				int _workerID = 0;
		    				for(int count = 0; count < _jobCounts.length; count++){
		    					if(mWorkers.get(_workerID).getJobCount() > _jobCounts[count]){
		    						_workerID = count;
		    					}
		    				}
		    				
		    				mWorkers.get(_workerID).addJob(_work_list.next());
		    				_work_list.remove();
		    			}
		    		}
	    		
		        	Thread.sleep(10);
	    		}
    		}catch(InterruptedException e){
    		}
    	}
    	
    	/**
    	 * Clears the loop flag and interrupts so the 10 ms sleep ends the thread. doJob then sees
    	 * the interrupt flag and starts a fresh Manager.
    	 */
    	public void cancelManager(){
    		
    		isAlive = false;
    		
    		if(!isInterrupted())
    			interrupt();
    	}
    }
    
    /**
     * Tells whether the get_internet poll in setup_wifi should continue. New firmware keeps
     * polling while the result is 100, and old firmware while it is negative. For example, 100 on
     * old firmware stops the loop.
     */
    private boolean isChecking(boolean isNew, int _Result){
    	
    	return isNew ? (_Result == 100) :
							(_Result < 0);
    	
    }
    
    /**
     * Both firmware kinds treat result 4 as the SSID error.
     */
    private boolean isSSIDError(boolean isNew, int _Result){
    	return isNew ? (_Result == 4) :
					(_Result == 4);
    }
    
    /**
     * Fills the plug's time-zone ID, city, minute offset, DST flag and current time from the
     * phone's default zone. It then sends setup_timezone_default in AP mode until the plug accepts
     * it. It returns true only when a send returned 0, and false for a null plug.
     */
    private boolean setNTPClock(PlugInformation _plug){
    	
    	boolean success = false;
    	if(_plug != null){
    		
    		int _result = -1;
    		int _MAX_retry = 20;
    		int _count = 0;
    		ConnectManagerService.CMBinder _controll = mContext.getService();
    		
    		int _version = _plug.getVersion();
			int _timezoneID = getTimeZoneNumber(_plug.getVersion());
			
			int[] _numberlist;
			String[] _namelist;
			
			// Versions 2 to 49 and 51 upward use the "2" resource tables. Versions 50, 0, 1 and
			// negative use the first tables, and getTimeZoneNumber uses the same split.
			if(_version >= 51 || (_version >= 2 && _version < 50)){
				_numberlist = mContext.getResources().getIntArray(R.array.timezonelistnumber2);
			    _namelist = mContext.getResources().getStringArray(R.array.timezonelistname2);
			    
			}else{
				_numberlist = mContext.getResources().getIntArray(R.array.timezonelistnumber);
			    _namelist = mContext.getResources().getStringArray(R.array.timezonelistname);
			}
			
			_plug.setTimeZoneID(_timezoneID);
			_plug.setDSTEnable(isDSTime(TimeZone.getDefault()));
			_plug.setTimeZoneCity(_namelist[_timezoneID]);
			_plug.setTimeZoneMinute(_numberlist[_timezoneID]);
			_plug.setCurrentTime(getCurrentTime());
    		
			_count = 0;

	    	// Success breaks out earlier, so the loop really ends on success, after 21 failed tries
	    	// (the count must pass _MAX_retry = 20), or when the sleep is interrupted.
	    	while(_controll == null || _result != 0){
	    		
	    		// Each try first moves the phone onto the hotspot and then fetches the binder
	    		// again, since it may have been missing on the previous try.
	    		checkPlugHotSpotWiFi();
	    		
				_controll = mContext.getService();
				
				if(_controll != null){

					_result = _controll.doCommandInAPModebyServer(_plug, cgi_item.setup_timezone_default);
					
					if(_result == 0){
						// Only a successful send stores the plug, with its new time-zone fields,
						// as the current plug.
						ConstantClass.setPlugInformation(_plug);
						success = true;
						
						break;
					}
				}
				
				_count++;
				if( _count > _MAX_retry){
					break;
				}
				
				try {		
					Thread.sleep(100);
							
		    	} catch (InterruptedException e) {
					break;
		    	}
	    	}	
    	}
    	
    	return success;
    }
    
    /**
     * Wall-clock milliseconds, less the zone's DST savings while DST is in effect. With 3,600,000
     * ms savings in summer the value is one hour earlier than the real time.
     */
    public long getCurrentTime(){
    	
    	long currentTime;
    	Calendar _c = Calendar.getInstance();
    	currentTime = _c.getTimeInMillis();
    	
    	TimeZone timeZone = _c.getTimeZone();
    	if(timeZone.inDaylightTime(_c.getTime())){
    		int offset = timeZone.getDSTSavings();
    		currentTime = _c.getTimeInMillis() - offset;
    	}
    	
    	return currentTime;
    }
    
    /**
     * Matches first by the zone's English display name against the name list. The match is kept
     * only if the GMT text at that index agrees with the zone's raw offset; otherwise the GMT list
     * is searched. getTimeZoneByGMT returns 0 when nothing matches, so the result is never
     * negative.
     */
    public int getTimeZoneNumber(int version){
    	
    	int _timezoneID = -1;
    	String[] _gmtlist;
    	String[] _namelist;
    	
    	if(version >= 51 || (version >= 2 && version < 50)){
    		_gmtlist = mContext.getResources().getStringArray(R.array.timezonelistgmt2);
        	_namelist = mContext.getResources().getStringArray(R.array.timezonelistname2);
    	}else{
    		_gmtlist = mContext.getResources().getStringArray(R.array.timezonelistgmt);
        	_namelist = mContext.getResources().getStringArray(R.array.timezonelistname);
    	}
    	
    	TimeZone _timezone = TimeZone.getDefault();
    	// The raw offset leaves out DST, so the GMT text stays the same all year.
    	int _UTC = _timezone.getRawOffset();
    	String _name = _timezone.getDisplayName(Locale.ENGLISH);
    	String _gmt = getTimeZoneText(_UTC);
    	
    	if(_name != null)
    		_timezoneID = getTimeZoneByName(_namelist, _name);
    	
    	if(_timezoneID < 0)
    		_timezoneID = getTimeZoneByGMT(_gmtlist, _gmt);
    	else
    		if(!_gmt.equalsIgnoreCase(_gmtlist[_timezoneID]))
    			_timezoneID = getTimeZoneByGMT(_gmtlist, _gmt);

    	
    	return _timezoneID;
    }
    
    /**
     * Returns the GMT text for an index in the version's table, or "" for a negative or too-large
     * index.
     */
    public String getGMTString(int timezone, int version){
    	
    	String result;
    	String[] _gmtlist;
    	
    	if(timezone < 0){
    		result = "";
    	}else{
    		
    		if(version >= 51 || (version >= 2 && version < 50)){
    			_gmtlist = mContext.getResources().getStringArray(R.array.timezonelistgmt2);
    		}else{
    			_gmtlist = mContext.getResources().getStringArray(R.array.timezonelistgmt);
    		}
    		
    		if(timezone >= _gmtlist.length)
    			result = "";
    		else
    			result = _gmtlist[timezone];
    	
    	}
    	
    	return result;
    }
    
    /**
     * Each entry holds comma-separated keywords. The first entry with a non-empty keyword found
     * anywhere in the name wins, with case counting. It returns -1 when no keyword is found.
     */
    public int getTimeZoneByName(String[] timezonelist_name, String _name){
    	
    	for(int index = 0; index < timezonelist_name.length; index++){
		
    		String[] _value = timezonelist_name[index].split(",");
    	
    		for(int count = 0; count < _value.length; count ++){
    			if(_value[count] != null && _value[count].length() >= 1 &&
    				_name.indexOf(_value[count]) > -1){
    				
    				return index;
    			}
    		}
    	
    	}
    	
    	return -1;
    }
    
    /**
     * Builds sign, hours and minutes. For example -19,800,000 ms gives 5 hours and 330 % 60 = 30
     * minutes, so "-0530". An offset of 0 gives "+0000".
     */
    private String getTimeZoneText(int utc){
    	
    	String _value;
    	
    	int _utc = Math.abs(utc);
    		
		_value = String.format(Locale.ENGLISH, "%s%02d%02d", utc < 0 ? "-" : "+", 
			        	_utc / 3600000, (_utc/60000) % 60);
		
		return _value;
    }
    
    
    public boolean isDSTime(TimeZone timeZone){
    	Calendar calendar = Calendar.getInstance(timeZone);
    	
    	return timeZone.inDaylightTime(calendar.getTime());
    }
    
    
    /**
     * Exact match ignoring case. When nothing matches it returns 0, the same as a match at the
     * first entry.
     */
    public int getTimeZoneByGMT(String[] timezonelist_gmt, String gmt){
    	
    	for(int index = 0; index < timezonelist_gmt.length; index++){
    		if(timezonelist_gmt[index].equalsIgnoreCase(gmt)){
    			return index;
    		}
    	}
    	
    	return 0;
    }
    
    /**
     * Asks for a scan and then reads the latest results the WifiManager holds, which may come from
     * an earlier scan. The first open network whose capabilities string is exactly "[ESS]" and
     * whose SSID starts with the setup name shown is saved as the hotspot SSID.
     */
    public boolean checkPlugSSIDExist(){
		
		boolean success = false;
    	
    	WifiManager _Wifimanager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		if(_Wifimanager != null && _Wifimanager.isWifiEnabled()){
			
			_Wifimanager.startScan();
			List<ScanResult> list = _Wifimanager.getScanResults();
			
			// getScanResults is used without a null check here, unlike getConfiguredNetworks in
			// checkPlugHotSpotWiFi.
			for(int count = 0; count < list.size(); count++){
				ScanResult wifi = list.get(count);
				
        		if(   wifi.SSID != null
        			 && wifi.capabilities.equalsIgnoreCase("[ESS]")
        			 && (   wifi.SSID.indexOf("\"EdiPlug.Setup\"") == 0
        			  || wifi.SSID.indexOf("EdiPlug.Setup") == 0
        			  )
        		)
        		{	
        				ConstantClass.setHotSpotWiFiSSID(wifi.SSID);
        				return true;
        				
        		}
			}
			
		}
		
		return success; 
    	
    }


    /**
     * Does nothing when no hotspot SSID is known even after a scan, or when the current
     * connection's SSID already contains that name, quoted or not. Otherwise it enables a saved or
     * newly added open configuration for the hotspot.
     */
    public void checkPlugHotSpotWiFi(){
    	
    	String _local_ssid = ConstantClass.getHotSpotWiFiSSID();
    	if(_local_ssid == null){
    		checkPlugSSIDExist();
    		_local_ssid = ConstantClass.getHotSpotWiFiSSID();
    		if(_local_ssid == null)
    			return;
    	}
    	
    	WifiManager _Wifimanager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		if(_Wifimanager != null && _Wifimanager.isWifiEnabled()){
			
			WifiInfo _old_info = _Wifimanager.getConnectionInfo();
			
			if(_old_info != null){
				String _ssid = _old_info.getSSID();
				
				if(	_ssid != null && 
					(_ssid.indexOf(_local_ssid) > -1 || _ssid.indexOf("\"" + _local_ssid + "\"") > -1))
					return;
			}
			
			_Wifimanager.startScan();
			List<WifiConfiguration> _list = _Wifimanager.getConfiguredNetworks();
			
			WifiConfiguration _apConfig = null;
			
			// When several saved entries match the quoted SSID, the last one wins.
			if(_list != null && _list.size() > 0){
				Iterator<WifiConfiguration> _it = _list.iterator();
				while(_it.hasNext()){
					WifiConfiguration data = _it.next();
					
					if(data.SSID != null && data.SSID.equals("\""+_local_ssid+"\""))
						_apConfig = data;
				}
			}
			
			if(_apConfig != null){
				
				_apConfig.SSID = "\"" + _local_ssid + "\"";
				_apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				
				// Passing true to enableNetwork disables the other saved networks, so the phone
				// joins only the hotspot until restoreWiFi re-enables them.
				_Wifimanager.enableNetwork(_apConfig.networkId, true);
				
			}else{
				WifiConfiguration _apConfig2 = new WifiConfiguration();
				_apConfig2.SSID = "\""+_local_ssid+"\"";

				_apConfig2.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				mAPConfigID = _Wifimanager.addNetwork(_apConfig2);
				
				_Wifimanager.enableNetwork(mAPConfigID, true);
			}
			
			_Wifimanager.saveConfiguration();
		}
    }
    
    /**
     * Removes every saved setup-hotspot entry, quoted or not, then re-enables the other saved
     * networks without disabling any, asks the phone to reconnect and saves the list.
     */
    public void restoreWiFi(){
    	
    	CustomLogUtils.e(ACTIVITY_TAG, "restoreWIFI.", CustomLogUtils.NORMAL_PRIORITY);
    	WifiManager _Wifimanager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		if(_Wifimanager != null && _Wifimanager.isWifiEnabled()){
			
			
			_Wifimanager.startScan();
			List<WifiConfiguration> list = _Wifimanager.getConfiguredNetworks();
			
			for(int count = 0; count < list.size(); count++){
				WifiConfiguration wifi = list.get(count);
				
				if(wifi.SSID != null){
					
					if(wifi.SSID.equals("EdiPlug.Setup") ||
						wifi.SSID.equals("\"EdiPlug.Setup\""))
					{
						_Wifimanager.disableNetwork(wifi.networkId);
	        			_Wifimanager.removeNetwork(wifi.networkId);
						
        			}else
        				_Wifimanager.enableNetwork(wifi.networkId, false);
					
				}
			}
			
			_Wifimanager.reconnect();
			_Wifimanager.saveConfiguration();
		}
		
    }

	/**
	 * Sends a read through the service, stores the returned plug with the value, and also makes it
	 * current when the item is get_control_rules. It returns false when the service is missing or
	 * the result is not 0.
	 */
	private boolean sendGetCGI(PlugInformation info, cgi_item item, int value){
		
		ConnectManagerService.CMBinder _controll = mContext.getService();
    	
    	if(_controll != null){
    		
    		ConnectResultData _resultData = _controll.doCommandbyServer(info, item);
    		
    		if(_resultData.getConnectResult() == 0)
    		{
    			ConstantClass.updatePlugInfo(_resultData.getPlugInformation(), value);
    			if(item == cgi_item.get_control_rules)
    				ConstantClass.setPlugInformation(_resultData.getPlugInformation());
    			return true;
    		}
    	}
		
		return false;
    }

	/**
	 * A null result from the service counts as failure. On result 0 the returned plug is stored
	 * with the value, and record also makes it the current plug.
	 */
	public boolean sendGetCGI(PlugInformation info, cgi_item item, int value, boolean record){
		
		int _Result = -1;
		
		ConnectManagerService.CMBinder _controll = mContext.getService();
    	
    	if(_controll != null){
    		
    		ConnectResultData _resultData = _controll.doCommandbyServer(info, item);
    		
    		if(_resultData != null)
    			_Result = _resultData.getConnectResult();
    		
    		if(_Result == 0)
    		{
    			ConstantClass.updatePlugInfo(_resultData.getPlugInformation(), value);
    			
    			if(record)
    				ConstantClass.setPlugInformation(_resultData.getPlugInformation());
    			
    			return true;
    		}
    	}
		
		return false;
    }
	
	/**
	 * The list update is sent only when the test connects. A failure or a null plug sends nothing.
	 */
	public void testOneConnect(PlugInformation _plug){
		
		ConnectManagerService.CMBinder _controll = mContext.getService();
		
		// A missing service also leaves the plug untested and sends nothing.
		if(_controll != null){
        	if(_plug == null)
        		return;
        	else{
        		boolean _connect = _controll.testOneConnect(_plug);
        		if(_connect){
        			Message msg = mHandler.obtainMessage(SmartPlugInActivity.MSG_UPDATE_PLUG_LIST);
        			mHandler.sendMessage(msg);
        		}
        		
        	}
        }
		
	}
	
	/**
	 * Stores the returned plug with the value but never makes it current. It returns false when
	 * the service is missing or the result is not 0.
	 */
	private boolean sendSetupCGI(PlugInformation info, cgi_item item, int value){
		
		ConnectManagerService.CMBinder _controll = mContext.getService();
    	
    	if(_controll != null){
    		ConnectResultData _resultData = _controll.doCommandbyServer(info, item);

    		if(_resultData.getConnectResult() == 0)
    		{
    			ConstantClass.updatePlugInfo(_resultData.getPlugInformation(), value);
    			return true;
    		}
    	}
		
		return false;
    }
	
	/**
	 * Same as the three-argument form, except that record also makes the returned plug the current
	 * one.
	 */
	private boolean sendSetupCGI(PlugInformation info, cgi_item item, int value, boolean record){
		
		ConnectManagerService.CMBinder _controll = mContext.getService();
    	
    	if(_controll != null){
    		ConnectResultData _resultData = _controll.doCommandbyServer(info, item);

    		if(_resultData.getConnectResult() == 0)
    		{
    			ConstantClass.updatePlugInfo(_resultData.getPlugInformation(), value);
    			if(record)
    				ConstantClass.setPlugInformation(_resultData.getPlugInformation());
    			return true;
    		}
    	}
		
		return false;
    }
    
    /**
     * Stops the Manager and every Worker, each after its current step or sleep, and empties the
     * pool. Clearing the instance lets the next getInstance build new threads with new arguments.
     */
    public void Destroy(){
    	mManager.cancelManager();
    	
    	Iterator<Worker> _list = mWorkers.iterator();
    	synchronized (_list) {
			
    		while(_list.hasNext()){
    			Worker _worker = _list.next();
    			_worker.cancelWorker();
    			_list.remove();
    		}	
		}
    	
    	mPlugWorkerObj = null;
    }
    
    public boolean isGettingScheduleInfo(){
    	return isGettingSchedule;
    }
    
    public boolean isGettingEmailInfo(){
    	return isGettingEmail;
    }
    
    public boolean isGettingUsageInfo(){
    	return isGettingUsage;
    }
    
    /**
     * Worker cases clear these flags only on success, so a failed fetch leaves whatever value was
     * set here.
     */
    public void setIsGettingSchedule(boolean runing){
    	isGettingSchedule = runing;
    }
    
    public void setIsGettingEmail(boolean runing){
    	isGettingEmail = runing;
    }
    
    public void setIsGettingUsage(boolean runing){
    	isGettingUsage = runing;
    }
    
}
