/*
 * Checks IconLoadingHelper.getIcon against Robolectric's package manager. The installed package's
 * icon is a solid red drawable, and the returned bytes must decode to a 150 by 150 bitmap. A
 * PackageInfo that has no application info must give null.
 */
package ai.nreal.nebula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IconLoadingHelperTest {
    @Test
    public void anAppIconComesBackAs150SquarePngBytes() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // installPackage makes the package known, and setApplicationIcon then supplies the
        // drawable that is looked up by that same package name.
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setApplicationIcon("com.example.game", new ColorDrawable(Color.RED));

        byte[] png = IconLoadingHelper.getIcon(pm, info);
        assertNotNull(png);
        // Decoding proves the bytes form a valid image; only its width and height are asserted,
        // not its pixels.
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(150, icon.getWidth());
        assertEquals(150, icon.getHeight());

        // No icon can be drawn (no application info): null.
        PackageInfo bare = new PackageInfo();
        // bare has no applicationInfo and is never installed.
        bare.packageName = "com.example.absent";
        assertNull(IconLoadingHelper.getIcon(pm, bare));
    }
}
