/*
 * Holds the outcome of a connect or command: the plug information and an integer result code,
 * which stays -1 until set.
 */
package com.garmetra.smartplugin.obj;

import com.garmetra.smartplugin.data.PlugInformation;

public class ConnectResultData {
	private PlugInformation mPlugInfo;
	
	private int mResult = -1;
	
	public void setPlugInfomation(PlugInformation plug){
		this.mPlugInfo = plug;
	}
	
	public void setConnectResult(int result){
		this.mResult = result;
	}
	
	public PlugInformation getPlugInformation(){
		return this.mPlugInfo;
	}
	
	public int getConnectResult(){
		return this.mResult;
	}
}
