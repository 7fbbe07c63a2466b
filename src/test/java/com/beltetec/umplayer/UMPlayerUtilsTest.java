/*
 * Checks that UMPlayerUtils.getTFpath picks the storage card's root from the context's external
 * files dirs, and gives an empty string when no second dir is usable.
 */
package com.beltetec.umplayer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UMPlayerUtilsTest {
    /** The phone's storage: Robolectric reports one files dir, this phone reports these. */
    private static Context phoneWith(File... dirs) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public File[] getExternalFilesDirs(String type) { return dirs; }
        };
    }

    @Test
    public void tfPathIsTheRootOfTheCardsFilesDir() {
        File internal = new File("/storage/emulated/0/Android/data/p/files");
        // The plain Robolectric app reports only one files dir, so there is no card and the result
        // is empty.
        assertEquals("", UMPlayerUtils.getTFpath(RuntimeEnvironment.getApplication()));
        // The second dir with its /Android/data/p/files tail removed gives /storage/1A2B-3C4D.
        assertEquals("/storage/1A2B-3C4D",
                UMPlayerUtils.getTFpath(phoneWith(internal, new File("/storage/1A2B-3C4D/Android/data/p/files"))));
        // Android can report a null entry for a volume that is not available; that too must give
        // an empty string.
        assertEquals("", UMPlayerUtils.getTFpath(phoneWith(internal, null)));
    }
}
