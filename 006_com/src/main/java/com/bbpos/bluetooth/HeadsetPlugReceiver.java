/*
 * Reacts to headset plug broadcasts, counting the jack as plugged only when both the state and
 * microphone extras are non-zero. On plug-in it picks a per-model step below the music stream's
 * maximum and sets that volume inline, on the main handler or on a new thread, depending on the
 * model. On unplug it mutes the stream. headsetPlugged keeps the latest result.
 */
package com.bbpos.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

final class HeadsetPlugReceiver extends BroadcastReceiver {
   boolean headsetPlugged;

   public final void onReceive(Context context, Intent intent) {
      if(intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
         int state = intent.getExtras().getInt("state");
         int microphone = intent.getExtras().getInt("microphone");
         boolean plugged;
         // A headset without a microphone (microphone 0) counts as unplugged, so the stream is
         // muted for it too.
         if(state != 0 && microphone != 0) {
            plugged = true;
         } else {
            plugged = false;
         }

         this.headsetPlugged = plugged;
         AudioManager audioManager = (AudioManager)context.getSystemService("audio");
         if(this.headsetPlugged) {
            int volumeStep = 0;
            ((DeviceHandler)null).handleHeadsetPlugged();
            // Some models need the output volume kept a few steps below the stream maximum.
            if(Build.MODEL.equalsIgnoreCase("HTC One")) {
               volumeStep = 4;
            } else if(Build.MODEL.equalsIgnoreCase("HYUNDAI H6")) {
               volumeStep = 3;
            } else if(!Build.MODEL.equalsIgnoreCase("milestone") && !Build.MODEL.equalsIgnoreCase("mb860")
                  && !Build.MODEL.equalsIgnoreCase("DROID RAZR") && !Build.MODEL.equalsIgnoreCase("droid2")
                  && !Build.MODEL.equalsIgnoreCase("GT-P3100") && !Build.MODEL.equalsIgnoreCase("GT-P3110")
                  && !Build.MODEL.equalsIgnoreCase("GT-P3113") && !Build.MODEL.equalsIgnoreCase("GT-I8250")
                  && !Build.MODEL.equalsIgnoreCase("GT-S5570I") && !Build.MODEL.equalsIgnoreCase("ME525+")) {
               // Models outside the negated list get step 1 when the manufacturer or model matches
               // here, and step 0 otherwise; models in the negated list get step 2.
               if(Build.MANUFACTURER.equalsIgnoreCase("motorola") || Build.MODEL.equalsIgnoreCase("Galaxy Nexus")
                     || Build.MODEL.equalsIgnoreCase("GT-P7510") || Build.MODEL.equalsIgnoreCase("U9500")
                     || Build.MODEL.equalsIgnoreCase("T9200") || Build.MODEL.equalsIgnoreCase("MT870")
                     || Build.MODEL.equalsIgnoreCase("GT-I9300") || Build.MODEL.equalsIgnoreCase("GT-I9500")
                     || Build.MODEL.equalsIgnoreCase("GT-I9505") || Build.MODEL.equalsIgnoreCase("GT-S7568")
                     || Build.MODEL.equalsIgnoreCase("ZTE N881E") || Build.MODEL.equalsIgnoreCase("XT1058")
                     || Build.MODEL.equalsIgnoreCase("HTC One_M8")) {
                  volumeStep = 1;
               }
            } else {
               volumeStep = 2;
            }

            // Only this model has the change posted to DeviceHandler.mainHandler; because it is
            // also in the step-2 list, it ends at the maximum minus 2 after 50 ms.
            if(Build.MODEL.equalsIgnoreCase("GT-I8250")) {
               DeviceHandler.mainHandler.post(new DelayedVolumeAdjustTask(this, audioManager, volumeStep));
            } else if(!Build.MODEL.equalsIgnoreCase("SPH-D600") && !Build.MODEL.equalsIgnoreCase("SPH-M830") && !Build.MODEL.equalsIgnoreCase("SPH-M950")) {
               // Default path: sleeps 50 ms on the thread running onReceive, then sets the maximum
               // minus the step; for example, a maximum of 15 with step 4 gives 11.
               try {
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }

               int maxVolume = audioManager.getStreamMaxVolume(3);
               audioManager.setStreamVolume(3, maxVolume - volumeStep, 0);
            } else {
               (new Thread(new DelayedVolumeRestoreTask(this, audioManager, volumeStep))).start();
            }
         } else {
            ((DeviceHandler)null).handleHeadsetUnplugged();
            // Unplugging mutes the music stream at once, except on the same three models, where
            // MuteTask does it after 300 ms.
            if(!Build.MODEL.equalsIgnoreCase("SPH-D600") && !Build.MODEL.equalsIgnoreCase("SPH-M830") && !Build.MODEL.equalsIgnoreCase("SPH-M950")) {
               audioManager.setStreamVolume(3, 0, 0);
            } else {
               (new Thread(new MuteTask(this, audioManager))).start();
            }
         }

      }
   }

   /**
    * Returns the last plug state recorded by onReceive; it is false until a plug-in with a
    * microphone arrives.
    */
   static boolean isHeadsetPlugged(HeadsetPlugReceiver receiver) {
      return receiver.headsetPlugged;
   }
}
