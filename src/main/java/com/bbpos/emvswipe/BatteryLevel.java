/*
 * Two low-battery levels, which ErrorTypeRunnable passes to the listener's onBatteryLow.
 */
package com.bbpos.emvswipe;

public enum BatteryLevel {
    LOW, CRITICALLY_LOW;
}
