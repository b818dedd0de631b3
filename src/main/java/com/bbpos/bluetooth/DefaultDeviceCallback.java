/*
 * Same contract as DeviceCallback under another name; it declares no extra methods.
 */
package com.bbpos.bluetooth;

public interface DefaultDeviceCallback extends DeviceCallback {
}
