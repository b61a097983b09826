/*
 * Describes one timed rule: start and end times as millisecond values, of which ScheduleDataSet
 * uses only the hour and minute, an enable flag, an index and a MAC string. Objects compare by
 * identity, and ScheduleDataSet's rule-list removals depend on that.
 */
package com.garmetra.smartplugin.data;

public class ScheduleInformation
{
    private String mMac;
    private long    mStartTime;
    private long    mEndTime;
    private boolean mRuleEnable;
    private long    mSwitchPowerTime;
    private int mIndex;
        
    public ScheduleInformation( long starttime,long endtime,boolean rule_enable)
    {
        mStartTime = starttime;
        mEndTime = endtime;
        mRuleEnable = rule_enable;
    }
    
    public void setIndex( int index )
    {
        mIndex = index;
    }
    
    public int getIndex()
    {
        return mIndex;
    }
    
    public long getStartTime()
    {
        return mStartTime;
    }     
    
    public long getEndTime()
    {
        return mEndTime;
    }
    
    public boolean getRuleEnable()
    {
        return mRuleEnable;
    }
    
    public void setStartTime( long time )
    {
        mStartTime = time;
    }     
    
    public void setEndTime( long time )
    {
        mEndTime = time;
    }
    
    public void setRuleEnable( boolean enable )
    {
        mRuleEnable = enable;
    }
    
    public void setSwitchPowerTime( long _now )
    {
        mSwitchPowerTime = _now;
    }
    
    public String getMAC()
    {
        return mMac;
    }
    /**
     * Stores the MAC with every colon removed, so AA:BB:CC becomes AABBCC; a null mac throws
     * NullPointerException.
     */
    public void setMac( String mac )
    {
        mMac = mac.replace(":", "");
    }
    
}
