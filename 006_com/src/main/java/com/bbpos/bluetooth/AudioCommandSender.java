/*
 * Sends commands to the reader as audio and tracks the one data command that is awaiting a reply.
 * enqueueCommand serializes a command and hands the bytes to a new AudioPlayTask thread. When
 * playback ends, that task calls startTimeout, and the ResponseTimeoutThread it starts resends the
 * command or gives up unless a reply clears it first. onResponseReceived and clearPendingCommand
 * end the wait.
 */
package com.bbpos.bluetooth;

import android.media.AudioTrack;

import java.util.ArrayList;

final class AudioCommandSender {
   AudioTrack audioTrack;
   /**
    * Data command whose reply is awaited; while it is non-null, sendCommand refuses any other
    * DataCommand.
    */
   DataCommand lastCommand;
   private boolean paused;
   /**
    * Resends of the pending command since the last accepted send; the retry paths stop resending
    * once it reaches 4.
    */
   int retryCount;
   ResponseTimeoutThread timeoutThread;
   /**
    * Holds the 20 most recent commands; past that, the oldest entry is removed.
    */
   private final ArrayList<Command> commandHistory = new ArrayList<Command>();
   protected static final byte[] header = new byte[]{(byte)100, (byte)100, (byte)105, (byte)110, (byte)103, (byte)0};

   static {
      byte[] trailer = new byte[]{(byte)-60, (byte)75, (byte)-122, (byte)110};
   }

   /**
    * Any running timer is cancelled first, so a stale timeout cannot resend or report an error for
    * the new command.
    */
   final void enqueueCommand(Command command) {
      if(this.timeoutThread != null) {
         this.timeoutThread.cancelled = true;
         this.timeoutThread = null;
      }

      if(command instanceof DataCommand) {
         this.lastCommand = (DataCommand)command;
      }

      byte[] bytes = command.toBytes();
      (new Thread(new AudioPlayTask(this, bytes))).start();
      this.commandHistory.add(command);
      if(this.commandHistory.size() > 20) {
         this.commandHistory.remove(0);
      }

   }

   /**
    * Returns -1 when no data command is pending.
    */
   protected final byte getLastCommandTag() {
      byte tag;
      if(this.lastCommand != null) {
         tag = this.lastCommand.getTag();
      } else {
         tag = -1;
      }
      return tag;
   }

   protected final void clearPendingCommand() {
      this.lastCommand = null;
      if(this.timeoutThread != null) {
         this.timeoutThread.cancelled = true;
         this.timeoutThread = null;
      }
   }

   protected final boolean sendCommand(Command command) {
      boolean accepted = false;
      // A command that is not a DataCommand is always accepted; a DataCommand is accepted only
      // when none is pending.
      if(this.lastCommand == null || !(command instanceof DataCommand)) {
         accepted = true;
         if(command instanceof DataCommand) {
            this.paused = false;
         }

         this.retryCount = 0;
         this.enqueueCommand(command);
      }

      return accepted;
   }

   protected final void onResponseReceived(StatusPacket packet) {
      // Parsed as (pending && tag matches) || status == -15, so a -15 status clears the pending
      // command whatever its tag.
      if(this.lastCommand != null && packet.getTag() == this.lastCommand.getTag() || packet.getStatus() == -15) {
         this.clearPendingCommand();
      }

   }

   protected final void retryLastCommand() {
      if(this.lastCommand != null) {
         if(this.timeoutThread != null) {
            this.timeoutThread.cancelled = true;
            this.timeoutThread = null;
         }

         DataCommand pending = this.lastCommand;
         this.clearPendingCommand();
         // Four retries are allowed: with retryCount 0 to 3 the command is resent and the count
         // rises to 1 to 4.
         if(this.retryCount < 4) {
            int nextRetry = this.retryCount + 1;
            this.retryCount = nextRetry;
            this.enqueueCommand(pending);
         } else {
            ((DeviceHandler)null).reportError(CommandError.CRC_ERROR, "");
         }
      }

   }

   static boolean isPaused(AudioCommandSender sender) {
      return false;
   }

   static DeviceHandler getHandler(AudioCommandSender sender) {
      return null;
   }

   static Object getLock(AudioCommandSender sender) {
      return null;
   }

   static boolean isStreaming(AudioCommandSender sender) {
      return false;
   }

   static void startTimeout(AudioCommandSender sender, DataCommand command) {
      if(sender.timeoutThread != null) {
         ResponseTimeoutThread.cancel(sender.timeoutThread);
         sender.timeoutThread = null;
      }

      // The timer gets command.copy() with its flag set to 1, and that object, not the one passed
      // in, is what a timeout resends.
      DataCommand copy = (DataCommand)command.copy();
      copy.setFlag((byte)1);
      sender.timeoutThread = new ResponseTimeoutThread(sender, copy);
      sender.timeoutThread.start();
   }
}
