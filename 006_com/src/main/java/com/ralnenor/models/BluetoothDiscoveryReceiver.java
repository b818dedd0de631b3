/*
 * Drives Bluetooth discovery of card readers from system broadcasts. A found device is kept only
 * if its name contains "BT MAG" and is not already in reader.foundDevices. A bonded device is
 * connected at once; an unbonded one is paired and connected later, when its bond-state broadcast
 * reports BOND_BONDED. Pairing that cannot start, and each discovery-finished broadcast, start the
 * search again. The devices list gets 1 appended when a match starts pairing or linking, and 2
 * when linking starts.
 */
package com.ralnenor.models;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import com.ralnenor.util.Logger;

class BluetoothDiscoveryReceiver extends BroadcastReceiver
{

    final BluetoothReader reader;
    final List devices;
    final TextView statusView;

    BluetoothDiscoveryReceiver(BluetoothReader reader, List devices, TextView statusView) {

        this.reader = reader;
        this.devices = devices;
        this.statusView = statusView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            Logger.log("BT Device found: " + device.getAddress() + " | " + device.getName() + "| bond state: " + device.getBondState());

            // Because devices are keyed by name, a second device with the same name is ignored,
            // and a null name never matches.
            if (device.getName() != null && device.getName().contains("BT MAG") && !reader.foundDevices.containsKey(device.getName())) {

                reader.foundDevices.put(device.getName(), device);
                // "bonded" means already paired
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    // Already bonded: pairing is skipped, so both markers are appended before
                    // connecting by the device's MAC address.
                    devices.add(Integer.valueOf(1));
                    statusView.setText("Linking Bluetooth Reader with your device...");
                    devices.add(Integer.valueOf(2));
                    reader.connectToBluetoothReader(device.getAddress());
                    return;
                }
                else if (reader.pairDevice(device)) {
                    // Start bonding to pair
                    statusView.setText("Pairing with Bluetooth Reader...");
                    devices.add(Integer.valueOf(1));
                } else {

                    statusView.setText("Searching for Bluetooth Reader...");

                    // Clearing both collections lets the same reader be found and tried again on
                    // the fresh search.
                    devices.clear();
                    reader.foundDevices.clear();

                    reader.startDeviceSearch();
                }
            }
        }
        // When the pairing changes
        else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

            // -1 is the fallback when the extra is absent. Only BOND_BONDED leads to a connection;
            // other states are just logged.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

            Logger.log("Bluetooth bond change detected: " + state);

            if (state == BluetoothDevice.BOND_BONDED) {

                statusView.setText("Linking Bluetooth Reader with your device...");
                devices.add(Integer.valueOf(2));
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                reader.connectToBluetoothReader(device.getAddress());
            }
        }
        // When discovery has finished
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            Logger.log("Bluetooth discovery has finished ");

            reader.startDeviceSearch();
        }
    }
}
