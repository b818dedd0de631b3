/*
 * Starts the Bluetooth reader that matches the owner's mode. BLUETOOTH_2 starts at once, while
 * BLUETOOTH_4 also needs an input from the owner's bluetoothManager. Any other mode leaves
 * everything untouched.
 */
package unnamed;

final class OpenConnectionRunnable implements Runnable {
   private DeviceController owner;

   OpenConnectionRunnable(DeviceController owner) {
      this.owner = owner;
   }

   public final void run() {
      if(this.owner.getMode() == ReaderMode.BLUETOOTH_2) {
         // The new reader is also stored in the static DeviceController.currentDriver, which is
         // shared by every DeviceController.
         BluetoothReader reader = DeviceController.currentDriver = BluetoothReader.getInstance(this.owner.context, new BluetoothCallback(this.owner));
         reader.startBluetoothV2();
         return;
      }
      if(this.owner.getMode() == ReaderMode.BLUETOOTH_4) {
         DeviceController.currentDriver = BluetoothReader.getInstance(this.owner.context, new BluetoothCallback(this.owner));
         PipeInput input = this.owner.bluetoothManager.getInput();
         // currentDriver has already been replaced when input is null, but startBluetoothV4 is
         // skipped.
         if(input == null) {
            return;
         }

         BluetoothReader reader = DeviceController.currentDriver;
         reader.startBluetoothV4(input);
      }

   }
}
