/*
 * Sets up the audio reader. It stops a running SDK session first, then fetches the AudioReader for
 * the owner's context and listener, loads the data, enables the reader and reapplies any saved
 * setting.
 */
package unnamed;

final class InitReaderRunnable implements Runnable {
   private DeviceController owner;
   private final ControllerListener listener;
   private final byte[] data;

   InitReaderRunnable(DeviceController owner, ControllerListener listener, byte[] data) {
      this.owner = owner;
      this.listener = listener;
      this.data = data;
   }

   public final void run() {
      if(SdkSettings.running) {
         DeviceController.stopRequested = true;
         SdkSettings.stop();
      }

      DeviceController.audioDriver = AudioReader.getInstance(this.owner.context, this.listener);
      // The data goes in before setEnabled(true), so the reader is enabled with this payload
      // already set.
      DeviceController.audioDriver.setData(this.data);
      DeviceController.audioDriver.setEnabled(true);
      // savedSetting must be non-null; an empty value skips applySetting.
      if(!SdkSettings.savedSetting.equals("")) {
         DeviceController.audioDriver.applySetting(SdkSettings.savedSetting);
      }

   }
}
