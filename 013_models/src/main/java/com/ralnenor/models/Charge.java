/*
 * Represents a charge returned by the server and sends follow-up requests to
 * "/charges/<token>/<action>". The instance methods refund and voidCharge take the token from a
 * details map and pass this object to their callbacks. The static processCapture, processRefund
 * and processVoid take the token directly and post through a new ApiRequest, because they have no
 * instance. Amounts are held as integers in hundredths and exposed as BigDecimal values with two
 * decimal places.
 */
package com.ralnenor.models;

import com.d.a.a.i;
import com.ralnenor.interfaces.ValvoNixCaptureHandler;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.util.SdkUtils;

public final class Charge
  extends ApiRequest
{
  public static final String REQUEST_KEY_AMOUNT = "amount";
  public static final String REQUEST_KEY_CHARGE_TOKEN = "token";
  public static final String REQUEST_KEY_CURRENCY = "currency";
  public static final String REQUEST_KEY_CUSTOMER_ID = "customer_id";
  public static final String REQUEST_KEY_DESCRIPTION = "description";
  public static final String REQUEST_KEY_META_DATA = "metadata";
  /**
   * Held in hundredths: 1999 is exposed by getAmount as 19.99.
   */
  private Integer amount;
  private Integer amountRefunded;
  private Boolean captured;
  private Date created;
  private HashMap metadata;
  private String referenceId;
  private Boolean refunded;
  private String token;
  private Boolean voided;
  
  public Charge()
  {
    this.token = "";
    this.referenceId = "";
    this.amount = Integer.valueOf(0);
    this.amountRefunded = Integer.valueOf(0);
    this.created = new Date();
  }
  
  /**
   * getInt throws when "amount" is missing or not an int. The exception is caught after token is
   * set, so metadata, created and the other fields stay null. Metadata values are copied as
   * strings through optString.
   */
  public Charge(JSONObject json)
  {
    try
    {
      this.token = json.optString("token");
      json.optString("currency");
      this.amount = Integer.valueOf(json.getInt("amount"));
      this.refunded = Boolean.valueOf(json.optBoolean("refunded"));
      this.captured = Boolean.valueOf(json.optBoolean("captured"));
      this.voided = Boolean.valueOf(json.optBoolean("voided"));
      this.amountRefunded = Integer.valueOf(json.optInt("amount_refunded"));
      this.referenceId = json.optString("reference_id");
      JSONObject metadataJson = json.optJSONObject("metadata");
      if (this.metadata == null) {
        this.metadata = new HashMap();
      }
      if (metadataJson != null)
      {
        Iterator keys = metadataJson.keys();
        while (keys.hasNext())
        {
          String key = (String)keys.next();
          this.metadata.put(key, metadataJson.optString(key));
        }
      }
      this.created = new Date();
      return;
    }
    catch (JSONException exception)
    {
      SdkUtils.log("Charge: JSONException caught: " + exception.getLocalizedMessage());
    }
  }
  
  private static String getChargeUrl()
  {
    return baseUrl + "/charges";
  }
  
  private static String getStaticChargeUrl()
  {
    return baseUrl + "/charges";
  }
  
  private static String getTokenFromMap(HashMap details)
  {
    String value = (String)details.get("token");
    String result = value;
    if (value == null) {
      result = "";
    }
    return result;
  }
  
  public final Date getCreated()
  {
    return this.created;
  }
  
  /**
   * Divides by 100 as a double and then rounds to two places, so 1999 gives 19.99. Unboxing throws
   * if amount is null.
   */
  public final BigDecimal getAmount()
  {
    return BigDecimal.valueOf(this.amount.intValue() / 100.0D).setScale(2, RoundingMode.HALF_EVEN);
  }
  
  public final BigDecimal getAmountRefunded()
  {
    return BigDecimal.valueOf(this.amountRefunded.intValue() / 100.0D).setScale(2, RoundingMode.HALF_EVEN);
  }
  
  public final HashMap getMetadata()
  {
    return this.metadata;
  }
  
  public final String getReferenceId()
  {
    return this.referenceId;
  }
  
  public final String getToken()
  {
    return this.token;
  }
  
  /**
   * A null flag is treated as false and stored, so it is not null on later calls. isRefunded and
   * isVoided do the same.
   */
  public final boolean isCaputred()
  {
    if (this.captured == null) {
      this.captured = Boolean.valueOf(false);
    }
    return this.captured.booleanValue();
  }
  
  public final boolean isRefunded()
  {
    if (this.refunded == null) {
      this.refunded = Boolean.valueOf(false);
    }
    return this.refunded.booleanValue();
  }
  
  public final boolean isVoided()
  {
    if (this.voided == null) {
      this.voided = Boolean.valueOf(false);
    }
    return this.voided.booleanValue();
  }
  
  /**
   * The token comes from the details map. When it is absent it becomes "", which leaves an empty
   * path segment in the URL.
   */
  public final void refund(HashMap details, ValvoNixPaymentHandler handler)
  {
    SdkUtils.log("Charge refund");
    i requestParams = new i();
    requestParams.a("key", ValvoNix.getInstance().getApiToken());
    requestParams.a("amount", SdkUtils.amountFromMap(details).toString());
    String str = getChargeUrl() + "/" + getTokenFromMap(details) + "/refund";
    super.post(str, requestParams, new RefundCallback(this, handler));
  }
  
  public final void voidCharge(HashMap details, ValvoNixPaymentHandler handler)
  {
    SdkUtils.log("Charge void");
    i requestParams = new i();
    requestParams.a("key", ValvoNix.getInstance().getApiToken());
    String str = getChargeUrl() + "/" + getTokenFromMap(details) + "/void";
    super.post(str, requestParams, new VoidCallback(this, handler));
  }
  
  /**
   * Takes a decimal amount and converts it through SdkUtils.convertAmount before sending, whereas
   * refund reads the amount from a map.
   */
  public static void processCapture(String chargeToken, double amount, ValvoNixCaptureHandler handler)
  {
    SdkUtils.log("Charge capture");
    i requestParams = new i();
    requestParams.a("key", ValvoNix.getInstance().getApiToken());
    requestParams.a("amount", SdkUtils.convertAmount(amount).toString());
    new ApiRequest().post(getStaticChargeUrl() + "/" + chargeToken + "/capture", requestParams, new CaptureCallback(handler));
  }
  
  public static void processRefund(String chargeToken, double amount, ValvoNixPaymentHandler handler)
  {
    SdkUtils.log("Charge refund");
    i requestParams = new i();
    requestParams.a("key", ValvoNix.getInstance().getApiToken());
    requestParams.a("amount", SdkUtils.convertAmount(amount).toString());
    new ApiRequest().post(getStaticChargeUrl() + "/" + chargeToken + "/refund", requestParams, new SimpleRefundCallback(handler));
  }
  
  public static void processVoid(String chargeToken, ValvoNixPaymentHandler handler)
  {
    SdkUtils.log("Charge void");
    i requestParams = new i();
    requestParams.a("key", ValvoNix.getInstance().getApiToken());
    new ApiRequest().post(getStaticChargeUrl() + "/" + chargeToken + "/void", requestParams, new SimpleVoidCallback(handler));
  }
}
