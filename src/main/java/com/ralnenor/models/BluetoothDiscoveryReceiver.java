/*
 * Drives reader setup from Bluetooth broadcasts. A found device whose name contains "BT MAG" is
 * recorded once in the reader's discoveredReaders map. If it is already bonded it is connected at
 * once; otherwise it is sent to pairing, and a later change to the bonded state starts the
 * connection. Each finished discovery scan starts another. Progress is reported by appending step
 * numbers to the caller's progressSteps list and setting text on statusView. Only ACTION_FOUND,
 * ACTION_BOND_STATE_CHANGED and ACTION_DISCOVERY_FINISHED are acted on; any other action is
 * ignored.
 */
package com.ralnenor.models;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ralnenor.util.Logger;

import java.util.List;

class BluetoothDiscoveryReceiver extends BroadcastReceiver {

    final BluetoothReader reader;
    /**
     * Raw list of progress step numbers shared with the caller: 1 marks found or pairing, 2 marks
     * linking; it is cleared when pairing has to start over.
     */
    final List progressSteps;
    final TextView statusView;

    BluetoothDiscoveryReceiver(final BluetoothReader reader, final List progressSteps2, final TextView statusView2) {
        super();
        this.reader = reader;
        progressSteps = progressSteps2;
        statusView = statusView2;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (android.bluetooth.BluetoothDevice.ACTION_FOUND.equals(action)) {
            // When bluetooth discovers a device
            BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
            Logger.log("BT Device found: " + device.getAddress() + " | " + device.getName() + "| bond state: " + device.getBondState());

            // Check if bluetooth device we just found is the reader
            if (device.getName() != null && device.getName().contains("BT MAG") && !reader.discoveredReaders.containsKey(device.getName())) {
                // Remember the reader by its name
                reader.discoveredReaders.put(device.getName(), device);
                // A bonded reader needs no pairing, so steps 1 and 2 are added back to back and
                // the connection starts right away by hardware address.
                if (device.getBondState() == android.bluetooth.BluetoothDevice.BOND_BONDED) {
                    progressSteps.add(1);
                    statusView.setText("Linking Bluetooth Reader with your device...");
                    progressSteps.add(2);
                    reader.connectToBluetoothReader(device.getAddress());
                } else {
                    // try pairing
                    boolean continuePair = reader.pairDevice2(device);
                    // pairDevice2 picks the branch: true means pairing is under way and the
                    // bond-change branch below finishes the connection, false resets the whole
                    // search.
                    if(continuePair) {
                        // still in pairing mode
                        statusView.setText("Pairing with Bluetooth Reader...");
                        progressSteps.add(1);
                    }else{
                        // need to start over the process
                        statusView.setText("Searching for Bluetooth Reader...");
                        progressSteps.clear();
                        // Emptying the map lets the containsKey check accept the same reader again
                        // when the fresh scan finds it.
                        reader.discoveredReaders.clear();
                        reader.startDiscovery();
                    }
                }
            }
        } else if (android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // When bluetooth bond has changed
            int bondState = intent.getIntExtra(android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE, -1);
            Logger.log("Bluetooth bond change detected: " + bondState);
            // Other bond states, including the -1 default used when the extra is absent, are only
            // logged.
            if (bondState == android.bluetooth.BluetoothDevice.BOND_BONDED) {
                statusView.setText("Linking Bluetooth Reader with your device...");
                progressSteps.add(2);

                // Attempt to connect after the pairing process has succeeded
                BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                // The device comes from this intent, not from discoveredReaders, so the connection
                // goes to whichever device the broadcast names.
                reader.connectToBluetoothReader(device.getAddress());
            }
        } else if (android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // When bluetooth discovery is complete, we should restart the discovery
            Logger.log("Bluetooth discovery has finished ");
            // Restarting here makes scanning continuous; this receiver never stops discovery
            // itself.
            reader.startDiscovery();
        }
    }

}
