/*
 * Holds one schedule row: its time range text and whether power is on during that range.
 */
package com.garmetra.smartplugin.layout;

public class ScheduleListData {
	private String mStr="";
	private boolean mPower = false;
	public ScheduleListData(String str, boolean power) {
		this.mStr = str;
		this.mPower = power;
	}
	public boolean getPowerStatus() {return mPower;}
	
	public String getScheduleStr() { return mStr; }
}
