/*
 * Wraps a streaming AudioTrack for music-stream PCM playback, sized to the platform minimum buffer
 * for the given rate, channel count and encoding. On Android Q and later it is built with
 * attributes that allow system capture of the output; older versions use the legacy stream-type
 * constructor. Data is pushed with write between play and stop.
 */
package ai.nreal.android.nebulaspaceproxy;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

public class NRAudioTrack {

    private static final String TAG = "NRAudioTrack";

    private AudioTrack audioplayer;
    private boolean isPlaying = false;



    /**
     * bitWidth is passed straight through as the AudioFormat encoding, so callers supply an
     * AudioFormat.ENCODING_ constant rather than a bit count.
     */
    public NRAudioTrack(int sampleRate, int channel, int bitWidth) {
        int channelConfig;
        if(channel==1){
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }else if(channel == 2){
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }else{
            Log.e(TAG, "Not Support channel > 2");
            // Channel counts other than 1 or 2 leave a mask of 0 for the calls below.
            channelConfig = 0;
        }

        int minBufSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, bitWidth);

        Log.i(TAG, String.format("NRAudioTrack: sampleRate=%d, channel=%d, channelConfig=%d, format=%d, bufsize=%d", sampleRate, channel, channelConfig, bitWidth, minBufSize));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            AudioAttributes attributes =
                    new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).
                            setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_SYSTEM).
                            build();
            AudioFormat format = new AudioFormat.Builder().setChannelMask(channelConfig).setEncoding(bitWidth).setSampleRate(sampleRate).build();
            audioplayer = new AudioTrack(attributes, format, minBufSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        }else{
            Log.w(TAG,"Not support capture policy");
            audioplayer = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, bitWidth, minBufSize, AudioTrack.MODE_STREAM);
        }
    }

    public void write(byte[] audioDatas, int len){
        // A buffer is written only when len is positive and equals the array length; otherwise it
        // is dropped, not partly written.
        if(len>0 && audioDatas!=null && audioDatas.length == len){
            audioplayer.write(audioDatas, 0, len);
        }
    }

    public void play(){
        isPlaying = true;
        audioplayer.play();
    }

    public void stop(){
        isPlaying = false;
        audioplayer.stop();
    }
}
