/*
 * Battery warning levels passed to onBatteryLevel, from low to critically low.
 */
package com.bbpos.bluetooth;

public enum BatteryLevel {
   LOW,
   CRITICALLY_LOW;
}
