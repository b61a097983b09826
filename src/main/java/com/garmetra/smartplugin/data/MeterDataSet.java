/*
 * Holds one plug's metering state for display: instantaneous power and current, a charge rate, kWh
 * totals for today, week and month, and four tables of Float rows for the day, week, month and
 * year charts. Callers fill the tables by appending, by inserting at an index or by replacing a
 * whole list. The getters hand the tables back by reference, so a caller who changes a returned
 * list also changes this object. Each table also has an update range and a last-time stamp, and
 * one update size and one update type cover them all; this class stores these values and does not
 * interpret them.
 */
package com.garmetra.smartplugin.data;

import com.garmetra.smartplugin.PlugMeterActivity;

import java.math.BigDecimal;
import java.util.ArrayList;

public class MeterDataSet {
    /**
     * The three kWh totals start at BigDecimal.ZERO and their setters skip null, so their getters
     * never return null.
     */
    private BigDecimal mTodayKWH = BigDecimal.ZERO; // today kWh
    private BigDecimal mWeekKWH = BigDecimal.ZERO; // week kWh
    private BigDecimal mMonthKWH = BigDecimal.ZERO; // month kWh
    private float mNowPower; // present unit W
    private float mRate = 0; // charge rate
    private float mNowAmpere; // present unit A
    private long mOnOffTime;

    /**
     * Each table is a list of rows, one inner Float list per entry; the four tables are
     * independent, and only clearAllList touches all of them at once.
     */
    private ArrayList<ArrayList<Float>> mDayList = new ArrayList<ArrayList<Float>>();
    private ArrayList<ArrayList<Float>> mWeekList = new ArrayList<ArrayList<Float>>();
    private ArrayList<ArrayList<Float>> mMonthList = new ArrayList<ArrayList<Float>>();
    private ArrayList<ArrayList<Float>> mYearList = new ArrayList<ArrayList<Float>>();

    /**
     * Start and end pairs for each table, zero until set, stored as given and handed out as fresh
     * two-element arrays.
     */
    private long mUpdateRangeStartDay = 0;
    private long mUpdateRangeEndDay = 0;
    private long mUpdateRangeStartWeek = 0;
    private long mUpdateRangeEndWeek = 0;
    private long mUpdateRangeStartMonth = 0;
    private long mUpdateRangeEndMonth = 0;
    private long mUpdateRangeStartYear = 0;
    private long mUpdateRangeEndYear = 0;

    private int updateAndCoverSize = 0;

    /**
     * Which table an update targets; it starts on the day form.
     */
    private PlugMeterActivity.meter_form_type updateType = PlugMeterActivity.meter_form_type.day;

    /**
     * Plain timestamps, one per form, each stored and returned unchanged by its own setter and
     * getter.
     */
    private long dayFormLastTime;
    private long weekFormLastTime;
    private long monthFormLastTime;
    private long yearFormLastTime;

    public MeterDataSet() {

    }

    public void setMeterDataSet() {

    }

    public void setNowAmpere(float ampere) {
        this.mNowAmpere = ampere;
    }

    public void setNowPower(float power) {
        this.mNowPower = power;
    }

    /**
     * A null argument is ignored, which keeps the previous total (initially zero) instead of
     * storing null; the week and month setters follow the same rule.
     */
    public void setTodayKWH(BigDecimal kwh) {
        if (kwh != null) {
            this.mTodayKWH = kwh;
        }
    }

    public void setWeekKWH(BigDecimal kwh) {
        if (kwh != null) {
            this.mWeekKWH = kwh;
        }
    }

    public void setMonthKWH(BigDecimal kwh) {
        if (kwh != null) {
            this.mMonthKWH = kwh;
        }
    }

    public void setRate(float rate) {
        this.mRate = rate;
    }

    public void setOnOffTime(long time) {
        this.mOnOffTime = time;
    }

    /**
     * Replaces the table by reference rather than copying it, so later add, insert, remove or
     * clear calls here also modify the caller's list.
     */
    public void setDayList(ArrayList<ArrayList<Float>> dayList) {
        mDayList = dayList;
    }

    /**
     * Empties the four lists currently held, in place, which also empties any list a caller passed
     * to a setter or obtained from a getter.
     */
    public void clearAllList() {
        mDayList.clear();
        mWeekList.clear();
        mMonthList.clear();
        mYearList.clear();
    }

    public void addDayList(ArrayList<Float> OneDayList) {
        mDayList.add(OneDayList);
    }

    /**
     * An index below the size inserts there and shifts later rows up, while an index at or past
     * the size appends instead of throwing; with 3 rows, index 1 inserts at position 1 but index 7
     * lands at position 3. A negative index still reaches ArrayList.add and throws
     * IndexOutOfBoundsException.
     */
    public void insertOneDayList(int index, ArrayList<Float> OneDayList) {
        if (mDayList.size() > index) {
            mDayList.add(index, OneDayList);
        } else {
            mDayList.add(OneDayList);
        }
    }

    /**
     * Indexes at or past the size are ignored; a removal shifts later rows down by one, so
     * removing index 0 twice drops the first two rows. A negative index throws.
     */
    public void removeOneDayList(int index) {
        if (mDayList.size() > index) {
            mDayList.remove(index);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<ArrayList<Float>> getDayList() {
        return mDayList;
    }

    public void addWeekList(ArrayList<Float> OneWeekList) {
        mWeekList.add(OneWeekList);
    }

    /**
     * Same index rule as insertOneDayList, applied to the week table.
     */
    public void insertOneWeekList(int index, ArrayList<Float> OneWeekList) {
        if (mWeekList.size() > index) {
            mWeekList.add(index, OneWeekList);
        } else {
            mWeekList.add(OneWeekList);
        }
    }

    /**
     * Same bounds rule as removeOneDayList, applied to the week table.
     */
    public void removeOneWeekList(int index) {
        if (mWeekList.size() > index) {
            mWeekList.remove(index);
        }
    }

    public void addMonthList(ArrayList<Float> OneMonthList) {
        mMonthList.add(OneMonthList);
    }

    /**
     * Same index rule as insertOneDayList, applied to the month table.
     */
    public void insertOneMonthList(int index, ArrayList<Float> OneMonthList) {
        if (mMonthList.size() > index) {
            mMonthList.add(index, OneMonthList);
        } else {
            mMonthList.add(OneMonthList);
        }
    }

    /**
     * Same bounds rule as removeOneDayList, applied to the month table.
     */
    public void removeOneMonthList(int index) {
        if (mMonthList.size() > index) {
            mMonthList.remove(index);
        }
    }

    public void addYearList(ArrayList<Float> OneYearList) {
        mYearList.add(OneYearList);
    }

    /**
     * Same index rule as insertOneDayList, applied to the year table.
     */
    public void insertOneYearList(int index, ArrayList<Float> OneYearList) {
        if (mYearList.size() > index) {
            mYearList.add(index, OneYearList);
        } else {
            mYearList.add(OneYearList);
        }
    }

    /**
     * Same bounds rule as removeOneDayList, applied to the year table.
     */
    public void removeOneYearList(int index) {
        if (mYearList.size() > index) {
            mYearList.remove(index);
        }
    }

    public float getNowAmpere() {
        return mNowAmpere;
    }

    public float getNowPower() {
        return mNowPower;
    }

    public BigDecimal getTodayKWH() {
        return mTodayKWH;
    }

    public BigDecimal getWeekKWH() {
        return mWeekKWH;
    }

    public BigDecimal getMonthKWH() {
        return mMonthKWH;
    }

    public float getRate() {
        return mRate;
    }

    public long getOnOffTime() {
        return mOnOffTime;
    }

    public PlugMeterActivity.meter_form_type getUpdateType() {
        return updateType;
    }

    public void setUpdateType(PlugMeterActivity.meter_form_type mode) {
        updateType = mode;
    }

    public ArrayList<ArrayList<Float>> getWeekList() {
        return mWeekList;
    }

    public void setWeekList(ArrayList<ArrayList<Float>> weekList) {
        mWeekList = weekList;
    }

    public ArrayList<ArrayList<Float>> getMonthList() {
        return mMonthList;
    }

    public void setMonthList(ArrayList<ArrayList<Float>> monthlist) {
        mMonthList = monthlist;
    }

    public ArrayList<ArrayList<Float>> getYearList() {
        return mYearList;
    }

    public void setYearList(ArrayList<ArrayList<Float>> yearlist) {
        mYearList = yearlist;
    }

    /**
     * The hours range is kept in the day-table fields, the same pair that getUpdateRangeOfHours
     * returns.
     */
    public void setUpdateRangeOfHours(long start, long end) {
        this.mUpdateRangeStartDay = start;
        this.mUpdateRangeEndDay = end;
    }

    public void setUpdateRangeOfWeeks(long start, long end) {
        this.mUpdateRangeStartWeek = start;
        this.mUpdateRangeEndWeek = end;
    }

    public void setUpdateRangeOfMonths(long start, long end) {
        this.mUpdateRangeStartMonth = start;
        this.mUpdateRangeEndMonth = end;
    }

    public void setUpdateRangeOfYears(long start, long end) {
        this.mUpdateRangeStartYear = start;
        this.mUpdateRangeEndYear = end;
    }

    /**
     * Builds a new array on each call, so writing into it leaves the stored range untouched; index
     * 0 holds the start and index 1 the end.
     */
    public long[] getUpdateRangeOfHours() {
        long[] ans = { mUpdateRangeStartDay, mUpdateRangeEndDay };
        return ans;
    }

    public long[] getUpdateRangeOfWeeks() {
        long[] ans = { mUpdateRangeStartWeek, mUpdateRangeEndWeek };
        return ans;
    }

    public long[] getUpdateRangeOfMonths() {
        long[] ans = { mUpdateRangeStartMonth, mUpdateRangeEndMonth };
        return ans;
    }

    public long[] getUpdateRangeOfYears() {
        long[] ans = { mUpdateRangeStartYear, mUpdateRangeEndYear };
        return ans;
    }

    /**
     * Stored and returned unchanged; this class puts no bounds on it.
     */
    public void setUpdateAndCoverSize(int size) {
        updateAndCoverSize = size;
    }

    public int getUpdateAndCoverSize() {
        return updateAndCoverSize;
    }

    public long getDayFormLastTime() {
        return dayFormLastTime;
    }

    public void setDayFormLastTime(long dayFormLastTime) {
        this.dayFormLastTime = dayFormLastTime;
    }

    public long getWeekFormLastTime() {
        return weekFormLastTime;
    }

    public void setWeekFormLastTime(long weekFormLastTime) {
        this.weekFormLastTime = weekFormLastTime;
    }

    public long getMonthFormLastTime() {
        return monthFormLastTime;
    }

    public void setMonthFormLastTime(long monthFormLastTime) {
        this.monthFormLastTime = monthFormLastTime;
    }

    public long getYearFormLastTime() {
        return yearFormLastTime;
    }

    public void setYearFormLastTime(long yearFormLastTime) {
        this.yearFormLastTime = yearFormLastTime;
    }
}
