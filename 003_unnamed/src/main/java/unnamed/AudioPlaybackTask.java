/*
 * Encodes one payload into 8-bit stereo PCM at 44100 Hz and plays it once on the music stream
 * through the track held by the AudioSender. The play time goes to the listener first. Then, under
 * the static AudioSender.lock, the task sets the volume, releases the previous track, loads a new
 * static track, starts it and sleeps out the play time, so concurrent sends play one after
 * another.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class AudioPlaybackTask implements Runnable {
    private AudioSender sender;
    private final byte[] payload;

    AudioPlaybackTask(AudioSender sender, byte[] payload){
        this.sender = sender;
        this.payload = payload;
    }

    @Override
    public final void run(){
        int first = AudioSettings.leadInLength;
        int second = AudioSettings.leadOutLength;
        double rate = sender.listener.customFrequencyEnabled ? 	AudioSettings.signalRate :
                3000;
        // 3.675 is 11025/3000, so at an 11025 rate the lead-in and lead-out lengths grow by the
        // same factor as the rate over the 3000 default; a lead-in of 10 becomes ceil(36.75) = 37.
        // Other rates leave them unchanged.
        if( rate == 11025 ) {
            first = (int)Math.ceil( first*3.675 );
            second = (int)Math.ceil( second*3.675 );
        }
        byte[] encoded = AudioEncoder.encode( payload
                , rate, first, second, AudioSettings.encoderMode );
        // 8-bit stereo at 44100 Hz is 88200 bytes per second, so 88200 encoded bytes give 1000 ms
        // plus a 30 ms margin, 1030 ms.
        int duration = (int)Math.ceil( 1000*(double)encoded.length/(44100*2) ) + 30;
        // Reported before the lock is taken, so a queued send announces its length while an
        // earlier clip still plays.
        sender.listener.onTransmitDuration( duration );
        synchronized( AudioSender.lock ){
            AudioManager manager = null;
            int volume = (manager = ( (AudioManager)sender.host.getContext().getSystemService(Context.AUDIO_SERVICE)) )
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    - AudioSettings.volumeReduction;
            // With a maximum of 15 and a reduction of 3 the volume is 12; boost adds 4 but is
            // capped, giving 15.
            if (sender.boosted) {
                volume = Math.min( manager.getStreamMaxVolume( AudioManager.STREAM_MUSIC),
                        volume + 4 );
            }
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            if (manager.getStreamVolume( AudioManager.STREAM_MUSIC) != volume) {
                sender.host.postErrorEvent(CommandError.VOLUME_WARNING_NOT_ACCEPTED, "");

                // Flag 1 is AudioManager.FLAG_SHOW_UI, so the retry shows the system volume panel.
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 1);
            }
            if ( sender.track != null ) {
                try {
                    sender.track.stop();
                    sender.track.release();
                    sender.track = null;
                } catch (Exception e) {}
            }
            // A static track plays only what its buffer holds, so the buffer must fit the whole
            // clip.
            int bufferSize = Math.max(AudioTrack.getMinBufferSize(44100
                    , AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT)
                    , encoded.length);

            sender.track = new AudioTrack(AudioManager.STREAM_MUSIC
                    , 44100, AudioFormat.CHANNEL_OUT_STEREO
                    , AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STATIC);

            sender.track.setStereoVolume( 1f, 1f );

            // In static mode the data has to be written before play is called.
            sender.track.write( encoded, 0, encoded.length );

            try {
                sender.track.play();
            } catch (Exception e) {}

            // Sleeping inside the lock keeps the next playback waiting until this clip should be
            // over; the track is left for the next task to stop and release.
            try {
                Thread.sleep( duration );
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
