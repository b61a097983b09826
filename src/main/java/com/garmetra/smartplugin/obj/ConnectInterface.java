/*
 * Declares the connection operations used for a plug: connect, run one command, close, update the
 * plug, and report whether it is connected or busy.
 */
package com.garmetra.smartplugin.obj;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.data.PlugInformation;

public interface ConnectInterface {
	public ConnectResultData doCommand(ConstantClass.cgi_cmd.cgi_item item);
	
	public ConnectResultData startConnect(PlugInformation plug);
	
	public void closeConnect();
	
	public void updatePlugInfomation(PlugInformation plug);
	
	public boolean isConnected();
	
	public boolean isSendingCMD();
}
