/*
 * Holds mail-notification settings: SMTP server address, port, an integer certificate setting, a
 * flag with a name and password for the server, sender, recipient and a notify flag. Values come
 * from the full constructor or from the individual setters, and getters return them unchanged.
 */
package com.garmetra.smartplugin.data;

public class SMTPServerDataSet
{
  private String mServerAddress;
  private int mServerPort;
  /**
   * Kept as a plain int and passed through unchanged; this class gives its values no meaning.
   */
  private int mServerCertificate;
  private boolean mServerAutoEnable;
  private String mServerAutoName;
  private String mServerAutoPassword;
  private String mSender;
  private String mRecipient;
  private boolean mNotifyEnable;
  public SMTPServerDataSet(String addr,int port,int cer,boolean autoenable,String name,String pass,String sender,String recipient,boolean notify)
  {
    this.mServerAddress=addr;
    this.mServerPort=port;
    this.mServerCertificate=cer;
    this.mServerAutoEnable=autoenable;
    this.mServerAutoName=name;
    this.mServerAutoPassword=pass;
    this.mSender=sender;
    this.mRecipient=recipient;
    this.mNotifyEnable=notify;
  }
  
  /**
   * Leaves every String field null, both ints at 0 and both flags false until the setters are
   * called.
   */
  public SMTPServerDataSet(){}
  
  public String getServerAddress()
  {
    return this.mServerAddress;
  }
  
  public String getServerAutoName()
  {
    return this.mServerAutoName;
  }
  
  /**
   * Returns the password exactly as it was stored.
   */
  public String getServerAutoPassword()
  {
    return this.mServerAutoPassword;
  }
  
  public String getSender()
  {
    return this.mSender;
  }
  
  public String getRecipient()
  {
    return this.mRecipient;
  }
  
  public int getServerPort()
  {
    return this.mServerPort;
  }
  
  public int getServerCertificate()
  {
    return this.mServerCertificate;
  }
  
  public boolean getServerAutoEnable()
  {
    return this.mServerAutoEnable;
  }
  
  public boolean getNotifyEnable()
  {
    return this.mNotifyEnable;
  }
  
  public void setServerAddress(String addr)
  {
    this.mServerAddress=addr;
  }
  
  public void setServerAutoName(String name)
  {
    this.mServerAutoName=name;
  }
  
  public void setServerAutoPassword(String pass)
  {
    this.mServerAutoPassword=pass;
  }
  
  public void setSender(String sender)
  {
    this.mSender=sender;
  }
  
  public void setRecipient(String rec)
  {
    this.mRecipient=rec;
  }
  
  public void setServerPort(int port)
  {
    this.mServerPort=port;
  }
  
  public void setServerCertificate(int c)
  {
    this.mServerCertificate=c;
  }
  
  public void setServerAutoEnable(boolean enable)
  {
    this.mServerAutoEnable=enable;
  }
  
  public void setNotifyEnable(boolean enable)
  {
    this.mNotifyEnable=enable;
  }
}
