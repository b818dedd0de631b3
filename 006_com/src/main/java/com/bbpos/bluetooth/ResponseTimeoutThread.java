/*
 * Waits for a reply to one sent data command. If the thread is not cancelled in the meantime, it
 * resends the command or reports failure through the sender's handler. AudioCommandSender starts
 * one after each playback and sets the cancelled flag when a reply arrives or another command is
 * sent.
 */
package com.bbpos.bluetooth;

final class ResponseTimeoutThread extends Thread {
   boolean cancelled = false;
   private DataCommand command;
   private AudioCommandSender sender = null;

   ResponseTimeoutThread(AudioCommandSender sender, DataCommand command) {
      this.sender = sender;
      this.command = command;
   }

   public final void run() {
      // Waits 1000 ms, or 1500 ms when the payload exceeds 200 bytes: 201 bytes gives 1500, and
      // exactly 200 gives 1000.
      int delay = 1000;
      if(this.command.getPayload() != null) {
         byte[] payload = this.command.getPayload();
         int payloadLength = payload.length;
         int longDelay = 1500;
         if(payloadLength > 200) {
            delay = longDelay;
         }
      }

      try {
         Thread.sleep((long)delay);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      // An interrupt only cuts the wait short; the cancelled flag still decides what happens.
      if(!this.cancelled) {
         if(AudioCommandSender.isPaused(this.sender)) {
            if(this.sender.retryCount > 0) {
               this.sender.clearPendingCommand();
               return;
            }

            AudioCommandSender current = this.sender;
            int nextRetry = current.retryCount + 1;
            current.retryCount = nextRetry;
            this.sender.enqueueCommand(this.command);
         } else if(this.sender.retryCount < 4) {
            AudioCommandSender current = this.sender;
            int nextRetry = current.retryCount + 1;
            current.retryCount = nextRetry;
            this.sender.enqueueCommand(this.command);
         } else {
            // Tag 126 marks the device not ready and tag 92 reports power off instead of an error;
            // any other tag gets CRC_ERROR when crcEnabled is set, and TIMEOUT otherwise.
            if(this.sender.lastCommand.getTag() == 126) {
               AudioCommandSender.getHandler(this.sender).setDeviceReady(false);
            } else if(this.sender.lastCommand.getTag() == 92) {
               AudioCommandSender.getHandler(this.sender).setPowerState(false);
            } else {
               DeviceHandler handler = AudioCommandSender.getHandler(this.sender);
               CommandError error;
               if(DeviceHandler.crcEnabled) {
                  error = CommandError.CRC_ERROR;
               } else {
                  error = CommandError.TIMEOUT;
               }

               handler.reportError(error, "");
            }

            this.sender.clearPendingCommand();
         }
      }

   }

   static void cancel(ResponseTimeoutThread thread) {
      thread.cancelled = true;
   }
}
