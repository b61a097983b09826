/*
 * Parses XML replies from a plug's CGI interface as a SAX handler. startElement records the tag
 * name in mTagName and creates the object a section needs; characters routes each text chunk by
 * that name; endElement clears the name and finishes SSID entries, the weekly schedule and the
 * SMTP settings. The id attribute of CMD selects the mode, and only get replies are parsed field
 * by field. Text handlers write into objects made by earlier start tags (SYSTEM_INFO, POWER_USAGE,
 * param, NOW_POWER, SCHEDULE), so those sections must open first. Results are read afterwards
 * through the getters.
 */
package com.garmetra.smartplugin.obj;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.PlugMeterActivity;
import com.garmetra.smartplugin.data.MeterDataSet;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.PowerUsageDataSet;
import com.garmetra.smartplugin.data.SMTPServerDataSet;
import com.garmetra.smartplugin.data.SSIDDataSet;
import com.garmetra.smartplugin.data.ScheduleDataSet;
import com.garmetra.smartplugin.data.ScheduleInformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Results accumulate in instance fields, and startDocument resets nothing, so a reused handler
 * keeps values from the previous reply except where a start tag recreates them.
 */
public class MyHandler extends DefaultHandler {

	public static enum cgi_cmd_meter_type
	{
		hour,
		day,
		month,
	}
	
	/**
	 * Which command the reply answers, taken from the CMD element's id attribute. It stays none
	 * until a recognised id is seen, and an unrecognised id leaves the previous value.
	 */
	private enum cgi_cmd_id
	{
		none,
		setup,
		get,
		reboot,
		upgrade,
		reset,
	}
	
	/**
	 * The fields are static, so one set of values is shared across the whole process rather than
	 * kept per handler.
	 */
	public static class timezone
	{
		public static boolean Enable = false;
		public static int StartMonth = 0;
		public static int StartDay = 0;
		public static int EndMonth = 0;
		public static int EndDay = 0;
		public static String Address1 = "";
		public static String Address2 = "";
		public static String Address3 = "";
	}
	
	/**
	 * Starts at failed, so a reply whose CMD element carries no text reports failure.
	 */
	private int mCMD_result = 1; //ok:0, failed:1, busy:2
	/**
	 * -99 remains when no INTERNET text parses as an integer.
	 */
	private int mCMD_internet_result = -99;
	private cgi_cmd_id mCMD_ID = cgi_cmd_id.none;
	private ArrayList<SSIDDataSet> mSSIDDataSetsList = new ArrayList<SSIDDataSet>();
	/**
	 * Name of the element whose text is arriving. It is set in startElement, emptied in
	 * endElement, and matched in characters and parsingGetCGI.
	 */
	private String mTagName;
	private boolean mPowerStatus;
	private ScheduleDataSet mScheduleDataSet;
	private SMTPServerDataSet mSMTPServerDataSet;
	private int mCloudCode;
	private int mNextSchedule;
	private int mResetDefault_result;
	private intime_meter mIntimeMeter;
	private ArrayList<ArrayList<Float>> mMeterDataList = new ArrayList<ArrayList<Float>>();
	/**
	 * Chosen when the History.Energy element opens. It decides both the per-hour differencing in
	 * getMeterfrom64 and how the decoded values are grouped.
	 */
	private PlugMeterActivity.meter_form_type mMeter_Type = PlugMeterActivity.meter_form_type.day;
	/**
	 * SystemTime stays -1 until a Device.System.Time value parses. The two occur times stay 0
	 * until their tags arrive, and become -1 for '-1' or unparsable text.
	 */
	private long SystemTime = -1, overCurrentTime, overPowerTime;
	private power_usage mPowerUsage;
	/**
	 * Initial value kept when TEST_MAIL is missing or is not an integer.
	 */
	private int mTestMailResult = 6;
	/**
	 * Seven per-day lists of 0/1 flags, indexed by the N in Device.System.Power.Schedule.N. Zeros
	 * are added when SCHEDULE opens, and the lists are handed to the ScheduleDataSet when it
	 * closes.
	 */
	private ArrayList<ArrayList<Integer>> mScheduleDataList = new ArrayList<ArrayList<Integer>>();
	
	
	//getSSID
	private static class ssid_info
	{
		/**
		 * Every member is static, so all MyHandler instances share one set. initSSIDData clears
		 * them at each SSID_DATA start, and endElement copies them into an SSIDDataSet at its end.
		 */
		public static String SSID = "";
		public static String BSSID = "";
		public static int SIGNAL = 0;
		public static String MODE = "";
		public static String CHANNEL = "";
		public static String ENCRYPTION = "";
		public static String AUTHENICATION = "";
	}
	
	//getSystemInfo
	public class system_info
	{
		public String mMAC = "";
		public String mCus = "";
		public String mModel = "";
		public String mFWVersion = "";
		public String mName = "";
		/**
		 * Stays null unless the SMTP server address tag is seen; endElement builds the
		 * SMTPServerDataSet only when it is non-null.
		 */
		public String mServerAddress = null;
		public int mServerPort;
		public int mServerCertificate;
		public boolean mServerAutoEnable;
		public String mServerAutoName = null;
		public String mServerAutoPassword = null;
		public String mSender = null;
		public String mRecipient = null;
		public boolean mNotifyEnable;
		/**
		 * -1 on a new object, but the SYSTEM_INFO reset on reuse sets it to 0, and an unparsable
		 * zone also gives 0.
		 */
		public int mTimezone = -1;
		public int mTimezoneMinute = 0;
		public String mTimezoneCity = null;
		public boolean mDSTEnable;
	}
	
	/**
	 * Filled from the value attributes of the ip, port, relayip, relayreqport, relayid, model and
	 * prodid elements. A fresh object is made at each param start, so those elements need a
	 * preceding param.
	 */
	public class relay_info
	{
		public String mIP = "";
		public int mPort = 0;
		public String mRelayip = "";
		public int mRelayReqPort = 0;
		public String mRelayID = "";
		public String mModel = "";
		public String mFWVersion = "";
	}
	
	/**
	 * Created fresh at each POWER_USAGE start. Budget limits are kept as the received text, while
	 * the price and over-limit values are rounded floats.
	 */
	public class power_usage
	{
		public String mDayUpperLimit = "";
		public String mWeekUpperLimit = "";
		public String mMonthUpperLimit = "";
		public boolean mDayEnable = false;
		public boolean mWeekEnable = false;
		public boolean mMonthEnable = false;
		public boolean mDayNotify = false;
		public boolean mWeekNotify = false;
		public boolean mMonthNotify = false;
		public float mUnitPrice = 0;
		public float mOverPowerUpperLimit = 0;
		public float mOverCurrentUpperLimit = 0;
		public boolean mSwitchNotify = false;
		public boolean mDayReportNotify = false;
		public boolean mWeekReportNotify = false;
		public boolean mMonthReportNotify = false;
		/**
		 * UK is also the fallback for any CountryCode other than US, EU or AU.
		 */
		public PowerUsageDataSet.country_code mCountryCode = PowerUsageDataSet.country_code.UK;
	}
	
	private system_info mSystem_info;
	private relay_info mRelay_info;
	
	public long getOverCurrentTime() {
		return overCurrentTime;
	}

	public long getOverPowerTime() {
		return overPowerTime;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	
	/**
	 * Finishes the sections whose pieces arrive over several elements: one SSID entry, the
	 * schedule and the SMTP settings.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// text after an end tag (white space between elements) belongs to no element
		mTagName = "";
		if(localName.equals("SSID_DATA"))
		{
			//SSID info
			String security = "none";
			String _authenication = ssid_info.AUTHENICATION.toLowerCase();
			String _encryption = ssid_info.ENCRYPTION.toLowerCase();
			if(_authenication.indexOf("wpa") >= 0)
				security = "wpa";
			else if(_encryption.indexOf("wep")>=0)
				security = "wep";
				
			// Entries whose SSID equals this literal exactly are left out of the list.
			if(!ssid_info.SSID.equals("EdiPlug.Setup"))
				mSSIDDataSetsList.add(new SSIDDataSet(ssid_info.SSID, ssid_info.SIGNAL, ssid_info.BSSID, security, ssid_info.CHANNEL, 
						ssid_info.ENCRYPTION, ssid_info.AUTHENICATION, ssid_info.MODE));
		} else if(localName.equals("SCHEDULE"))
		{
			// Hands over the seven day lists built from the Schedule.N texts; mScheduleDataSet was
			// created when SCHEDULE opened.
			mScheduleDataSet.setScheduleList(mScheduleDataList);
		} else if(localName.equals("SYSTEM_INFO"))
		{
			// Builds SMTP settings only when a server address was read, so a SYSTEM_INFO block
			// without SMTP tags leaves mSMTPServerDataSet as it was.
			if(mSystem_info != null && mSystem_info.mServerAddress != null)
				mSMTPServerDataSet = new SMTPServerDataSet(mSystem_info.mServerAddress, mSystem_info.mServerPort, mSystem_info.mServerCertificate, 
						mSystem_info.mServerAutoEnable, mSystem_info.mServerAutoName, mSystem_info.mServerAutoPassword, mSystem_info.mSender, 
						mSystem_info.mRecipient, mSystem_info.mNotifyEnable);
		}
	}

	/**
	 * Records the tag for characters, then creates or resets the object a section needs, or reads
	 * single values from the element's value attribute.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException, NullPointerException {
		
		mTagName = localName;
		
		if(localName.equals("CMD"))
		{
			//可能拿到ok或busy or 其他
			for(int i=0; i<attributes.getLength(); i++)
			{
				// Only the id attribute matters. Matching ignores case, and an unknown id leaves
				// mCMD_ID unchanged.
				if(attributes.getLocalName(i).equalsIgnoreCase("id"))
				{
					if(attributes.getValue(i).equalsIgnoreCase("setup"))
						mCMD_ID = cgi_cmd_id.setup;
					else if(attributes.getValue(i).equalsIgnoreCase("get"))
						mCMD_ID = cgi_cmd_id.get;
					else if(attributes.getValue(i).equalsIgnoreCase("reboot"))
						mCMD_ID = cgi_cmd_id.reboot;
					else if(attributes.getValue(i).equalsIgnoreCase("upgrade"))
						mCMD_ID = cgi_cmd_id.upgrade;
					else if(attributes.getValue(i).equalsIgnoreCase("reset"))
						mCMD_ID = cgi_cmd_id.reset;
				}
			}
		} else if(localName.equals("SSID_LIST"))
		{
			// A new list per SSID_LIST, so a list returned earlier by getSSIDList is not extended
			// by this reply.
			mSSIDDataSetsList = new ArrayList<SSIDDataSet>();
		} else if(localName.equals("SYSTEM_INFO"))
		{
			// The first SYSTEM_INFO creates the object. Later ones reuse it and clear most fields,
			// but mName, mTimezoneMinute and mTimezoneCity keep their earlier values.
			if(mSystem_info == null)
			{
				mSystem_info = new system_info();
			} else
			{
				mSystem_info.mMAC = "";
				mSystem_info.mCus = "";
				mSystem_info.mModel = "";
				mSystem_info.mFWVersion = "";
				mSystem_info.mServerAddress = null;
				mSystem_info.mServerPort = 0;
				mSystem_info.mServerCertificate = 0;
				mSystem_info.mServerAutoEnable = false;
				mSystem_info.mServerAutoName = null;
				mSystem_info.mServerAutoPassword = null;
				mSystem_info.mSender = null;
				mSystem_info.mRecipient = null;
				mSystem_info.mNotifyEnable = false;
				mSystem_info.mDSTEnable = false;
				mSystem_info.mTimezone = 0;
			}
		} else if(localName.equals("POWER_USAGE"))
		{
			mPowerUsage = new power_usage();
		} else if(localName.equals("param"))
		{
			//有些只會有其中內容部份.
			mRelay_info = new relay_info();
		} else if(localName.equals("code"))
			mCloudCode = getValueInt(attributes);
		else if(localName.equals("ip"))
			mRelay_info.mIP = getValueString(attributes);
		else if(localName.equals("port"))
			mRelay_info.mPort = getValueInt(attributes);
		else if(localName.equals("relayip"))
			mRelay_info.mRelayip = getValueString(attributes);
		else if(localName.equals("relayreqport"))
			mRelay_info.mRelayReqPort = getValueInt(attributes);
		else if(localName.equals("relayid"))
			mRelay_info.mRelayID = getValueString(attributes);
		else if(localName.equals("model"))
			mRelay_info.mModel = getValueString(attributes);
		else if(localName.equals("prodid"))
		{
			String valueString = getValueString(attributes);
			try{
				// The last '#'-separated piece becomes the firmware version, so A#B#1.0.3 gives
				// 1.0.3. A missing value attribute or a missing relay_info raises
				// NullPointerException; it is caught, leaving mFWVersion unchanged.
				String _arr_value[] = valueString.split("#");
				mRelay_info.mFWVersion = _arr_value[_arr_value.length - 1];
			} catch(NumberFormatException e)
			{
			} catch(NullPointerException e)
			{
			}
		} else if(localName.equals("SCHEDULE"))
		{
			// Each SCHEDULE start makes a new ScheduleDataSet and appends seven placeholder days
			// of 24*60 zeros, one per minute. mScheduleDataList itself is not cleared, and
			// getSchedulefromHex writes indexes 0 to 6.
			mScheduleDataSet = new ScheduleDataSet();
			for(int count=0;count<7;count++)
			{
				ArrayList<Integer> _data = new ArrayList<Integer>();
				for(int index=0;index<24*60;index++)
				{
					_data.add(0);
				}
				mScheduleDataList.add(_data);
			}
		} else if(localName.equals("Device.System.Power.Schedule.0"))
		{
			boolean _onoff = false;
			// The value attribute must be present, because getValueString returns null otherwise
			// and equalsIgnoreCase then throws. mScheduleDataSet must come from an earlier
			// SCHEDULE start.
			if(getValueString(attributes).equalsIgnoreCase("ON"))
				_onoff = true;
			mScheduleDataSet.setSunDayOnOff(_onoff);
		} else if(localName.equals("Device.System.Power.Schedule.1"))
		{
			boolean _onoff = false;
			if(getValueString(attributes).equalsIgnoreCase("ON"))
				_onoff = true;
			mScheduleDataSet.setMonDayOnOff(_onoff);
		} else if(localName.equals("Device.System.Power.Schedule.2"))
		{
			boolean _onoff = false;
			if(getValueString(attributes).equalsIgnoreCase("ON"))
				_onoff = true;
			mScheduleDataSet.setTuesDayOnOff(_onoff);	
		} else if(localName.equals("Device.System.Power.Schedule.3"))
		{
			boolean _onoff = false;
			if(getValueString(attributes).equalsIgnoreCase("ON"))
				_onoff = true;
			mScheduleDataSet.setWednesDayOnOff(_onoff);	
		} else if(localName.equals("Device.System.Power.Schedule.4"))
		{
			boolean _onoff = false;
			if(getValueString(attributes).equalsIgnoreCase("ON"))
				_onoff = true;
			mScheduleDataSet.setThursDayOnOff(_onoff);	
		} else if(localName.equals("Device.System.Power.Schedule.5"))
		{
			boolean _onoff = false;
			if(getValueString(attributes).equalsIgnoreCase("ON"))
				_onoff = true;
			mScheduleDataSet.setFriDayOnOff(_onoff);		
		} else if(localName.equals("Device.System.Power.Schedule.6"))
		{
			boolean _onoff = getValueString(attributes).equalsIgnoreCase("ON");
			mScheduleDataSet.setSaturDayOnOff(_onoff);	
		} else if(localName.equals("SSID_DATA"))
		{
			// Clears the shared static SSID fields so values from the previous entry do not carry
			// into this one.
			initSSIDData();
		} else if(localName.equals("NOW_POWER")) //internet daytime meter data
		{
			// Makes a zeroed intime_meter; the NowCurrent, NowPower and NowEnergy text handlers
			// skip their values when none exists.
			initInTimeMeter();
		} else if(localName.equals("Device.System.Power.History.Energy"))
		{
			// The meter type comes from the app's current MeterDataSet, or a default one. It must
			// be known before the text arrives, because characters uses it to decode and group the
			// history.
			PlugInformation _plug = ConstantClass.getPlugInformation();
			MeterDataSet _meter = _plug.getMeterObj();
			if(_meter == null) _meter = new MeterDataSet();
			mMeter_Type = _meter.getUpdateType();
		}
	}
	
	private void initInTimeMeter()
	{
		mIntimeMeter = new intime_meter();
		mIntimeMeter.day_power = "0";
		mIntimeMeter.week_power = "0";
		mIntimeMeter.month_power = "0";
		mIntimeMeter.now_power = 0;
		mIntimeMeter.now_ampere = 0;
		mIntimeMeter.last_toggle_time = 0;
	}
	
	private void initSSIDData()
	{
		ssid_info.SSID = "";
		ssid_info.BSSID = "";
		ssid_info.SIGNAL = 0;
		ssid_info.MODE = "";
		ssid_info.CHANNEL = "";
		ssid_info.ENCRYPTION = "";
		ssid_info.AUTHENICATION = "";
	}
	
	/**
	 * Returns the first attribute named value (any case) as an int. It gives 0 when that attribute
	 * is missing or is not an integer, so a real 0 cannot be told apart from a failure.
	 */
	private int getValueInt(Attributes attributes)
	{
		for(int i=0;i<attributes.getLength();i++)
		{
			if(attributes.getLocalName(i).equalsIgnoreCase("value"))
			{
				try
				{
					return Integer.parseInt(attributes.getValue(i));
				} catch(NumberFormatException e)
				{
					return 0;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns the raw value attribute, or null when the element has none, so callers that call
	 * methods on the result need the attribute.
	 */
	private String getValueString(Attributes attributes)
	{
		for(int i=0;i<attributes.getLength();i++)
		{
			if(attributes.getLocalName(i).equalsIgnoreCase("value"))
			{
				return attributes.getValue(i);
			}
		}
		return null;
	}

	/**
	 * SAX may deliver one element's text over several calls, so each handler here sees only a
	 * chunk. SSID and Device.System.Name append their chunks; every other field keeps the last
	 * chunk.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		String value = new String(ch, start, length);
		// For every command except get, the text directly under CMD is the status: busy gives 2,
		// failed gives 1, and any other text, including ok or white space before a child element,
		// gives 0.
		if(mTagName.equals("CMD") && mCMD_ID != cgi_cmd_id.get) //拿cmd回復的值.
		{
			if(value.equalsIgnoreCase("busy"))
				mCMD_result = 2;
			else if(value.equalsIgnoreCase("failed"))
				mCMD_result = 1;
			else
				mCMD_result = 0;
		}
		
		switch(mCMD_ID)
		{
		case get:
			parsingGetCGI(value);
			break;
		// A reset reply also records its own code. Text other than ok, failed or busy leaves
		// mResetDefault_result unchanged.
		case reset:
			if(mTagName.equals("CMD"))
			{
				if(value.equalsIgnoreCase("ok"))
					mResetDefault_result = 0;
				else if(value.equalsIgnoreCase("failed"))
					mResetDefault_result = 1;
				else if(value.equalsIgnoreCase("busy"))
					mResetDefault_result = 2;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Maps one chunk of text to a field by the current tag name; the chain is ordered, and only
	 * the first branch whose tag matches runs.
	 */
	private void parsingGetCGI(String value)
	{
		if(mTagName.equals("INTERNET"))
		{
			try
			{
				mCMD_internet_result = Integer.parseInt(value);
			} catch(NumberFormatException e)
			{
				
			}
		} else if(mTagName.equals("SSID"))
			ssid_info.SSID += value;
		else if(mTagName.equals("BSSID"))
			ssid_info.BSSID = value;
		else if(mTagName.equals("CHANNEL"))
			ssid_info.CHANNEL = value;
		else if(mTagName.equals("MODE"))
			ssid_info.MODE = value;
		else if(mTagName.equals("SIGNAL"))
		{
			try
			{
				// An unparsable signal keeps the 0 set by initSSIDData.
				ssid_info.SIGNAL = Integer.parseInt(value);
			} catch(NumberFormatException e)
			{
			}
		} else if(mTagName.equals("ENCRYPTION"))
			ssid_info.ENCRYPTION = value;
		else if(mTagName.equals("AUTHENICATION"))
			ssid_info.AUTHENICATION = value;
		else if(mTagName.equals("Run.Cus"))
		{
			// The Run.* branches are skipped when no SYSTEM_INFO has opened. The SMTP, timezone
			// and name branches below do not check and need mSystem_info.
			if(mSystem_info != null)
				mSystem_info.mCus = value;
		} else if(mTagName.equals("Run.FW.Version"))
		{
			if(mSystem_info != null)
				mSystem_info.mFWVersion = value;
		} else if(mTagName.equals("Run.LAN.Client.MAC.Address"))
		{
			if(mSystem_info != null)
				mSystem_info.mMAC = value;
		} else if(mTagName.equals("Run.Model"))
		{
			if(mSystem_info != null)
				mSystem_info.mModel = value;
		} else if(mTagName.equals("Device.System.Power.State"))
		{
			if(value.equalsIgnoreCase("ON"))
				mPowerStatus = true;
			else if(value.equalsIgnoreCase("OFF"))
				mPowerStatus = false;
		} else if(mTagName.equals("Device.System.Power.NextToggle"))
		{
			try
			{
				// -1 marks an unparsable next-toggle value.
				mNextSchedule = Integer.parseInt(value);
			} catch (NumberFormatException e)
			{
				mNextSchedule = -1;
			}
		} else if(mTagName.equals("Device.System.Power.Schedule.0"))
		{
			// Each day's text is a hex string, expanded to one 0/1 flag per bit.
			getSchedulefromHex(value, 0);
		} else if(mTagName.equals("Device.System.Power.Schedule.1"))
		{
			getSchedulefromHex(value, 1);
		} else if(mTagName.equals("Device.System.Power.Schedule.2"))
		{
			getSchedulefromHex(value, 2);	
		} else if(mTagName.equals("Device.System.Power.Schedule.3"))
		{
			getSchedulefromHex(value, 3);
		} else if(mTagName.equals("Device.System.Power.Schedule.4"))
		{
			getSchedulefromHex(value, 4);
		} else if(mTagName.equals("Device.System.Power.Schedule.5"))
		{
			getSchedulefromHex(value, 5);
		} else if(mTagName.equals("Device.System.Power.Schedule.6"))
		{
			getSchedulefromHex(value, 6);	
		} else if(mTagName.equals("Device.System.SMTP.0.Server.Address"))
		{
			// Requires mSystem_info from a SYSTEM_INFO start; if it is null, a
			// NullPointerException propagates out of the parse.
			mSystem_info.mServerAddress = value;
		} else if(mTagName.equals("Device.System.SMTP.0.Server.Authorization.Enable"))
		{
			mSystem_info.mServerAutoEnable = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.SMTP.0.Server.Authorization.Name"))
		{			
			// The account name, and the password below, arrive Base64-encoded and are decoded with
			// Commons Codec. getBytes and new String use the platform default charset.
			Base64 _base64 = new Base64();
			byte[] _account_byte = value.getBytes();
			byte[] _account_byte_base64 = _base64.decode(_account_byte);
			
			String _account = new String(_account_byte_base64);
			mSystem_info.mServerAutoName = _account;
		} else if(mTagName.equals("Device.System.SMTP.0.Server.Authorization.Password"))
		{			
			Base64 _base64 = new Base64();
			byte[] _account_byte = value.getBytes();
			byte[] _account_byte_base64 = _base64.decode(_account_byte);
			
			String _account = new String(_account_byte_base64);
			mSystem_info.mServerAutoPassword = _account;
		} else if(mTagName.equals("Device.System.SMTP.0.Server.Certificate"))
		{
			// ssl maps to 1, tls to 2 and anything else to 0, compared without case.
			mSystem_info.mServerCertificate = value.equalsIgnoreCase("ssl") ? 1 : value.equalsIgnoreCase("tls") ? 2 : 0;
		} 
		else if(mTagName.equals("Device.System.SMTP.0.Mail.Action.Notify.Enable"))
		{
			mSystem_info.mNotifyEnable = value.equalsIgnoreCase("ON");
		} 
		else if(mTagName.equals("Device.System.Power.Budget.Day.Notify"))
		{
			// These budget and report notify branches use mPowerUsage without a null check, so
			// POWER_USAGE must have opened first.
			mPowerUsage.mDayNotify = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Budget.Week.Notify"))
		{
			mPowerUsage.mWeekNotify = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Budget.Month.Notify"))
		{
			mPowerUsage.mMonthNotify = value.equalsIgnoreCase("ON");
		}
		else if(mTagName.equals("Device.System.Power.Report.Energy.Day.Notify"))
		{
			mPowerUsage.mDayReportNotify = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Report.Energy.Week.Notify"))
		{
			mPowerUsage.mWeekReportNotify = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Report.Energy.Month.Notify"))
		{
			mPowerUsage.mMonthReportNotify = value.equalsIgnoreCase("ON");
		} 
		
		else if(mTagName.equals("Device.System.Power.Toggle.Notify"))
		{
			mPowerUsage.mSwitchNotify = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.SMTP.0.Mail.Recipient"))
			mSystem_info.mRecipient = value;
		else if(mTagName.equals("Device.System.SMTP.0.Mail.Sender"))
		{
			mSystem_info.mSender = value;
		} 
		
		else if(mTagName.equals("Device.System.SMTP.0.Server.Port"))
		{
			try
			{
				mSystem_info.mServerPort = Integer.parseInt(value);
			} catch(NumberFormatException e)
			{
				// An unparsable port falls back to 8080.
				mSystem_info.mServerPort = 8080;
			}
		}
		else if(mTagName.equals("Device.System.TimeZone.Daylight.Enable"))
		{
			mSystem_info.mDSTEnable = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.TimeZone.Zone"))
		{
			try
			{
				// The zone, and the minute below, both fall back to 0 on bad text.
				mSystem_info.mTimezone = Integer.parseInt(value);
			} catch(NumberFormatException e)
			{
				mSystem_info.mTimezone = 0;
			}
		} else if(mTagName.equals("Device.System.TimeZone.Minute"))
		{
			try
			{
				mSystem_info.mTimezoneMinute = Integer.parseInt(value);
			} catch(NumberFormatException e)
			{
				mSystem_info.mTimezoneMinute = 0;
			}
		} else if(mTagName.equals("Device.System.TimeZone.City"))
		{
			mSystem_info.mTimezoneCity = value;
		}
		else if(mTagName.equals("Device.System.Power.LastToggleTime"))
		{
			// Times arrive as yyyyMMddHHmmss and are read in the JVM's default time zone into
			// epoch milliseconds; '-1' or unparsable text gives -1. Unlike the NowCurrent and
			// NowPower branches, this one needs an intime_meter to exist.
			SimpleDateFormat _simple = new SimpleDateFormat("yyyyMMddHHmmss");
			if(value.equals("-1"))
			{
				mIntimeMeter.last_toggle_time = -1;
			} else
			{
				try
				{
					mIntimeMeter.last_toggle_time = _simple.parse(value).getTime();
				} catch(ParseException e)
				{
					mIntimeMeter.last_toggle_time = -1;
				}
			}
		} else if(mTagName.equals("Device.System.Power.NowCurrent"))
		{
			if(mIntimeMeter != null)
			{
				try
				{
					// Negative currents clamp to 0, and the value is then floored to two decimals,
					// so 1.239 becomes 1.23; bad text gives 0.
					mIntimeMeter.now_ampere = Float.parseFloat(value);
					if(mIntimeMeter.now_ampere < 0)
						mIntimeMeter.now_ampere = 0;
					mIntimeMeter.now_ampere = (float) (Math.floor(mIntimeMeter.now_ampere * 100) / 100f);
				} catch(NumberFormatException e)
				{
					mIntimeMeter.now_ampere = 0;
				}
			}
		} else if(mTagName.equals("Device.System.Power.NowPower"))
		{
			if(mIntimeMeter != null)
			{
				try
				{
					// Power is clamped at 0 and floored to one decimal, so 12.37 becomes 12.3.
					mIntimeMeter.now_power = Float.parseFloat(value);
					if(mIntimeMeter.now_power < 0)
						mIntimeMeter.now_power = 0;
					mIntimeMeter.now_power = (float)(Math.floor(mIntimeMeter.now_power * 10) / 10f);
				} catch(NumberFormatException e)
				{
					mIntimeMeter.now_power = 0;
				}
			}
		} else if(mTagName.equals("Device.System.Power.NowEnergy.Day"))
		{
			if(mIntimeMeter != null)
			{
				try
				{
					// The energy totals are stored as the received text without parsing.
					mIntimeMeter.day_power = value;
				} catch(NumberFormatException e)
				{
				}
			}
		} else if(mTagName.equals("Device.System.Power.NowEnergy.Week"))
		{
			if(mIntimeMeter != null)
			{
				try
				{
					mIntimeMeter.week_power = value;
				} catch(NumberFormatException e)
				{
				}
			}
		} else if(mTagName.equals("Device.System.Power.NowEnergy.Month"))
		{
			if(mIntimeMeter != null)
			{
				try
				{
					mIntimeMeter.month_power = value;
				} catch(NumberFormatException e)
				{
				}
			}
		} else if(mTagName.equals("Device.System.Power.History.Energy"))
		{
			// Decodes the dash-separated history, then regroups the flat list into per-period
			// lists according to mMeter_Type. The previous groups are cleared first.
			ArrayList<Float> _meterlist = getMeterfrom64(value);
			if(mMeterDataList == null) mMeterDataList = new ArrayList<ArrayList<Float>>();
			else mMeterDataList.clear();
			
			ArrayList<Float> _list = new ArrayList<Float>();
			boolean hasData = false;
			
			switch(mMeter_Type)
			{
			case day:
				// Day: every 24 values close a group, at counts 23, 47 and so on, and a shorter
				// tail is added at the end. For example, 50 values give groups of 24, 24 and 2.
				for(int count=0;count<_meterlist.size();count++)
				{
					if((count+1)%24 == 0 && count != 0)
					{
						hasData = false;
						_list.add(_meterlist.get(count));
						mMeterDataList.add(_list);
						_list = new ArrayList<Float>();
					} else
					{
						hasData = true;
						_list.add(_meterlist.get(count)); 
					}
				}
				
				if(hasData)
				{
					if(_list.size() > 0)
						mMeterDataList.add(_list);
				}
				break;
			case week:
				// Week: the same scheme, with groups of 7.
				for(int count=0;count<_meterlist.size();count++)
				{
					if((count+1)%7 == 0 && count != 0)
					{
						hasData = false;
						_list.add(_meterlist.get(count));
						mMeterDataList.add(_list);
						_list = new ArrayList<Float>();
					} else
					{
						hasData = true;
						_list.add(_meterlist.get(count)); 
					}
				}
				
				if(hasData)
				{
					if(_list.size() > 0)
						mMeterDataList.add(_list);
				}
				break;
			case month:
				_list = new ArrayList<Float>();
				PlugInformation _plug = ConstantClass.getPlugInformation();
				MeterDataSet _meter = _plug.getMeterObj();
				if(_meter == null) _meter = new MeterDataSet();
				// Month: groups follow calendar month lengths, starting at the month of the first
				// range entry. A start in February of a leap year gives a first group of 29
				// values, then 31 for March.
				long _monthlist[] = _meter.getUpdateRangeOfMonths();
				
				Calendar _c = Calendar.getInstance();
				_c.setTimeInMillis(_monthlist[0]);
				
				int index = 0;
				int _year = _c.get(Calendar.YEAR);
				int _month = _c.get(Calendar.MONTH);
				for(int count=0;count<_meterlist.size();count++)
				{					
					// Calendar months are 0-based, hence the +1 for getMonthSize.
					int _month_size = getMonthSize(_month + 1, _year);
					if((index+1) == _month_size && index != 0)
					{
						index = 0;
						_list.add(_meterlist.get(count));
						mMeterDataList.add(_list);
						_list = new ArrayList<Float>();
						// Setting the month past December rolls the lenient Calendar into January
						// of the next year, and _year follows.
						_c.set(Calendar.MONTH, _month + 1);
						_year = _c.get(Calendar.YEAR);
						_month = _c.get(Calendar.MONTH);
					} else
					{
						_list.add(_meterlist.get(count));
						index++;
					}
				}
				
				// A partly filled final month is kept.
				if(index != 0 && _list.size() > 0)
				{
					mMeterDataList.add(_list);
				}				
				break;
			case year:
				// Year: groups of 12.
				for(int count=0;count<_meterlist.size();count++)
				{
					if((count+1)%12 == 0 && count != 0)
					{
						hasData = false;
						_list.add(_meterlist.get(count));
						mMeterDataList.add(_list);
						_list = new ArrayList<Float>();
					} else
					{
						hasData = true;
						_list.add(_meterlist.get(count)); 
					}
				}
				
				if(hasData)
				{
					if(_list.size() > 0)
						mMeterDataList.add(_list);
				}
				break;
			default:
				break;
			}
		} else if(mTagName.equals("Device.System.Time"))
		{
			// Same time format and -1 rule as the last toggle time.
			SimpleDateFormat _simple = new SimpleDateFormat("yyyyMMddHHmmss");
			if(value.equals("-1"))
			{
				SystemTime = -1;
			} else
			{
				try
				{
					SystemTime = _simple.parse(value).getTime();
				} catch(ParseException e)
				{
					SystemTime = -1;
				}
			}
		} else if(mTagName.equals("Device.System.Power.Schedule.0.List"))
		{
			// Each weekday's rule list decodes into ScheduleInformation entries added to
			// mScheduleDataSet.
			valueOf64ToScheduleRule(value, 0);
		} else if(mTagName.equals("Device.System.Power.Schedule.1.List"))
		{
			valueOf64ToScheduleRule(value, 1);
		} else if(mTagName.equals("Device.System.Power.Schedule.2.List"))
		{
			valueOf64ToScheduleRule(value, 2);
		}else if(mTagName.equals("Device.System.Power.Schedule.3.List"))
		{
			valueOf64ToScheduleRule(value, 3);
		}else if(mTagName.equals("Device.System.Power.Schedule.4.List"))
		{
			valueOf64ToScheduleRule(value, 4);
		}else if(mTagName.equals("Device.System.Power.Schedule.5.List"))
		{
			valueOf64ToScheduleRule(value, 5);
		}else if(mTagName.equals("Device.System.Power.Schedule.6.List"))
		{
			valueOf64ToScheduleRule(value, 6);
		}
		else if(mTagName.equals("Device.System.Power.Report.Energy.Day.Notify"))
		{
			if(mPowerUsage != null)
				mPowerUsage.mDayReportNotify = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Report.Energy.Week.Notify"))
		{
			if(mPowerUsage != null)
				mPowerUsage.mWeekReportNotify = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Report.Energy.Month.Notify"))
		{
			if(mPowerUsage != null)
				mPowerUsage.mMonthReportNotify = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Budget.Day.Notify"))
		{
			if(mPowerUsage != null)
				mPowerUsage.mDayNotify = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Budget.Week.Notify"))
		{
			if(mPowerUsage != null)
				mPowerUsage.mWeekNotify = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Budget.Month.Notify"))
		{
			if(mPowerUsage != null)
				mPowerUsage.mMonthNotify = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Toggle.Notify"))
		{
			if(mPowerUsage != null)
				mPowerUsage.mSwitchNotify = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Budget.Day.Enable"))
		{
			if(mPowerUsage != null)
				mPowerUsage.mDayEnable = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Budget.Week.Enable"))
		{
			if(mPowerUsage != null)
				mPowerUsage.mWeekEnable = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Budget.Month.Enable"))
		{
			if(mPowerUsage != null)
				mPowerUsage.mMonthEnable = value.equalsIgnoreCase("ON");
		} else if(mTagName.equals("Device.System.Power.Budget.Day.UpperLimit"))
		{
			if(mPowerUsage != null)
			{
				try
				{
					mPowerUsage.mDayUpperLimit = value;
				} catch(NumberFormatException e)
				{
				}				
			}
		} else if(mTagName.equals("Device.System.Power.Budget.Week.UpperLimit"))
		{
			if(mPowerUsage != null)
			{
				try
				{
					mPowerUsage.mWeekUpperLimit = value;
				} catch(NumberFormatException e)
				{
				}				
			}
		} else if(mTagName.equals("Device.System.Power.Budget.Month.UpperLimit"))
		{
			if(mPowerUsage != null)
			{
				try
				{
					mPowerUsage.mMonthUpperLimit = value;
				} catch(NumberFormatException e)
				{
				}				
			}
		} else if(mTagName.equals("Device.System.Power.Budget.UnitPrice"))
		{
			if(mPowerUsage != null)
			{
				try
				{
					// The price is rounded to three decimals, so 0.12345 becomes 0.123; bad text
					// leaves the old value.
					mPowerUsage.mUnitPrice = Math.round(Float.parseFloat(value) * 1000) / 1000f;
				} catch(NumberFormatException e)
				{
				}				
			}
		} else if(mTagName.equals("Device.System.Power.OverCurrent.UpperLimit"))
		{
			if(mPowerUsage != null)
			{
				try
				{
					// Over-limit values are rounded to one decimal, so 10.25 becomes 10.3.
					mPowerUsage.mOverCurrentUpperLimit = Math.round(Float.parseFloat(value) * 10) / 10f;
				} catch(NumberFormatException e)
				{
				}				
			}
		} else if(mTagName.equals("Device.System.Power.OverPower.UpperLimit"))
		{
			if(mPowerUsage != null)
			{
				try
				{
					mPowerUsage.mOverPowerUpperLimit = Math.round(Float.parseFloat(value) * 10) / 10f;
				} catch(NumberFormatException e)
				{
				}				
			}
		} 
		
		else if(mTagName.equals("CountryCode"))
		{
			if(mPowerUsage != null)
			{
				if(value.equalsIgnoreCase("US"))
					mPowerUsage.mCountryCode = PowerUsageDataSet.country_code.US;
				else if(value.equalsIgnoreCase("EU"))
					mPowerUsage.mCountryCode = PowerUsageDataSet.country_code.EU;
				else if(value.equalsIgnoreCase("AU"))
					mPowerUsage.mCountryCode = PowerUsageDataSet.country_code.AU;
				else
					mPowerUsage.mCountryCode = PowerUsageDataSet.country_code.UK;
			}
		} else if(mTagName.equals("TEST_MAIL"))
		{
			try
			{
				mTestMailResult = Integer.parseInt(value);
			} catch(NumberFormatException e)
			{
			}
		} else if(mTagName.equals("Device.System.Name"))
		{
			// The name is appended so that split text is joined. It starts empty and is not
			// cleared when SYSTEM_INFO opens again.
			mSystem_info.mName += value;
		} else if(mTagName.equals("Device.System.Power.OverCurrent.Occur.Time"))
		{
			SimpleDateFormat _simple = new SimpleDateFormat("yyyyMMddHHmmss");
			if(value.equals("-1"))
			{
				overCurrentTime = -1;
			} else
			{
				try
				{
					overCurrentTime = _simple.parse(value).getTime();
				} catch(ParseException e)
				{
					overCurrentTime = -1;
				}
			}
		} else if(mTagName.equals("Device.System.Power.OverPower.Occur.Time"))
		{
			SimpleDateFormat _simple = new SimpleDateFormat("yyyyMMddHHmmss");
			if(value.equals("-1"))
			{
				overPowerTime = -1;
			} else
			{
				try
				{
					overPowerTime = _simple.parse(value).getTime();
				} catch(ParseException e)
				{
					overPowerTime = -1;
				}
			}
		}
	}
	
	/**
	 * Each dash-separated field of at least five characters is one rule. Characters 0 to 3 are the
	 * start hour, start minute, end hour and end minute as positions in Data64Change, and
	 * character 4 is '1' when the rule is enabled. Shorter fields are skipped, and
	 * mScheduleDataSet must already exist.
	 */
	private void valueOf64ToScheduleRule(String value, int day)
	{
		if(value != null)
		{
			String _list[] = value.split("-");
			if(_list != null)
			{
				for(int index=0;index<_list.length;index++)
				{
					String _Svalue = _list[index];
					if(_Svalue.length() >= 5)
					{
						int sh,sm,eh,em;
						boolean enable;
						
						sh = charOf64ToInt(_Svalue.charAt(0));
						sm = charOf64ToInt(_Svalue.charAt(1));
						eh = charOf64ToInt(_Svalue.charAt(2));
						em = charOf64ToInt(_Svalue.charAt(3));
						enable = _Svalue.charAt(4) == '1';
						
						
						long starttime, endtime;
						// Start and end become epoch milliseconds on today's date, carrying the
						// current seconds and milliseconds, since only hour and minute are set.
						// For example, positions 8, 30, 17 and 0 give a rule from 08:30 to 17:00
						// today.
						Calendar _c = Calendar.getInstance();
						_c.set(Calendar.HOUR_OF_DAY, sh);
						_c.set(Calendar.MINUTE, sm);
						starttime = _c.getTimeInMillis();
						
						_c.set(Calendar.HOUR_OF_DAY, eh);
						_c.set(Calendar.MINUTE, em);
						endtime = _c.getTimeInMillis();
						
						mScheduleDataSet.addOneInRules(day, new ScheduleInformation(starttime, endtime, enable));
					}
				}
			}
		}
	}
	
	/**
	 * Linear search; a character not in the table yields 0, the same as the table's first
	 * character.
	 */
	private int charOf64ToInt(char value)
	{
		for(int index=0;index<ConstantClass.cgi_cmd.xml.cmd_tag.Data64Change.length;index++)
			if(ConstantClass.cgi_cmd.xml.cmd_tag.Data64Change[index] == value)
				return index;
		return 0;
	}
	
	/**
	 * Returns the days in a 1-based month. February follows the Gregorian leap rule, so a year
	 * divisible by 100 but not by 400 gives 28. Months up to July have 31 days when odd, August
	 * onward have 31 when even, and a month of 0 or below gives 31.
	 */
	private int getMonthSize(int month, int year)
	{
		if(month <= 0)
			return 31;
		else if(month == 2)
		{
			if(year%400 == 0 || (year%4==0 && year%100 != 0))
				return 29;
			else return 28;
		} else if(month<8)
		{
			if(month%2==0) return 30;
			else return 31;
		} else
		{
			if(month%2==0) return 31;
			else return 30;
		}
	}
	
	/**
	 * Expands each hex digit into four flags, most significant bit first, so 'A' becomes 1,0,1,0
	 * and 360 digits give 1440 flags. The day's list is replaced, not merged. A non-hex character
	 * throws NumberFormatException, which is not caught here.
	 */
	private void getSchedulefromHex(String value, int day)
	{
		int _len = value.length();
		ArrayList<Integer> _oneday = new ArrayList<Integer>();
		
		for(int count=0;count<_len;count++)
		{
			int _digit = Integer.parseInt(value.charAt(count) + "", 16);
			_oneday.add((_digit & 0x8) != 0 ? 1 : 0);
			_oneday.add((_digit & 0x4) != 0 ? 1 : 0);
			_oneday.add((_digit & 0x2) != 0 ? 1 : 0);
			_oneday.add((_digit & 0x1) != 0 ? 1 : 0);
		}
		
		mScheduleDataList.set(day, _oneday);
	}
	
	
	
	/**
	 * Splits on '-', decodes each field with valueOf64ToFloat and rounds it to three decimals; '='
	 * or an empty field gives 0.
	 */
	private ArrayList<Float> getMeterfrom64(String value)
	{
		ArrayList<Float> _list = new ArrayList<Float>();
		String _fields[] = value.split("-");
		if(_fields == null) return null;
		
		float _pre_value = 0;
		
		for(int count=0;count<_fields.length;count++)
		{
			String _Svalue = _fields[count];
			float _NewValue;
			
			// Such a field also resets the running previous value, so the next day reading is
			// taken whole.
			if(_Svalue.equals("=") || _Svalue.length() < 1)
			{
				_NewValue = 0;
				_pre_value = 0;
			} else
			{
				_NewValue = valueOf64ToFloat(_Svalue);
				float _rawvalue = _NewValue;
				
				//day readings accumulate within each 24-hour block; keep only the difference
				if(mMeter_Type == PlugMeterActivity.meter_form_type.day)
				{
					// The first field of each 24-field block is kept as is. For example, raw
					// values 1.0, 1.5 and 2.25 at counts 0, 1 and 2 become 1.0, 0.5 and 0.75.
					if(count%24 != 0)
					{
						_NewValue = _NewValue - _pre_value;
					} 
				} 
				// The raw reading, not the difference, is carried forward to the next field.
				_pre_value = _rawvalue;
			}
			
			float _value = Math.round(_NewValue * 1000) / 1000f;
			_list.add(_value);
		}
		
		return _list;
	}
	
	//digits are positions in Data64Change, most significant first; result is in thousandths
	private float valueOf64ToFloat(String value)
	{
		char _data[] = ConstantClass.cgi_cmd.xml.cmd_tag.Data64Change;
		int _txtsize = value.length();
		int _NewSValue = 0;
			
		// Walks from the last character, weighting each table position by the table length raised
		// to its distance from the end. With table length N, a two-character value at positions 2
		// then 5 is 2*N+5 thousandths. Characters not in the table add nothing, and the sum is an
		// int, so long values can overflow.
		for(int index=0;index<value.length();index++)
		{
			char _c = value.charAt(_txtsize - index - 1);
			for(int count=0;count<_data.length;count++)
			{
				if(_c == _data[count])
				{
					_NewSValue += (int) (Math.pow(_data.length, index) * count);
					break;
				}
			}
		}
		return 0.001f * _NewSValue;
	}
	
	public intime_meter getInTimeMeterInfo()
	{
		return mIntimeMeter;
	}
	
	/**
	 * Returns the live list, which the next History.Energy text clears and refills.
	 */
	public ArrayList<ArrayList<Float>> getMeterHistory()
	{
		return mMeterDataList;
	}
	
	public PlugMeterActivity.meter_form_type getMeterHistoryType()
	{
		return mMeter_Type;
	}
	
	/**
	 * The energy totals keep the device's text, and last_toggle_time is epoch milliseconds or -1.
	 */
	public class intime_meter
	{
		public long last_toggle_time;
		public float now_power;
		public float now_ampere;
		public String day_power;
		public String week_power;
		public String month_power;
	}
	
	public int getCMDRsult()
	{
		return mCMD_result;
	}
	
	public int getInternetRsult()
	{
		return mCMD_internet_result;
	}
	
	public ArrayList<SSIDDataSet> getSSIDList()
	{
		return mSSIDDataSetsList;
	}
	
	/**
	 * null until a SYSTEM_INFO element has opened.
	 */
	public system_info getSystemInfo()
	{
		return mSystem_info;
	}
	
	public boolean getPowerStatus()
	{
		return mPowerStatus;
	}
	
	/**
	 * null until a param element has opened.
	 */
	public relay_info getRelayInfo()
	{
		return mRelay_info;
	}
	
	/**
	 * null until a SCHEDULE element has opened.
	 */
	public ScheduleDataSet getScheduleDataSet()
	{
		return mScheduleDataSet;
	}

	/**
	 * null unless a SYSTEM_INFO block carried an SMTP server address.
	 */
	public SMTPServerDataSet getSMTPServer()
	{
		return mSMTPServerDataSet;
	}
	
	public int getCloudCode()
	{
		return mCloudCode;
	}
	
	public int getNextSchedule()
	{
		return mNextSchedule;
	}
	
	public int getResetDefaultResult()
	{
		return mResetDefault_result;
	}
	
	public long getSystemTime()
	{
		return SystemTime;
	}
	
	/**
	 * null until a POWER_USAGE element has opened.
	 */
	public power_usage getPowerUsage()
	{
		return mPowerUsage;
	}
	
	public int getTestMailResult()
	{
		return mTestMailResult;
	}
}
