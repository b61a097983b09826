package com.garmetra.smartplugin;

import android.content.Context;

import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.RelayDataSet;
import com.garmetra.smartplugin.data.SSIDDataSet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shared state of the app (saved plugs, focused plug, search results, service status) and the
 * protocol constants. All state is static and guarded by the class lock, since the workers, the
 * loop thread and the UI use it at once.
 */
public class ConstantClass {
	private static final String TAG = "ConstantClass";

	public enum cm_service_status {
		init, has_plug, hasnt_plug, get_ssid_list, wifi_disable, plug_hotspot_not_found, destroy
	}

	/** Model names as the plugs report them; index 1 is the metering model. */
	public static final String[] ModelNameList = { "PlugSwitch", "PlugMeter" };

	private static final ArrayList<PlugInformation> mPlugList = new ArrayList<PlugInformation>();
	private static final ArrayList<PlugInformation> mSearchPlugList = new ArrayList<PlugInformation>();
	private static String mFocusPlugMAC;
	private static PlugInformation mPlugInformation;
	private static cm_service_status mServerStatus = cm_service_status.init;
	private static String mHotSpotWiFiSSID;
	private static SSIDDataSet mSetupSSIDInfo;
	private static String mLocalIP;
	private static int mLocalPort;
	private static boolean mCheckFirmware = true;

	public static class cgi_cmd {
		public enum cgi_item {
			get_system_info, get_system_time, get_power_state, get_control_rules, get_internet,
			get_ssid_list, get_meter_info, get_intime_meter, get_meter_history, get_price,
			get_usage, get_usage_limit, setup_account, setup_control_rules, setup_power_state,
			setup_wifi, setup_smtpserver, test_smtpserver, setup_timezone, setup_timezone_default,
			setup_dst, setup_price, setup_usage, setup_usage_over, setup_plug_name,
			setup_systemtime, clean_current_power_alarm, upgrade, reboot, reset
		}

		public static class xml {
			public static final HashMap<Character, String> XML_SPECIAL_SYMBOLS = new HashMap<Character, String>();
			static {
				XML_SPECIAL_SYMBOLS.put('&', "&amp;");
				XML_SPECIAL_SYMBOLS.put('<', "&lt;");
				XML_SPECIAL_SYMBOLS.put('>', "&gt;");
				XML_SPECIAL_SYMBOLS.put('"', "&quot;");
				XML_SPECIAL_SYMBOLS.put('\'', "&apos;");
			}

			public static class cmd_tag {
				/** Digits of the base-64 number form used in schedules and meter values. */
				public static final char[] Data64Change =
						"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+/".toCharArray();
			}

			public static String formatStartTag(String name, String[][] attrs) {
				StringBuilder _sb = new StringBuilder("<").append(name);
				if (attrs != null) {
					for (String[] _attr : attrs) {
						_sb.append(' ').append(_attr[0]).append("=\"").append(_attr[1]).append('"');
					}
				}
				return _sb.append('>').toString();
			}

			public static String formatEndTag(String name) {
				return "</" + name + ">";
			}
		}
	}

	public static synchronized ArrayList<PlugInformation> getAllPlugsList() {
		return new ArrayList<PlugInformation>(mPlugList);
	}

	public static synchronized int getAllPlugsSize() {
		return mPlugList.size();
	}

	/** Adds the plug unless one with its MAC is already saved. */
	public static synchronized boolean addOnePlug(PlugInformation plug) {
		if (plug == null || getOnePlug(plug.getMAC()) != null) {
			return false;
		}
		return mPlugList.add(plug);
	}

	public static synchronized PlugInformation getOnePlug(String mac) {
		for (PlugInformation _plug : mPlugList) {
			if (_plug.getMAC().equals(mac)) {
				return _plug;
			}
		}
		return null;
	}

	public static synchronized void removeOnePlug(String mac) {
		mPlugList.remove(getOnePlug(mac));
	}

	/**
	 * Copies into the saved plug with plug's MAC the fields whose bit is set in flags: 0 name, 2 IP,
	 * 3 password, 4 power state, 6 port, 7 model, 8 firmware, 10 version, 12 connect mode, 13 relay,
	 * 14 connect state, 15 failed count, 16 schedule, 17 SMTP, 18 connection, 19 DST, 20 meter,
	 * 21 current time, 22 customer code, 23 power usage, 24 time zone.
	 */
	public static synchronized void updatePlugInfo(PlugInformation plug, int flags) {
		if (plug == null) {
			return;
		}
		PlugInformation _s = getOnePlug(plug.getMAC());
		if (_s == null || _s == plug) {
			return;
		}
		if ((flags & 1) != 0) _s.setName(plug.getName());
		if ((flags & 1 << 2) != 0) _s.setIP(plug.getIP());
		if ((flags & 1 << 3) != 0) _s.setPassword(plug.getPassword());
		if ((flags & 1 << 4) != 0) {
			_s.setPowerStatus(plug.getPowerStatus());
			_s.setPresentStatus(plug.getPresentStatus());
			_s.setOverCurrentTime(plug.getOverCurrentTime());
			_s.setOverPowerTime(plug.getOverPowerTime());
		}
		if ((flags & 1 << 6) != 0) _s.setPort(plug.getPort());
		if ((flags & 1 << 7) != 0) _s.setModel(plug.getModel());
		if ((flags & 1 << 8) != 0) _s.setFWVersion(plug.getFWVersion());
		if ((flags & 1 << 10) != 0) _s.setVersion(plug.getVersion());
		if ((flags & 1 << 12) != 0) _s.setConnectMode(plug.getConnectMode());
		if ((flags & 1 << 13) != 0) _s.setRelayInfo(plug.getRelayInfo());
		if ((flags & 1 << 14) != 0) _s.setConnectState(plug.getConnectState());
		if ((flags & 1 << 15) != 0) _s.setConnFailedTimes(plug.getConnFailedTimes());
		if ((flags & 1 << 16) != 0) _s.setScheduleData(plug.getScheduleData());
		if ((flags & 1 << 17) != 0) _s.setSMTPServerDataSet(plug.getSMTPServerDataSet());
		if ((flags & 1 << 18) != 0 && _s.getConnectObj() != plug.getConnectObj()) {
			_s.setConnect(plug.getConnectObj());
		}
		if ((flags & 1 << 19) != 0) _s.setDSTEnable(plug.getDSTEnable());
		if ((flags & 1 << 20) != 0) _s.setMeterDataSet(plug.getMeterObj());
		if ((flags & 1 << 21) != 0) _s.setCurrentTime(plug.getCurrentTime());
		if ((flags & 1 << 22) != 0) _s.setCus(plug.getCus());
		if ((flags & 1 << 23) != 0) _s.setPowerUsageDataSet(plug.getPowerUsageDataSet());
		if ((flags & 1 << 24) != 0) {
			_s.setTimeZoneID(plug.getTimeZoneID());
			_s.setTimeZoneMinute(plug.getTimeZoneMinute());
			_s.setTimeZoneCity(plug.getTimeZoneCity());
		}
	}

	public static synchronized void setFocusePlugMAC(String mac) {
		mFocusPlugMAC = mac;
	}

	public static synchronized void setPlugInformation(PlugInformation plug) {
		mPlugInformation = plug;
	}

	public static synchronized PlugInformation getPlugInformation() {
		return mPlugInformation;
	}

	public static synchronized void addOneSearchPlug(PlugInformation plug) {
		mSearchPlugList.add(plug);
	}

	public static synchronized ArrayList<PlugInformation> getSearchPlugList() {
		return new ArrayList<PlugInformation>(mSearchPlugList);
	}

	public static synchronized void cleanSearchPlug() {
		mSearchPlugList.clear();
	}

	public static synchronized void setServerStatus(Context context, cm_service_status status) {
		printForDebug(TAG + " server status " + status);
		mServerStatus = status;
	}

	public static synchronized cm_service_status getServerStatus() {
		return mServerStatus;
	}

	public static synchronized void setHotSpotWiFiSSID(String ssid) {
		mHotSpotWiFiSSID = ssid;
	}

	public static synchronized String getHotSpotWiFiSSID() {
		return mHotSpotWiFiSSID;
	}

	public static synchronized void setSetupSSIDInfo(SSIDDataSet info) {
		mSetupSSIDInfo = info;
	}

	public static synchronized SSIDDataSet getSetupSSIDInfo() {
		return mSetupSSIDInfo;
	}

	public static synchronized void setLocalIP(String ip) {
		mLocalIP = ip;
	}

	public static synchronized void setLocalPort(int port) {
		mLocalPort = port;
	}

	/** Whether the firmware notice should still be shown; saved in pluginfo.cfg. */
	public static synchronized void checkFirmware(boolean check) {
		mCheckFirmware = check;
	}

	public static synchronized boolean needTocheckFW() {
		return mCheckFirmware;
	}

	/** True for a plug whose firmware major version is 3 or more, which this app does not support. */
	public static boolean checkIsPnV3(PlugInformation plug) {
		String _fw = plug == null ? null : plug.getFWVersion();
		if (_fw == null) {
			return false;
		}
		int _end = 0;
		while (_end < _fw.length() && Character.isDigit(_fw.charAt(_end))) {
			_end++;
		}
		return _end > 0 && Integer.parseInt(_fw.substring(0, _end)) >= 3;
	}

	public static boolean checkIsPnV3(PlugInformation plug, RelayDataSet relay) {
		return checkIsPnV3(plug);
	}

	public static void printForDebug(String message) {
		CustomLogUtils.d(TAG, message, CustomLogUtils.LOW_PRIORITY);
	}

	/** Forgets all state, as when the app ends. */
	public static synchronized void close() {
		mPlugList.clear();
		mSearchPlugList.clear();
		mFocusPlugMAC = null;
		mPlugInformation = null;
		mHotSpotWiFiSSID = null;
		mSetupSSIDInfo = null;
		mServerStatus = cm_service_status.init;
	}
}
