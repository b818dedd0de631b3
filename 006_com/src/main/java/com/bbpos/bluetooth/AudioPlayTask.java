/*
 * Plays one serialized command as 8-bit stereo PCM at 44.1 kHz, then waits out the playback before
 * the sender's response timer starts. Unless streaming, each run releases the previous AudioTrack
 * and builds a static track sized for the whole clip.
 */
package com.bbpos.bluetooth;

import android.media.AudioTrack;

final class AudioPlayTask implements Runnable {
   private AudioCommandSender sender;
   private final byte[] data;

   AudioPlayTask(AudioCommandSender sender, byte[] data) {
      this.sender = sender;
      this.data = data;
   }

   public final void run() {
      synchronized(AudioCommandSender.getLock(this.sender)) {
         if(!AudioCommandSender.isStreaming(this.sender)) {
            if(this.sender.audioTrack != null) {
               try {
                  this.sender.audioTrack.stop();
                  this.sender.audioTrack.release();
                  this.sender.audioTrack = null;
               } catch (Exception e) {
                  ;
               }
            }

            int minBufferSize = AudioTrack.getMinBufferSize(44100, 12, 3);
            // A static-mode track must hold the whole clip, so the buffer is at least the data
            // length.
            int bufferSize = Math.max(minBufferSize, this.data.length);
            this.sender.audioTrack = new AudioTrack(3, 44100, 12, 3, bufferSize, 0);
            this.sender.audioTrack.setStereoVolume(1.0F, 1.0F);
            byte[] samples = this.data;
            this.sender.audioTrack.write(samples, 0, samples.length);
            this.sender.audioTrack.play();
         } else {
            try {
               // While streaming, the bytes are appended to the existing track, and write failures
               // are ignored.
               this.sender.audioTrack.write(this.data, 0, this.data.length);
            } catch (Exception e) {
               ;
            }
         }

         try {
            // Wait for the 8-bit stereo samples at 44.1 kHz to finish playing.
            byte[] samples = this.data;
            // 88200 bytes per second is 44100 frames of two one-byte samples; 4410 bytes gives
            // ceil(50.0) = 50 ms, and the 300 ms margin follows.
            int playbackMillis = (int)Math.ceil(1000.0 * samples.length / 88200.0);
            Thread.sleep((long)playbackMillis);
            Thread.sleep(300L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      // The timer starts only after playback and only while a data command is pending; a null
      // lastCommand starts none.
      if(this.sender.lastCommand != null && this.sender.lastCommand instanceof DataCommand) {
         AudioCommandSender.startTimeout(this.sender, this.sender.lastCommand);
      }

   }
}
