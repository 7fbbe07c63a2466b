/*
 * Plays short sound resources through a SoundPool built in init. Each resource is loaded on its
 * first play and its sample id cached in mSampleIds, while mLoadedSamples records which ids have
 * finished loading, so later plays reuse the sample. init must run before play. release frees the
 * pool and forgets all samples, so play only logs an error until init is called again.
 */
package ai.nreal.android.toolkitsproxy;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

public class MediaActionHelper {
    private final static String TAG = "MediaActionHelper";
    private SoundPool mSoundPool = null;
    private Context mContext = null;
    /**
     * Maps resource id to sample id; the SparseIntArray default of 0 is read as not loaded yet.
     */
    private final SparseIntArray mSampleIds = new SparseIntArray();
    private final SparseBooleanArray mLoadedSamples = new SparseBooleanArray();

    public MediaActionHelper(Context context) {
        mContext = context;
    }

    public void init() {
        // Sonification usage with enforced audibility, and at most one stream playing at a time.
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).build())
                .build();
    }

    public void play(final int resId, final float volume) {
        Log.d(TAG, "play - resId = " + resId + ", volume = " + volume);
        if(mSoundPool == null) {
            Log.e(TAG, "sound pool is null, perhaps you forget init first");
            return;
        }
        int cachedId = mSampleIds.get(resId, 0);
        // A sample that is cached but still loading is skipped, not queued; the load callback
        // plays it once it is ready.
        if (cachedId != 0) {
            if (mLoadedSamples.get(cachedId)) {
                mSoundPool.play(cachedId, volume, volume, 1, 0, 1.0f);
            }
            return;
        }
        // The sample is loaded once per resource and reused, and the completion listener set below
        // replaces the one from the previous call.
        mSampleIds.put(resId, mSoundPool.load(mContext, resId, 1));
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Log.d(TAG, "onLoadComplete - resId = " + resId + ", volume = " + volume);
                // Status 0 means success. On failure the mapping is dropped so the next play call
                // loads the resource again, and play is still attempted with the returned sample
                // id.
                if (status == 0) {
                    mLoadedSamples.put(sampleId, true);
                } else {
                    int index = mSampleIds.indexOfValue(sampleId);
                    if (index >= 0) {
                        mSampleIds.removeAt(index);
                    }
                }
                mSoundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
            }
        });
    }

    public void release() {
        if(mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
            mSampleIds.clear();
            mLoadedSamples.clear();
        }
    }
}
