package com.bbpos.emvswipe;

/**
 * One CA public key entry of the reader (obfuscated {@code com.bbpos.emvswipe.a}), with the fields
 * DeviceResponseHandler fills from its TLV.
 */
public class AidInfo {
    public String df824a;
    public String df824b;
    public String df824d;
    public String df824e;
    public String df824f;
    public String df8250;
    public String keyIndex;
}
