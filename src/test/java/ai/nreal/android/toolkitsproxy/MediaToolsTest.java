/*
 * Tests the Android-side media and phone helpers under Robolectric: bitmap decoding from a stream
 * and from a file, raw PCM writes through NRAudioTrack, SoundPool playback through
 * MediaActionHelper, and call control through PhoneCallHelper. Each test builds its input in
 * memory or in the app cache and drives the helper. It then reads the result back through
 * Robolectric shadows or the log, so no device hardware takes part.
 */
package ai.nreal.android.toolkitsproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.SoundPool;

import ai.nreal.android.nebulaspaceproxy.NRAudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Images, sound and calls that Unity reaches through the helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaToolsTest {
    @Test
    public void bitmapsDecodeToPixelsAndFilesDecodeSampled() throws Exception {
        Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        // A single red pixel at the origin on a blue field lets the check below tell the first
        // pixel's bytes apart from the second's. That shows the pixels come out in place rather
        // than as one fill.
        image.setPixel(0, 0, Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);

        BitmapInfo decoded = BitmapHelper.decodeBitmap(new ByteArrayInputStream(png.toByteArray()));
        assertEquals(8, decoded.width);
        assertEquals(6, decoded.height);
        // Four bytes per pixel: 8 × 6 pixels give 192 bytes.
        assertEquals(8 * 6 * 4, decoded.pixels.length);
        assertFalse(Arrays.equals(Arrays.copyOfRange(decoded.pixels, 0, 4), Arrays.copyOfRange(decoded.pixels, 4, 8)));

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.writeTo(out);
        }
        // Asking for 4 × 3 from the 8 × 6 file must give exactly half of each side.
        Bitmap sampled = BitmapHelper.decodeSampledBitmapFromFile(file.getPath(), 4, 3);
        assertEquals(4, sampled.getWidth());
        assertEquals(3, sampled.getHeight());
    }

    @Test
    public void audioTrackPlaysWholeBuffersOnly() {
        List<byte[]> written = new ArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.add(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        NRAudioTrack track = new NRAudioTrack(48000, 2, AudioFormat.ENCODING_PCM_16BIT);
        track.play();
        track.write(new byte[] {1, 2, 3, 4}, 4);
        // Only 2 of this array's 4 bytes are offered, and the assertions below expect this write
        // never to reach the listener.
        track.write(new byte[] {5, 6, 7, 8}, 2);
        track.stop();
        // The listener registry is static, so the listener is removed before asserting. That keeps
        // later tests from appending to this list.
        ShadowAudioTrack.removeAudioDataListener(listener);
        assertEquals(1, written.size());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, written.get(0));
    }

    @Test
    public void soundPlaysOnceLoadedAndNotAfterRelease() {
        MediaActionHelper helper = new MediaActionHelper(RuntimeEnvironment.getApplication());
        int sound = ai.nreal.nebula.R.drawable.logo;
        helper.init();
        // Playback is requested before the sound has loaded; the test expects it to play once the
        // load is reported below.
        helper.play(sound, 0.5f);
        // The pool is a private field, read by reflection so its shadow can be driven.
        SoundPool pool = ReflectionHelpers.getField(helper, "mSoundPool");
        shadowOf(pool).notifyResourceLoaded(sound, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(sound));
        assertEquals(0.5f, shadowOf(pool).getResourcePlaybacks(sound).get(0).leftVolume, 0f);

        helper.release();
        // Clears the earlier playback so the next check sees only what happens after release.
        shadowOf(pool).clearPlayed();
        helper.play(sound, 0.5f);
        assertFalse(shadowOf(pool).wasResourcePlayed(sound));
    }

    @Test
    public void callsAreAnsweredAndEndedOnlyWithPermission() {
        Application app = RuntimeEnvironment.getApplication();
        PhoneCallHelper helper = new PhoneCallHelper(app);
        // Without ANSWER_PHONE_CALLS both calls only log that the permission is missing; after the
        // grant the same calls log that they ran. The log must hold all four lines in that order.
        helper.acceptRingingCall();
        helper.endCall();
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        helper.acceptRingingCall();
        helper.endCall();
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneCallHelper")) log.add(item.msg);
        assertEquals(List.of("acceptRingingCall needs permission ANSWER_PHONE_CALLS", "endCall needs permission ANSWER_PHONE_CALLS",
                "acceptRingingCall invoked", "endCall invoked"), log);
    }
}
