/*
 * Reacts to headset plug broadcasts by bringing the reader's audio link up or down. An event
 * counts as plugged only when both the state and microphone extras are nonzero; then it marks the
 * device plugged, starts the headset path and restarts audio. Otherwise it stops the headset path,
 * tears down an active EMV device, clears firmwareVersion, reports the disconnect and adjusts the
 * music stream volume.
 */
package com.bbpos.emvswipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

final class HeadsetReceiver extends BroadcastReceiver
{
  boolean headsetPlugged;
  boolean headsetEventReceived;

  private HeadsetReceiver(SwipeController device, SwipeController controller)
  {
	this.headsetPlugged = false;
	this.headsetEventReceived = false;

    this.device = device;
    this.controller = controller;
  }

  /**
   * The byte argument is ignored; it only selects this package-visible constructor over the
   * private one.
   */
  HeadsetReceiver(SwipeController device, SwipeController controller, byte unused)
  {
    this(device, controller);
  }

  public final void onReceive(Context paramContext, Intent paramIntent)
  {
    if (paramIntent.getAction().equals("android.intent.action.HEADSET_PLUG"))
    {
      // Set on the first plug broadcast and never cleared in this class.
      this.headsetEventReceived = true;
      int state = paramIntent.getExtras().getInt("state");
      int microphone = paramIntent.getExtras().getInt("microphone");
      // A headset without a microphone (microphone 0) is treated the same as an unplug.
      if ((state == 0) || (microphone == 0))
        this.headsetPlugged = false;
      else
        this.headsetPlugged = true;
      AudioManager localAudioManager = (AudioManager)paramContext.getSystemService("audio");
      if (this.headsetPlugged)
      {
        SwipeController.setUnplugged(this.device, false);
        boolean bool = SwipeController.usesHeadset;
        if (bool)
          this.controller.startHeadset();
        // on these models the audio helper is briefly started and stopped again
        if (Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID2")
            || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("MB612")
            || Build.MODEL.equalsIgnoreCase("ME525+"))
        {
          bool = SwipeController.awhelper.isAvailable();
          if (bool)
          {
            SwipeController.awhelper.start();
            try
            {
              // The helper runs for about 200 ms before being stopped; an interrupt only prints
              // the stack trace and the stop still happens, and any exception from stop is
              // ignored.
              Thread.sleep(200L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            try
            {
              SwipeController.awhelper.stop();
            }
            catch (Exception e)
            {
            }
          }
        }
        this.device.restartAudio();
      }
      else
      {
        boolean bool = SwipeController.usesHeadset;
        if (bool)
          this.controller.stopHeadset();
        if (SwipeController.emvMode)
        {
            CommLinkType commLinkType = SwipeController.device.getCommLinkType();
          // emvMode is cleared before disconnect and reset, and onAudioStopped is called only when
          // the link was audio, using the type read before teardown.
          SwipeController.emvMode = false;
          SwipeController.device.disconnect();
          SwipeController.device.reset();
          if (commLinkType == CommLinkType.AUDIO)
          	device.onAudioStopped();
        }
        SwipeController.firmwareVersion = null;
        
        this.device.onDisconnected();
        if (Protocol.useThreadVolume)
        {
            // When useThreadVolume is set, the volume work is handed to VolumeResetTask on a new
            // thread with this receiver and the AudioManager; otherwise stream 3, the music
            // stream, is set to its maximum on one model and to zero on all others.
            Thread thread = new Thread(new VolumeResetTask(this, localAudioManager));
            thread.start();
        }
        else if (Build.MODEL.equalsIgnoreCase("vivo S11t"))
        {
          int maxVolume = localAudioManager.getStreamMaxVolume(3);
          localAudioManager.setStreamVolume(3, maxVolume, 0);
        }
        else
        {
          localAudioManager.setStreamVolume(3, 0, 0);
        }
        if (Protocol.useAudioReset)
          Protocol.resetAudio();
      }
    }
  }

  private SwipeController controller;
  private SwipeController device;
}
