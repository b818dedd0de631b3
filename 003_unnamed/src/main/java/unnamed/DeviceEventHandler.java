/*
 * Relays reader events from ReaderEventCallback to the owner ReaderManager's listener, adding
 * rules for plug events and auto-config results. A plug-in with ReaderStatus.code 0 needs a loaded
 * config and a yes from the user before connect runs. An unplug always disconnects. A finished
 * auto-config is saved to file and converted before the listener sees it.
 */
package unnamed;

import java.io.IOException;

final class DeviceEventHandler implements ReaderEventCallback {
   final ReaderManager owner;

   private DeviceEventHandler(ReaderManager owner) {
      this.owner = owner;
   }

   public final void onReaderPlugged(boolean attached) {
      if(attached) {
         if(ReaderStatus.code == 0) {
            if(ReaderManager.getConfigSource(this.owner).getLoadedConfig() == null) {
               SdkLog.info("SDK", "reader attached, but no config loaded");
               return;
            }

            boolean confirmed = ReaderManager.getListener(this.owner).requestConfirmation(0, "Device detected in headphone. Press Yes if it is UniMag.");
            if(confirmed) {
               this.owner.connect();
               return;
            }
         }
      } else {
         // Read before disconnect() so the check below reflects the state at unplug; onDetached is
         // sent from here only when no connection was up.
         boolean wasConnected = this.owner.connected;
         this.owner.disconnect();
         if(!wasConnected) {
            ReaderManager.getListener(this.owner).onDetached();
         }
      }
   }

   public final void onProgress(int value) {
      ReaderManager.getListener(this.owner).onProgress(value);
   }

   public final void onAutoConfigDone(ReaderConfig config) {
      if(config != null) {
         try {
            ReaderManager.saveConfigToFile(config);
         } catch (IOException e) {
            SdkLog.error("SDK", "***=== saveConfigToFile:" + e.toString());
         }

         ReaderManager.getListener(this.owner).onAutoConfigCompleted(ConfigConverter.convert(config));
         return;
      }
      // A null config is the only failure path here, and the listener gets a fixed message.
      ReaderManager.getListener(this.owner).onAutoConfigFailed("Auto Config failed.");
   }

   public final void onMessage(String message) {
      ReaderManager.getListener(this.owner).onMessage(message);
   }

   /**
    * Package-visible route to the private constructor; only owner is kept.
    */
   DeviceEventHandler(ReaderManager owner, byte marker) {
      this(owner);
   }
}
