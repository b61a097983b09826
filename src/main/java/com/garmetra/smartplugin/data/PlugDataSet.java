/*
 * Holds what one plug row needs: display name, next-schedule text, MAC, on/off status, an icon and
 * a mode number that starts at 0. Every field except the MAC can be changed after construction.
 */
package com.garmetra.smartplugin.data;

import android.graphics.drawable.Drawable;

public class PlugDataSet {
    private String mName;
    private String mNextSchedule;
    private String mMac;
    private int mMode = 0;
    private boolean mPowerStatus; // switch status

    private Drawable mIcon;

    /**
     * Takes the MAC exactly as given, with no reformatting, and leaves the mode at 0; no setter
     * writes the MAC afterwards.
     */
    public PlugDataSet(String name, String mac, String next_schedule, boolean power_status, Drawable pic) {
        mName = name;
        mMac = mac;
        mPowerStatus = power_status;
        mNextSchedule = next_schedule;
        mIcon = pic;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setNextSchedule(String schedule) {
        this.mNextSchedule = schedule;
    }

    public void setPowerStatus(boolean power_stat) {
        this.mPowerStatus = power_stat;
    }

    public void setIcon(Drawable pic) {
        mIcon = pic;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public String getName() {
        return mName;
    }

    public String getNextSchedule() {
        return mNextSchedule;
    }

    public boolean getPowerStatus() {
        return mPowerStatus;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public int getMode() {
        return mMode;
    }

    public String getMAC() {
        return mMac;
    }
}
