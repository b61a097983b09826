/*
 * Holds an immutable record of a device's address and port, a relay's address, request port and
 * ID, and a model string, all set once by the constructor and read back only through getters.
 */
package com.garmetra.smartplugin.data;

public class RelayDataSet
{
  /**
   * Stores each argument as given, so a null argument replaces the empty-string default.
   */
  public RelayDataSet(String ip,int port,String relayip,int relayport,String relayid,String model)
  {
    this.mIP=ip;
    this.mPort=port;
    this.mRelayip=relayip;
    this.mRelayReqPort=relayport;
    this.mRelayID=relayid;
    this.mModel=model;
  }
  
  private String mIP="";
  private int mPort=0;
  private String mRelayip="";
  private int mRelayReqPort=0;
  private String mRelayID="";
  private String mModel = "";

  public String getIP()
  {
    return this.mIP;
  }
  
  public String getRelayIP()
  {
    return this.mRelayip;
  }
  
  public String getRelayID()
  {
    return this.mRelayID;
  }
  
  public String getModel(){
	return this.mModel;
  }
  
  public int getPort()
  {
    return this.mPort;
  }
  
  public int getRelayPort()
  {
    return this.mRelayReqPort;
  }
}
