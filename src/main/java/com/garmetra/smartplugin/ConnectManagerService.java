/*
 * Runs as a bound Android service that loads saved plugs from a binary file, reaches them over a
 * local LAN link, a socket LAN link, a cloud relay or the plug's own setup Wi-Fi hotspot, and
 * writes them back to the same file. A client binds and calls CMBinder.doInit, which starts one
 * background thread that loads the file, checks the current Wi-Fi network, and then either fetches
 * the hotspot's SSID list or starts a cloud probe thread and a local search thread. When both of
 * those threads have finished, callLoopThread starts LoopThread, which polls the plugs' power
 * state every 30 seconds until it is paused or stopped. Plug state lives in ConstantClass, which
 * these paths read and update with numeric flag values, and UI pages learn of changes through
 * broadcast intents.
 */
package com.garmetra.smartplugin;

import static com.garmetra.smartplugin.ConstantClass.checkIsPnV3;
import static com.garmetra.smartplugin.ConstantClass.printForDebug;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.garmetra.smartplugin.ConstantClass.cgi_cmd.cgi_item;
import com.garmetra.smartplugin.data.MeterDataSet;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.SSIDDataSet;
import com.garmetra.smartplugin.data.ScheduleDataSet;
import com.garmetra.smartplugin.data.ScheduleInformation;
import com.garmetra.smartplugin.layout.AddNewPlugPage;
import com.garmetra.smartplugin.layout.PlugListAdapter;
import com.garmetra.smartplugin.obj.CloudRelayObj;
import com.garmetra.smartplugin.obj.ConnectInterface;
import com.garmetra.smartplugin.obj.ConnectResultData;
import com.garmetra.smartplugin.obj.LocalLanObj;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.obj.SearchObj;
import com.garmetra.smartplugin.obj.SocketLanObj;
import com.garmetra.smartplugin.obj.XMLDataObj;
import com.garmetra.smartplugin.obj.XMLDataObj.XMLParseResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;

/**
 * 連線服務
 * 
 */
public class ConnectManagerService extends Service {
	private static final String ACTIVITY_TAG = "ConnectManagerService";
	// 是否執行init
	private static boolean doneInit = false;
	/**
	 * Set by CMBinder.doInit just before init() and cleared only at the end of the init runnable,
	 * so a second doInit while the first init is still running does nothing.
	 */
	private boolean isDoingInit = false;
	/**
	 * Assigned inside the init runnable, so it stays null until that thread has run; the Wi-Fi
	 * helpers check it for null and report -5 or false instead of failing.
	 */
	private WifiManager mWifimanager = null;
	// 執行緒
	private static LoopThread mLoopThread;
	/**
	 * Read by LoopThread on every pass and toggled by CMBinder.startPowerCheckThread and
	 * stopPowerCheckThread; while true the loop keeps running but only sleeps.
	 */
	private boolean doPausePowerThread;
	private Thread mServerThread;
	/**
	 * connectToPlugHotspot breaks once its counter exceeds this value, so with 3 it makes at most
	 * four attempts (counter 0, 1, 2 and 3).
	 */
	private final int MAX_TIMES_CONN_PLUG_HOTSPOT = 3;
	private XMLDataObj mXMLDataObj;
	/**
	 * One shared result holder: doCommandInAPmode fills it and the caller parses it right
	 * afterwards, so each hotspot request must be parsed before the next one overwrites it.
	 */
	private InputSource mStrResultXML;
	/**
	 * Built in init() with 80000 ms connection and read timeouts.
	 */
	private HttpParams mHttpParams;
	/**
	 * Counts calls to callLoopThread: the first call only raises it to 1, and each later call
	 * starts the polling loop.
	 */
	private int checkInit = 0;
	// init最主要的分支
	private Runnable runnable = new Runnable() {

		// Body of the init thread: load the plug file, open the Wi-Fi manager, then branch on
		// checkWIFISSID's code to the SSID-list page, the not-supported notice, or updating known
		// plugs.
		public void run() {
			CustomLogUtils.e(ACTIVITY_TAG, "start init", CustomLogUtils.NORMAL_PRIORITY);
			// 先從file讀資料
			try {
				// An OutOfMemoryError while reading the file is swallowed, so init goes on with
				// whatever plugs had been added before the error.
				initLocalData();
			} catch (OutOfMemoryError ooe) {

			}
			// get WIFI管理
			mWifimanager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			/**
			 * 查看目前WIFI SSID
			 * 回傳值result
			 * 0: 取得WiFi SSID列表, 並前往新增插座頁
			 * 44: 不支援的插座
			 * 其他: 若有插座則更新插座資訊
			 */
			int result = checkWIFISSID();
			// 0 means the phone is on a plug setup hotspot and that plug answered its system-info
			// request, so the plug's list of visible networks is fetched before the add-plug page
			// is opened.
			if (result == 0) {
				// 目前執行動作: 查看SSID列表
				ConstantClass.setServerStatus(ConnectManagerService.this,
						ConstantClass.cm_service_status.get_ssid_list);
				// Fills AddNewPlugPage from the hotspot plug before the broadcast, so the page has
				// the list when it opens.
				getSSIDList();
				/**
				 * 成功取得SSID列表
				 */
				sendBroadcast(new Intent("action.go.addnewplug.page"));
			/**
			 * 不支援動作
			 */
			} else if (result == 44) {
				// 44 is set by checkWIFISSID when checkIsPnV3 accepts the plug that answered on
				// the hotspot.
				sendBroadcast(new Intent("action.show.not.support.action"));
			} else {
				/**
				 * 執行動作:
				 * 若有插座則更新資訊
				 */
				int count = checkPlugList();
				// Any other result with saved plugs present starts the two refresh threads; with
				// no saved plugs the status records why no plug is reachable.
				if (count > 0) {
					/**
					 * 目前執行動作:
					 * 設定狀態為has_plug
					 * 同時如果有插座, 需要去一次search(by LocalLan)
					 */
					ConstantClass.setServerStatus(ConnectManagerService.this, ConstantClass.cm_service_status.has_plug);
					// Cloud probe: records the phone's local IP and a UDP port, then asks each
					// plug through the relay.
					Thread cloud = new Thread() {

						@Override
						public void run() {
							// 取得目前的IP & PORT
							doCloud();
							// Both worker threads end with callLoopThread; the polling loop starts
							// only on the second call, so it begins after whichever thread
							// finishes last.
							callLoopThread();
						}

					};
					cloud.start();

					// Local probe: a LAN search followed by a power-state query to each plug over
					// the local link.
					Thread search = new Thread() {

						@Override
						public void run() {
							// Search 插座, 並更新
							doSearch();
							// 更新插座電源狀態
							updatePowerStatus();
							callLoopThread();
						}

					};
					// Runs at the same time as the cloud thread; both write to the shared plug
					// store in ConstantClass.
					search.start();

					// UI更新
					sendBroadcast(new Intent("action.update.plug.list"));
				} else {
					// -5: Wi-Fi off or not connected; -6: not on a setup hotspot; else the
					// hotspot's plug did not answer.
					ConstantClass.setServerStatus(ConnectManagerService.this,
							result == -5 ? ConstantClass.cm_service_status.wifi_disable
									: result == -6 ? ConstantClass.cm_service_status.hasnt_plug
											: ConstantClass.cm_service_status.plug_hotspot_not_found);
				}
			}
			// Cleared on every branch; when there are no plugs callLoopThread is never reached, so
			// doneInit stays false and a later doInit runs the whole init again.
			isDoingInit = false;
		}
	};

	public ConnectManagerService() {

	}

	@Override
	public void onCreate() {
	}

	/**
	 * Sends one CGI command to a plug over the link its connect mode names (1 cloud relay, 2
	 * socket LAN, anything else local LAN), reusing the connection object stored on the plug or
	 * creating one. It returns the link's result data, or a result of -4 when the plug is null or
	 * the link could not be set up.
	 */
	public ConnectResultData doCommand(PlugInformation plug,
			cgi_item cgi_cmd) {
		CustomLogUtils.e("ConnectManagerService", "doCGICommand, plug info : " + plug + ", cgi item : " + cgi_cmd, CustomLogUtils.NORMAL_PRIORITY);
		ConnectResultData _resultData = new ConnectResultData();
		// -4 is the result the caller gets back on every early return where no command was sent.
		_resultData.setConnectResult(-4);
		if (plug == null) {
			return _resultData;
		}
		int mode = plug.getConnectMode();
		ConnectInterface _conn = plug.getConnectObj();
		printForDebug("doCommand : " + cgi_cmd + ", doCommand mode : " + mode);
		// A negative mode means no working link is known: ConnectTest probes with get_power_state
		// and flag 16, and on success the mode is read back from the stored copy of the plug (0 if
		// that copy is missing); on failure mode stays negative and the local LAN branch is used.
		if(mode < 0) {
			boolean result = ConnectTest(plug, cgi_item.get_power_state, 16);
			if(result) {
				PlugInformation plug2 = ConstantClass.getOnePlug(plug.getMAC());
				if(plug2 != null) {
					mode = plug2.getConnectMode();
				} else {
					mode = 0;
				}
			}
			
		}
		if (mode == 1) { // cloud mode
			if (_conn == null) {
				_conn = new CloudRelayObj(this);
			}
			// Only an unconnected object opens a new session; a live one is just given the current
			// plug data.
			if (!_conn.isConnected()) {
				ConnectResultData _result = _conn.startConnect(plug);
				// After a successful relay connect the relay details are stored and the plug clock
				// is checked; a failed or null connect still goes on to send the command.
				if (_result != null && _result.getConnectResult() == 0) {
					PlugInformation _plug = _result.getPlugInformation();
					if (_plug != null && null != _plug.getRelayInfo()) {
						ConstantClass.updatePlugInfo(_plug, 8448);
					}
					// 判斷是不是需要重新校時
					if (_plug != null && !checkDeviceCurrentTime(_plug, _conn)) {
						return _resultData;
					}
				}
			} else {
				_conn.updatePlugInfomation(plug);
			}
			_resultData = _conn.doCommand(cgi_cmd);
			if (_resultData != null) {
				PlugInformation _plug = _resultData.getPlugInformation();
				if (_plug != null) {
					ConstantClass.updatePlugInfo(_plug, 16384);
					// Results 0 and 2 count as success; any other result drops the stored
					// connection object so the next call builds a new one.
					if (_resultData.getConnectResult() != 0
							&& _resultData.getConnectResult() != 2) {
						_plug.setConnect(null);
						ConstantClass.updatePlugInfo(_plug, 262144);
						_resultData.setPlugInfomation(_plug);
						return _resultData;
					}
				}
			}
		} else if (mode == 2) { // socket LAN mode
			if (_conn == null) {
				_conn = new SocketLanObj(this);
			}
			printForDebug("doCommand _conn.isConnected() ? " + _conn.isConnected());
			if (!_conn.isConnected()) {
				ConnectResultData _result = _conn.startConnect(plug);
				// Unlike the cloud branch, a socket connect failure returns -4 at once; a null
				// connect result still goes on to send the command.
				if (_result != null
						&& _result.getConnectResult() != 0) {
					return _resultData;
				}
			} else {
				
				_conn.updatePlugInfomation(plug);
			}
			_resultData = _conn.doCommand(cgi_cmd);
			if (_resultData != null) {
				PlugInformation _plug = _resultData.getPlugInformation();
				if (_plug != null) {
					printForDebug("doCommand getPowerStatus ? " + _plug.getPowerStatus());
					ConstantClass.updatePlugInfo(_plug, 16384);
					if (_resultData.getConnectResult() != 0
							&& _resultData.getConnectResult() != 2) {
						_plug.setConnect(null);
						ConstantClass.updatePlugInfo(_plug, 262144);
						_resultData.setPlugInfomation(_plug);
						return _resultData;
					}
				}
			}

		} else { // LAN mode
			CustomLogUtils.e(ACTIVITY_TAG, "utilized " + mode, CustomLogUtils.NORMAL_PRIORITY);
			// 先做是否已經連線的判斷
			if (_conn == null) {
				_conn = new LocalLanObj(this);
				CustomLogUtils.e(ACTIVITY_TAG, "Connect to plug using LocalLanObj", CustomLogUtils.NORMAL_PRIORITY);
			}
			if (!_conn.isConnected()) {
				// The connect result is not checked here; a failed link shows up as a failing
				// result from doCommand below.
				_conn.startConnect(plug);
				if (!checkDeviceCurrentTime(plug, _conn)) {
					return _resultData;
				}
			} else {
				_conn.updatePlugInfomation(plug);
			}
			_resultData = _conn.doCommand(cgi_cmd);
			CustomLogUtils.e(ACTIVITY_TAG, "doCGI - " + cgi_cmd, CustomLogUtils.NORMAL_PRIORITY);
			if (_resultData != null) {
				PlugInformation _plug = _resultData.getPlugInformation();
				if (_plug != null) {
					ConstantClass.updatePlugInfo(_plug, 16384);
					// On failure the mode is set to -1 as well, so the next doCommand for this
					// plug probes again through ConnectTest before choosing a link.
					if (_resultData.getConnectResult() != 0
							&& _resultData.getConnectResult() != 2) {
						CustomLogUtils.e(ACTIVITY_TAG, "disconnected", CustomLogUtils.NORMAL_PRIORITY);
						_plug.setConnectMode(-1);
						_plug.setConnect(null);
						ConstantClass
								.updatePlugInfo(
										_plug,
										266240);
						_resultData.setPlugInfomation(_plug);
						return _resultData;
					}
				}
			}

		}
		// Reached only after a success (or a null command result): the connection object is kept
		// on the caller's plug for reuse and stored with flag 262144.
		plug.setConnect(_conn);
		ConstantClass.updatePlugInfo(plug, 262144);
		return _resultData;
	}

	/**
	 * Returns true without any request when the plug already has a clock value or its version is
	 * 0; otherwise it asks the plug for its system time, stores the reply with flag 2097152, and
	 * returns false if there is no reply, the result is not 0 or the reply carries no plug.
	 */
	private boolean checkDeviceCurrentTime(PlugInformation plug, ConnectInterface _conn) {
		if (plug.getCurrentTime() == 0 && plug.getVersion() > 0) {
			ConnectResultData _result = _conn.doCommand(cgi_item.get_system_time);
			if (_result != null && _result.getConnectResult() == 0) {
				PlugInformation _plug = _result.getPlugInformation();
				if (_plug != null) {
					ConstantClass.updatePlugInfo(_plug, 2097152);
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is made for each bind; every binder acts on this same service instance.
		return new CMBinder();
	}

	@Override
	public void onRebind(Intent intent) {
	}

	/**
	 * Stops the polling loop, interrupts the init thread and clears doneInit, so a later doInit on
	 * a new binding runs init again.
	 */
	@Override
	public void onDestroy() {
		ConstantClass.setServerStatus(ConnectManagerService.this,
				ConstantClass.cm_service_status.destroy);
		// mLoopThread is static, so it is cleared here to keep a finished thread from being taken
		// as the running one.
		if (mLoopThread != null && mLoopThread.isThreadRunning()) {
			mLoopThread.stopThread();
			mLoopThread.interrupt();
			mLoopThread = null;
		}
		if (mServerThread != null && !mServerThread.isInterrupted()) {
			mServerThread.interrupt();
		}
		doneInit = false;
		super.onDestroy();
	}

	/**
	 * Prepares the parser and HTTP timeouts and starts the init thread; callers go through
	 * CMBinder.doInit, which guards against running it twice at once.
	 */
	private void init() {
		mXMLDataObj = new XMLDataObj();
		ConstantClass.setServerStatus(ConnectManagerService.this,
				ConstantClass.cm_service_status.init);
		mHttpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(mHttpParams, 80000);

		HttpConnectionParams.setSoTimeout(mHttpParams, 80000);
		mServerThread = new Thread(runnable);
		mServerThread.start();
		CustomLogUtils.e(ACTIVITY_TAG, "mServerThread.start", CustomLogUtils.NORMAL_PRIORITY);
	}

	/**
	 * Synchronized because the cloud and search threads both call it and it reads and changes
	 * checkInit and mLoopThread. checkInit is never reset, so on a repeated init in the same
	 * service instance each call restarts the loop.
	 */
	private synchronized void callLoopThread() {
		if(checkInit > 0) {
			sendBroadcast(new Intent("action.check.plug.time"));
			// 開始定期更新電源狀態的thread
			if (mLoopThread != null) {
				// Any earlier loop is told to stop and interrupted before a new one replaces it,
				// so only one poller keeps running.
				if (!mLoopThread.isInterrupted()) {
					mLoopThread.stopThread();
					mLoopThread.interrupt();
				}
			}
			mLoopThread = new LoopThread();
			mLoopThread.start();
			// doneInit is set only here, so isDoneforInit reports true only after the polling loop
			// has been started.
			doneInit = true;
			CustomLogUtils.e(ACTIVITY_TAG, "callLoopThread, donInit : " + doneInit, CustomLogUtils.NORMAL_PRIORITY);
		} else {
			checkInit ++;
		}
	}

	/**
	 * 轉換WIFI
	 */
	private int changeWIFI(int trytime) {
		// Returns -5 when there is no Wi-Fi manager or Wi-Fi is off, -6 when no hotspot SSID is
		// known or the hotspot cannot be joined, 44 for a plug checkIsPnV3 accepts, otherwise the
		// result of the system-info request and its parse (0 on success).
		int result = -5;
		if (mWifimanager != null) {
			// 判斷wifi是不是開啟
			if (mWifimanager.isWifiEnabled()) {
				// 取得目前連線資訊
				WifiInfo old_info = mWifimanager.getConnectionInfo();
				printForDebug("ChangeWIFI old_info : " + old_info.getSSID());
				if (old_info != null) {
					// 可以只從LOCAL的file找
					String local_ssid = ConstantClass.getHotSpotWiFiSSID();
					if (local_ssid == null) {
						PlugWorkerObj _worker = PlugWorkerObj
								.getClassObj();
						if (_worker == null) {
							result = -6;
							return result;
						}
						_worker.checkPlugSSIDExist();
						local_ssid = ConstantClass.getHotSpotWiFiSSID();
						CustomLogUtils.e(ACTIVITY_TAG, "LOCAL_SSID = " + local_ssid, CustomLogUtils.NORMAL_PRIORITY);
						if (local_ssid == null) {
							result = -6;
							return result;
						}
					}
					// The focused plug is reset to the default hotspot entry before the first
					// request, so the request goes to the plug's AP-mode address.
					recordPlugInfomation();
					printForDebug("ChangeWIFI local_ssid : " + local_ssid);
					// 已位於插座hotspot
					if (old_info.getSSID() != null && (old_info.getSSID().equals(local_ssid) || old_info.getSSID().equals("\"" + local_ssid + "\""))) {
						result = doCommandInAPmode(ConstantClass.getPlugInformation(), cgi_item.get_system_info);
						if (result == 0) {
							XMLDataObj _xmlobj = new XMLDataObj();
							XMLParseResult _xmlresult = _xmlobj.parseXMLData(this, cgi_item.get_system_info, mStrResultXML, ConstantClass.getPlugInformation());
							result = _xmlresult.getResult();
							if (result == 0) {
								// A plug accepted by checkIsPnV3 is reported as 44 and is not made
								// the focused plug.
								if(checkIsPnV3(_xmlresult.getPlugInformation())) {
									result = 44;
								} else {
									ConstantClass.setFocusePlugMAC(_xmlresult.getPlugInformation().getMAC());
									ConstantClass.setPlugInformation(_xmlresult.getPlugInformation());
								}
							}
						}
					} else { // 如果不是 則連結到插座hotspot
						// Not on the hotspot yet: join it first, then query the plug.
						boolean setAP_result = connectToPlugHotspot(local_ssid);
						if (setAP_result) {
							int count = 0;
							result = doCommandInAPmode(ConstantClass.getPlugInformation(), cgi_item.get_system_info);
							// Retries every 50 ms while the result is negative; with trytime 1 the
							// request runs at most three times (first try, then count 1, then
							// count 2 which exceeds 1), and an interrupt stops the retries at
							// once.
							while (result < 0) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									break;
								}
								result = doCommandInAPmode(ConstantClass.getPlugInformation(), cgi_item.get_system_info);
								if (++count > trytime)
									break;
							}
							CustomLogUtils.e(ACTIVITY_TAG, "RESULT : " + result, CustomLogUtils.NORMAL_PRIORITY);
							if (result == 0) {
								XMLDataObj _xmlobj = new XMLDataObj();
								XMLParseResult _xmlresult = _xmlobj.parseXMLData(this, cgi_item.get_system_info, mStrResultXML, ConstantClass.getPlugInformation());
								result = _xmlresult.getResult();
								if (result == 0) {
									if(checkIsPnV3(_xmlresult.getPlugInformation())) {
										result = 44;
									} else {
										ConstantClass.setFocusePlugMAC(_xmlresult
												.getPlugInformation().getMAC());
										ConstantClass
												.setPlugInformation(_xmlresult
														.getPlugInformation());
									}
								}
							}
						} else {
							// The hotspot could not be enabled after connectToPlugHotspot's
							// attempts.
							result = -6;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 
	 * @param plugData 要測試的Data
	 * @param cgi 需要取得的cgi
	 * @param update_item 成功時要更新的項目
	 */
	private boolean ConnectTest(PlugInformation plugData, cgi_item cgi,
			int update_item) {
		// Sends one command to a plug and updates the stored plug from the outcome; returns true
		// only when the command result is 0. Three cases: no connection object yet, an object that
		// is not connected, and one that is connected.
		ConnectInterface _conn = plugData.getConnectObj();
		// 連線物件
		if (_conn == null) {
			printForDebug("ConnectManagerServiceConnectTest - _conn = null");
			/**
			 * 找出他是那種連線方式
			 */
			int mode = plugData.getConnectMode();
			printForDebug("plug.getConnectMode : " + mode + ", cgi : " + cgi);
			// Unknown or negative modes fall back to the cloud relay, and that choice is stored
			// with flag 4096.
			switch (mode) {
			case 0:
				_conn = new LocalLanObj(this);
				break;
			case 2:
				_conn = new SocketLanObj(this);
				break;
			case 1:
				_conn = new CloudRelayObj(this);
				break;
			default:
				_conn = new CloudRelayObj(this);
				plugData.setConnectMode(1);
				ConstantClass.updatePlugInfo(plugData, 4096);
			}
			ConnectResultData _info = _conn.startConnect(plugData);
			// A null connect result returns false without counting a failure.
			if (_info == null) {
				return false;
			} else if (_info.getConnectResult() == 0) {
				_info = _conn.doCommand(cgi);
				if (_info == null) {
					return false;
				}
			}
			// On any failure the plug is switched to cloud mode and its failure counter raised.
			// More than 5 failures, or result -7 or 5000, adds 16384 to the update value and sets
			// connect state -7 or -1; for example a sixth failure stores 299008 + 16384 = 315392.
			if (_info.getConnectResult() != 0) {
				plugData.setConnectMode(1);
				plugData.ConnFailed();
				int _updateValue = 299008;
				if (plugData.getConnFailedTimes() > 5
						|| _info.getConnectResult() == -7
						|| _info.getConnectResult() == 5000) {
					_updateValue += 16384;
					if (_info.getConnectResult() == -7) {
						plugData.setConnectState(-7);
					} else {
						plugData.setConnectState(-1);
					}
				}
				// Even on success the link is closed, while the object stays on the plug for the
				// next call.
				_conn.closeConnect();
				plugData.setConnect(null);
				ConstantClass.updatePlugInfo(plugData, _updateValue);
				return false;
			} else {
				PlugInformation _plug = _info.getPlugInformation();
				_plug.setConnectState(0);
				_conn.closeConnect();
				plugData.setConnect(_conn);
				// Success stores the reply's plug with the caller's flag plus 278528, e.g. flag 16
				// gives 278544.
				ConstantClass.updatePlugInfo(_plug, update_item
						+ 278528);
			}
		} else if (!_conn.isConnected()) {
			printForDebug("ConnectManagerServiceConnectTest - is Connected = false");
			ConnectResultData _info = _conn.startConnect(plugData);
			// A null connect result keeps the object on the plug and returns false without
			// counting a failure.
			if (_info == null) {
				plugData.setConnect(_conn);
				ConstantClass.updatePlugInfo(plugData, 262144);
				return false;
			} else if (_info.getConnectResult() == 0) {
				_info = _conn.doCommand(cgi);
				// A null command reply counts as a failure; here only the failure counter can add
				// 16384, since there is no result code to check.
				if (_info == null) {
					plugData.setConnectMode(1);
					plugData.ConnFailed();
					int _updateValue = 299008;
					if (plugData.getConnFailedTimes() > 5) {
						_updateValue += 16384;
						plugData.setConnectState(-1);
					}
					_conn.closeConnect();
					plugData.setConnect(null);
					ConstantClass.updatePlugInfo(plugData, _updateValue);
					return false;
				}
			}
			if (_info.getConnectResult() != 0) {
				plugData.setConnectMode(1);
				plugData.ConnFailed();
				int _updateValue = 299008;
				if (plugData.getConnFailedTimes() > 5
						|| _info.getConnectResult() == -7
						|| _info.getConnectResult() == 5000) {
					_updateValue += 16384;
					if (_info.getConnectResult() == -7) {
						plugData.setConnectState(-7);
					} else {
						plugData.setConnectState(-1);
					}
				}
				_conn.closeConnect();
				plugData.setConnect(null);
				ConstantClass.updatePlugInfo(plugData, _updateValue);
				return false;
			} else {
				PlugInformation _plug = _info.getPlugInformation();
				_plug.setConnectState(0);
				_conn.closeConnect();
				plugData.setConnect(_conn);
				ConstantClass.updatePlugInfo(_plug, update_item
						+ 278528);
			}
		} else {
			printForDebug("ConnectManagerServiceConnectTest - is Connected = true");
			_conn.updatePlugInfomation(plugData);
			ConnectResultData _info = _conn.doCommand(cgi);
			if (_info == null) {
				return false;
			}
			// Failure on an already connected link closes it first; the base update value is 36864
			// here, and 278528 is added when the failure count exceeds 5 or the result is -7 or
			// 5000.
			if (_info.getConnectResult() != 0) {
				_conn.closeConnect();
				plugData.setConnectMode(1);
				plugData.ConnFailed();
				int _updateValue = 36864;
				if (plugData.getConnFailedTimes() > 5
						|| _info.getConnectResult() == -7
						|| _info.getConnectResult() == 5000) {
					_updateValue += 278528;
					if (_info.getConnectResult() == -7) {
						plugData.setConnectState(-7);
					} else {
						plugData.setConnectState(-1);
					}
				}
				plugData.setConnect(null);
				ConstantClass.updatePlugInfo(plugData, _updateValue);
				return false;
			} else {
				// The link stays open in this branch, and the object is stored back on the plug.
				PlugInformation _plug = _info.getPlugInformation();
				printForDebug("ConnectTest getPowerStatus ?" + _plug.getPowerStatus());
				_plug.setConnectState(0);
				plugData.setConnect(_conn);
				ConstantClass.updatePlugInfo(_plug, update_item
						+ 278528);
			}
		}
		return true;
	}

	private void sendViewChangeBroadcast() {
		CustomLogUtils.e(ACTIVITY_TAG, "view change BroadCast", CustomLogUtils.NORMAL_PRIORITY);
		sendBroadcast(new Intent("action.update.plug.list"));
	}

	/**
	 * Queries each saved plug over the local LAN, reusing one LocalLanObj with a connect and close
	 * per plug; plugs with version 100 or more, or accepted by checkIsPnV3, are skipped.
	 */
	private void updatePowerStatus() {
		CustomLogUtils.e(ACTIVITY_TAG, "updatePowerStatus(LocalLan)", CustomLogUtils.NORMAL_PRIORITY);
		ArrayList<PlugInformation> _list = ConstantClass.getAllPlugsList();
		if (_list != null && _list.size() >= 1) {
			PlugInformation _splug;
			/*
			 * Power switch 測試
			 */
			ConnectInterface _conn = new LocalLanObj(this);
			int result;
			for (Iterator<PlugInformation> iterator = _list.iterator(); iterator
					.hasNext();) {
				_splug = iterator.next();
				if (_splug.getVersion() < 100 && !checkIsPnV3(_splug)) {
					_conn.startConnect(_splug);
					ConnectResultData _resultData = _conn.doCommand(cgi_item.get_system_info);
					// A null reply is treated as result -4 so the checks below need no null test.
					result = _resultData == null ? -4 : _resultData.getConnectResult();
					// System info succeeded: store it with flag 19529985, then ask the same link
					// for the power state.
					if (result == 0
							&& _splug.getVersion() < 100) {
						ConstantClass.updatePlugInfo(
								_resultData.getPlugInformation(),
								19529985);
						_resultData = _conn
								.doCommand(cgi_item.get_power_state);
						result = _resultData == null ? -4 : _resultData.getConnectResult();
					}
					_conn.closeConnect();
					// On 0 the power-state reply is stored with flag 16; on -7 the reply of
					// whichever request failed is stored with 16384; other failures store nothing.
					if (result == 0) {
						ConstantClass.updatePlugInfo(
								_resultData.getPlugInformation(),
								16);
					} else{
						if(result == -7) {
							ConstantClass.updatePlugInfo(
									_resultData.getPlugInformation(),
									16384);	
						}
					}
				}
			}
		}
	}

	/**
	 * Records the phone's local IP and a free UDP port in ConstantClass, then asks each plug with
	 * version below 100 for system info and power state through the cloud relay.
	 */
	private void doCloud() {
		try {
			CustomLogUtils.e(ACTIVITY_TAG, "doCloud", CustomLogUtils.NORMAL_PRIORITY);
			// 取得Local IP & Port
			DatagramSocket sockUDP = new DatagramSocket();
			sockUDP.setReuseAddress(true);
			String ip = InetAddress.getLocalHost().getHostAddress();
			int port = sockUDP.getLocalPort();
			CustomLogUtils.e(ACTIVITY_TAG, "doCloud, IP : " + ip + ", port : " + port, CustomLogUtils.NORMAL_PRIORITY);
			ConstantClass.setLocalIP(ip);
			ConstantClass.setLocalPort(port);
		} catch (SocketException expObj) {
			// If the local address or port cannot be read, no plug is queried through the relay.
			return;
		} catch (UnknownHostException expObj) {
			return;
		}

		ArrayList<PlugInformation> _list = ConstantClass.getAllPlugsList();
		if (_list != null && _list.size() >= 1) {
			PlugInformation _splug;
			for (Iterator<PlugInformation> iterator = _list.iterator(); iterator
					.hasNext();) {
				_splug = iterator.next();
				CustomLogUtils.e(ACTIVITY_TAG, "doCloud plug name : " + _splug.getName(), CustomLogUtils.NORMAL_PRIORITY);
				if (_splug.getVersion() < 100) {
					CloudRelayObj _relay = new CloudRelayObj(this);
					_relay.startConnect(_splug);
					ConnectResultData _info = _relay
							.doCommand(cgi_item.get_system_info);
					// System info over the relay succeeded: store it with flag 23732481 (plug and
					// relay data), then ask for the power state.
					if (_info != null && _info.getConnectResult() == 0) {
						// 更新一次插座資訊, 以及更新relay資訊
						ConstantClass.updatePlugInfo(_info.getPlugInformation(),
										23732481);
						_info = _relay.doCommand(cgi_item.get_power_state);
						PlugInformation _plug = _info == null ? null : _info.getPlugInformation();
						if (_plug != null
								&& _info.getConnectResult() == 0) {
							PlugInformation _plug2 = ConstantClass
									.getOnePlug(_plug.getMAC());
							// Only plugs whose stored mode is not local LAN (0) are marked connect
							// state 1 and stored with flag 20496, followed by a list refresh.
							if (_plug2 != null
									&& _plug2.getConnectMode() != 0) {
								CustomLogUtils.e(ACTIVITY_TAG, "do cloud, mode = cloud", CustomLogUtils.NORMAL_PRIORITY);
								_plug.setConnectState(1);
								ConstantClass.updatePlugInfo(_plug,
										20496);
								sendViewChangeBroadcast();
							}
						}
						// The relay link is closed only on this path, after a successful
						// system-info reply.
						_relay.closeConnect();
					}
				}
			}
		}

	}

	/**
	 * Runs SearchObj's search and stores every plug found with flag 21956; a null or empty result
	 * changes nothing.
	 */
	private void doSearch() {
		SearchObj _search = SearchObj.getInstance();
		ArrayList<PlugInformation> _list = _search.runSearch(30, 3000);
		if (_list != null && _list.size() >= 1) {
			PlugInformation _plug;
			for (Iterator<PlugInformation> iterator = _list.iterator(); iterator
					.hasNext();) {
				_plug = iterator.next();
				CustomLogUtils.e(ACTIVITY_TAG, "doSearch plug name : " + _plug.getName(), CustomLogUtils.NORMAL_PRIORITY);
				ConstantClass.updatePlugInfo(_plug,
						21956);
				if (!checkIsPnV3(_plug)) {
					// After storing, found plugs that checkIsPnV3 does not accept get connect
					// state 0.
					_plug.setConnectState(0);
				}
			}
		}
	}

	/**
	 * 取得SSID列表
	 */
	protected void getSSIDList() {
		/**
		 * 傳入一些data下去做CGI, 再回來parse
		 */
		int result = doCommandInAPmode(ConstantClass.getPlugInformation(),
				cgi_item.get_ssid_list);
		// Any non-negative result is parsed, unlike other hotspot callers that require exactly 0.
		if (result >= 0) {
			XMLDataObj _xmlobj = new XMLDataObj();
			ArrayList<SSIDDataSet> _list = _xmlobj.parseXML_array(
					cgi_item.get_ssid_list, mStrResultXML,
					ConstantClass.getPlugInformation());
			// The parsed list is handed to AddNewPlugPage before init broadcasts the page change.
			AddNewPlugPage.initSSIDList(_list);
		}
	}

	/**
	 * True only when the active network is a connected Wi-Fi network, the Wi-Fi manager exists and
	 * is enabled, and the connection info is non-null.
	 */
	private boolean checkWIFIEnable(WifiInfo old_info) {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()
				&& netInfo.getType() == ConnectivityManager.TYPE_WIFI
				&& mWifimanager != null && mWifimanager.isWifiEnabled()
				&& old_info != null) {
			return true;
		}
		return false;
	}

	private boolean isWIFIEnable() {
		if (mWifimanager == null) {
			return false;
		} else {
			return mWifimanager.isWifiEnabled();
		}
	}

	/**
	 * 
	 * @return
	 * -5	WIFI未開啟或未連線
	 * -6	目前位置在非插座設定hotspot的WIFI環境
	 * 44	不支援的插座
	 * 0		成功取得目前環境
	 * 
	 */
	private int checkWIFISSID() {
		// Starts at -5 and keeps it when Wi-Fi is off, not connected or reports no SSID.
		int ret = -5;
		if (mWifimanager != null) {
			// 取得目前連線資訊
			WifiInfo old_info = mWifimanager.getConnectionInfo();
			// 判斷wifi是否開啟
			if (checkWIFIEnable(old_info)) {
				String ssid = old_info.getSSID();
				if (ssid != null) {
					CustomLogUtils.e(ACTIVITY_TAG, "checkWIFISSID : " + ssid, CustomLogUtils.NORMAL_PRIORITY);
					// Quotes are stripped so the prefix test and the stored SSID use the bare
					// name.
					String connectedSSID = ssid.replace("\"", "");
					// 判斷是否連在插座設定用的hotspot
					if (connectedSSID.indexOf("EdiPlug.Setup") == 0) {
						// Stored so changeWIFI can later tell whether the phone is still on this
						// hotspot.
						ConstantClass.setHotSpotWiFiSSID(connectedSSID);
						recordPlugInfomation();
						ret = doCommandInAPmode(
								ConstantClass.getPlugInformation(),
								cgi_item.get_system_info);
						CustomLogUtils.e(ACTIVITY_TAG, "checkWIFISSID - result : [" + ret + "]", CustomLogUtils.NORMAL_PRIORITY);
						if (ret == 0) {
							XMLDataObj _xmlobj = new XMLDataObj();
							XMLParseResult _xmlresult = _xmlobj.parseXMLData(
									this, cgi_item.get_system_info,
									mStrResultXML,
									ConstantClass.getPlugInformation());
							ret = _xmlresult.getResult();
							if (ret == 0) {
								if(checkIsPnV3(_xmlresult.getPlugInformation())) {
									ret = 44;
								} else {
									ConstantClass.setFocusePlugMAC(_xmlresult
											.getPlugInformation().getMAC());
									ConstantClass
											.setPlugInformation(_xmlresult
													.getPlugInformation());
								}
							}
						}
					} else {
						// Connected to some other network, so no plug setup is in progress.
						ret = -6;
					}
				}
			}
		}
		return ret;
	}

	private boolean connectToPlugHotspot(String ssid) {
		// Each attempt starts a scan without waiting for its results, looks for a saved
		// configuration with the quoted SSID and enables it, or adds a new open configuration and
		// enables that.
		int netID = -9999;
		boolean setLink_success = false;
		int setLink_counter = 0;
		while (!setLink_success) {
			if (setLink_counter > MAX_TIMES_CONN_PLUG_HOTSPOT) {
				break;
			}
			// 開始掃描 (會耗時)
			mWifimanager.startScan();
			// 取得所有連線資訊
			List<WifiConfiguration> _configurations = mWifimanager
					.getConfiguredNetworks();
			// 判斷是否有configuration設定好的話, 用當下SSID指到那
			WifiConfiguration tConfig = null;
			// Saved configurations store the SSID in quotes, so the search compares against the
			// quoted form.
			if (_configurations != null && _configurations.size() > 0) {
				for (Iterator<WifiConfiguration> iterator = _configurations
						.iterator(); iterator.hasNext();) {
					WifiConfiguration item = iterator.next();
					if (item.SSID != null
							&& item.SSID.equals("\"" + ssid + "\"")) {
						tConfig = item;
						break;
					}
				}
			}
			if (tConfig != null) {
				tConfig.SSID = "\"" + ssid + "\"";
				// The plug hotspot is joined as an open network, so key management is set to NONE.
				tConfig.allowedKeyManagement.set(KeyMgmt.NONE);
				// 原本就有在裡面, 就設定為true
				setLink_success = mWifimanager.enableNetwork(tConfig.networkId,
						true);
			} else { // 新增一組道configuration
				WifiConfiguration wcg = new WifiConfiguration();
				wcg.SSID = "\"" + ssid + "\"";
				wcg.allowedKeyManagement.set(KeyMgmt.NONE);
				// 取得新的networkId
				netID = mWifimanager.addNetwork(wcg);
				setLink_success = mWifimanager.enableNetwork(netID, true);
			}
			setLink_counter++;
			// Saved after every attempt, successful or not.
			mWifimanager.saveConfiguration();
		}
		CustomLogUtils.e(ACTIVITY_TAG, "Connect to " + ssid + ", result : " + setLink_success, CustomLogUtils.NORMAL_PRIORITY);
		return setLink_success;
	}

	/**
	 * 記錄AP mode下預設的插座連線資訊
	 */
	private void recordPlugInfomation() {
		// Replaces the focused plug with a default hotspot entry whose address comes from the
		// system property smartplug.ap.address or a built-in default, plus a fixed password; the
		// focused MAC is taken from this new object.
		PlugInformation plug = new PlugInformation();
		plug.setIP(System.getProperty("smartplug.ap.address", "192.168.20.3"));
		plug.setPassword("1234");
		ConstantClass.setFocusePlugMAC(plug.getMAC());
		ConstantClass.setPlugInformation(plug);
	}

	private int checkPlugList() {
		return ConstantClass.getAllPlugsSize();
	}

	/**
	 *  從pluginfo.cfg讀取插座資料
	 *  
	 */
	private void initLocalData() throws OutOfMemoryError {
		// File layout: 4-byte header (two marker bytes and a 16-bit big-endian version), a 32-bit
		// big-endian plug count, then one size-prefixed record per plug. Records are read only for
		// file version 1 or higher, so a version 0 file adds no plugs.
		if (!getFilesDir().exists()) {
			getFilesDir().mkdirs();
		}
		File _file = new File(getFilesDir() + "/pluginfo.cfg");
		if (_file.exists()) {
			try (FileInputStream _in = new FileInputStream(_file)) {
				byte[] _buffer = new byte[4];
				// The version is the big-endian value of header bytes 2 and 3; bytes 00 05 give 5.
				_in.read(_buffer);
				if (_buffer[0] == 0x56 && _buffer[1] == 0x26) {
					int _version;
					if (_buffer[2] == 0) {
						_version = 0;
					} else {
						// Each shifted byte is masked so a negative Java byte cannot spread sign
						// bits into the higher bits.
						_version = _buffer[2] << 8 & 0x0000FF00;
					}
					_version |= _buffer[3] == 0 ? 0 : _buffer[3] & 0xFF;
					_buffer = new byte[4];
					int _total;
					// Four bytes decoded big-endian; 00 00 00 03 gives three records.
					_in.read(_buffer); // item size;
					if (_buffer[0] == 0) {
						_total = 0;
					} else {
						_total = _buffer[0] << 24 & 0xFF000000;
					}
					_total |= _buffer[1] == 0 ? 0 : _buffer[1] << 16 & 0x00FF0000;
					_total |= _buffer[2] == 0 ? 0 : _buffer[2] << 8 & 0x0000FF00;
					_total |= _buffer[3] == 0 ? 0 : _buffer[3] & 0x000000FF;
					for (int count = 0; count < _total; count++) {
						if (_version > 0) {
							_buffer = new byte[4];
							_in.read(_buffer);
							// Record size after its own field; it is reduced as fields are read
							// and decides whether the optional trailing fields are present.
							int _iSize = 0;
							if (_buffer[0] == 0) {
								_iSize = 0;
							} else {
								_iSize = _buffer[0] << 24 & 0xFF000000;
							}
							_iSize |= _buffer[1] == 0 ? 0 : _buffer[1] << 16 & 0x00FF0000;
							_iSize |= _buffer[2] == 0 ? 0 : _buffer[2] << 8 & 0x0000FF00;
							_iSize |= _buffer[3] == 0 ? 0 : _buffer[3] & 0x000000FF;
							int _name_size;
							_buffer = new byte[4];
							_in.read(_buffer);
							if (_buffer[0] == 0) {
								_name_size = 0;
							} else {
								_name_size = _buffer[0] << 24 & 0xFF000000;
							}
							_name_size |= _buffer[1] == 0 ? 0 : _buffer[1] << 16 & 0x00FF0000;
							_name_size |= _buffer[2] == 0 ? 0 : _buffer[2] << 8 & 0x0000FF00;
							_name_size |= _buffer[3] == 0 ? 0 : _buffer[3] & 0x000000FF;
							PlugInformation _PlugInformation = new PlugInformation();
							// The name is a length-prefixed byte string decoded with the platform
							// default charset.
							_buffer = new byte[_name_size];
							_in.read(_buffer); // name
							_PlugInformation.setName(new String(_buffer));
							_iSize = _iSize - 4 - _name_size;
							_buffer = new byte[12];
							// The MAC is always 12 bytes, matching what saveLocalData pads or cuts
							// it to.
							_in.read(_buffer); // MAC
							_PlugInformation.setMac(new String(_buffer));
							_iSize = _iSize - 12;
							_buffer = new byte[4];
							int password_len;
							_in.read(_buffer);
							if (_buffer[0] == 0) {
								password_len = 0;
							} else {
								password_len = _buffer[0] << 24 & 0xFF000000;
							}
							password_len |= _buffer[1] == 0 ? 0 : _buffer[1] << 16 & 0x00FF0000;
							password_len |= _buffer[2] == 0 ? 0 : _buffer[2] << 8 & 0x0000FF00;
							password_len |= _buffer[3] == 0 ? 0 : _buffer[3] & 0x000000FF;

							// The password is stored Base64-encoded with a length prefix and
							// decoded back to text here.
							_buffer = new byte[password_len];
							_in.read(_buffer); // PW
							_iSize = _iSize - 4 - password_len;
							// base64
							Base64 _base = new Base64();
							String _pw = new String(_base.decode(_buffer));

							_PlugInformation.setPassword(_pw);
							// Each day is a 1-byte on/off flag followed by a 1440-byte block in
							// which only a value of 1 counts as set; the seven days run Sunday to
							// Saturday.
							byte[] _onoffbuffer = new byte[1];
							byte[] _daybuffer = new byte[1440];
							ScheduleDataSet _schedule = new ScheduleDataSet();
							ArrayList<Integer> _day;
							ArrayList<ArrayList<Integer>> _slist = new ArrayList<ArrayList<Integer>>();
							_day = new ArrayList<Integer>();
							_in.read(_onoffbuffer);
							if (_onoffbuffer[0] == 1) {
								_schedule.setSunDayOnOff(true);
							} else {
								_schedule.setSunDayOnOff(false);
							}
							_in.read(_daybuffer);
							for (int run = 0; run < _daybuffer.length; run++) {
								_day.add(_daybuffer[run] == 1 ? 1 : 0);
							}
							_slist.add(_day);
							_iSize = _iSize - 1;
							_iSize = _iSize - 1440;
							_day = new ArrayList<Integer>();
							_in.read(_onoffbuffer);
							if (_onoffbuffer[0] == 1) {
								_schedule.setMonDayOnOff(true);
							} else {
								_schedule.setMonDayOnOff(false);
							}
							_in.read(_daybuffer);
							for (int run = 0; run < _daybuffer.length; run++) {
								_day.add(_daybuffer[run] == 1 ? 1 : 0);
							}
							_slist.add(_day);
							_iSize = _iSize - 1;
							_iSize = _iSize - 1440;
							_day = new ArrayList<Integer>();
							_in.read(_onoffbuffer);
							if (_onoffbuffer[0] == 1) {
								_schedule.setTuesDayOnOff(true);
							} else {
								_schedule.setTuesDayOnOff(false);
							}
							_in.read(_daybuffer);
							for (int run = 0; run < _daybuffer.length; run++) {
								_day.add(_daybuffer[run] == 1 ? 1 : 0);
							}
							_slist.add(_day);
							_iSize = _iSize - 1;
							_iSize = _iSize - 1440;
							_day = new ArrayList<Integer>();
							_in.read(_onoffbuffer);
							if (_onoffbuffer[0] == 1) {
								_schedule.setWednesDayOnOff(true);
							} else {
								_schedule.setWednesDayOnOff(false);
							}
							_in.read(_daybuffer);
							for (int run = 0; run < _daybuffer.length; run++) {
								_day.add(_daybuffer[run] == 1 ? 1 : 0);
							}
							_slist.add(_day);
							_iSize = _iSize - 1;
							_iSize = _iSize - 1440;
							_day = new ArrayList<Integer>();
							_in.read(_onoffbuffer);
							if (_onoffbuffer[0] == 1) {
								_schedule.setThursDayOnOff(true);
							} else {
								_schedule.setThursDayOnOff(false);
							}
							_in.read(_daybuffer);
							for (int run = 0; run < _daybuffer.length; run++) {
								_day.add(_daybuffer[run] == 1 ? 1 : 0);
							}
							_slist.add(_day);
							_iSize = _iSize - 1;
							_iSize = _iSize - 1440;
							_day = new ArrayList<Integer>();
							_in.read(_onoffbuffer);
							if (_onoffbuffer[0] == 1) {
								_schedule.setFriDayOnOff(true);
							} else {
								_schedule.setFriDayOnOff(false);
							}
							_in.read(_daybuffer);
							for (int run = 0; run < _daybuffer.length; run++) {
								_day.add(_daybuffer[run] == 1 ? 1 : 0);
							}
							_slist.add(_day);
							_iSize = _iSize - 1;
							_iSize = _iSize - 1440;
							_day = new ArrayList<Integer>();
							_in.read(_onoffbuffer);
							if (_onoffbuffer[0] == 1) {
								_schedule.setSaturDayOnOff(true);
							} else {
								_schedule.setSaturDayOnOff(false);
							}
							_in.read(_daybuffer);
							for (int run = 0; run < _daybuffer.length; run++) {
								_day.add(_daybuffer[run] == 1 ? 1 : 0);
							}
							_slist.add(_day);
							_iSize = _iSize - 1;
							_iSize = _iSize - 1440;
							_schedule.setScheduleList(_slist);
							_PlugInformation.setScheduleData(_schedule);
							// Plug version byte, present only in file version 3 and up and only
							// while bytes remain.
							if (_iSize > 0 && _version >= 3) {
								_buffer = new byte[1];
								_in.read(_buffer);
								_PlugInformation.setVersion(_buffer[0] & 0xFF);
								_iSize--;
							}
							// Firmware-check flag, present only in file version 5 and up; it is
							// applied to ConstantClass rather than to this plug.
							if (_iSize > 0 && _version >= 5) {
								_buffer = new byte[1];
								_in.read(_buffer);
								int result = _buffer[0] & 0xFF;
								ConstantClass.checkFirmware(result == 1);
								_iSize--;
							}
							// Price exists only for plug version 50 and up: a length-prefixed text
							// read as a float.
							if (_iSize > 0 && _PlugInformation.getVersion() >= 50) {
								_buffer = new byte[4];
								int price_len;
								_in.read(_buffer);
								if (_buffer[0] == 0) {
									price_len = 0;
								} else {
									price_len = _buffer[0] << 24 & 0xFF000000;
								}
								price_len |= _buffer[1] == 0 ? 0 : _buffer[1] << 16
										& 0x00FF0000;
								price_len |= _buffer[2] == 0 ? 0 : _buffer[2] << 8
										& 0x0000FF00;
								price_len |= _buffer[3] == 0 ? 0 : _buffer[3] & 0x000000FF;

								_buffer = new byte[price_len];
								_in.read(_buffer); // price
								MeterDataSet _meter = new MeterDataSet();
								// NumberFormatException extends IllegalArgumentException, so
								// unparseable price text leaves the meter at its default rate.
								try {
									_meter.setRate(Float.parseFloat(new String(_buffer)));
								} catch (IllegalArgumentException ex) {

								}
								_PlugInformation.setMeterDataSet(_meter);
								_iSize = _iSize - 4;
								_iSize = _iSize - price_len;
							}
							// Rules block for file version 4 and up: a byte length, then 6-byte
							// records of day, enable, start hour, start minute, end hour, end
							// minute.
							if (_iSize > 0 && _version >= 4) {
								_buffer = new byte[4];
								int times;
								_in.read(_buffer);
								if (_buffer[0] == 0) {
									times = 0;
								} else {
									times = _buffer[0] << 24 & 0xFF000000;
								}
								times |= _buffer[1] == 0 ? 0 : _buffer[1] << 16 & 0x00FF0000;
								times |= _buffer[2] == 0 ? 0 : _buffer[2] << 8 & 0x0000FF00;
								times |= _buffer[3] == 0 ? 0 : _buffer[3] & 0x000000FF;
								_buffer = new byte[times];
								_in.read(_buffer); // schedule rules, 6 bytes each
								Calendar _sc = Calendar.getInstance();
								Calendar _ec = Calendar.getInstance();
								// The bound length - 5 drops a trailing partial record; with 14
								// bytes the loop reads records at 0 and 6 and ignores the last 2
								// bytes.
								for (int run = 0; run < (_buffer.length - 5); run = run + 6) {
									int _rule_day = _buffer[run];
									int _enable = _buffer[run + 1];
									int _sH = _buffer[run + 2];
									int _sM = _buffer[run + 3];
									int _eH = _buffer[run + 4];
									int _eM = _buffer[run + 5];
									// The two calendars keep today's date and only take the stored
									// hours and minutes, so rule times are stored as today's
									// timestamps.
									_sc.set(Calendar.HOUR_OF_DAY, _sH);
									_sc.set(Calendar.MINUTE, _sM);
									_ec.set(Calendar.HOUR_OF_DAY, _eH);
									_ec.set(Calendar.MINUTE, _eM);
									_schedule.addOneInRules(_rule_day,
											new ScheduleInformation(_sc.getTimeInMillis(), _ec
													.getTimeInMillis(), _enable != 0));
								}
								_PlugInformation.setScheduleData(_schedule);
								_iSize = _iSize - 4;
								_iSize = _iSize - times;
							}
							// 加入插座清單
							ConstantClass.addOnePlug(_PlugInformation);
						}
					}
					_in.close();
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 傳入 CGI 的command, 並回傳結果
	 */
	private int doCommandInAPmode(PlugInformation _plug, cgi_item cgi_cmd) {
		// Creates the shared result holder on first use; HttpUrlConnectionHelper fills it, and the
		// returned code (0 on success) tells the caller whether to parse it.
		CustomLogUtils.e(ACTIVITY_TAG, "doCommanInAPmode, cgi : " + cgi_cmd, CustomLogUtils.NORMAL_PRIORITY);
		if (mStrResultXML == null) {
			mStrResultXML = new InputSource();
		}
		return HttpUrlConnectionHelper.apMode(_plug, cgi_cmd, mStrResultXML);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Writes the same format initLocalData reads, always as file version 5; an empty plug list
	 * deletes the file, and a null list leaves it unchanged.
	 */
	private void saveLocalData() {
		if (!getFilesDir().exists()) {
			getFilesDir().mkdirs();
		}
		File _file = new File(getFilesDir() + "/pluginfo.cfg");

		ArrayList<PlugInformation> _pluglist =
				ConstantClass.getAllPlugsList();
		if (_pluglist != null) {

			if (_pluglist.size() < 1) {
				_file.delete();
				return;
			}

			try (FileOutputStream _out = new FileOutputStream(_file)) {
				byte[] _buffer = new byte[4];
				// header, version : 5
				_buffer[0] = (byte) 0x56;
				_buffer[1] = (byte) 0x26;
				_buffer[2] = 0;
				_buffer[3] = 5;
				_out.write(_buffer);

				// ITEM size;
				_buffer[0] = (byte) ((_pluglist.size() & 0xFF000000) >> 24);
				_buffer[1] = (byte) ((_pluglist.size() & 0x00FF0000) >> 16);
				_buffer[2] = (byte) ((_pluglist.size() & 0x0000FF00) >> 8);
				_buffer[3] = (byte) (_pluglist.size() & 0x00000000FF);
				_out.write(_buffer);

				PlugInformation _plug;
				for (Iterator<PlugInformation> iterator = _pluglist.iterator();
						iterator.hasNext();) {
					_plug = iterator.next();

					String _name = _plug.getName();
					String _password = _plug.getPassword();

					// base64
					Base64 _base = new Base64();
					// The password is written Base64-encoded and read back with the matching
					// decode in initLocalData.
					byte[] _password_byte = _password.getBytes();
					byte[] _password_byte_base64 =
							_base.encode(_password_byte);
					String _password_encode = new String(_password_byte_base64);

					MeterDataSet _meter = _plug.getMeterObj();
					if (_meter == null) {
						_meter = new MeterDataSet();
					}
					// The rate is written as Float text, e.g. 1.5f becomes "1.5", which the reader
					// parses back with Float.parseFloat.
					String _price = _meter.getRate() + "";
					int _version = _plug.getVersion();
					int _rules_size;
					ScheduleDataSet _schedule = _plug.getScheduleData();
					if (_schedule != null) {
						// Each rule takes 6 bytes, so 3 rules make an 18-byte block.
						_rules_size = _schedule.getAllRules() * 6;
					} else {
						_rules_size = 0;
					}

					// The record size covers everything after this field; 10087 is seven 1441-byte
					// day blocks. Example: a 4-byte name, an 8-byte encoded password, plug version
					// 10 and no rules give 4+4+12+4+8+10087+1+4 = 10124.
					int total_size = 4; // name length
					total_size = total_size + _name.getBytes().length;
					total_size = total_size + 12; // MAC
					int pass_len = _password_encode.getBytes().length;
					total_size = total_size + 4 + pass_len;
					total_size = total_size + 10087; // 7 days schedule
					total_size = total_size + 1; // version
					if (_plug.getVersion() >= 50) {
						total_size += 4; // add price length
						total_size = total_size + _price.getBytes().length;
					}
					total_size += 4; // add rules size
					total_size = total_size + _rules_size;

					_buffer[0] = (byte) ((total_size & 0xFF000000) >> 24);
					_buffer[1] = (byte) ((total_size & 0x00FF0000) >> 16);
					_buffer[2] = (byte) ((total_size & 0x0000FF00) >> 8);
					_buffer[3] = (byte) (total_size & 0x00000000FF);
					_out.write(_buffer);

					int name_len = _name.getBytes().length;
					_buffer[0] = (byte) ((name_len & 0xFF000000) >> 24);
					_buffer[1] = (byte) ((name_len & 0x00FF0000) >> 16);
					_buffer[2] = (byte) ((name_len & 0x0000FF00) >> 8);
					_buffer[3] = (byte) (name_len & 0x00000000FF);
					_out.write(_buffer);

					_out.write(_name.getBytes());
					byte[] _mac = new byte[12];

					// The MAC is cut to 12 bytes or padded with zero bytes so the field keeps its
					// fixed width.
					System.arraycopy(
							_plug.getMAC().getBytes(),
							0,
							_mac,
							0,
							_plug.getMAC().getBytes().length > 12 ? 12 : _plug
									.getMAC().getBytes().length);
					_out.write(_mac, 0, 12); // mac

					_buffer[0] = (byte) ((pass_len & 0xFF000000) >> 24);
					_buffer[1] = (byte) ((pass_len & 0x00FF0000) >> 16);
					_buffer[2] = (byte) ((pass_len & 0x0000FF00) >> 8);
					_buffer[3] = (byte) (pass_len & 0x00000000FF);
					_out.write(_buffer);
					_out.write(_password_encode.getBytes());
					byte[] _data;
					// With no schedule, seven all-zero day blocks keep the record layout intact.
					if (_schedule == null) {
						_data = new byte[1441];
						Arrays.fill(_data, (byte) 0);
						_out.write(_data);
						_out.write(_data);
						_out.write(_data);
						_out.write(_data);
						_out.write(_data);
						_out.write(_data);
						_out.write(_data);
					} else {
						int _day_of_week = 0;
						ArrayList<ArrayList<Integer>> _list =
								_schedule.getScheduleList();
						// A day list that is missing or does not hold exactly seven days is also
						// written as zeros.
						if (_list == null || _list.size() != 7) {
							_data = new byte[1441];
							Arrays.fill(_data, (byte) 0);
							_out.write(_data);
							_out.write(_data);
							_out.write(_data);
							_out.write(_data);
							_out.write(_data);
							_out.write(_data);
							_out.write(_data);
						} else {
							_data = new byte[1441];
							// Index 0 is Sunday through 6 Saturday: byte 0 carries that day's
							// on/off flag and each later byte is 1 for a nonzero entry; a null day
							// is written as all zeros.
							for (ArrayList<Integer> day : _list) {
								Arrays.fill(_data, (byte) 0);
								if (day != null) {
									switch (_day_of_week) {
									case 1:
										_data[0] = (byte) (_schedule
												.getMonDayOnOff() ? 1 : 0);
										break;
									case 2:
										_data[0] = (byte) (_schedule
												.getTuesDayOnOff() ? 1 : 0);
										break;
									case 3:
										_data[0] = (byte) (_schedule
												.getWednesDayOnOff() ? 1 : 0);
										break;
									case 4:
										_data[0] = (byte) (_schedule
												.getThursDayOnOff() ? 1 : 0);
										break;
									case 5:
										_data[0] = (byte) (_schedule
												.getFriDayOnOff() ? 1 : 0);
										break;
									case 6:
										_data[0] = (byte) (_schedule
												.getSaturDayOnOff() ? 1 : 0);
										break;
									case 0:
									default:
										_data[0] = (byte) (_schedule
												.getSunDayOnOff() ? 1 : 0);
										break;
									}
									for (int count = 0; count < day.size(); count++) {
										_data[count + 1] = (byte) (day.get(
												count).intValue() == 0 ? 0 : 1);
									}
								}
								_out.write(_data);
								_day_of_week++;
							}
						}
					}

					// Only the low 8 bits of the plug version fit in the one-byte field the reader
					// expects.
					_buffer[0] = (byte) (_version & 0xFF);
					_out.write(_buffer, 0, 1);

					// One global firmware-check flag is written into every record.
					_buffer[0] = (byte) (ConstantClass.needTocheckFW() ? 1 : 0);
					_out.write(_buffer, 0, 1);
					if (_plug.getVersion() >= 50) {
						int _price_len = _price.length();
						_buffer[0] = (byte) ((_price_len & 0xFF000000) >> 24);
						_buffer[1] = (byte) ((_price_len & 0x00FF0000) >> 16);
						_buffer[2] = (byte) ((_price_len & 0x0000FF00) >> 8);
						_buffer[3] = (byte) (_price_len & 0x00000000FF);
						_out.write(_buffer);
						_out.write(_price.getBytes());
					}
					// Rules length followed by the rules grouped by day 0 to 6, six single bytes
					// each, with hours and minutes taken in the device's time zone.
					_buffer[0] = (byte) ((_rules_size & 0xFF000000) >> 24);
					_buffer[1] = (byte) ((_rules_size & 0x00FF0000) >> 16);
					_buffer[2] = (byte) ((_rules_size & 0x0000FF00) >> 8);
					_buffer[3] = (byte) (_rules_size & 0x00000000FF);
					_out.write(_buffer);
					if (_rules_size > 0) {
						Calendar _c = Calendar.getInstance();
						for (int count = 0; count < 7; count++) {
							ArrayList<ScheduleInformation> _list = _schedule
									.getOneRule(count);
							if (_list != null && _list.size() >= 1) {
								ScheduleInformation _one;
								for (int run = 0; run < _list.size(); run++) {
									_one = _list.get(run);
									_out.write((byte) (count & 0xFF));
									int _enable = _one.getRuleEnable() ? 1 : 0;
									_out.write(_enable);
									_c.setTimeInMillis(_one.getStartTime());
									int _start_hour = _c.get(Calendar.HOUR_OF_DAY);
									int _start_minute = _c.get(Calendar.MINUTE);
									_out.write((byte) (_start_hour & 0xFF));
									_out.write((byte) (_start_minute & 0xFF));
									_c.setTimeInMillis(_one.getEndTime());
									int _end_hour = _c.get(Calendar.HOUR_OF_DAY);
									int _end_minute = _c.get(Calendar.MINUTE);
									_out.write((byte) (_end_hour & 0xFF));
									_out.write((byte) (_end_minute & 0xFF));
								}
							}
						}
					}
				}
				_out.flush();
				_out.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Logged in finally, so the message appears even when writing failed.
				CustomLogUtils.e(ACTIVITY_TAG, "Save data done", CustomLogUtils.HIGH_PRIORITY);
			}
		}
	}

	/**
	 * 定期檢查插座電源狀態
	 */
	private class LoopThread extends Thread {
		/**
		 * Cleared by stopThread; the loop checks it only between passes, so a sleeping thread also
		 * needs an interrupt to stop quickly.
		 */
		private boolean isLoopThreadRunning = true;
		/**
		 * Pause between full polling passes.
		 */
		private long delayMillis = 30000;
		private ArrayList<PlugInformation> AllPlugList;

		public LoopThread() {
		}

		@Override
		public void run() {
			// Each pass reads the current plug list; while paused, null or empty it waits 500 ms
			// and checks again.
			while (isLoopThreadRunning) {
				ArrayList<PlugInformation> _listtmp = ConstantClass
						.getAllPlugsList();
				try {
					if (_listtmp != null && !doPausePowerThread) {
						if (_listtmp.size() < 1) {
							Thread.sleep(500);
							continue;
						}
						AllPlugList = _listtmp;
						for (Iterator<PlugInformation> iterator = AllPlugList
								.iterator(); iterator.hasNext();) {
							PlugInformation plug = iterator.next();
							// A plug with an empty firmware version first gets a full system-info
							// probe with flag 19529985.
							if (plug.getFWVersion().length() < 1) {
								printForDebug("FW is Empty, try test connection.");
								ConnectTest(plug, cgi_item.get_system_info,
										19529985);
							}
							// 10秒內剛切換過電源的插座先不查詢
							if (PlugListAdapter.getPowerSwitchID(plug) < System.currentTimeMillis() - 10000
									|| PlugListAdapter.getPowerSwitchID(plug) > System.currentTimeMillis()) {
								CustomLogUtils.e(ACTIVITY_TAG, "run - get power status", CustomLogUtils.NORMAL_PRIORITY);
								ConnectTest(plug, cgi_item.get_power_state,
										16);
							}
						}
						// One list refresh per pass, sent after all plugs have been probed.
						sendViewChangeBroadcast();
						Thread.sleep(delayMillis);
					} else {
						Thread.sleep(500);
						continue;
					}
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		public void stopThread() {
			isLoopThreadRunning = false;
		}

		public boolean isThreadRunning() {
			return isLoopThreadRunning;
		}
	}

	/**
	 * Handed to clients by onBind; each method acts on the enclosing service, so clients reach the
	 * service through this object.
	 */
	public class CMBinder extends Binder {

		/**
		 * Returns the binder itself, not the service.
		 */
		public CMBinder getService() {
			return this;
		}

		/**
		 * init 資料
		 */
		public void initData() {
			// Reads the plug file again; an OutOfMemoryError is swallowed just as in the init
			// thread.
			try {
				initLocalData();
			} catch (OutOfMemoryError e) {

			}
		}

		/**
		 * 儲存資料
		 */
		public void saveData() {
			saveLocalData();
		}

		/**
		 * 準備開始init
		 */
		public void doInit() {
			// Init runs only when it is neither finished (doneInit) nor in progress (isDoingInit).
			if (doneInit) {
				CustomLogUtils.e(ACTIVITY_TAG, "doneInit : " + doneInit, CustomLogUtils.NORMAL_PRIORITY);
			} else if (!isDoingInit) {
				isDoingInit = true;
				init();
			}
		}

		/**
		 * True only once callLoopThread has started the polling loop.
		 */
		public boolean isDoneforInit() {
			return doneInit;
		}

		/**
		 * 開始檢查電源狀態
		 */
		public void startPowerCheckThread() {
			CustomLogUtils.e(ACTIVITY_TAG, "Start powerCheckThread", CustomLogUtils.NORMAL_PRIORITY);
			// Clears the pause first, so an existing loop resumes on its next check; a new loop is
			// started only when none exists.
			doPausePowerThread = false;
			if (mLoopThread == null) {
				mLoopThread = new LoopThread();
				mLoopThread.start();
			}
		}

		/**
		 * 暫停檢查電源狀態
		 */
		public void stopPowerCheckThread() {
			// Pauses without stopping: the loop keeps waking every 500 ms until the flag is
			// cleared.
			doPausePowerThread = true;
		}

		public ConnectResultData doCommandbyServer(PlugInformation plug,
				cgi_item cgi_cmd) {
			// Same link selection and result codes as doCommand.
			return doCommand(plug, cgi_cmd);
		}

		public int doCommandInAPModebyServer(PlugInformation plug,
				cgi_item cgi_cmd) {
			// Sends one hotspot command and, on 0, returns the parse result instead, which is 0
			// only when the reply parsed.
			int _result = doCommandInAPmode(plug, cgi_cmd);
			if (_result == 0) {
				XMLDataObj _xmlobj = new XMLDataObj();
				XMLParseResult _xmlresult = _xmlobj.parseXMLData(
						ConnectManagerService.this, cgi_cmd, mStrResultXML,
						ConstantClass.getPlugInformation());
				_result = _xmlresult.getResult();
			}
			return _result;
		}

		public ArrayList<SSIDDataSet> postSetupCGI_array(cgi_item _item) {
			// with no plug in focus, the hotspot's plug is asked and focused, as the start does
			if (ConstantClass.getPlugInformation() == null) {
				// changeWIFI(1) joins or checks the hotspot and, on success, makes its plug the
				// focused plug, making up to three requests.
				changeWIFI(1);
			}
			if (ConstantClass.getPlugInformation() == null) {
				// If the plug is still not focused, requests go to the default hotspot entry.
				recordPlugInfomation();
			}
			PlugInformation plug = ConstantClass.getPlugInformation();
			int _result = doCommandInAPmode(plug, _item);
			// A negative request result gives null instead of a list.
			if (_result < 0) {
				return null;
			}
			XMLDataObj _xmlobj = new XMLDataObj();
			// The reply is parsed as an SSID list whatever command was sent.
			return _xmlobj.parseXML_array(cgi_item.get_ssid_list, mStrResultXML, ConstantClass.getPlugInformation());
		}

		/**
		 * Returns changeWIFI's code: 0 on success, -5, -6, 44 or a request or parse error.
		 */
		public int connectToPlugHotSpot(int trytime) {
			return changeWIFI(trytime);
		}

		/**
		 * A power-state probe through ConnectTest with flag 16; true only when the plug answered
		 * with 0.
		 */
		public boolean testOneConnect(PlugInformation plug) {
			return ConnectTest(plug, cgi_item.get_power_state,
					16);
		}

	}
}
