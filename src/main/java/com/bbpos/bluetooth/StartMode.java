/*
 * Start choices: plain, or with online processing forced.
 */
package com.bbpos.bluetooth;

public enum StartMode {
   START,
   START_WITH_FORCE_ONLINE;
}
