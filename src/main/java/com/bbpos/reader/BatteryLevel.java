/*
 * Two battery warning levels, passed by SetLevelTask to onBattery.
 */
package com.bbpos.reader;

public enum BatteryLevel
{
	LOW,
	CRITICALLY_LOW
}
