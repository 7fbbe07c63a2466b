/*
 * Checks how LogCacheHelper cleans up and rotates the logcat capture files in the external cache's
 * "logcat" folder. init deletes files that are not from today or yesterday, including names that
 * do not follow the logcat_ pattern, and then creates a new capture file. checkFileSize starts a
 * new file only when the current one is larger than 10 MB and leaves the old one in place. Capture
 * file names have second resolution, so the second test checks that a rotation in the same second
 * still gets a distinct name.
 */
package ai.nreal.nebula.logCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogCacheHelperTest {
    @Test
    public void initKeepsTodayAndYesterdayAndRotatesPast10Mb() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalCacheDir(), "logcat");
        assertTrue(dir.mkdirs());
        // The date part of the capture file names, in the default locale, as init compares them.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long now = System.currentTimeMillis();
        // Older than yesterday, so it must go; the stray file goes too because its name does not
        // match the pattern.
        File old = new File(dir, "logcat_2020-01-01_10-00-00.txt");
        // Subtracting 86,400,000 ms from now gives yesterday's date.
        File yesterday = new File(dir, "logcat_" + day.format(now - 24 * 3600 * 1000L) + "_10-00-00.txt");
        File today = new File(dir, "logcat_" + day.format(now) + "_00-00-01.txt");
        File stray = new File(dir, "notes.txt");
        for (File f : new File[]{old, yesterday, today, stray}) {
            assertTrue(f.createNewFile());
        }

        // The device's logcat program is missing here: the capture file is still made.
        LogCacheHelper helper = LogCacheHelper.getInstance();
        helper.init(app);
        assertFalse(old.exists());
        assertFalse(stray.exists());
        assertTrue(yesterday.exists());
        assertTrue(today.exists());
        String first = helper.getCurrentLogFilename();
        assertNotNull(first);
        assertTrue(new File(first).exists());

        // At 10 MB exactly the file stays; one byte more starts a new one.
        try (RandomAccessFile f = new RandomAccessFile(first, "rw")) {
            // 10 × 1024 × 1024 = 10,485,760 bytes, exactly at the limit, so no rotation happens.
            f.setLength(10 * 1024 * 1024);
        }
        // Without the wait, a rotation could reuse the same timestamp and the equality check below
        // would prove nothing.
        Thread.sleep(1100); // file names have second resolution
        helper.checkFileSize();
        assertEquals(first, helper.getCurrentLogFilename());
        try (RandomAccessFile f = new RandomAccessFile(first, "rw")) {
            // 10,485,761 bytes, one over the limit, so the next check rotates.
            f.setLength(10 * 1024 * 1024 + 1);
        }
        helper.checkFileSize();
        String second = helper.getCurrentLogFilename();
        assertNotEquals(first, second);
        assertTrue(new File(second).exists());
        // Rotation opens a new file and keeps the full one.
        assertTrue(new File(first).exists());
    }

    /** A rotation within the same second as the previous start still opens a new file. */
    @Test
    public void rotationWithinTheSameSecondStillCreatesANewFile() throws Exception {
        LogCacheHelper helper = LogCacheHelper.getInstance();
        helper.init(RuntimeEnvironment.getApplication());
        String first = helper.getCurrentLogFilename();
        // No sleep here: the rotation happens in the same second as init.
        try (RandomAccessFile f = new RandomAccessFile(first, "rw")) {
            f.setLength(10 * 1024 * 1024 + 1);
        }
        helper.checkFileSize();
        String second = helper.getCurrentLogFilename();
        assertNotNull(second);
        assertNotEquals(first, second);
        assertTrue(new File(second).exists());
    }
}
