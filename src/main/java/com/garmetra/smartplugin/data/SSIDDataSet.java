/*
 * Describes one scanned Wi-Fi network: name, BSSID, signal, security class, channel, mode,
 * encryption and authentication, plus a key, key index and static IP settings that callers add
 * later through setters. The constructor normalizes scan data: it turns the raw signal into a 0–3
 * bar level, strips colons from the BSSID and maps the security text to an integer class.
 */
package com.garmetra.smartplugin.data;

public class SSIDDataSet
{
  private String mName;
  private String mBSSID=null;
  private String mKey=null;
  private int mSecurity=0;
  private int mSignal=0;
  /**
   * Holds the raw signal passed to the constructor before it is converted to bars.
   */
  private int mOriginallySignal=-1;
  private int mDefaultKey=0;
  private String mStaticIP=null;
  private String mStaticNetMask=null;
  private String mStaticGateWay=null;
  private String mStaticDNS1=null;
  private String mChannel=null;
  private String mMode=null;
  private String mEncryption=null;
  private String mAuthenication=null;
  
  public SSIDDataSet(String name,int signal,String bssid,String security,String channel,String encryption,String authenication,String mode)
  {
    this.mName=name;
    this.mOriginallySignal=signal;
    // Integer division by 25 turns the raw value into bars, then anything above 3 is capped.
    // Example: 60 gives 2, 80 gives 3 and 24 gives 0.
    signal = signal / 25;
    if (signal > 3) {
      signal = 3;
    }
    this.mSignal=signal;
    if (bssid != null) {
      // Colons are removed, so "00:11:22:33:44:55" is stored as "001122334455".
      this.mBSSID=bssid.replaceAll(":", "");
    }
    // 0 = open, 1 = WEP, 2 = WPA
    if (security != null)
    {
      // The check is case-insensitive, and "wep" is tested before "wpa". Text containing neither,
      // or a null security string, leaves the class at 0.
      int indexwep = security.toLowerCase().indexOf("wep");
      if (indexwep >= 0) {
        this.mSecurity=1;
      } else if (security.toLowerCase().indexOf("wpa") >= 0) {
        this.mSecurity=2;
      }
    }
    this.mMode=mode;
    this.mChannel=channel;
    this.mEncryption=encryption;
    this.mAuthenication=authenication;
  }
  
  public void setName(String name)
  {
    this.mName=name;
  }
  
  /**
   * Clamps the value into 0–3, so 5 becomes 3 and -2 becomes 0. The raw value kept by the
   * constructor is not changed.
   */
  public void setSignal(int signal)
  {
    if (signal > 3) {
      signal = 3;
    } else if (signal < 0) {
      signal = 0;
    }
    this.mSignal=signal;
  }
  
  public String getName()
  {
    return this.mName;
  }
  
  public int getSignal()
  {
    return this.mSignal;
  }
  
  /**
   * Returns the BSSID with its colons removed, or null when the constructor got no BSSID.
   */
  public String getBSSI()
  {
    return this.mBSSID;
  }
  
  public String getKey()
  {
    return this.mKey;
  }
  
  public int getSecurity()
  {
    return this.mSecurity;
  }
  
  public String getStaticIP()
  {
    return this.mStaticIP;
  }
  
  public String getStaticNetMask()
  {
    return this.mStaticNetMask;
  }
  
  public String getStaticGateWay()
  {
    return this.mStaticGateWay;
  }
  
  public String getStaticDNS1()
  {
    return this.mStaticDNS1;
  }
  
  public String getChannel()
  {
    return this.mChannel;
  }
  
  public String getEncryption()
  {
    return this.mEncryption;
  }
  
  public String getAuthenication()
  {
    return this.mAuthenication;
  }
  
  public String getMode()
  {
    return this.mMode;
  }
  
  public int getDefaultKey()
  {
    return this.mDefaultKey;
  }
  
  public void setAuthentication(String authentication)
  {
    this.mAuthenication=authentication;
  }
  
  public void setDefaultKey(int keyindex)
  {
    this.mDefaultKey=keyindex;
  }
  
  public void setKey(String key)
  {
    this.mKey=key;
  }
  
  /**
   * Replaces all four static settings together, and any of them may be null.
   */
  public void setStaticConfig(String _ip,String _netmask,String _gateway,String _dns1)
  {
    this.mStaticIP=_ip;
    this.mStaticNetMask=_netmask;
    this.mStaticGateWay=_gateway;
    this.mStaticDNS1=_dns1;
  }
  
  public int getOriginallySignal()
  {
    return mOriginallySignal;
  }
}
