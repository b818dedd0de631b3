package com.bbpos.bluetooth;

final class ReconnectThread implements Runnable {
   private BluetoothConnection controller;

   ReconnectThread(BluetoothConnection connection) {
      this.controller = connection;
   }

   /**
    * Stops the command thread, then resends the current command at most four times, counting
    * retries on the connection.
    */
   public final void run() {
      BluetoothConnection connection = this.controller;
      connection.stopCommandThread();
      if(this.controller.retryCount < 4) {
         BluetoothConnection current = this.controller;
         int nextRetry = current.retryCount + 1;
         current.retryCount = nextRetry;
         if(this.controller.currentCommand != null) {
            BluetoothConnection target = this.controller;
            BluetoothConnection.resendCommand(target, this.controller.currentCommand);
         }
      } else if(this.controller.currentCommand != null) {
         // Retries exhausted: tag 126 marks the device not ready, other tags report TIMEOUT; the
         // current command is then cleared. With no current command nothing is reported.
         if(this.controller.currentCommand.getTag() == 126) {
            this.controller.controller.setDeviceReady(false);
         } else {
            DeviceHandler handler = this.controller.controller;
            CommandError error = CommandError.TIMEOUT;
            handler.reportError(error, "");
         }

         this.controller.clearCurrentCommand();
      }
   }
}
