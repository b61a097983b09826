/*
 * Builds the XML request body for each smart-plug command and reads XML or JSON replies back into
 * a PlugInformation. getReceiveXMLData pulls a length-framed payload off a stream. parseXMLData
 * runs one SAX pass with MyHandler and then, per cgi_item, copies the matching handler getters
 * into plug. getSendingXMLData wraps a command payload in SMARTPLUG and CMD elements, using
 * private builders for schedules, usage limits, mail settings and timezones. Both parse paths
 * return an XMLParseResult that pairs the changed plug with an int status, where 0 marks success
 * in the branches shown.
 */
package com.garmetra.smartplugin.obj;

import android.content.Context;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.CustomLogUtils;
import com.garmetra.smartplugin.PlugMeterActivity;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.data.MeterDataSet;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.PowerUsageDataSet;
import com.garmetra.smartplugin.data.SMTPServerDataSet;
import com.garmetra.smartplugin.data.SSIDDataSet;
import com.garmetra.smartplugin.data.ScheduleDataSet;
import com.garmetra.smartplugin.data.ScheduleInformation;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.json.stream.JsonParser;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLDataObj {
	/**
	 * Header text that must open every framed reply; its length also caps how many bytes the
	 * header search reads.
	 */
	private final String PnvDataLen = "PnvDataLen: ";
	private static final String TAG = "XMLDataObj";
	
	/**
	 * Reads a reply framed as the header, a decimal length ended by a carriage return, three
	 * skipped bytes, then the payload. Returns null when the header does not match, the length is
	 * not a number or is below 1, or an IOException occurs.
	 */
	public byte[] getReceiveXMLData(InputStream in){
		byte[] _result = null;
		try{
			int _c;
			int count = 0;
			// The buffer first holds the header match, then the length digits, and is then
			// replaced by one sized to the payload.
			ByteArrayBuffer _bb = new ByteArrayBuffer(28);
			// Exactly one byte is read per header character, and a mismatch resets the match. So
			// only a stream that begins with the full header leaves _bb equal to it. If the fifth
			// byte differs, the seven bytes that remain cannot rebuild all twelve characters.
			for(int index = 0 ; index < PnvDataLen.length() ; index++){					
				_c = in.read();
				// Each byte is compared as an int with the expected character, so any non-matching
				// byte breaks the run.
				if(_c == PnvDataLen.charAt(count)){
					count++;
					_bb.append(_c);
				}else{
					count = 0;
					_bb.clear();						
				}
			}
			String _data = new String(_bb.toByteArray());
			// On a header mismatch the bytes already read are lost and the method returns null
			// without looking further.
			if(_data.equalsIgnoreCase(PnvDataLen)){
				_bb.clear();
				count = 0;
				// Collects length digits until a carriage return (0x0d), which is read but not
				// stored. The count cap stops the loop after 11 bytes, so a missing terminator
				// cannot drain the stream.
				while(true){
					_c = in.read();
					if(_c != 0x0d){
						_bb.append(_c);
					}else{
						break;
					}
					count++;
					if(count > 10){
						break;
					}
				}
				// Three more bytes after the carriage return are thrown away; the payload is taken
				// to start right after them.
				in.read();
				in.read();
				in.read();
				
				_data = new String(_bb.toByteArray());
				// A non-numeric length throws NumberFormatException, which the catch below turns
				// into a null return. For example, digits "128" make a 128-byte payload buffer.
				int _len = Integer.parseInt(_data);
				if(_len < 1)
					return null;
				_bb = new ByteArrayBuffer(_len);
				count = 0;
				// Stores bytes until _len have been taken. It stops early on end of stream (-1) or
				// a zero byte, and neither is stored, so the result can be shorter than the
				// announced length.
				while(true){
					_c = in.read();
					if(_c > 0){
						_bb.append(_c);
					}else{
						break;
					}
					count++;
					if(count >= _len)
						break;
				}
				
				_result = _bb.toByteArray();
			}
		}catch(IOException e){	
		}catch(NumberFormatException e){
		}
		// Stays null on every failure path; otherwise holds the payload bytes only, without header
		// or length.
		return _result;
	}
	
	/**
	 * Parses one command's XML reply and writes the fields that command cares about into plug,
	 * which is also the object inside the returned result. Failures mostly show up as the status,
	 * not as exceptions.
	 */
	public XMLParseResult parseXMLData(Context context, ConstantClass.cgi_cmd.cgi_item cgi, InputSource _input, PlugInformation plug){
		// Stays -1 whenever no switch branch assigns a status, for example a command with no case
		// here.
		int _result = -1;
		// Created outside the try so the switch can still read whatever it gathered after a
		// ParserConfigurationException or NullPointerException, which are swallowed. SAX and I/O
		// errors return early instead.
		MyHandler myHandler = new MyHandler();
		
		try{			
		    /* Get a SAXParser from the SAXParserFactory. */
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    // Namespace awareness only changes how element names reach the handler callbacks.
		    spf.setNamespaceAware(true);
		    SAXParser sp = spf.newSAXParser();

		    /* Get the XMLReader of the SAXParser we created. */
		    XMLReader xr = sp.getXMLReader();
		    /* Apply the ContentHandler to the XML-Reader */
		    
		    xr.setContentHandler(myHandler);

		    // Parsing drives MyHandler's callbacks. All values are read afterwards through its
		    // getters, so this call must finish before the switch.
		    xr.parse(_input);

		}catch(ParserConfigurationException e){
			
		}catch(SAXException e){
			// a malformed or cut reply is a failed command
			return new XMLParseResult(plug, _result);
		}catch(IOException e){
			// An I/O failure while parsing returns -1 with plug left exactly as passed in.
			return new XMLParseResult(plug, _result);
		}catch(NullPointerException e){
			
		}
		
		// Each case reads only the handler sections that its request asked for. A section missing
		// from the reply leaves the status at -1 or sets it to 1, depending on the case.
		switch(cgi){
		case get_internet:
			_result = myHandler.getInternetRsult();
			break;
		case reset:
			_result = myHandler.getResetDefaultResult();
			break;
		case setup_account:
			_result = myHandler.getCMDRsult();
			break;
		case get_system_info:
		{
			MyHandler.system_info system_info = myHandler.getSystemInfo();
			if(system_info != null){
				String name = system_info.mName;
				plug.setMac(system_info.mMAC);
				// A null or empty name in the reply does not overwrite the name plug already
				// holds.
				if(name != null && name.length() > 0){
					plug.setName(name);
				}
				plug.setFWVersion(system_info.mFWVersion);
				plug.setModel(system_info.mModel);
				plug.setCus(system_info.mCus);
				plug.setDSTEnable(system_info.mDSTEnable);
				plug.setCurrentTime(myHandler.getSystemTime());
				
				// The status becomes 0 only when the customer field matches this literal, ignoring
				// case. With any other customer the status stays -1 even though plug was already
				// updated above.
				if(system_info.mCus.equalsIgnoreCase("Garmetra"))
					_result = 0;
				
				// Turns the firmware text into a float for the version mapping below. It stays 0
				// when the text is empty or does not parse.
				float _fwversion = 0f;
				if(system_info.mFWVersion != null && !system_info.mFWVersion.isEmpty()){					
					try{
						char _last = system_info.mFWVersion.charAt(system_info.mFWVersion.length() - 1);
						String _fw;
						// The bounds '`' and '{' sit just outside 'a' and 'z', so one trailing
						// lowercase letter is dropped: "1.10b" becomes "1.10", which parses to
						// 1.1f.
						if(_last > '`' && _last < '{'){
							_fw = system_info.mFWVersion.substring(0, system_info.mFWVersion.length() - 1);
						}else{
							_fw = system_info.mFWVersion;
						}
						_fwversion = Float.parseFloat(_fw);
					}catch(NumberFormatException e){
						
					}
				}
				// Maps model and firmware number to the protocol version kept in plug, which later
				// picks the timezone and schedule encodings. For the model at ModelNameList index
				// 1, firmware above 1.03 gives 51 and anything else gives 50. For other models,
				// above 1.09 gives 2, below gives 0, and exactly 1.09 gives 1.
				if(system_info.mModel.equals(ConstantClass.ModelNameList[1])){
					if(_fwversion > 1.03f)
						plug.setVersion(51);
					else
						plug.setVersion(50);
				}else{
					if(_fwversion > 1.09f){
						plug.setVersion(2);
					}else{
						if(_fwversion < 1.09f){
							plug.setVersion(0);
						}else{
							plug.setVersion(1);
						}
					}
				}

				// Must run after setVersion, because checkTimezoneID receives plug.getVersion() to
				// decide whether the city lookup applies.
				plug.setTimeZoneID(checkTimezoneID(context, system_info.mTimezone, system_info.mTimezoneMinute, system_info.mTimezoneCity, plug.getVersion()));
				plug.setTimeZoneMinute(system_info.mTimezoneMinute);
				plug.setTimeZoneCity(system_info.mTimezoneCity);
			}
			
			// Starts from the SMTP data set of the plug returned by
			// ConstantClass.getPlugInformation when there is one, otherwise from a new set. Every
			// field is then overwritten from the reply before the set is attached to plug.
			PlugInformation _newplug = ConstantClass.getPlugInformation();
			SMTPServerDataSet _smtp = null;
			if(_newplug != null)
				_smtp = _newplug.getSMTPServerDataSet();
			SMTPServerDataSet _newsmtp = myHandler.getSMTPServer();
			
			// Without an SMTP section in the reply, plug's mail settings stay as they were.
			if(_newsmtp != null){
				if(_smtp == null)
					_smtp = new SMTPServerDataSet();
				_smtp.setNotifyEnable(_newsmtp.getNotifyEnable());
				_smtp.setRecipient(_newsmtp.getRecipient());
				_smtp.setSender(_newsmtp.getSender());
				_smtp.setServerAddress(_newsmtp.getServerAddress());
				_smtp.setServerAutoEnable(_newsmtp.getServerAutoEnable());
				_smtp.setServerAutoName(_newsmtp.getServerAutoName());
				_smtp.setServerAutoPassword(_newsmtp.getServerAutoPassword());
				_smtp.setServerCertificate(_newsmtp.getServerCertificate());
				_smtp.setServerPort(_newsmtp.getServerPort());
				
				plug.setSMTPServerDataSet(_smtp);
			}
		}
			break;
		case get_power_state:
		{
			// The status is 0 whenever parsing did not abort early. Whatever the handler returns
			// is written even if the reply lacked these fields.
			boolean _power = myHandler.getPowerStatus();
			plug.setPowerStatus(_power);
			int _schedule = myHandler.getNextSchedule();
			plug.setOverCurrentTime(myHandler.getOverCurrentTime());
			plug.setOverPowerTime(myHandler.getOverPowerTime());
			// The next-toggle value read from the handler is stored as the present status.
			plug.setPresentStatus(_schedule);
			_result = 0;
		}
			break;
		case get_control_rules:
		{
			ScheduleDataSet _schedule = myHandler.getScheduleDataSet();
			// A reply without a schedule section keeps the status at -1 and leaves plug's schedule
			// untouched.
			if(_schedule != null){
				_result = 0;
				plug.setScheduleData(_schedule.copy());
			}
		}
			break;
			
		// All setup commands, upgrade and reboot share the handler's generic command result
		// instead of reading any data.
		case setup_control_rules:
		case setup_power_state:
		case setup_wifi:
		case setup_smtpserver:
		case setup_timezone:
		case setup_timezone_default:
		case upgrade:
		case setup_dst:
		case setup_price:
		case setup_usage:
		case setup_plug_name:
		case clean_current_power_alarm:
		case setup_usage_over:
		case setup_systemtime:
		case reboot:
			_result = myHandler.getCMDRsult();
			break;
		case get_usage:
		{
			// Builds a new usage set from the reply, so fields the reply lacks come from
			// PowerUsageDataSet defaults rather than plug's old set. Limit strings go through
			// parseToBigDecimal.
			MyHandler.power_usage usage = myHandler.getPowerUsage();
			if(usage != null){
				PowerUsageDataSet _usage = new PowerUsageDataSet();
				
				_usage.setOverPowerLimit(usage.mOverPowerUpperLimit);
				_usage.setOverCurrentLimit(usage.mOverCurrentUpperLimit);
				
				_usage.setUsageDailyTurnOffOver(usage.mDayEnable);
				_usage.setUsageWeeklyTurnOffOver(usage.mWeekEnable);
				_usage.setUsageMonthlyTurnOffOver(usage.mMonthEnable);
				_usage.setUsageDailyLimit(PowerUsageDataSet.parseToBigDecimal(usage.mDayUpperLimit));
				_usage.setUsageWeeklyLimit(PowerUsageDataSet.parseToBigDecimal(usage.mWeekUpperLimit));
				_usage.setUsageMonthlyLimit(PowerUsageDataSet.parseToBigDecimal(usage.mMonthUpperLimit));
				_usage.setCountryCode(usage.mCountryCode);
				
				// The existing meter set is reused when present, so only the unit price changes
				// and live readings and history survive.
				MeterDataSet _meter = plug.getMeterObj();
				if(_meter == null)
					_meter = new MeterDataSet();
				_meter.setRate(usage.mUnitPrice);
				
				_usage.setUsageDayNotifyEnable(usage.mDayNotify);
				_usage.setUsageWeekNotifyEnable(usage.mWeekNotify);
				_usage.setUsageMonthNotifyEnable(usage.mMonthNotify);
				_usage.setSwitchNotifyEnable(usage.mSwitchNotify);
				_usage.setReportDayNotifyEnable(usage.mDayReportNotify);
				_usage.setReportWeekNotifyEnable(usage.mWeekReportNotify);
				_usage.setReportMonthNotifyEnable(usage.mMonthReportNotify);
				
				plug.setPowerUsageDataSet(_usage);
				plug.setMeterDataSet(_meter);
				_result = 0;
			}
		}
			break;
		case get_price:
		{
			// get_price reads the same usage section but updates only the unit price on the meter.
			MyHandler.power_usage usage = myHandler.getPowerUsage();
			if(usage != null)
			{
				MeterDataSet _meter = plug.getMeterObj();
				if(_meter == null)
					_meter = new MeterDataSet();
				_meter.setRate(usage.mUnitPrice);
				plug.setMeterDataSet(_meter);
				_result = 0;
			}
		}
			break;
		case get_usage_limit:
		{
			// Starts at 0 and drops to 1 when either section is missing. If usage is missing, the
			// inner break skips the meter part completely. If usage is present but meter info is
			// absent, plug already holds the new usage data while the status reads 1.
			_result = 0;
			MyHandler.power_usage usage = myHandler.getPowerUsage();
			if(usage != null){
				PowerUsageDataSet _usage = new PowerUsageDataSet();
				
				_usage.setOverPowerLimit(usage.mOverPowerUpperLimit);
				_usage.setOverCurrentLimit(usage.mOverCurrentUpperLimit);
				
				_usage.setUsageDailyTurnOffOver(usage.mDayEnable);
				_usage.setUsageWeeklyTurnOffOver(usage.mWeekEnable);
				_usage.setUsageMonthlyTurnOffOver(usage.mMonthEnable);
				_usage.setUsageDailyLimit(PowerUsageDataSet.parseToBigDecimal(usage.mDayUpperLimit));
				_usage.setUsageWeeklyLimit(PowerUsageDataSet.parseToBigDecimal(usage.mWeekUpperLimit));
				_usage.setUsageMonthlyLimit(PowerUsageDataSet.parseToBigDecimal(usage.mMonthUpperLimit));
				_usage.setCountryCode(usage.mCountryCode);
				
				MeterDataSet _meter = plug.getMeterObj();
				if(_meter == null)
					_meter = new MeterDataSet();
				_meter.setRate(usage.mUnitPrice);
				
				_usage.setUsageDayNotifyEnable(usage.mDayNotify);
				_usage.setUsageWeekNotifyEnable(usage.mWeekNotify);
				_usage.setUsageMonthNotifyEnable(usage.mMonthNotify);
				_usage.setSwitchNotifyEnable(usage.mSwitchNotify);
				_usage.setReportDayNotifyEnable(usage.mDayReportNotify);
				_usage.setReportWeekNotifyEnable(usage.mWeekReportNotify);
				_usage.setReportMonthNotifyEnable(usage.mMonthReportNotify);
				
				plug.setPowerUsageDataSet(_usage);
				plug.setMeterDataSet(_meter);
				
			}else{
				_result = 1;
				break;
			}
			
			// Live meter values are read only after the usage section succeeded, so one reply must
			// carry both sections for a 0 status.
			MyHandler.intime_meter intimemeterinfo = myHandler.getInTimeMeterInfo();
			if(intimemeterinfo == null){
				_result = 1;
				break;
			}
			
				
			MeterDataSet _Meter = plug.getMeterObj();
			if(_Meter == null)
				_Meter = new MeterDataSet();
			
			_Meter.setNowAmpere(intimemeterinfo.now_ampere);
			_Meter.setNowPower(intimemeterinfo.now_power);
			// Period energy totals arrive as text and are converted with the same BigDecimal
			// parser used for limits.
			_Meter.setMonthKWH(PowerUsageDataSet.parseToBigDecimal(intimemeterinfo.month_power));
			_Meter.setWeekKWH(PowerUsageDataSet.parseToBigDecimal(intimemeterinfo.week_power));
			_Meter.setTodayKWH(PowerUsageDataSet.parseToBigDecimal(intimemeterinfo.day_power));
			_Meter.setOnOffTime(intimemeterinfo.last_toggle_time);
			plug.setMeterDataSet(_Meter);
				
		}
			break;
		case test_smtpserver:
			_result = myHandler.getTestMailResult();
			break;
		case get_meter_info:
		{		
			// get_meter_info writes live current and power plus day, week and month energy and the
			// last toggle time. A missing meter section gives status 1.
			MyHandler.intime_meter intimemeterinfo = myHandler.getInTimeMeterInfo();
			if(intimemeterinfo == null){
				_result = 1;
				break;
			}
				
			MeterDataSet _Meter = plug.getMeterObj();
			if(_Meter == null)
				_Meter = new MeterDataSet();
			
			_Meter.setNowAmpere(intimemeterinfo.now_ampere);
			_Meter.setNowPower(intimemeterinfo.now_power);
			_Meter.setMonthKWH(PowerUsageDataSet.parseToBigDecimal(intimemeterinfo.month_power));
			_Meter.setWeekKWH(PowerUsageDataSet.parseToBigDecimal(intimemeterinfo.week_power));
			_Meter.setTodayKWH(PowerUsageDataSet.parseToBigDecimal(intimemeterinfo.day_power));
			_Meter.setOnOffTime(intimemeterinfo.last_toggle_time);
			plug.setMeterDataSet(_Meter);
				
			_result = 0;
		}
			break;
		case get_intime_meter:
		{			
			// get_intime_meter writes only live current and power, matching its smaller request.
			// The other meter fields in plug are left as they were.
			MyHandler.intime_meter intimemeterinfo = myHandler.getInTimeMeterInfo();
			if(intimemeterinfo == null){
				_result = 1;
				break;
			}
				
			MeterDataSet _Meter = plug.getMeterObj();
			if(_Meter == null)
				_Meter = new MeterDataSet();
			
			_Meter.setNowAmpere(intimemeterinfo.now_ampere);
			_Meter.setNowPower(intimemeterinfo.now_power);
			plug.setMeterDataSet(_Meter);
				
			_result = 0;
		}

			break;
		case get_meter_history:
			
			// Merges one history batch into the list that matches the meter's current update type,
			// which the request builder used to pick the date range.
			ArrayList<ArrayList<Float>> _list = myHandler.getMeterHistory();
			
			MeterDataSet _meter = plug.getMeterObj();
			if(_meter == null)
				_meter = new MeterDataSet();
			
			int _update_size;
			
			PlugMeterActivity.meter_form_type _type = _meter.getUpdateType();
			
			_update_size = _meter.getUpdateAndCoverSize();
			
			// With a positive update size no larger than the stored list, the first stored entry
			// is removed and each new entry is inserted at index 0, so a batch [A,B] becomes B, A,
			// old entries. Otherwise the batch is appended from last to first, ending as old
			// entries, B, A. Both paths reverse the reply's order.
			switch(_type){
			case year:
				if(_update_size > 0 && _update_size <= _meter.getYearList().size()){
					_meter.removeOneYearList(0);
					for(int count = 0 ; count < _list.size() ; count++){
						_meter.insertOneYearList(0, _list.get(count));
					}
				}else{
					for(int count = _list.size() - 1 ; count >= 0 ; count--){
						_meter.addYearList(_list.get(count));
					}
				}
				
				// Writes the meter back to plug so a freshly created set is kept, not just changes
				// to an existing one.
				plug.setMeterDataSet(_meter);
				_result = 0;
				break;
			case month:
				if(_update_size > 0 && _update_size <= _meter.getMonthList().size()){
					_meter.removeOneMonthList(0);
					for(int count = 0 ; count < _list.size() ; count++){
						_meter.insertOneMonthList(0, _list.get(count));
					}
				}else{
					for(int count = _list.size() - 1 ; count >= 0 ; count--){
						_meter.addMonthList(_list.get(count));
					}
				}
				plug.setMeterDataSet(_meter);
				_result = 0;
				break;
			case week:
				if(_update_size > 0 && _update_size <= _meter.getWeekList().size()){
					_meter.removeOneWeekList(0);
					for(int count = 0 ; count < _list.size() ; count++){
						_meter.insertOneWeekList(0, _list.get(count));
					}
				}else{
					for(int count = _list.size() - 1 ; count >= 0 ; count--){
						_meter.addWeekList(_list.get(count));
					}
				}				
				plug.setMeterDataSet(_meter);
				_result = 0;
				break;
			case day:
				if(_update_size > 0 && _update_size <= _meter.getDayList().size()){
					_meter.removeOneDayList(0);
					for(int count = 0 ; count < _list.size() ; count++){
						_meter.insertOneDayList(0, _list.get(count));
					}
				}else{
					for(int count = _list.size() - 1 ; count >= 0 ; count--){
						_meter.addDayList(_list.get(count));
					}
				}				
				plug.setMeterDataSet(_meter);
				_result = 0;
				break;
			}
			break;
		case get_system_time:
			// get_system_time needs both a non-negative time and a system info section; otherwise
			// the status stays -1 and plug is untouched.
			long time = myHandler.getSystemTime();
			MyHandler.system_info sys = myHandler.getSystemInfo();
			if(time >= 0 && sys != null){
				plug.setCurrentTime(time);
				plug.setDSTEnable(sys.mDSTEnable);
				// Uses the version already stored in plug, because this reply does not run the
				// firmware-to-version mapping.
				plug.setTimeZoneID(checkTimezoneID(context, sys.mTimezone, sys.mTimezoneMinute, sys.mTimezoneCity, plug.getVersion()));
				plug.setTimeZoneMinute(sys.mTimezoneMinute);
				plug.setTimeZoneCity(sys.mTimezoneCity);
				_result = 0;
			}
			break;
			
		}
		// Logs every command with its final status, including the -1 default.
		CustomLogUtils.e(TAG, "CGI : " + cgi + ", rults : " + _result, CustomLogUtils.NORMAL_PRIORITY);
		return new XMLParseResult(plug, _result);
	}
	
	// Resolves the timezone list index from the minute offset and city name on newer firmware
	public int checkTimezoneID(Context context, int timezoneID, int timezoneMinute, String timezoneCity, int version){
		// The city lookup runs only when no zone index was reported (negative), the minute offset
		// lies strictly between -1000 and 1000, a city is present, and the version is 2 to 49 or
		// at least 51. Version 50, versions 0 and 1, and non-negative indexes return the input
		// unchanged.
		if(timezoneID < 0 &&
				timezoneMinute > -1000 &&
				timezoneMinute < 1000 &&
				timezoneCity != null &&
				(version >= 51 || 
				(version >= 2 && version < 50))){
			
			String[] _list = context.getResources().getStringArray(R.array.timezonelistname2);
			int[] _list_minute = context.getResources().getIntArray(R.array.timezonelistnumber2);
			
			// For each entry whose minute offset matches, the city names are searched, and a name
			// hit returns that name's index at once. Without a name hit, the index of the last
			// offset match is kept. If offset entries 30 and 31 match and no city matches, the
			// result is 31. No offset match returns the original negative value.
			for(int count = 0 ; count < _list_minute.length ; count++){
				if(timezoneMinute == _list_minute[count]){
					for(int index = 0 ; index < _list.length ; index++){
						if(timezoneCity.equalsIgnoreCase(_list[index])){
							return index;
						}
					}
					timezoneID = count;
				}
			}
		}
		return timezoneID;
	}
	
	/**
	 * Builds the request XML for one command from plug's fields. Returns null for commands without
	 * a case and whenever a needed data set is missing.
	 */
	public String getSendingXMLData(PlugInformation info, ConstantClass.cgi_cmd.cgi_item cgi){
		String data = "";
		data += "<?xml version=\"1.0\" encoding=\"UTF8\"?>";
		// Every request is wrapped in the same root element; the closing tags for CMD and the root
		// are added after the switch.
		data += ConstantClass.cgi_cmd.xml.formatStartTag("SMARTPLUG", new String[][]{ {"id", "garmetra"} });
		switch(cgi){
		case setup_power_state:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "setup"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.State", null);
			// Power state is sent as the text ON or OFF.
			data += (info.getPowerStatus() ? "ON" : "OFF");
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.State");
			break;
		case setup_account:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "setup"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Password.Password", null);
			// The new password is first escaped for XML special characters and then Base64-encoded
			// with the default charset, so the device receives the escaped form encoded.
			Base64 _base64 = new Base64();
			byte[] _account_byte = parseSpecailSymbol(info.getNewPassword()).getBytes();
			byte[] _account_byte_base64 = _base64.encode(_account_byte);
			String _account = new String(_account_byte_base64);
			data += _account;
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Password.Password");
			break;
		case get_usage:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "get"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("POWER_USAGE", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("POWER_USAGE");
			break;
		case setup_usage_over:
		{
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "setup"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("POWER_USAGE", null);
			PowerUsageDataSet _usage = info.getPowerUsageDataSet();
			// Returning here drops the partly built string, so the caller gets no request at all.
			if(_usage == null)
				return null;
			data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.OverCurrent.UpperLimit", null);
			// Concatenating with an empty string turns each numeric limit into its decimal text.
			data += _usage.getOverCurrentLimit() + "";
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.OverCurrent.UpperLimit");
			data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.OverPower.UpperLimit", null);
			data += _usage.getOverPowerLimit() + "";
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.OverPower.UpperLimit");
			
			data += ConstantClass.cgi_cmd.xml.formatEndTag("POWER_USAGE");
		}
			break;
		case setup_usage:
		{
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "setup"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("POWER_USAGE", null);
			PowerUsageDataSet _usage = info.getPowerUsageDataSet();
			if(_usage == null)
				return null;
			// setup_usage needs both the usage set and the SMTP set. The notify flag is sent in a
			// SYSTEM_INFO block only when notifications are on, so this request never sends OFF
			// for it.
			SMTPServerDataSet _smtp = info.getSMTPServerDataSet();
			if(_smtp == null)
				return null;
			data += PowerUsage(_usage);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("POWER_USAGE");
			if(_smtp.getNotifyEnable()){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("SYSTEM_INFO", null);
				data += PowerUsageNotify(_smtp);
				data += ConstantClass.cgi_cmd.xml.formatEndTag("SYSTEM_INFO");
			}
		}
			break;
		// Empty elements act as queries that the reply fills in; parseXMLData then reads these
		// same fields back.
		case get_power_state:			
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "get"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.State", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.State");
			data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.NextToggle", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.NextToggle");
			break;
		// get_system_info and get_system_time send the same request; parseXMLData decides which
		// fields to keep for each.
		case get_system_info:
		case get_system_time:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "get"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("SYSTEM_INFO", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("SYSTEM_INFO");
			data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Time", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Time");
			break;
		case get_control_rules:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "get"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("SCHEDULE", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("SCHEDULE");
			break;
		case setup_control_rules:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "setup"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("SCHEDULE", null);
			// getSchedule emits only the weekday marked as modified, so one request carries one
			// day's schedule.
			data += getSchedule(info);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("SCHEDULE");
			break;
		case get_internet:	
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "get"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("INTERNET", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("INTERNET");
			break;
		case get_ssid_list:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "get"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("SSID_LIST", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("SSID_LIST");
			break;
		case setup_smtpserver:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "setup"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("SYSTEM_INFO", null);
			data += SMTPServer(info);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("SYSTEM_INFO");
			// Protocol versions 50 and above also get budget and notification settings in a
			// POWER_USAGE block next to the mail settings.
			int _version = info.getVersion();
			if(_version >= 50){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("POWER_USAGE", null);
				data += OtherMailNotify(info);
				data += ConstantClass.cgi_cmd.xml.formatEndTag("POWER_USAGE");
			}
			break;
		case test_smtpserver:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "get"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("TEST_MAIL", null);
			data += SMTPServer(info);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("TEST_MAIL");
			break;
		case upgrade:
			// upgrade, reboot and reset carry only the CMD element with its id; the shared closing
			// tags complete them.
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "upgrade"} });
			break;
		case reboot:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "reboot"} });
			break;
		case reset:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "reset"} });
			break;
		case setup_wifi:
			// Each optional field is sent only when set. The SSID, BSSID and key are XML-escaped,
			// while channel, mode, authentication, encryption and addresses are sent as they are.
			SSIDDataSet _WiFiSetupSetting = info.getWiFiSetup();
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "setup"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("SSID", null);
			data += parseSpecailSymbol(_WiFiSetupSetting.getName());
			data += ConstantClass.cgi_cmd.xml.formatEndTag("SSID");
			if(_WiFiSetupSetting.getBSSI() != null){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("BSSID", null);
				data += parseSpecailSymbol(_WiFiSetupSetting.getBSSI());
				data += ConstantClass.cgi_cmd.xml.formatEndTag("BSSID");
			}
			if(_WiFiSetupSetting.getChannel() != null){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("CHANNEL", null);
				data += _WiFiSetupSetting.getChannel();
				data += ConstantClass.cgi_cmd.xml.formatEndTag("CHANNEL");
			}
			if(_WiFiSetupSetting.getMode() != null){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("MODE", null);
				data += _WiFiSetupSetting.getMode();
				data += ConstantClass.cgi_cmd.xml.formatEndTag("MODE");
			}
			if(_WiFiSetupSetting.getAuthenication() != null){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("AUTHENICATION", null);
				data += _WiFiSetupSetting.getAuthenication();
				data += ConstantClass.cgi_cmd.xml.formatEndTag("AUTHENICATION");
			}
			if(_WiFiSetupSetting.getEncryption() != null){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("ENCRYPTION", null);
				data += _WiFiSetupSetting.getEncryption();
				data += ConstantClass.cgi_cmd.xml.formatEndTag("ENCRYPTION");
			}
			
			// Signal strength is included only when positive, so zero or negative readings are
			// left out.
			if(_WiFiSetupSetting.getOriginallySignal() > 0){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("SIGNAL", null);
				data += _WiFiSetupSetting.getOriginallySignal();
				data += ConstantClass.cgi_cmd.xml.formatEndTag("SIGNAL");
			}
			
			// An empty or null key sends no KEY element.
			if(_WiFiSetupSetting.getKey() != null && !_WiFiSetupSetting.getKey().equals("")){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("KEY", null);
				data += parseSpecailSymbol(_WiFiSetupSetting.getKey());
				data += ConstantClass.cgi_cmd.xml.formatEndTag("KEY");
			}
			
			if(_WiFiSetupSetting.getStaticIP() != null){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.LAN.Client.Static.IPAddress", null);
				data += _WiFiSetupSetting.getStaticIP();
				data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.LAN.Client.Static.IPAddress");
			}
			
			if(_WiFiSetupSetting.getStaticNetMask() != null){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.LAN.Client.Static.NetMask", null);
				data += _WiFiSetupSetting.getStaticNetMask();
				data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.LAN.Client.Static.NetMask");
			}
			
			if(_WiFiSetupSetting.getStaticGateWay() != null){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.LAN.Client.Static.Gateway", null);
				data += _WiFiSetupSetting.getStaticGateWay();
				data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.LAN.Client.Static.Gateway");
			}
			
			if(_WiFiSetupSetting.getStaticDNS1() != null){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.LAN.Client.Static.DNS1", null);
				data += _WiFiSetupSetting.getStaticDNS1();
				data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.LAN.Client.Static.DNS1");
			}
			
			// A security value of 1 adds the WEP_KEY_INDEX element carrying the default key.
			if(_WiFiSetupSetting.getSecurity() == 1){
				data += ConstantClass.cgi_cmd.xml.formatStartTag("WEP_KEY_INDEX", null);
				data += _WiFiSetupSetting.getDefaultKey();
				data += ConstantClass.cgi_cmd.xml.formatEndTag("WEP_KEY_INDEX");
			}
			break;
		case setup_timezone_default:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "setup"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("SYSTEM_INFO", null);
			data += TimeZoneID(info);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("SYSTEM_INFO");
			
			// Besides the timezone, the device clock is sent as yyyyMMddHHmmss in the phone's
			// default time zone. This happens only with a positive current time and a version of 2
			// to 49 or above 50, so version 51 gets the time and version 50 does not.
			if(info.getCurrentTime() > 0 && 
					((info.getVersion() >= 2 && info.getVersion() < 50) || info.getVersion() > 50)){
				SimpleDateFormat _sim = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
				data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Time", null);
				data += _sim.format(new Date(info.getCurrentTime()));
				data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Time");
			}
			break;
		case setup_timezone:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "setup"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("SYSTEM_INFO", null);
			data += TimeZoneID(info);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("SYSTEM_INFO");
			break;
		case setup_price:
		{
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "setup"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("POWER_USAGE", null);
			// The unit price comes from the meter set; without one, no request is built.
			MeterDataSet _meter = info.getMeterObj();
			if(_meter == null)
				return null;
			data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.UnitPrice", null);
			data += _meter.getRate() + "";
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.UnitPrice");
			data += ConstantClass.cgi_cmd.xml.formatEndTag("POWER_USAGE");
		}
			break;
		case get_price:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "get"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("POWER_USAGE", null);
			data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.UnitPrice", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.UnitPrice");
			data += ConstantClass.cgi_cmd.xml.formatEndTag("POWER_USAGE");
			break;
		case setup_dst:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "setup"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("SYSTEM_INFO", null);
			data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.TimeZone.Daylight.Enable", null);
			data += (info.getDSTEnable() ? "ON" : "OFF");
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.TimeZone.Daylight.Enable");
			data += ConstantClass.cgi_cmd.xml.formatEndTag("SYSTEM_INFO");
			break;
		case get_intime_meter:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "get"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("NOW_POWER", null);
			data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.NowCurrent", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.NowCurrent");
			data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.NowPower", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.NowPower");
			data += ConstantClass.cgi_cmd.xml.formatEndTag("NOW_POWER");
			break;
		case get_meter_info:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "get"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("NOW_POWER", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("NOW_POWER");
			break;
		// The history range format follows the meter's update type. Hours use yyyyMMddHH with unit
		// HOUR, weeks and months use yyyyMMdd with unit DAY, and years use yyyyMM with unit MONTH.
		case get_meter_history:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "get"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("POWER_HISTORY", null);
			
			MeterDataSet _meter = info.getMeterObj();
			if(_meter == null)
				return null;
			PlugMeterActivity.meter_form_type _type = _meter.getUpdateType();
			
			if(_type == PlugMeterActivity.meter_form_type.day){
			
				// A null or empty range array aborts the whole request with null.
				long[] _dayrange = _meter.getUpdateRangeOfHours();
				if(_dayrange == null){
					return null;
				}else if(_dayrange.length < 1){
					return null;
				}
				Calendar _c = Calendar.getInstance();
				_c.setTimeInMillis(_dayrange[0]);
				SimpleDateFormat _simple = new SimpleDateFormat("yyyyMMddHH", Locale.ENGLISH);
				String _start_time = _simple.format(_c.getTime());
				String _end_time;
				String _timerange = _start_time;
				// The range is the start alone or "start-end". Two timestamps in the same hour
				// format to the same text, so only the start is sent.
				if(_dayrange.length > 1){
					_c.setTimeInMillis(_dayrange[1]);
					_end_time = _simple.format(_c.getTime());
					
					if(!_end_time.equals(_start_time))
						_timerange += "-" + _end_time;
				}
				data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.History.Energy", 
						new String[][]{ {"unit", "HOUR"}, {"date", _timerange} });
				
			}else if(_type == PlugMeterActivity.meter_form_type.week){
			
				long[] _dayrange = _meter.getUpdateRangeOfWeeks();
				if(_dayrange == null){
					return null;
				}else if(_dayrange.length < 1){
					return null;
				}
				
				Calendar _c = Calendar.getInstance();
				_c.setTimeInMillis(_dayrange[0]);
				SimpleDateFormat _simple = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
				String _start_time = _simple.format(_c.getTime());
				String _end_time;
				String _timerange = _start_time;
				if(_dayrange.length > 1){
					_c.setTimeInMillis(_dayrange[1]);
					_end_time = _simple.format(_c.getTime());
					
					// The end is dropped whenever it formats the same as the start at this
					// precision, such as two times on one calendar day.
					if(!_end_time.equals(_start_time))
						_timerange += "-" + _end_time;
				}
				data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.History.Energy", 
						new String[][]{ {"unit", "DAY"}, {"date", _timerange} });
			}else if(_type == PlugMeterActivity.meter_form_type.month){			
				
				long[] _dayrange = _meter.getUpdateRangeOfMonths();
				if(_dayrange == null){
					return null;
				}else if(_dayrange.length < 1){
					return null;
				}
				
				Calendar _c = Calendar.getInstance();
				_c.setTimeInMillis(_dayrange[0]);
				SimpleDateFormat _simple = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
				String _start_time = _simple.format(_c.getTime());
				String _end_time;
				String _timerange = _start_time;
				if(_dayrange.length > 1){
					
					_c.setTimeInMillis(_dayrange[1]);
					_end_time = _simple.format(_c.getTime());
					
					if(!_end_time.equals(_start_time))
						_timerange += "-" + _end_time;
				}
				data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.History.Energy", 
						new String[][]{ {"unit", "DAY"}, {"date", _timerange} });
			}else if(_type == PlugMeterActivity.meter_form_type.year){
				
				long[] _dayrange = _meter.getUpdateRangeOfYears();
				if(_dayrange == null){
					return null;
				}else if(_dayrange.length < 1){
					return null;
				}
				Calendar _c = Calendar.getInstance();
				_c.setTimeInMillis(_dayrange[0]);
				SimpleDateFormat _simple = new SimpleDateFormat("yyyyMM", Locale.ENGLISH);
				String _start_time = _simple.format(_c.getTime());
				String _end_time;
				String _timerange = _start_time;
				if(_dayrange.length > 1){
					
					_c.setTimeInMillis(_dayrange[1]);
					_end_time = _simple.format(_c.getTime());
					
					// For years two timestamps in the same month collapse to one value, because
					// the format stops at the month.
					if(!_end_time.equals(_start_time))
						_timerange += "-" + _end_time;
				}
				data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.History.Energy", 
						new String[][]{ {"unit", "MONTH"}, {"date", _timerange} });
			}
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.History.Energy");
			data += ConstantClass.cgi_cmd.xml.formatEndTag("POWER_HISTORY");
			break;			
		case clean_current_power_alarm:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "reset"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("OVER_ALARM", null);
			data += "3";
			data += ConstantClass.cgi_cmd.xml.formatEndTag("OVER_ALARM");
			break;
			
		// Asks for both POWER_USAGE and NOW_POWER, the two sections parseXMLData requires for this
		// command's 0 status.
		case get_usage_limit:				
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "get"} });			
			data += ConstantClass.cgi_cmd.xml.formatStartTag("POWER_USAGE", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("POWER_USAGE");
			data += ConstantClass.cgi_cmd.xml.formatStartTag("NOW_POWER", null);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("NOW_POWER");
			break;			
		case setup_systemtime:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "setup"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("SYSTEM_INFO", null);
			// setup_systemtime sends the same timezone fields as setup_timezone, built by
			// TimeZoneID.
			data += TimeZoneID(info);
			data += ConstantClass.cgi_cmd.xml.formatEndTag("SYSTEM_INFO");
			break;
		case setup_plug_name:
			data += ConstantClass.cgi_cmd.xml.formatStartTag("CMD", new String[][]{ {"id", "setup"} });
			data += ConstantClass.cgi_cmd.xml.formatStartTag("SYSTEM_INFO", null);
			data += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Name", null);
			// The plug name is XML-escaped before it is embedded.
			data += parseSpecailSymbol(info.getName());
			data += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Name");
			data += ConstantClass.cgi_cmd.xml.formatEndTag("SYSTEM_INFO");
			break;
			// Unhandled commands return null before any closing tags are added.
			default:
			return null;
		}
		
		// Each case opens CMD but leaves it open; these shared closing tags complete every handled
		// request.
		data += ConstantClass.cgi_cmd.xml.formatEndTag("CMD");
		data += ConstantClass.cgi_cmd.xml.formatEndTag("SMARTPLUG");
		// Requests carrying passwords or keys are logged without their payload
		boolean _hasSecret = cgi == ConstantClass.cgi_cmd.cgi_item.setup_account
				|| cgi == ConstantClass.cgi_cmd.cgi_item.setup_wifi
				|| cgi == ConstantClass.cgi_cmd.cgi_item.setup_smtpserver
				|| cgi == ConstantClass.cgi_cmd.cgi_item.test_smtpserver;
		ConstantClass.printForDebug("Send data : " + (_hasSecret ? "***" : data) + ", " + cgi);
		return data;
	}
	
	/**
	 * Emits the mail notify enable flag as a single ON or OFF element.
	 */
	private String PowerUsageNotify(SMTPServerDataSet smtp){
		String _result = "";
		String _Svalue;
		
		if(smtp.getNotifyEnable()){
			_Svalue = "ON";
		}else{
			_Svalue = "OFF";
		}
		if(_Svalue != null){
			_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.SMTP.0.Mail.Action.Notify.Enable", null);
			_result += _Svalue;
			_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.SMTP.0.Mail.Action.Notify.Enable");
		}
		
		return _result;
	}

	/**
	 * Writes nine elements in a fixed order: day, week and month limits, then their notify flags,
	 * then their turn-off flags. Flags become ON or OFF and limits are written as decimal text.
	 */
	private String PowerUsage(PowerUsageDataSet info){
		String _result = "";
		String _Svalue;
		String _on = "ON";
		String _off = "OFF";
		
		_Svalue = info.getUsageDailyLimit() + "";
		if(_Svalue != null){
			_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Day.UpperLimit", null);
			_result += _Svalue;
			_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Day.UpperLimit");
		}
		
		_Svalue = info.getUsageWeeklyLimit() + "";
		if(_Svalue != null){
			_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Week.UpperLimit", null);
			_result += _Svalue;
			_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Week.UpperLimit");
		}
		
		_Svalue = info.getUsageMonthlyLimit() + "";
		if(_Svalue != null){
			_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Month.UpperLimit", null);
			_result += _Svalue;
			_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Month.UpperLimit");
		}
		
		if(info.getUsageDayNotifyEnable()){
			_Svalue = _on;
		}else{
			_Svalue = _off;
		}
		if(_Svalue != null){
			_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Day.Notify", null);
			_result += _Svalue;
			_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Day.Notify");
		}
		
		if(info.getUsageWeekNotifyEnable()){
			_Svalue = _on;
		}else{
			_Svalue = _off;
		}
		if(_Svalue != null){
			_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Week.Notify", null);
			_result += _Svalue;
			_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Week.Notify");
		}
		
		if(info.getUsageMonthNotifyEnable()){
			_Svalue = _on;
		}else{
			_Svalue = _off;
		}
		if(_Svalue != null){
			_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Month.Notify", null);
			_result += _Svalue;
			_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Month.Notify");
		}
		
		if(info.getUsageDailyTurnOffOver()){
			_Svalue = _on;
		}else{
			_Svalue = _off;
		}
		if(_Svalue != null){
			_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Day.Enable", null);
			_result += _Svalue;
			_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Day.Enable");
		}
		
		if(info.getUsageWeeklyTurnOffOver()){
			_Svalue = _on;
		}else{
			_Svalue = _off;
		}
		if(_Svalue != null){
			_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Week.Enable", null);
			_result += _Svalue;
			_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Week.Enable");
		}
		
		if(info.getUsageMonthlyTurnOffOver()){
			_Svalue = _on;
		}else{
			_Svalue = _off;
		}
		if(_Svalue != null){
			_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Month.Enable", null);
			_result += _Svalue;
			_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Month.Enable");
		}
		return _result;
	}
	
	/**
	 * Limits are written only when above zero, so zero or null limits are left out. The toggle,
	 * budget and report notify flags are always written as ON or OFF. With no usage set, a new
	 * PowerUsageDataSet supplies the values that are sent.
	 */
	private String OtherMailNotify(PlugInformation info){
		String _result = "";
		String _on = "ON";
		String _off = "OFF";
		BigDecimal _bigD;
		String _Svalue;
		
		if(info != null){
			PowerUsageDataSet _usage = info.getPowerUsageDataSet();
			if(_usage == null)
				_usage = new PowerUsageDataSet();
			
			_bigD  = _usage.getUsageDailyLimit();
			if(_bigD != null){
				// compareTo is used because BigDecimal equals would treat 0 and 0.00 as different.
				if(_bigD.compareTo(BigDecimal.ZERO) > 0){
					_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Day.UpperLimit", null);
					_result += _bigD;
					_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Day.UpperLimit");
				}
			}
			_bigD  = _usage.getUsageWeeklyLimit();
			if(_bigD != null){
				if(_bigD.compareTo(BigDecimal.ZERO) > 0){
					_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Week.UpperLimit", null);
					_result += _bigD;
					_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Week.UpperLimit");
				}
			}
			_bigD  = _usage.getUsageMonthlyLimit();
			if(_bigD != null){
				if(_bigD.compareTo(BigDecimal.ZERO) > 0){
					_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Month.UpperLimit", null);
					_result += _bigD;
					_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Month.UpperLimit");
				}
			}
			if(_usage.getSwitchNotifyEnable()){
				_Svalue = _on;
			}else{
				_Svalue = _off;
			}
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Toggle.Notify", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Toggle.Notify");
			}
			if(_usage.getUsageDayNotifyEnable()){
				_Svalue = _on;
			}else{
				_Svalue = _off;
			}
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Day.Notify", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Day.Notify");
			}	
			if(_usage.getUsageWeekNotifyEnable()){
				_Svalue = _on;
			}else{
				_Svalue = _off;
			}
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Week.Notify", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Week.Notify");
			}	
			if(_usage.getUsageMonthNotifyEnable()){
				_Svalue = _on;
			}else{
				_Svalue = _off;
			}
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Budget.Month.Notify", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Budget.Month.Notify");
			}	
			
			if(_usage.getReportDayNotifyEnable()){
				_Svalue = _on;
			}else{
				_Svalue = _off;
			}
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Report.Energy.Day.Notify", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Report.Energy.Day.Notify");
			}
			if(_usage.getReportWeekNotifyEnable()){
				_Svalue = _on;
			}else{
				_Svalue = _off;
			}
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Report.Energy.Week.Notify", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Report.Energy.Week.Notify");
			}
			if(_usage.getReportMonthNotifyEnable()){
				_Svalue = _on;
			}else{
				_Svalue = _off;
			}
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.Power.Report.Energy.Month.Notify", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.Power.Report.Energy.Month.Notify");
			}			
		}
		return _result;
	}

	/**
	 * Chooses one of three timezone encodings by protocol version. Versions 2 to 49 and above 50
	 * send minute offset, city and daylight flag. Version 0 or below sends only the zone index.
	 * Versions 1 and 50 send the zone index plus the daylight flag. So version 51 sends city data
	 * and version 50 sends a zone index.
	 */
	private String TimeZoneID(PlugInformation info){
		String _result = "";
		int _time;
		
		int version = info.getVersion();
		
		if((version > 50 ||version < 50) && version >= 2){
			int _minute;
			String _city;
			_minute = info.getTimeZoneMinute();
			_city = info.getTimeZoneCity();
			boolean _dst = info.getDSTEnable();
			
			// Unlike checkTimezoneID's strict bounds, here -1000 and 1000 are still accepted. A
			// null city gives an empty string, so the SYSTEM_INFO block goes out empty.
			if(_minute < -1000 || _minute > 1000 || _city == null){
				return "";
			}
			_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.TimeZone.Minute", null);
			_result += _minute;
			_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.TimeZone.Minute");
			_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.TimeZone.City", null);
			_result += _city;
			_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.TimeZone.City");
			_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.TimeZone.Daylight.Enable", null);
			_result += (_dst ? "ON" : "OFF");
			_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.TimeZone.Daylight.Enable");
			
		}else{
			
			if(version <= 0){
				_time = info.getTimeZoneID();
				// A negative zone index means none is known, and nothing is emitted for it.
				if(_time < 0){
					return "";
				}
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.TimeZone.Zone", null);
				_result += _time;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.TimeZone.Zone");
				
			}else{
				_time = info.getTimeZoneID();
				boolean _dst = info.getDSTEnable();
				if(_time < 0){
					return "";
				}
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.TimeZone.Zone", null);
				_result += _time;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.TimeZone.Zone");
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.TimeZone.Daylight.Enable", null);
				_result += (_dst ? "ON" : "OFF");
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.TimeZone.Daylight.Enable");
			}
		}
		return _result;
	}
	
	/**
	 * Serializes the SMTP settings, or returns an empty string when plug or its SMTP set is
	 * missing. Text fields appear only when non-null. Recipient, sender and address are sent as
	 * they are, while name and password are Base64-encoded with the default charset.
	 */
	private String SMTPServer(PlugInformation info){
		String _result = "";
		
		String _on = "ON";
		String _off = "OFF";
		String[] certificate = new String[]{"NONE", "SSL", "TLS"};
		
		if(info == null){
			return "";
		}
		SMTPServerDataSet _smtp = info.getSMTPServerDataSet();
		if(_smtp != null){
			
			String _Svalue;
			
			_Svalue = _smtp.getRecipient();
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.SMTP.0.Mail.Recipient", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.SMTP.0.Mail.Recipient");
			}
			
			_Svalue = _smtp.getSender();
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.SMTP.0.Mail.Sender", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.SMTP.0.Mail.Sender");
			}
			
			_Svalue = _smtp.getServerAddress();
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.SMTP.0.Server.Address", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.SMTP.0.Server.Address");
			}
			
			_Svalue = _smtp.getServerAutoName();
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.SMTP.0.Server.Authorization.Name", null);
				Base64 _base64 = new Base64();
				byte[] _account_byte = _Svalue.getBytes();
				byte[] _account_byte_base64 = _base64.encode(_account_byte);
				String _account = new String(_account_byte_base64);
				_result += _account;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.SMTP.0.Server.Authorization.Name");
			}
			
			_Svalue = _smtp.getServerAutoPassword();
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.SMTP.0.Server.Authorization.Password", null);
				Base64 _base64 = new Base64();
				byte[] _account_byte = _Svalue.getBytes();
				byte[] _account_byte_base64 = _base64.encode(_account_byte);
				String _account = new String(_account_byte_base64);
				_result += _account;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.SMTP.0.Server.Authorization.Password");
			}
			
			if(_smtp.getNotifyEnable()){
				_Svalue = _on;
			}else{
				_Svalue = _off;
			}
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.SMTP.0.Mail.Action.Notify.Enable", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.SMTP.0.Mail.Action.Notify.Enable");
			}
			if(_smtp.getServerAutoEnable()){
				_Svalue = _on;
			}else{
				_Svalue = _off;
			}
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.SMTP.0.Server.Authorization.Enable", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.SMTP.0.Server.Authorization.Enable");
			}
			
			// Certificate 0 maps to NONE and 1 to SSL; every other value, such as 5, maps to TLS.
			if(_smtp.getServerCertificate() == 0){
				_Svalue = certificate[0];
			}else if(_smtp.getServerCertificate() == 1){
				_Svalue = certificate[1];
			}else{
				_Svalue = certificate[2];
			}
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.SMTP.0.Server.Certificate", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.SMTP.0.Server.Certificate");
			}
			
			// The port is an int turned into decimal text.
			_Svalue = _smtp.getServerPort() + "";
			if(_Svalue != null){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag("Device.System.SMTP.0.Server.Port", null);
				_result += _Svalue;
				_result += ConstantClass.cgi_cmd.xml.formatEndTag("Device.System.SMTP.0.Server.Port");
			}
		}
		return _result;
	}
	
	/**
	 * Builds the XML for the single weekday the schedule marks as modified, with index 0 for
	 * Sunday through 6 for Saturday, matching the day getters used. It needs all seven day lists,
	 * and any other modified-day value returns an empty string.
	 */
	private String getSchedule(PlugInformation info){
		if(info == null)
			return "";
		
		ScheduleDataSet _schedule = info.getScheduleData();
		if(_schedule == null)
			return "";
		
		ArrayList<ArrayList<Integer>> _list = _schedule.getScheduleList();
		if(_list == null)
			return "";
		
		if(_list.size() < 7)
			return "";
		String _result = "";
		ArrayList<Integer> _day_list;
		String _day_list_str;
		ArrayList<ScheduleInformation> _day_rules;
		int _day = _schedule.getModifyDay();
		// A power-change value of 1 sends only the day's ON or OFF value attribute; 0 sends only
		// the minute pattern; anything else sends both.
		int _power = _schedule.isPowerChange();
		boolean _ruleFunctionEnable;
		// Rule lists are sent only to protocol version 1 and above; version 0 gets the day pattern
		// alone.
		if(info.getVersion() >= 1){
			_ruleFunctionEnable = true;
		}else{
			_ruleFunctionEnable = false;
		}
		switch(_day){
		case 0:
			_day_list = _list.get(0);
			_day_list_str = "Device.System.Power.Schedule.0";
			if(_power == 1){
				// The value attribute holds that weekday's on or off flag from the schedule.
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getSunDayOnOff() ? "ON" : "OFF")} });
			}else if(_power == 0){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, null);
				// The pattern text is 360 hex digits built by IntToHex, or all zeros when the day
				// list is not one entry per minute.
				_result += IntToHex(_day_list, 0);
			}else{
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getSunDayOnOff() ? "ON" : "OFF")} });
				_result += IntToHex(_day_list, 0);
			}
			_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str);
			if(_ruleFunctionEnable){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str + ".List", null);
				_day_rules = _schedule.getOneRule(0);
				_result += getScheduleRuleXML(_day_rules);
				_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str + ".List");
			}
			break;
		case 1:
			_day_list_str = "Device.System.Power.Schedule.1";
			// Monday sends its rule list before the day pattern
			if(_ruleFunctionEnable){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str + ".List", null);
				_day_rules = _schedule.getOneRule(1);
				_result += getScheduleRuleXML(_day_rules);
				_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str + ".List");
			}
			_day_list = _list.get(1);
			if(_power == 1){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getMonDayOnOff() ? "ON" : "OFF")} });
			}else if(_power == 0){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, null);
				_result += IntToHex(_day_list, 1);
			}else{
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getMonDayOnOff() ? "ON" : "OFF")} });
				_result += IntToHex(_day_list, 1);
			}			
			_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str);
			break;
		case 2:
			_day_list = _list.get(2);
			_day_list_str = "Device.System.Power.Schedule.2";
			if(_power == 1){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getTuesDayOnOff() ? "ON" : "OFF")} });
			}else if(_power == 0){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, null);
				_result += IntToHex(_day_list, 2);
			}else{
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getTuesDayOnOff() ? "ON" : "OFF")} });
				_result += IntToHex(_day_list, 2);
			}			
			_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str);
			if(_ruleFunctionEnable){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str + ".List", null);
				_day_rules = _schedule.getOneRule(2);
				_result += getScheduleRuleXML(_day_rules);
				_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str + ".List");
			}
			break;
		case 3:
			_day_list = _list.get(3);
			_day_list_str = "Device.System.Power.Schedule.3";
			if(_power == 1){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getWednesDayOnOff() ? "ON" : "OFF")} });
			}else if(_power == 0){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, null);
				_result += IntToHex(_day_list, 3);
			}else{
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getWednesDayOnOff() ? "ON" : "OFF")} });
				_result += IntToHex(_day_list, 3);
			}		
			_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str);
			if(_ruleFunctionEnable){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str + ".List", null);
				_day_rules = _schedule.getOneRule(3);
				_result += getScheduleRuleXML(_day_rules);
				_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str + ".List");
			}
			break;
		case 4:
			_day_list = _list.get(4);
			_day_list_str = "Device.System.Power.Schedule.4";
			if(_power == 1){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getThursDayOnOff() ? "ON" : "OFF")} });
			}else if(_power == 0){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, null);
				_result += IntToHex(_day_list, 4);
			}else{
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getThursDayOnOff() ? "ON" : "OFF")} });
				_result += IntToHex(_day_list, 4);
			}			
			_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str);
			if(_ruleFunctionEnable){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str + ".List", null);
				_day_rules = _schedule.getOneRule(4);
				_result += getScheduleRuleXML(_day_rules);
				_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str + ".List");
			}
			break;
		case 5:
			_day_list = _list.get(5);
			_day_list_str = "Device.System.Power.Schedule.5";
			if(_power == 1){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getFriDayOnOff() ? "ON" : "OFF")} });
			}else if(_power == 0){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, null);
				_result += IntToHex(_day_list, 5);
			}else{
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getFriDayOnOff() ? "ON" : "OFF")} });
				_result += IntToHex(_day_list, 5);
			}			
			_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str);
			if(_ruleFunctionEnable){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str + ".List", null);
				_day_rules = _schedule.getOneRule(5);
				_result += getScheduleRuleXML(_day_rules);
				_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str + ".List");
			}
			break;
		case 6:
			_day_list = _list.get(6);
			_day_list_str = "Device.System.Power.Schedule.6";
			if(_power == 1){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getSaturDayOnOff() ? "ON" : "OFF")} });
			}else if(_power == 0){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, null);
				_result += IntToHex(_day_list, 6);
			}else{
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str, new String[][]{ {"value", (_schedule.getSaturDayOnOff() ? "ON" : "OFF")} });
				_result += IntToHex(_day_list, 6);
			}			
			_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str);
			if(_ruleFunctionEnable){
				_result += ConstantClass.cgi_cmd.xml.formatStartTag(_day_list_str + ".List", null);
				_day_rules = _schedule.getOneRule(6);
				_result += getScheduleRuleXML(_day_rules);
				_result += ConstantClass.cgi_cmd.xml.formatEndTag(_day_list_str + ".List");
			}
			break;
		}
		
		return _result;
	}
	
	/**
	 * Encodes a day's rules as one string. Each rule is four table characters (start hour, start
	 * minute, end hour, end minute in the phone's local time) plus 1 or 0 for enabled, and rules
	 * are joined with '-'. Two rules give a shape like XXXX1-XXXX0, and n rules give 6n-1
	 * characters.
	 */
	private String getScheduleRuleXML(ArrayList<ScheduleInformation> dayRules) {
		String _result = "";
		ScheduleInformation _info;
		Calendar _c;
		int starth;
		int startm;
		int endh;
		int endm;
		boolean _enable;
		for(int index = 0 ; index < dayRules.size() ; index++){
			_info = dayRules.get(index);
			_enable = _info.getRuleEnable();
			// A fresh Calendar per rule reads hour and minute in the default time zone, ignoring
			// the stored dates.
			_c = Calendar.getInstance();
			_c.setTimeInMillis(_info.getStartTime());
			starth = _c.get(Calendar.HOUR_OF_DAY);
			startm = _c.get(Calendar.MINUTE);
			_c.setTimeInMillis(_info.getEndTime());
			endh = _c.get(Calendar.HOUR_OF_DAY);
			endm = _c.get(Calendar.MINUTE);
			
			if(index != 0){
				_result += "-";
			}
			// The empty strings between calls keep the chars as text; without them the chars would
			// be added together as numbers.
			_result += get64Encode(starth) + "" + get64Encode(startm) + "" + get64Encode(endh) + "" + get64Encode(endm);
			_result += _enable ? "1" : "0";
		}
		return _result;
	}

	/**
	 * Looks up the value's character in the Data64Change table; values at or beyond the table's
	 * length become '0'.
	 */
	private char get64Encode(int value) {
		if(value < ConstantClass.cgi_cmd.xml.cmd_tag.Data64Change.length){
			return ConstantClass.cgi_cmd.xml.cmd_tag.Data64Change[value];
		}
		return '0';
	}

	// Packs each group of four minute flags into one hex digit
	private String IntToHex(ArrayList<Integer> day, int wday){
		String _result = "";
		int _nibble;
		
		// A null list or one whose size is not 1440, one flag per minute, falls back to 360 zeros.
		if(day == null){
			_result = nullSchedule();
		}else if(day.size() != 1440){
			
			_result = nullSchedule();
		}else{
			int count = 0;			
			// With 1440 entries the loop runs exactly 360 times. Flags 1,0,1,1 pack to binary
			// 1011, which is 11 and gives the digit "B".
			while(count <= day.size() - 4){
				_nibble =day.get(count++);
				_nibble <<= 1;
				_nibble |= day.get(count++);
				_nibble <<= 1;
				_nibble |= day.get(count++);
				_nibble <<= 1;
				_nibble |= day.get(count++);
				// Upper case keeps digits A to F in the form the device receives; flags are taken
				// as 0 or 1, so each group gives one hex digit.
				_result += Integer.toHexString(_nibble).toUpperCase();
			}
		}
		
		return _result;
	}
	
	/**
	 * Returns 360 '0' characters, the same length as a full IntToHex pattern with every minute
	 * flag off.
	 */
	public String nullSchedule(){
		StringBuffer _sb = new StringBuffer(360);
		while(_sb.length() < 360)
			_sb.append('0');
		return _sb.toString();
	}
	
	/**
	 * Builds the smaller JSON command set keyed by the plug's MAC. State and system info share
	 * get_state, the two live-meter commands share get_power, and other commands get an empty
	 * string rather than null.
	 */
	public String getSendingJSONData(PlugInformation info, ConstantClass.cgi_cmd.cgi_item cgi){
		String data = "";
		switch(cgi){
		case get_power_state:
		case get_system_info:
			data = "{\"SMARTPLUG\":\"" + info.getMAC() + "\",\"CMD\":\"get_state\"}";
			break;
		case setup_power_state:
			// The MAC and ON or OFF state are inserted by plain concatenation, with no JSON
			// escaping.
			data = "{\"SMARTPLUG\":\"" + info.getMAC() + "\",\"CMD\":\"set_power\",\"STATE\":\""
					+ (info.getPowerStatus() ? "ON" : "OFF") + "\"}";
			break;
		case get_intime_meter:
		case get_meter_info:
			data = "{\"SMARTPLUG\":\"" + info.getMAC() + "\",\"CMD\":\"get_power\"}";
			break;
		default:
			break;
		}
		return data;
	}
	
	/**
	 * Parses an SSID list reply. Returns the handler's list only for get_ssid_list, and null for
	 * any other command or when parsing throws.
	 */
	public ArrayList<SSIDDataSet> parseXML_array(ConstantClass.cgi_cmd.cgi_item item, InputSource _input, PlugInformation plug){
		ArrayList<SSIDDataSet> _list = null;
		try{			
		    /* Get a SAXParser from the SAXParserFactory. */
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    spf.setNamespaceAware(true);
		    SAXParser sp = spf.newSAXParser();

		    /* Get the XMLReader of the SAXParser we created. */
		    XMLReader xr = sp.getXMLReader();
		    /* Create a new ContentHandler and apply it to the XML-Reader */
		    MyHandler myHandler = new MyHandler();
		    xr.setContentHandler(myHandler);

		    xr.parse(_input);
		    
		    switch(item){
		    case get_ssid_list:
		    	_list = myHandler.getSSIDList();
		    	break;
		    default:
		    	break;
		    }
		} catch (ParserConfigurationException e) {

		} catch (SAXException e) {
			
		} catch (IOException e) {
			
		}
		return _list;
	}
	
	/**
	 * Replaces each character that appears as a key in XML_SPECIAL_SYMBOLS with its mapped string
	 * and copies the rest unchanged. Null or empty input returns null. If the map holds '&' to
	 * "&amp;", then "a&b" becomes "a&amp;b".
	 */
	private String parseSpecailSymbol(String in){
		final HashMap<Character, String> _symbols = ConstantClass.cgi_cmd.xml.XML_SPECIAL_SYMBOLS;
		StringBuffer _out = new StringBuffer();
		if(in == null || in.length() < 1)
			return null;
		
		Character _c;
		String _replacement;
		for(int count = 0 ; count < in.length() ; count++){
			_c = in.charAt(count);
			_replacement = _symbols.get(_c);
			if(_replacement != null){
				_out.append(_replacement);
			}else{
				_out.append(_c);
			}
		}
		return _out.toString();
	}
	
	/**
	 * Parses a JSON reply with the default charset after trimming. The meter commands read
	 * NowCurrent and NowPower as doubles narrowed to float, and the state commands read
	 * PowerState. A missing key is only logged and still yields status 0; only text that fails to
	 * parse, or any other Throwable, yields -1.
	 */
	public XMLParseResult parseJSONData(ConstantClass.cgi_cmd.cgi_item cgi, byte[] bsData, PlugInformation plug){
		ConstantClass.printForDebug("SOCKET cgi is " + cgi + ", receive data is |" + new String(bsData) + "|");
		try{
			JSONObject _obj = new JSONObject(new String(bsData).trim());
			if(cgi == ConstantClass.cgi_cmd.cgi_item.get_meter_info || cgi == ConstantClass.cgi_cmd.cgi_item.get_intime_meter){
				MeterDataSet _meter = plug.getMeterObj();
				if(_meter == null)
					_meter = new MeterDataSet();
				try{
		    		// Current is set before power is read, so a reply with NowCurrent but no
		    		// NowPower changes the ampere value yet skips setMeterDataSet.
		    		_meter.setNowAmpere((float)_obj.getDouble("NowCurrent"));
		    		_meter.setNowPower((float)_obj.getDouble("NowPower"));
					ConstantClass.printForDebug("ConnectTest getNowAmpere ? " + _meter.getNowAmpere());
					plug.setMeterDataSet(_meter);
				}catch(JSONException e){
					ConstantClass.printForDebug("SOCKET JSONException MeterDataSet:" + e);
				}
			}
			if(cgi == ConstantClass.cgi_cmd.cgi_item.get_system_info || cgi == ConstantClass.cgi_cmd.cgi_item.get_power_state){
		    	try{
		    		String _state = _obj.getString("PowerState");
		    		// Any value other than ON, in any case, switches the stored power status off.
		    		plug.setPowerStatus(_state.equalsIgnoreCase("ON"));
		    	}catch(JSONException e){
		    		ConstantClass.printForDebug("SOCKET JSONException PowerState:" + e);
		    	}
			}
		}catch (Throwable t) {
			return new XMLParseResult(plug, -1);
		}
		return new XMLParseResult(plug, 0);
	}
	
	/**
	 * Streaming counterpart for numeric JSON values: keys match NowCurrent or NowPower ignoring
	 * case, and the parser's current number is narrowed from BigDecimal to float.
	 */
	private void parseNumberValue(PlugInformation plug, ConstantClass.cgi_cmd.cgi_item cgi, String keyName, JsonParser parse){
		MeterDataSet _meter = plug.getMeterObj();
		if(_meter == null)
			_meter = new MeterDataSet();
		if(keyName.equalsIgnoreCase("NowCurrent")){
			_meter.setNowAmpere(parse.getBigDecimal().floatValue());
			
		}else if(keyName.equalsIgnoreCase("NowPower")){
			_meter.setNowPower(parse.getBigDecimal().floatValue());
		}
	}
	
	/**
	 * Sets the power status from a PowerState value, with ON in any case meaning on and every
	 * other string meaning off.
	 */
	private void parseStringValue(PlugInformation plug, ConstantClass.cgi_cmd.cgi_item cgi, String keyName, String svalue){
		if(keyName.equalsIgnoreCase("PowerState")){
			plug.setPowerStatus(svalue.equalsIgnoreCase("ON"));
		}
	}
	
	
	/**
	 * Pairs the plug that was written to with the status code. As a non-static inner class it can
	 * only be created through an XMLDataObj instance.
	 */
	public class XMLParseResult{
		private PlugInformation mPlugInformation;
		private int mResult;
		
		public XMLParseResult(PlugInformation plug, int result){
			mPlugInformation = plug;
			mResult = result;
		}
		public PlugInformation getPlugInformation(){
			return mPlugInformation;
		}
		public int getResult(){
			return mResult;
		}
	}
}
