/*
 * Draws an installed package's icon onto a new 150-by-150 ARGB bitmap and returns it. If looking
 * up or drawing the icon throws, the method returns null instead.
 */
package ai.nreal.nebula;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

class AppIconHelperV26 {

    private static final int ICON_WIDTH = 150;
    private static final int ICON_HEIGHT = 150;

    public static Bitmap getAppIcon(PackageManager pms, PackageInfo info){
        Drawable drawable = null;
        Bitmap bmp = null;
        try {
            drawable = pms.getApplicationIcon(info.applicationInfo);
            bmp = Bitmap.createBitmap(ICON_WIDTH, ICON_HEIGHT, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            // Setting the bounds to the whole canvas stretches any icon size, such as 96x96 or
            // 512x512, to exactly 150x150. A drawable without bounds would draw into an empty
            // rectangle.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bmp;
    }
}
