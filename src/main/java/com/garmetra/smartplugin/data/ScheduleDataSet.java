/*
 * Holds a plug's weekly schedule: an on/off flag for each weekday, a list of timed rules for each
 * weekday, and a per-day list of integers. mergeRuleToList fills a day's integer list with a
 * 1440-minute map built from that day's enabled rules. Days are addressed by an int where 0 is
 * Sunday, 1 Monday and so on up to 6 Saturday, and the by-day methods switch on it to pick the
 * matching field. Rules are edited with the add, cover, remove and clear methods, but a day's
 * minute map only changes when mergeRuleToList is called for it, so callers edit rules first and
 * merge afterward. copy produces a new set with its own lists but shares the rule objects.
 */
package com.garmetra.smartplugin.data;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleDataSet
{
    private static final String ACTIVITY_TAG = "ScheduleDataSet.";
    private boolean    MonDayOnOff = false;
    private boolean    TuesDayOnOff = false;
    private boolean    WednesDayOnOff = false;
    private boolean    ThursDayOnOff = false;
    private boolean    FriDayOnOff = false;
    private boolean    SaturDayOnOff = false;
    private boolean    SunDayOnOff = false;
    /**
     * One Integer list per day, indexed by the same day number; mergeSchedule fills a slot with
     * 1440 entries of 0 or 1, one per minute. It starts empty, and mergeSchedule and
     * updateSchedule change nothing until it holds enough entries to reach the day's index.
     */
    private ArrayList<ArrayList<Integer>> ScheduleList = new ArrayList<ArrayList<Integer>>();
    /**
     * Rule lists per weekday; each holds references to the ScheduleInformation objects passed in,
     * not copies of them.
     */
    private ArrayList<ScheduleInformation> mMONDayRules = new ArrayList<ScheduleInformation>();
    private ArrayList<ScheduleInformation> mTUEDayRules = new ArrayList<ScheduleInformation>();
    private ArrayList<ScheduleInformation> mWEDDayRules = new ArrayList<ScheduleInformation>();
    private ArrayList<ScheduleInformation> mTHUDayRules = new ArrayList<ScheduleInformation>();
    private ArrayList<ScheduleInformation> mFRIDayRules = new ArrayList<ScheduleInformation>();
    private ArrayList<ScheduleInformation> mSATDayRules = new ArrayList<ScheduleInformation>();
    private ArrayList<ScheduleInformation> mSUNDayRules = new ArrayList<ScheduleInformation>();
    
    /**
     * Recorded together by setModifyDay; this class reads them only in their getters.
     */
    private int mModifyDay ;
    private int isPowerChange;
    
    public ScheduleDataSet(){}
    
    /**
     * Rule lists are copied element by element into this object's own lists, so later changes to
     * the caller's lists don't reach them, though the rule objects are shared. Schedule day lists
     * that are null or empty are skipped rather than kept as placeholders, so with input [[a], [],
     * [b]] ScheduleList ends with two entries and the third day's data sits at index 1.
     */
    public ScheduleDataSet(boolean mon,boolean tue,boolean wed,boolean thu,
            boolean fri,boolean sat,boolean sun,
            ArrayList<ArrayList<Integer>> schedule,
            ArrayList<ScheduleInformation> mon_list,
            ArrayList<ScheduleInformation> tue_list,
            ArrayList<ScheduleInformation> wed_list,
            ArrayList<ScheduleInformation> thu_list,
            ArrayList<ScheduleInformation> fri_list,
            ArrayList<ScheduleInformation> sat_list,
            ArrayList<ScheduleInformation> sun_list)
    {
        copyRules(mMONDayRules,mon_list);
        copyRules(mTUEDayRules,tue_list);
        copyRules(mWEDDayRules,wed_list);
        copyRules(mTHUDayRules,thu_list);
        copyRules(mFRIDayRules,fri_list);
        copyRules(mSATDayRules,sat_list);
        copyRules(mSUNDayRules,sun_list);
        MonDayOnOff = mon;
        TuesDayOnOff = tue;
        WednesDayOnOff = wed;
        ThursDayOnOff = thu;
        FriDayOnOff = fri;
        SaturDayOnOff = sat;
        SunDayOnOff = sun;
        
        if(schedule!=null)
        {                                    
             if( schedule.size() >= 1 )
            {                                                      
                for(ArrayList<Integer> data :schedule)
                {                                 
                    ArrayList<Integer> _tmpdata =  new ArrayList<Integer>();
                    if( data!=null && data.size() >= 1  )
                    {
                        for(Integer i:data)
                        {
                            _tmpdata.add(i);
                        }
                       
                        ScheduleList.add(_tmpdata);
                    }
                }
            }
            
        }
        
    }
    
    /**
     * Clears the target and appends each source element in order; a null source leaves the target
     * as it was. Every caller here passes a rule field, and those fields are initialized at
     * declaration, so the target is non-null in these calls.
     */
    private void copyRules(ArrayList<ScheduleInformation> Rules,ArrayList<ScheduleInformation> list)
    {
        if(list!=null)
        {
            if(Rules==null)
            {
                Rules = new ArrayList<ScheduleInformation>();
            }
            Rules.clear();   
            for( int index = 0 ; index<list.size() ; index++ )
            {
                Rules.add(list.get(index));
            }
        }
    }
    
    /**
     * Handles the day flags and the schedule the same way as the full constructor, but the copied
     * day lists are appended after whatever ScheduleList already holds. Calling it on a populated
     * set therefore lengthens the list rather than replacing it. The rule lists are left
     * unchanged.
     */
    public void setScheduleDataSet(boolean mon,boolean tue,boolean wed,boolean thu,boolean fri,boolean sat,boolean sun,ArrayList<ArrayList<Integer>> schedule )
    {
        MonDayOnOff = mon;
        TuesDayOnOff = tue;
        WednesDayOnOff = wed;
        ThursDayOnOff = thu;
        FriDayOnOff = fri;
        SaturDayOnOff = sat;
        SunDayOnOff = sun;
        
        if(schedule!=null)
        {                                    
             if( schedule.size() >= 1 )
            {                                                      
                for(ArrayList<Integer> data :schedule)
                {                                 
                    ArrayList<Integer> _tmpdata =  new ArrayList<Integer>();
                    if( data!=null && data.size() >= 1  )
                    {
                        for(Integer i:data)
                        {
                            _tmpdata.add(i);
                        }
                       
                        ScheduleList.add(_tmpdata);
                    }
                }
            }
            
        }
    }
    
    /**
     * Keeps the caller's list object itself, so later edits through either reference are seen by
     * both; null is ignored and the current list stays.
     */
    public void setScheduleList(ArrayList<ArrayList<Integer>> schedule)
    {
        if( schedule!=null )
        {
            ScheduleList = schedule;
        }
    }
    public void setMonDayOnOff( boolean onoff )
    {
        MonDayOnOff = onoff;
    }
    
    public void setTuesDayOnOff( boolean onoff )
    {
        TuesDayOnOff = onoff;
    }
    
    public void setWednesDayOnOff( boolean onoff )
    {
        WednesDayOnOff = onoff;
    }

    public void setThursDayOnOff( boolean onoff )
    {
        ThursDayOnOff = onoff;
    }
    
    public void setFriDayOnOff( boolean onoff )
    {
        FriDayOnOff = onoff;
    }
    
    public void setSaturDayOnOff( boolean onoff )
    {
        SaturDayOnOff = onoff;
    }
    
    public void setSunDayOnOff( boolean onoff )
    {
        SunDayOnOff = onoff;
    }

    /**
     * 0 is Sunday through 5 Friday; every other value, including 6, negatives and 7 or more, falls
     * to the default and sets Saturday.
     */
    public void setOneDayOnOff( int day,boolean onoff )
    {
        switch(day)
        {
        case 0:
            SunDayOnOff = onoff;
            break;
        case 1:
            MonDayOnOff = onoff;
            break;
        case 2:
            TuesDayOnOff = onoff;
            break;
        case 3:
            WednesDayOnOff = onoff;
            break;
        case 4:
            ThursDayOnOff = onoff;
            break;
        case 5:
            FriDayOnOff = onoff;
            break;
            default:
                SaturDayOnOff = onoff;
                break;
        }
    }
    
    /**
     * Same mapping as setOneDayOnOff: any value outside 0 to 5 reads Saturday.
     */
    public boolean getOneDayOnOff( int day )
    {
        boolean onoff;
        switch(day)
        {
        case 0:
            onoff = SunDayOnOff;
            break;
        case 1:
            onoff = MonDayOnOff;
            break;
        case 2:
            onoff = TuesDayOnOff;
            break;
        case 3:
            onoff = WednesDayOnOff;
            break;
        case 4:
            onoff = ThursDayOnOff;
            break;
        case 5:
            onoff = FriDayOnOff;
            break;
            default:
                onoff = SaturDayOnOff;
                break;
        }
        return onoff;
    }
    
    public boolean getMonDayOnOff()
    {
        return MonDayOnOff;
    }
    
    public boolean getTuesDayOnOff()
    {
        return TuesDayOnOff;
    }
    
    public boolean getWednesDayOnOff()
    {
        return WednesDayOnOff;
    }
    
    public boolean getThursDayOnOff()
    {
        return ThursDayOnOff;
    }
    
    public boolean getFriDayOnOff()
    {
        return FriDayOnOff;
    }
    
    public boolean getSaturDayOnOff()
    {
        return SaturDayOnOff;
    }
    
    public boolean getSunDayOnOff()
    {
        return SunDayOnOff;
    }

    
    public ArrayList<ArrayList<Integer>> getScheduleList()
    {
        return ScheduleList;
    }
    
    /**
     * Replaces a whole day's list with the given reference, but only once ScheduleList has at
     * least seven entries; below that the call does nothing. With enough entries, a day outside 0
     * to size-1 makes ArrayList.set throw IndexOutOfBoundsException.
     */
    public void updateSchedule( int day , ArrayList<Integer> schedule )
    {
        if( ScheduleList!=null &&  ScheduleList.size()>=7 )
        {
            ScheduleList.set(day, schedule);
        }
    }
    
    
    public int getModifyDay()
    {
        return mModifyDay;
    }
    
    public int isPowerChange()
    {
        return isPowerChange;
    }
    
    public void setModifyDay(int day , int ispowerchange)
    {
        mModifyDay = day;
        isPowerChange = ispowerchange;
    }
    
    
    /**
     * The minute maps are deep-copied only when ScheduleList holds at least seven entries;
     * otherwise null is passed and the constructor leaves the copy's ScheduleList empty. The day
     * flags are copied, and the constructor gives the rule lists new list objects, but the
     * ScheduleInformation objects inside stay shared with this set, so editing a rule's times in
     * the copy also changes this one. mModifyDay and isPowerChange are not carried over and start
     * at 0.
     */
    public ScheduleDataSet copy()
    {
        ArrayList<ArrayList<Integer>> _list = null;
        if( ScheduleList!=null &&  ScheduleList.size()>=7 )
        {
            _list = new ArrayList<ArrayList<Integer>>();
            
            for( ArrayList<Integer> list : ScheduleList )
            {
                ArrayList<Integer> _day = new ArrayList<Integer>();
                for( Integer i : list )
                    _day.add(i);
            
                _list.add(_day);
            }
        
        }
        
        return new ScheduleDataSet(MonDayOnOff,TuesDayOnOff,WednesDayOnOff,ThursDayOnOff,FriDayOnOff,SaturDayOnOff,SunDayOnOff,
                                    _list,mMONDayRules,mTUEDayRules,mWEDDayRules,mTHUDayRules,mFRIDayRules,mSATDayRules,mSUNDayRules);
    }
    
    /**
     * Unlike the day-flag methods, there is no default here: a day outside 0 to 6 matches no case
     * and nothing is cleared. addOneInRules, coverOneOfRules and removeOneOfRules ignore such days
     * in the same way.
     */
    public void clearOneRules(int day)
    {
        switch(day)
        {
        case 0:
            mSUNDayRules.clear();
            break;
        case 1:
            mMONDayRules.clear();
            break;
        case 2:
            mTUEDayRules.clear();
            break;
        case 3:
            mWEDDayRules.clear();
            break;
        case 4:
            mTHUDayRules.clear();
            break;
        case 5:
            mFRIDayRules.clear();
            break;
        case 6:
            mSATDayRules.clear();
            break;
        }
    }
    
    public void addOneInRules( int day , ScheduleInformation info)
    {
        switch(day)
        {
        case 0:
            mSUNDayRules.add( info);
            break;
        case 1:
            mMONDayRules.add( info);
            break;
        case 2:
            mTUEDayRules.add( info);
            break;
        case 3:
            mWEDDayRules.add(info);
            break;
        case 4:
            mTHUDayRules.add(info);
            break;
        case 5:
            mFRIDayRules.add(info);
            break;
        case 6:
            mSATDayRules.add(info);
            break;
        }
    }
    
    /**
     * Removes the first element equal to info and appends info at the end, so an existing rule
     * moves to the tail and a new one is simply added. ScheduleInformation doesn't override
     * equals, so the match is by object identity.
     */
    public void coverOneOfRules( int day , ScheduleInformation info)
    {
        switch(day)
        {
        case 0:
            mSUNDayRules.remove(info);
            mSUNDayRules.add( info);
            break;
        case 1:
            mMONDayRules.remove(info);
            mMONDayRules.add( info);
            break;
        case 2:
           
            mTUEDayRules.remove(info);
            mTUEDayRules.add( info);
            break;
        case 3:
            mWEDDayRules.remove(info);
            mWEDDayRules.add( info);
            break;
        case 4:
            mTHUDayRules.remove(info);
            mTHUDayRules.add( info);
            break;
        case 5:
            mFRIDayRules.remove(info);
            mFRIDayRules.add( info);
            break;
        case 6:
            mSATDayRules.remove(info);
            mSATDayRules.add( info);
            break;
        }
    }
    
    /**
     * Removes only the first matching entry; a rule not in the list leaves it unchanged.
     */
    public void removeOneOfRules( int day , ScheduleInformation info)
    {
        switch(day)
        {
        case 0:
            mSUNDayRules.remove(info);
            break;
        case 1:
            mMONDayRules.remove(info);
            break;
        case 2:
            mTUEDayRules.remove(info);
            break;
        case 3:
            mWEDDayRules.remove(info);
            break;
        case 4:
            mTHUDayRules.remove(info);
            break;
        case 5:
            mFRIDayRules.remove(info);
            break;
        case 6:
            mSATDayRules.remove(info);
            break;
        }
    }    

    
    /**
     * Returns the live list, not a copy, so changes made through it alter this set's rules
     * directly; values outside 0 to 5 return the Saturday list.
     */
    public ArrayList<ScheduleInformation> getOneRule( int day )
    {
        ArrayList<ScheduleInformation> rule;
        switch(day)
        {
        case 0:
            rule = mSUNDayRules;
            break;
        case 1:
            rule = mMONDayRules;
            break;
        case 2:
            rule = mTUEDayRules;
            break;
        case 3:
            rule = mWEDDayRules;
            break;
        case 4:
            rule = mTHUDayRules;
            break;
        case 5:
            rule = mFRIDayRules;
            break;
        default:
            rule = mSATDayRules;
            break;
        }
        return rule;
    }
    
    /**
     * The day number chooses the rule list, with anything outside 0 to 5 using Saturday's. It is
     * also passed on unchanged as the slot that mergeSchedule overwrites.
     */
    public void mergeRuleToList( int day )
    {
        switch( day )
        {
        case 0:
            mergeSchedule( mSUNDayRules , day );
            break;
        case 1:
            mergeSchedule( mMONDayRules , day );
            break;
        case 2:
            mergeSchedule( mTUEDayRules , day );
            break;
        case 3:
            mergeSchedule( mWEDDayRules,day );
            break;
        case 4:
            mergeSchedule( mTHUDayRules,day );
            break;
        case 5:
            mergeSchedule( mFRIDayRules,day );
            break;
        default:
            mergeSchedule( mSATDayRules,day );
            break;
        }
    }
    
    // Builds a per-minute (1440 entries) on/off map of the day from its enabled rules
    private void mergeSchedule( ArrayList<ScheduleInformation> rules , int day )
    {
        // Nothing is written unless ScheduleList already has an entry at this index, so merging
        // never grows the list.
        if( day < ScheduleList.size() )
        {
            if( rules!=null )
            {
                // Every minute starts at 0, so minutes outside every enabled rule stay off.
                ArrayList<Integer> _list = new ArrayList<Integer>(); 
                int count = 0;
                for( count = 0 ; count < 1440 ; count++ )
                {
                    _list.add(0);
                }
                for( int index = 0 ;  index < rules.size() ; index++ )
                {

                    ScheduleInformation _info = rules.get(index);
                    // Only the hour and minute of each stored time count; the date part of the
                    // millisecond value is ignored.
                    int _S_Time = getMinsByLongTime( _info.getStartTime());
                    int _E_Time = getMinsByLongTime( _info.getEndTime());
                    // An end of 00:00 means the end of the day, so a rule from 22:00 to 00:00
                    // covers minutes 1320 to 1439.
                    if( _E_Time == 0 )
                    {
                        _E_Time = 1440;
                    }
                    // Disabled rules leave the map untouched; overlapping enabled rules just set
                    // the same minutes to 1 again.
                    boolean _enable = _info.getRuleEnable();
                    if( _enable )
                    {
                        // Start is inclusive and end exclusive: 08:30 to 09:00 gives minutes 510
                        // to 539, thirty in all. When the end minute is not greater than the
                        // start, for example 22:00 to 02:00 giving 1320 and 120, the loop body
                        // never runs and that rule marks no minutes.
                        for( count = _S_Time ; count < _E_Time && count<_list.size() ; count++ )
                        {
                            _list.set(count, 1);
                        }       
                    }
                }          
                // Replaces the day's slot as a whole, discarding what updateSchedule or the
                // constructor had put there.
                ScheduleList.set(day,_list);
            }         
        }
    }
    
    /**
     * Reads the time through Calendar in the default time zone and returns minutes since midnight,
     * dropping seconds: 14:05:59 gives 14*60+5 = 845.
     */
    private int getMinsByLongTime( long time )
    {
        Calendar _c = Calendar.getInstance();
        _c.setTimeInMillis(time);
        int value = _c.get(Calendar.HOUR_OF_DAY)*60;
        value += _c.get(Calendar.MINUTE);
        return value;
    }
    
    /**
     * Counts every entry in all seven rule lists, so a rule added twice to a day counts twice.
     */
    public int getAllRules()
    {
        int allRules = 0;
        allRules += (mMONDayRules!=null)?mMONDayRules.size():0;
        allRules += (mTUEDayRules!=null)?mTUEDayRules.size():0;
        allRules += (mWEDDayRules!=null)?mWEDDayRules.size():0;
        allRules += (mTHUDayRules!=null)?mTHUDayRules.size():0;
        allRules += (mFRIDayRules!=null)?mFRIDayRules.size():0;
        allRules += (mSATDayRules!=null)?mSATDayRules.size():0;
        allRules += (mSUNDayRules!=null)?mSUNDayRules.size():0;
        
        return allRules;
    }
}
