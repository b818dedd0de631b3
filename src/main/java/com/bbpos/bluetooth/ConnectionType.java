/*
 * Kinds of link to the reader, with NONE meaning no connection.
 */
package com.bbpos.bluetooth;

public enum ConnectionType {
   NONE,
   AUDIO,
   BLUETOOTH_2,
   BLUETOOTH_4,
   SERIAL;
}
