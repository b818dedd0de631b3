/*
 * Public class that adds nothing of its own; all of its behavior comes from DeviceHandler.
 */
package com.bbpos.bluetooth;

public final class DeviceController extends DeviceHandler {
}
