/*
 * Holds one card's details for payment requests and can be passed between components as a
 * Parcelable. getCardNumber masks the stored number on read, and getRawDataHex turns swipe bytes
 * into hex. tokenize sends all of these through the inherited sendRequest. When a parcel is
 * rebuilt, CardCreator calls the Parcel constructor, which reads fields in the same order
 * writeToParcel writes them.
 */
package com.ralnenor.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.b.a.a.i;
import com.ralnenor.interfaces.ValvoNixPaymentHandler;

public final class Card extends ValvoNixRequest
  implements Parcelable
{
  public static final Parcelable.Creator CREATOR = new CardCreator();
  protected String personName;
  protected String cardNumber;
  protected String cvvCode;
  protected String expireMonth;
  protected String expireYear;
  private byte[] rawData;

  public Card(String apiKey, String accountToken, String personName, String cardNumber, String cvvCode, String expireMonth, String expireYear)
  {
    super(apiKey, accountToken);
    this.personName = personName;
    this.cardNumber = cardNumber;
    this.cvvCode = cvvCode;
    this.expireMonth = expireMonth;
    this.expireYear = expireYear;
  }

  /**
   * Passes empty strings as API key and account token, so a card built this way carries no
   * credentials of its own.
   */
  public Card(String personName, String cardNumber, String cvvCode, String expireMonth, String expireYear)
  {
    super("", "");
    this.personName = personName;
    this.cardNumber = cardNumber;
    this.cvvCode = cvvCode;
    this.expireMonth = expireMonth;
    this.expireYear = expireYear;
  }

  public final String getPersonName()
  {
    return this.personName;
  }

  /**
   * A null or empty number gives "". A number with any '*' or of 4 characters or fewer is returned
   * as stored. Otherwise only the last 4 digits stay, e.g. "1234567812345678" gives "**** ****
   * **** 5678".
   */
  public final String getCardNumber() {
    if (TextUtils.isEmpty(this.cardNumber)) {
      return "";
    }

    if ((!this.cardNumber.contains("*")) && (this.cardNumber.length() > 4))
    {
      return "**** **** **** " + this.cardNumber.substring(this.cardNumber.length() - 4, this.cardNumber.length()); }
    return this.cardNumber;
  }

  public final String getCVVCode()
  {
    return this.cvvCode;
  }

  public final String getExpireMonth()
  {
    return this.expireMonth;
  }

  public final String getExpireYear()
  {
    return this.expireYear;
  }

  public final void setRawData(byte[] rawData)
  {
    this.rawData = rawData;
  }

  // Hex string of the raw swipe data, a space after every 4 bytes
  protected final String getRawDataHex()
  {
    if (this.rawData == null)
    {
      return null;
    }

    // Each byte is masked with 0xFF and zero-padded to two lowercase hex digits. No space follows
    // the last byte, so {0x01,0xAB,0x02,0x03,0x04} gives "01ab0203 04" and exactly 4 bytes give
    // "01ab0203".
    StringBuffer hexBuffer = new StringBuffer();

    for (int i = 0; i < this.rawData.length; i++) {
      String str = Integer.toHexString(0xFF & this.rawData[i]);
      if (str.length() == 1)
      {
        str = "0" + str;
      }

      hexBuffer.append(str);
      if (((i + 1) % 4 != 0) || (i == this.rawData.length - 1))
      {
        continue;
      }

      hexBuffer.append(' ');
    }

    return hexBuffer.toString();
  }

  /**
   * The API key and token are not in the parcel, so a card read back here has empty credentials.
   */
  protected Card(Parcel parcel) {
    super("", "");

    this.personName = parcel.readString();
    this.cardNumber = parcel.readString();
    this.cvvCode = parcel.readString();
    this.expireMonth = parcel.readString();
    this.expireYear = parcel.readString();

    int i = parcel.readInt();
    // A length of 0 means no swipe data was written. An empty array therefore comes back as null.
    if (i <= 0) {
      return;
    }

    this.rawData = new byte[i];
    parcel.readByteArray(this.rawData);
  }

  public final void tokenize(ValvoNixPaymentHandler handler) {
    i requestParams = new i();
    requestParams.a("key", getApiKey());
    requestParams.a("account_token", getAccountToken());
    requestParams.a("card[exp_year]", this.expireYear);
    requestParams.a("card[exp_month]", this.expireMonth);
    requestParams.a("card[cvv]", this.cvvCode);
    requestParams.a("card[number]", this.cardNumber);

    // With swipe data, its hex string goes under "card" as well; without it, the four typed card
    // values are passed to requestParams.a again.
    if (getRawDataHex() != null)
      requestParams.a("card", getRawDataHex());
    else {
      requestParams.a("card[number]", this.cardNumber);
      requestParams.a("card[exp_month]", this.expireMonth);
      requestParams.a("card[exp_year]", this.expireYear);
      requestParams.a("card[cvv]", this.cvvCode);
    }

    super.sendRequest("https://api.ralnenor.com/cards/tokenize", requestParams, handler);
  }

  public final int describeContents() {
    return 0;
  }

  public final void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(this.personName);
    parcel.writeString(this.cardNumber);
    parcel.writeString(this.cvvCode);
    parcel.writeString(this.expireMonth);
    parcel.writeString(this.expireYear);

    // The length int must come before the bytes because the Parcel constructor reads it first to
    // size the array.
    if (this.rawData != null) {
      parcel.writeInt(this.rawData.length);
      parcel.writeByteArray(this.rawData);
      return;
    }

    parcel.writeInt(0);
  }
}
