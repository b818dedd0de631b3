/*
 * A single lazily created instance exposes the API and account tokens that Card and Charge attach
 * to their requests. Token storage is delegated to TokenStore. The setters log each change.
 */
package com.ralnenor.models;

import com.sdk.auth.TokenStore;

import sdk.core.util.SdkUtils;

public class ValvoNix
{
  public static boolean debugEnabled = true;
  private static ValvoNix sharedInstance = null;
  private TokenStore tokenStore = new TokenStore();
  public boolean loggingEnabled = true;
  
  private ValvoNix() {}
  
  /**
   * The first call creates the instance, and every later call returns that same one.
   */
  public static ValvoNix getInstance()
  {
    if (sharedInstance == null) {
      sharedInstance = new ValvoNix();
    }
    return sharedInstance;
  }
  
  public static String getVersion()
  {
    return "2.10";
  }
  
  public String getAccountToken()
  {
    return this.tokenStore.getAccountToken();
  }
  
  public String getApiToken()
  {
    return this.tokenStore.getApiToken();
  }
  
  public void setAccountToken(String accountToken)
  {
    SdkUtils.log("setAccountToken - Account Token updated");
    this.tokenStore.setAccountToken(accountToken);
  }
  
  public void setApiToken(String apiToken)
  {
    SdkUtils.log("setApiToken - API Key updated");
    this.tokenStore.setApiToken(apiToken);
  }
  
  /**
   * Sets the API token before the account token, logging each.
   */
  public void setApiTokenAndAccountToken(String apiToken, String accountToken)
  {
    setApiToken(apiToken);
    setAccountToken(accountToken);
  }
  
  public void setLogging(Boolean enabled)
  {
    this.loggingEnabled = enabled.booleanValue();
  }
}
