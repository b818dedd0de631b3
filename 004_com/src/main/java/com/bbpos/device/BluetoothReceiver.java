/*
 * Reacts to system Bluetooth broadcasts for one BluetoothScanner, reading and updating its shared
 * fields state, nameFilters, foundDevices, adapter, connectedDevice and controller. A found
 * classic device that passes the name filters is appended to the scanner's list, and the whole
 * list is pushed to the controller. While scanning, discovery is restarted each time it finishes.
 * When a bonding attempt ends, one thread waiting on BluetoothScanner.lock is woken, if any. When
 * the connected device disconnects during connecting or connected state, the controller is told to
 * start Bluetooth again.
 */
package com.bbpos.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;

/**
 * Handles Bluetooth discovery, bonding and disconnection broadcasts for the scanner.
 */
final class BluetoothReceiver extends BroadcastReceiver {
	/**
	 * Shared scanner whose state and lists every branch reads; set once by the constructor.
	 */
	private BluetoothScanner scanner;
	
	BluetoothReceiver(BluetoothScanner bluetooth) {
		super();
		scanner = bluetooth;
	}
	
	/**
	 * NewApi is suppressed because getType is called only behind the SDK_INT check below.
	 */
	@SuppressLint("NewApi")
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(BluetoothDevice.ACTION_FOUND)) {
			// A found device counts only while the scanner is in SCANNING_BTV2 and has name
			// filters.
			if (scanner.state != BluetoothState.SCANNING_BTV2)
				return;
			if (scanner.nameFilters == null)
				return;
			BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			// The raw name goes to notifyHint before any filtering, so rejected devices still
			// produce a hint.
			scanner.controller.notifyHint(device.getName());

			// Unnamed devices and names ending in "LE" are dropped here.
			if (device.getName() == null || device.getName().endsWith("LE")) {
				return;
			}
			if (Build.VERSION.SDK_INT >= 18) {  // BluetoothDevice.DEVICE_TYPE_DUAL
				// On API 18 and later only classic, unknown or type code 3 devices continue.
				if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC && device.getType() != 3 && device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
					return;
				}
			}
			// Duplicate check by address, so repeated ACTION_FOUND broadcasts for one device add
			// it once.
			for (int i=0;i<scanner.foundDevices.size();i++) {
				if (((BluetoothDevice) scanner.foundDevices.get(i)).getAddress().equals(device.getAddress())) {
					return;
				}
			}

			boolean bDeviceAdded = false;
			for (int i=0;i<scanner.nameFilters.length;i++) {
				// Case-insensitive substring match with a fixed locale: name "Reader-42" matches
				// filter "reader". The first matching filter adds the device and dispatches the
				// full list.
				if (device.getName().toLowerCase(Locale.ENGLISH).contains(scanner.nameFilters[i].toLowerCase(Locale.ENGLISH))) {
					scanner.foundDevices.add(device);
					scanner.controller.dispatchList(scanner.foundDevices);
					bDeviceAdded = true;
					break;
				}
			}
			if (!bDeviceAdded) {
				return;
			}
		}
		else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
			if (scanner.state == BluetoothState.SCANNING_BTV2) {
				if (scanner.adapter.isDiscovering()) {
					scanner.adapter.cancelDiscovery();
				}
				// Restarting discovery each time it finishes keeps scanning going for as long as
				// state stays SCANNING_BTV2.
				scanner.adapter.startDiscovery();
			}
			else {
				return;
			}
		}
		else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
			int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

			// Only leaving BOND_BONDING, whether bonded or back to none, releases the waiter; the
			// -1 defaults never match.
			if (previousBondState == BluetoothDevice.BOND_BONDING && (bondState == BluetoothDevice.BOND_BONDED || bondState == BluetoothDevice.BOND_NONE)) {
			     // notify must be called while holding the lock's monitor, or it throws
			     // IllegalMonitorStateException.
			     synchronized (BluetoothScanner.lock) {
                     BluetoothScanner.lock.notify();
                 }
			}
			else {
				return;
			}
		}
		else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (scanner.state == BluetoothState.CONNECTING_BTV2 ||
				scanner.state == BluetoothState.CONNECTED_BTV2) {
				// Disconnects of other devices, or with no connected device recorded, are ignored.
				if (scanner.connectedDevice != null && device.getAddress().equals(scanner.connectedDevice.getAddress())) {
					scanner.controller.startBluetooth();
				}
			}
			else {
				return;
			}
		}
	}
}
