/*
 * Holds one device's energy-usage settings: daily, weekly and monthly usage limits, whether to
 * turn off when each is exceeded, over-power and over-current limits, a country code and a set of
 * notification flags. It also offers static helpers that turn floats and strings into BigDecimal
 * values rounded to three decimal places for price math. The arithmetic helpers do not throw on
 * bad input and return BigDecimal.ZERO instead, so callers receive a number either way.
 */
package com.garmetra.smartplugin.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PowerUsageDataSet
{
  public static enum country_code {US,EU,UK,AU}
  public PowerUsageDataSet() {}
  
  /**
   * Field initializers run before this body, so a null limit argument leaves that limit at
   * BigDecimal.ZERO instead of storing null.
   */
  public PowerUsageDataSet(BigDecimal usage_daily_limit,BigDecimal usage_weekly_limit,BigDecimal usage_monthly_limit,boolean usage_daily_turn,boolean usage_weekly_turn,boolean usage_monthly_turn,float over_power_limit,float over_current_limit)
  {
    if(usage_daily_limit!=null)
      mUsageDailyLimit=usage_daily_limit;
    if(usage_weekly_limit!=null)
      mUsageWeeklyLimit=usage_weekly_limit;
    if(usage_monthly_limit!=null)
      mUsageMonthlyLimit=usage_monthly_limit;
    
    mUsageDailyTurnOffOver=usage_daily_turn;
    mUsageWeeklyTurnOffOver=usage_weekly_turn;
    mUsageMonthlyTurnOffOver=usage_monthly_turn;
    mOverPowerLimit=over_power_limit;
    mOverCurrentLimit=over_current_limit;
  }
  
  private BigDecimal mUsageDailyLimit=BigDecimal.ZERO;
  private BigDecimal mUsageWeeklyLimit=BigDecimal.ZERO;
  private BigDecimal mUsageMonthlyLimit=BigDecimal.ZERO;
  /**
   * Defaults to US; setCountryCode stores its argument as given, with no null check.
   */
  private country_code mCountryCode=country_code.US;
  
  private boolean mUsageDailyTurnOffOver;
  private boolean mUsageWeeklyTurnOffOver;
  private boolean mUsageMonthlyTurnOffOver;
  private float mOverPowerLimit;
  private float mOverCurrentLimit;
  
  /**
   * The notification flags have no constructor parameter, so they start false and change only
   * through their setters.
   */
  private boolean mSwitchNotifyEnable;
  private boolean mUsageDayNotifyEnable;
  private boolean mUsageWeekNotifyEnable;
  private boolean mUsageMonthNotifyEnable;
  private boolean mReportDayNotifyEnable;
  private boolean mReportWeekNotifyEnable;
  private boolean mReportMonthNotifyEnable;

  public void setCountryCode(country_code countryCode)
  {
    mCountryCode=countryCode;
  }
  
  public country_code getCountryCode()
  {
    return mCountryCode;
  }
  
  public void setOverPowerLimit(float limit)
  {
    mOverPowerLimit=limit;
  }
  
  public void setOverCurrentLimit(float limit)
  {
    mOverCurrentLimit=limit;
  }
  
  /**
   * Ignores null, keeping the previous limit, so the getter never returns null. The weekly and
   * monthly setters follow the same rule.
   */
  public void setUsageDailyLimit(BigDecimal limit)
  {
    if(limit!=null)
      mUsageDailyLimit=limit;
  }
  
  public void setUsageWeeklyLimit(BigDecimal limit)
  {
    if(limit!=null)
      mUsageWeeklyLimit=limit;
  }
  
  public void setUsageMonthlyLimit(BigDecimal limit)
  {
    if(limit!=null)
      mUsageMonthlyLimit=limit;
  }
  
  public void setUsageDailyTurnOffOver(boolean over)
  {
    mUsageDailyTurnOffOver=over;
  }
  
  public void setUsageWeeklyTurnOffOver(boolean over)
  {
    mUsageWeeklyTurnOffOver=over;
  }
  
  public void setUsageMonthlyTurnOffOver(boolean over)
  {
    mUsageMonthlyTurnOffOver=over;
  }
  
  public BigDecimal getUsageDailyLimit()
  {
    return mUsageDailyLimit;
  }
  
  public BigDecimal getUsageWeeklyLimit()
  {
    return mUsageWeeklyLimit;
  }
  
  public BigDecimal getUsageMonthlyLimit()
  {
    return mUsageMonthlyLimit;
  }
  
  public boolean getUsageDailyTurnOffOver()
  {
    return mUsageDailyTurnOffOver;
  }
  
  public boolean getUsageWeeklyTurnOffOver()
  {
    return mUsageWeeklyTurnOffOver;
  }
  
  public boolean getUsageMonthlyTurnOffOver()
  {
    return mUsageMonthlyTurnOffOver;
  }
  
  public float getOverPowerLimit()
  {
    return mOverPowerLimit;
  }
  
  public float getOverCurrentLimit()
  {
    return mOverCurrentLimit;
  }
  
  public boolean getSwitchNotifyEnable()
  {
    return mSwitchNotifyEnable;
  }
  
  public boolean getUsageDayNotifyEnable()
  {
    return mUsageDayNotifyEnable;
  }
  
  public boolean getUsageWeekNotifyEnable()
  {
    return mUsageWeekNotifyEnable;
  }
  
  public boolean getUsageMonthNotifyEnable()
  {
    return mUsageMonthNotifyEnable;
  }
  
  public boolean getReportDayNotifyEnable()
  {
    return mReportDayNotifyEnable;
  }
  
  public boolean getReportWeekNotifyEnable()
  {
    return mReportWeekNotifyEnable;
  }
  
  public boolean getReportMonthNotifyEnable()
  {
    return mReportMonthNotifyEnable;
  }
  
  public void setSwitchNotifyEnable(boolean enable)
  {
    mSwitchNotifyEnable=enable;
  }
  
  public void setUsageDayNotifyEnable(boolean enable)
  {
    mUsageDayNotifyEnable=enable;
  }
  
  public void setUsageWeekNotifyEnable(boolean enable)
  {
    mUsageWeekNotifyEnable=enable;
  }
  
  public void setUsageMonthNotifyEnable(boolean enable)
  {
    mUsageMonthNotifyEnable=enable;
  }
  
  public void setReportDayNotifyEnable(boolean enable)
  {
    mReportDayNotifyEnable=enable;
  }
  
  public void setReportWeekNotifyEnable(boolean enable)
  {
    mReportWeekNotifyEnable=enable;
  }
  
  public void setReportMonthNotifyEnable(boolean enable)
  {
    mReportMonthNotifyEnable=enable;
  }
  
  /**
   * Rounds the price to three places, multiplies, then rounds the product to three places again.
   * Example: v = 2.5 and price = 0.15f gives 0.150, then 0.3750, returned as 0.375. A null v or a
   * NaN or infinite price is caught and yields ZERO.
   */
  public static BigDecimal multiplyPrice(BigDecimal v,float price)
  {
    try
    {
      // new BigDecimal(float) widens to the exact binary double, so 0.1f first becomes
      // 0.100000001490116..., which rounding trims back to 0.100.
      BigDecimal _priceBigD=thirdDecimalPlace(new BigDecimal(price));
      return thirdDecimalPlace(v.multiply(_priceBigD));
    }
    catch (IllegalArgumentException e){}
    catch (ArithmeticException e){}
    catch(java.lang.NullPointerException npe){}
    return BigDecimal.ZERO;
  }
  
  /**
   * Divides v by the price, rounded to three places, keeping a scale of 3 with HALF_UP. Example: v
   * = 10 and price = 3f gives 10 / 3.000 = 3.333. A price that rounds to 0.000 throws
   * ArithmeticException, which is caught, so the result is ZERO.
   */
  public static BigDecimal dividePrice(BigDecimal v,float price)
  {
    try
    {
      BigDecimal _priceBigD=thirdDecimalPlace(new BigDecimal(price));
      return thirdDecimalPlace(v.divide(_priceBigD,3,RoundingMode.HALF_UP));
    }
    catch (IllegalArgumentException e){}
    catch (ArithmeticException e){}
    catch(java.lang.NullPointerException npe){}
    return BigDecimal.ZERO;
  }
  
  /**
   * Sets scale 3 with half-up rounding, so 1.2345 becomes 1.235 and 2 becomes 2.000. A null input
   * returns ZERO.
   */
  public static BigDecimal thirdDecimalPlace(BigDecimal bd)
  {
    if(bd==null)
      return BigDecimal.ZERO;
    try
    {
      bd=bd.setScale(3,BigDecimal.ROUND_HALF_UP);
      if(bd!=null)
        return bd;
    }
    catch(IllegalArgumentException e){}
    catch(ArithmeticException e){}
    return BigDecimal.ZERO;
  }
  
  /**
   * A NaN or infinite float makes the constructor throw NumberFormatException, and the method
   * returns ZERO for it.
   */
  public static BigDecimal parseToBigDecimal(float v)
  {
    try
    {
      return new BigDecimal(v);
    }
    catch(NumberFormatException nfe){}
    return BigDecimal.ZERO;
  }
  
  /**
   * Text that does not parse as a number, such as "abc", returns ZERO instead of throwing.
   */
  public static BigDecimal parseToBigDecimal(String v)
  {
    try
    {
      return new BigDecimal(v);
    }
    catch(NumberFormatException nfe){}
    return BigDecimal.ZERO;
  }
}
