/*
 * Chooses a connection path from the controller's current chip mode, using the controller's static
 * state. For each of the three handled modes it builds a new BBDeviceController tied to a
 * ReaderEventForwarder2 around the shared controller instance, then starts it on that link. It
 * also sets the static onlineMode flag. Any other mode leaves that state untouched.
 */
package unnamed;

import android.annotation.SuppressLint;

final class ConnectTask implements Runnable {
    private WisePadController owner;

    ConnectTask(WisePadController owner) {
        this.owner = owner;
    }

    @SuppressLint("NewApi")
    public final void run() {
        // Branched on mode and started the appropriate connection
        if (WisePadController.getCurrentMode() == ChipMode.BLUETOOTH_2) {
            WisePadController.onlineHandler = new BBDeviceController(WisePadController.context, new ReaderEventForwarder2(WisePadController.instance));

            // The link's readers are stopped before the connected device and socket go to the
            // pairing call.
            WisePadController.bluetoothLink.stopReaders();
            WisePadController.onlineHandler.startBluetoothPairing(BluetoothLink.connectedDevice, BluetoothLink.socket);
            WisePadController.onlineMode = true;
        } else if (WisePadController.getCurrentMode() == ChipMode.BLUETOOTH_4) {
            WisePadController.onlineHandler = new BBDeviceController(WisePadController.context, new ReaderEventForwarder2(WisePadController.instance));

            PipeInput pipe;
            // The handler is already replaced at this point, so a null transport returns with that
            // new handler in place and onlineMode unchanged.
            if ((pipe = WisePadController.bluetoothLink.createTransport()) == null) {
                return;
            }

            WisePadController.onlineHandler.connectBluetooth4(WisePadController.bluetoothLink.gatt, WisePadController.bluetoothLink.characteristic, pipe, BluetoothLink.writeLock);
            WisePadController.onlineMode = true;
        } else if (WisePadController.getCurrentMode() == ChipMode.SERIAL) {
            // Unlike the other branches, onlineMode is set before the handler is created.
            WisePadController.onlineMode = true;
            WisePadController.onlineHandler = new BBDeviceController(WisePadController.context, new ReaderEventForwarder2(WisePadController.instance));

            WisePadController.onlineHandler.startSerial();
        }
    }
}
