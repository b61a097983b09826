/*
 * Keeps everything the app knows about one smart plug: connection mode, state and failure count,
 * address and credentials, firmware and model strings, time zone and DST settings, and references
 * to its schedule, relay, SMTP, meter and power-usage data sets plus the live connection object.
 * Most members only store and return values, but a few apply rules. A non-negative connect state
 * resets the failure count, version 100 forces connect mode 2, and setting the connection to null
 * closes the old one. getNextSchedule turns the integer present status into display text, either a
 * weekday and time or an alarm message chosen by bit flags. copy makes a shallow duplicate that
 * shares every referenced object with its source.
 */
package com.garmetra.smartplugin.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.obj.ConnectInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PlugInformation {

    /**
     * Mode, state and ID all hold -1 until something sets them.
     */
    private int mConnectMode = -1;
    private int mConnectState = -1;
    private int connFailedCount = 0;
    private int mID = -1;
    /**
     * Non-negative values are minutes counted from the start of Sunday, read by NextSchedule;
     * negative ones carry alarm bits in their absolute value. The -1 default has only bit value 1
     * set, which matches no flag, so it yields an empty schedule string.
     */
    private int mPresentStatus = -1; // plug present status (negative: alarm flags)
    private int mEditViewMode = 0;
    private String mCus = "";
    private String mModel = "";
    private String mFWVersion = "";
    private int mPort = 10000;
    private int mTimeZoneID = -1;

    private int mTimezoneMinute = -1;
    private String mTimezoneCity = null;

    private int mVerion = 0;
    private long mSwitchPowerTime;

    private String mName = ""; // plug show name
    private String mMac = "000000000000";
    private String mIP = "";
    private String mPassword = "1234";
    private String mNewPassword;
    private boolean mPowerStatus; // switch status
    private String mNextSchedule;

    private Drawable mIcon;
    private SSIDDataSet mSSIDDataSet;
    private int mInternet_state = -1;

    private boolean IsAlreadyAdd = false;

    private String mUserName = "admin";

    private RelayDataSet mRelayInfo;
    private ConnectInterface mConnectObj;
    private ScheduleDataSet mScheduleDataSet;
    private SMTPServerDataSet mSMTPServerDataSet;
    private boolean mDSTEnable;
    private MeterDataSet mMeterDataSet;
    private long mCurrentTime;
    private PowerUsageDataSet mPowerUsageDataSet;
    /**
     * These are public and also have getters and setters, so they can change without going through
     * those methods.
     */
    public long mOverCurrentTime;
    public long mOverPowerTime;
    public int mSyncTime;

    /**
     * Alarm bit masks, tested against the absolute value of a negative present status; bit value 1
     * is not one of them. NextSchedule checks them in the order current, power, daily, weekly,
     * monthly, which is not their bit order.
     */
    public static final int OVER_CURRENT_ALARM = 1 << 1;
    public static final int OVER_POWER_ALARM = 1 << 2;
    public static final int MONTHLY_ALARM = 1 << 3;
    public static final int WEEKLY_ALARM = 1 << 4;
    public static final int DAILY_ALARM = 1 << 5;

    public PlugInformation() {
    }

    /**
     * Assigns every argument directly, with no null checks and no copies, so the new object shares
     * each reference it is given; the switch-power time is not a parameter and stays 0.
     */
    public PlugInformation(int connmode, int connstate, int conncount, String name,
            String mac, String ip, String newpw, String pw, int id,
            boolean powers, String nschedule, int viewmode, String cus, String model,
            String version, int internetstate, int port, Drawable icon, SSIDDataSet _SSIDDataSet,
            int timeid, boolean isalready, String username, RelayDataSet relay,
            ConnectInterface conninterface, ScheduleDataSet _schedule,
            SMTPServerDataSet smtp, boolean dst_enable, MeterDataSet meter,
            long currenttime, int appversion, PowerUsageDataSet usageDataSet,
            int presentStatus, long OverCurrentTime, long OverPowerTime, int synctime,
            int timezoneminute, String timezonecity) {

        mConnectMode = connmode;
        mConnectState = connstate;
        connFailedCount = conncount;
        mName = name;
        mMac = mac;
        mIP = ip;
        mNewPassword = newpw;
        mPassword = pw;
        mID = id;
        mPowerStatus = powers;
        mNextSchedule = nschedule;
        mEditViewMode = viewmode;
        mCus = cus;
        mModel = model;
        mFWVersion = version;
        mInternet_state = internetstate;
        mPort = port;
        mIcon = icon;
        mSSIDDataSet = _SSIDDataSet;
        mTimeZoneID = timeid;
        mTimezoneMinute = timezoneminute;
        mTimezoneCity = timezonecity;
        IsAlreadyAdd = isalready;
        mUserName = username;
        mRelayInfo = relay;
        mConnectObj = conninterface;
        mScheduleDataSet = _schedule;
        mSMTPServerDataSet = smtp;
        mDSTEnable = dst_enable;
        mMeterDataSet = meter;
        mCurrentTime = currenttime;
        mVerion = appversion;
        mPowerUsageDataSet = usageDataSet;
        mPresentStatus = presentStatus;
        mOverCurrentTime = OverCurrentTime;
        mOverPowerTime = OverPowerTime;
        mSyncTime = synctime;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public int getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public String getMAC() {
        return mMac;
    }

    public String getIP() {
        return mIP;
    }

    public int getPort() {
        return mPort;
    }

    public int getInternetState() {
        return mInternet_state;
    }

    public String getNewPassword() {
        return mNewPassword;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * Recomputes the text from the present status on every call and caches it in mNextSchedule
     * before returning it; the Context supplies the string resources, so it must not be null.
     */
    public String getNextSchedule(Context mC) {
        NextSchedule(mC);
        return mNextSchedule;
    }

    public boolean getPowerStatus() {
        return mPowerStatus;
    }

    public int getConnectMode() {
        return mConnectMode;
    }

    public int getConnectState() {
        return mConnectState;
    }

    public ConnectInterface getConnectObj() {
        return mConnectObj;
    }

    public SSIDDataSet getWiFiSetup() {
        return mSSIDDataSet;
    }

    /**
     * The override is checked only here, so setVersion(100) must come before setConnectMode for it
     * to apply; a later setVersion does not change a mode already stored.
     */
    public void setConnectMode(int mode) {
        mConnectMode = mode;
        // version 100 always uses connect mode 2
        if (mVerion == 100) {
            mConnectMode = 2;
        }
    }

    /**
     * Any state of 0 or more counts as success and resets the failure count; a negative state
     * keeps the count, so ConnFailed can keep adding to it.
     */
    public void setConnectState(int state) {
        if (state >= 0) {
            connFailedCount = 0;
        }
        mConnectState = state;
    }

    /**
     * Only a null argument closes the previous connection; passing a different object swaps the
     * reference and leaves the old connection as it was.
     */
    public void setConnect(ConnectInterface conn) {
        if (conn == null && mConnectObj != null) {
            mConnectObj.closeConnect();
        }
        mConnectObj = conn;
    }

    public void setIP(String ip) {
        mIP = ip;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setNewPassword(String newpassword) {
        mNewPassword = newpassword;
    }

    /**
     * Colons are stripped, so AA:BB:CC:DD:EE:FF is stored as AABBCCDDEEFF; a null argument throws
     * NullPointerException.
     */
    public void setMac(String mac) {
        mMac = mac.replace(":", "");
    }

    public void setCus(String cus) {
        mCus = cus;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public void setFWVersion(String version) {
        mFWVersion = version;
    }

    /**
     * Private because the text is derived: only NextSchedule writes it.
     */
    private void setNextSchedule(String schedule) {
        mNextSchedule = schedule;
    }

    public void setPowerStatus(boolean power_status) {
        mPowerStatus = power_status;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Increments with no upper bound; the count changes otherwise only through setConnectState
     * with a non-negative state or through setConnFailedTimes.
     */
    public void ConnFailed() {
        connFailedCount++;
    }

    public void setConnFailedTimes(int failed) {
        connFailedCount = failed;
    }

    public int getConnFailedTimes() {
        return connFailedCount;
    }

    public String getCus() {
        return mCus;
    }

    public String getModel() {
        return mModel;
    }

    public String getFWVersion() {
        return mFWVersion;
    }

    public void setSetupWiFi(SSIDDataSet ssiddata) {
        mSSIDDataSet = ssiddata;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setInternet(int status) {
        mInternet_state = status;
    }

    /**
     * No setter clears this flag; only the constructor can start it as false or true.
     */
    public void setAlreadyAdd() {
        IsAlreadyAdd = true;
    }

    /**
     * A null schedule is ignored, which keeps the previous one.
     */
    public void setScheduleData(ScheduleDataSet schedule) {
        if (schedule != null) {
            mScheduleDataSet = schedule;
        }
    }

    public void setSMTPServerDataSet(SMTPServerDataSet smtp) {
        mSMTPServerDataSet = smtp;
    }

    public boolean isAlreadyAdd() {
        return IsAlreadyAdd;
    }

    public void setRelayInfo(RelayDataSet info) {
        mRelayInfo = info;
    }

    public RelayDataSet getRelayInfo() {
        return mRelayInfo;
    }

    public ScheduleDataSet getScheduleData() {
        return mScheduleDataSet;
    }

    public SMTPServerDataSet getSMTPServerDataSet() {
        return mSMTPServerDataSet;
    }

    public void setTimeZoneID(int _timezoneID) {
        mTimeZoneID = _timezoneID;
    }

    public void setTimeZoneMinute(int _timezoneminute) {
        mTimezoneMinute = _timezoneminute;
    }

    public void setTimeZoneCity(String _timezonecity) {
        mTimezoneCity = _timezonecity;
    }

    public int getTimeZoneID() {
        return mTimeZoneID;
    }

    public int getTimeZoneMinute() {
        return mTimezoneMinute;
    }

    public String getTimeZoneCity() {
        return mTimezoneCity;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * Shallow copy: strings and primitives carry over by value, but the icon, data sets and
     * connection object are the same instances, so calling setConnect(null) on the copy closes the
     * original's connection, and editing the copy's meter data changes the original's.
     * mSwitchPowerTime is set separately because the constructor has no parameter for it.
     */
    public PlugInformation copy() {
        PlugInformation _copy = new PlugInformation(mConnectMode, mConnectState,
                connFailedCount, mName, mMac, mIP,
                mNewPassword, mPassword, mID, mPowerStatus, mNextSchedule, mEditViewMode, mCus, mModel,
                mFWVersion, mInternet_state, mPort, mIcon, mSSIDDataSet, mTimeZoneID,
                IsAlreadyAdd, mUserName, mRelayInfo, mConnectObj, mScheduleDataSet,
                mSMTPServerDataSet, mDSTEnable, mMeterDataSet, mCurrentTime,
                mVerion, mPowerUsageDataSet, mPresentStatus, mOverCurrentTime, mOverPowerTime,
                mSyncTime, mTimezoneMinute, mTimezoneCity);
        _copy.mSwitchPowerTime = mSwitchPowerTime;
        return _copy;
    }

    public void setSwitchPowerTime(long _now) {
        mSwitchPowerTime = _now;
    }

    public void setPowerUsageDataSet(PowerUsageDataSet usage_data_set) {
        mPowerUsageDataSet = usage_data_set;
    }

    public long getSwitchPowerTime() {
        return mSwitchPowerTime;
    }

    public boolean getDSTEnable() {
        return mDSTEnable;
    }

    public void setDSTEnable(boolean dst) {
        mDSTEnable = dst;
    }

    public void setMeterDataSet(MeterDataSet data) {
        mMeterDataSet = data;
    }

    public MeterDataSet getMeterObj() {
        return mMeterDataSet;
    }

    public void setCurrentTime(long time) {
        mCurrentTime = time;
    }

    public long getCurrentTime() {
        return mCurrentTime;
    }

    public void setVersion(int version) {
        mVerion = version;
    }

    public int getVersion() {
        return mVerion;
    }

    public PowerUsageDataSet getPowerUsageDataSet() {
        return mPowerUsageDataSet;
    }

    public void setPresentStatus(int status) {
        mPresentStatus = status;
    }

    /**
     * For a non-negative status the day is status / 1440, where 0 is Sunday through 5 Friday and
     * any higher value shows as Saturday; the hour and minute fields are then set to status / 60
     * and status % 60. Example: 2000 gives day 1, MON., then hour 33 and minute 20; the lenient
     * default Calendar carries the extra day forward, so HH:mm prints 09:20, which is 560 minutes
     * past Monday midnight.
     */
    private void NextSchedule(Context context) {
        if (mPresentStatus >= 0) {
            String _schdeduleS = "";
            int day = mPresentStatus / (24 * 60);
            _schdeduleS = context.getResources().getString(R.string.home_page_next_action);
            switch (day) {
                case 0:
                    _schdeduleS = _schdeduleS + "SUN.";
                    break;
                case 1:
                    _schdeduleS = _schdeduleS + "MON.";
                    break;
                case 2:
                    _schdeduleS = _schdeduleS + "TUE.";
                    break;
                case 3:
                    _schdeduleS = _schdeduleS + "WED.";
                    break;
                case 4:
                    _schdeduleS = _schdeduleS + "THU.";
                    break;
                case 5:
                    _schdeduleS = _schdeduleS + "FRI.";
                    break;
                default:
                    _schdeduleS = _schdeduleS + "SAT.";
                    break;
            }
            SimpleDateFormat _simple = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // Only the hour and minute are overwritten; the date and seconds stay at the current
            // time, and the HH:mm pattern drops them.
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, mPresentStatus / 60);
            cal.set(Calendar.MINUTE, mPresentStatus % 60);
            Date _next_date = new Date(cal.getTimeInMillis());
            _schdeduleS = _schdeduleS + _simple.format(_next_date);
            setNextSchedule(_schdeduleS);
        } else {
            // A negative status is tested by its absolute value and the first matching flag wins.
            // For example, -6 has bit values 2 and 4, so the over-current message shows even
            // though the over-power bit is also set. A value with none of the flags, like the
            // default -1, gives an empty string.
            int _value = Math.abs(mPresentStatus);
            if ((_value & OVER_CURRENT_ALARM) != 0) {
                setNextSchedule(context.getResources().getString(R.string.turn_off_while_current));
            } else if ((_value & OVER_POWER_ALARM) != 0) {
                setNextSchedule(context.getResources().getString(R.string.turn_off_while_power));
            } else if ((_value & DAILY_ALARM) != 0) {
                setNextSchedule(context.getResources().getString(R.string.daily_usage_alarm));
            } else if ((_value & WEEKLY_ALARM) != 0) {
                setNextSchedule(context.getResources().getString(R.string.weekly_usage_alarm));
            } else if ((_value & MONTHLY_ALARM) != 0) {
                setNextSchedule(context.getResources().getString(R.string.month_usage_alarm));
            } else {
                setNextSchedule("");
            }
        }
    }

    public int getPresentStatus() {
        return mPresentStatus;
    }

    public long getOverCurrentTime() {
        return mOverCurrentTime;
    }

    public long getOverPowerTime() {
        return mOverPowerTime;
    }

    public void setOverCurrentTime(long time) {
        mOverCurrentTime = time;
    }

    public void setOverPowerTime(long time) {
        mOverPowerTime = time;
    }
}
