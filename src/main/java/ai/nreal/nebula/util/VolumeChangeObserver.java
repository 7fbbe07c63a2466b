/*
 * The constructor registers the receiver on the given Activity right away, and unregisterReceiver
 * undoes it once. Between the two, each media-stream volume broadcast reaches whatever listener is
 * set at that time.
 */
package ai.nreal.nebula.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Listens, from construction until unregisterReceiver, for the system's volume-change broadcast and
 * reports the new media volume to its listener.
 */
public class VolumeChangeObserver {
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    public interface OnVolumeChangeListener {
        void onVolumeChanged(int volume);
    }

    private final Activity mActivity;
    private final AudioManager mAudioManager;
    private OnVolumeChangeListener mListener;
    /**
     * Lets unregisterReceiver be called more than once: the second call does nothing.
     */
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!VOLUME_CHANGED_ACTION.equals(intent.getAction())
                    || intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) != AudioManager.STREAM_MUSIC) {
                return;
            }
            if (mListener != null) {
                // Reports the stream's current volume index from AudioManager, not a value carried
                // in the broadcast.
                mListener.onVolumeChanged(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    };

    public VolumeChangeObserver(Activity activity) {
        mActivity = activity;
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        activity.registerReceiver(mReceiver, new IntentFilter(VOLUME_CHANGED_ACTION));
        mRegistered = true;
    }

    public void setVolumeChangeListener(OnVolumeChangeListener listener) {
        // May be null; broadcasts then arrive but report nothing.
        mListener = listener;
    }

    public void unregisterReceiver() {
        if (mRegistered) {
            mActivity.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }
}
