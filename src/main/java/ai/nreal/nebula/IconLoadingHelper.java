/*
 * Turns a package's icon into PNG bytes through AppIconHelperV26, and tests whether a package is a
 * system app.
 */
package ai.nreal.nebula;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class IconLoadingHelper
{
	public static byte[] getIcon(PackageManager pm, PackageInfo pkg)
	{
		try {
			// A null bitmap from the helper makes compress throw. The catch turns that into a null
			// result, so callers get null for any failure.
			Bitmap bitmap = AppIconHelperV26.getAppIcon(pm, pkg);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			return baos.toByteArray();

		} catch (Exception e)

		{
			Log.e("IconLoader", e.toString());
			return null;
		}
	}

	public static boolean isSystem(PackageInfo pkg)
	{
		// True whenever the FLAG_SYSTEM bit is set, whatever the other bits are; for example,
		// flags 0x81 gives true.
		return (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
}
