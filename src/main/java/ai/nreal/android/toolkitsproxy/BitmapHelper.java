/*
 * Turns images into raw pixel bytes plus their width and height, wrapped in BitmapInfo.
 * decodeBitmap decodes a stream at full size. loadSampledBitmap instead goes through
 * decodeSampledBitmapFromFile, which reads the image bounds first, picks a sample factor with
 * calcInSampleSize, decodes the reduced image and mirrors it top to bottom with flipBitmap. Only
 * the file path is mirrored; the stream path keeps the decoder's row order.
 */
package ai.nreal.android.toolkitsproxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class BitmapHelper {
    public static BitmapInfo decodeBitmap(final InputStream is) {
        // Yields null when the stream cannot be decoded as an image, and the method then returns
        // null too.
        final Bitmap bitmap = BitmapFactory.decodeStream(is);
        if(bitmap == null) {
            return null;
        }

        // The buffer is sized to the bitmap's full byte count so copyPixelsToBuffer fills it
        // exactly. Width and height are read before recycle because the bitmap is unusable
        // afterwards.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        bitmap.recycle();

        final BitmapInfo bitmapInfo = new BitmapInfo(byteBuffer.array(), width, height);
        // clear only resets the buffer position; the backing array already handed to BitmapInfo
        // keeps the pixels.
        byteBuffer.clear();

        return bitmapInfo;
    }

    public static BitmapInfo loadSampledBitmap(final String imagePath, final int reqWidth, final int reqHeight) {
        final Bitmap bitmap = decodeSampledBitmapFromFile(imagePath, reqWidth, reqHeight);
        if(bitmap == null) return null;
        final ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        bitmap.recycle();

        final BitmapInfo bitmapInfo = new BitmapInfo(byteBuffer.array(), width, height);
        byteBuffer.clear();

        return bitmapInfo;
    }

    public static Bitmap decodeSampledBitmapFromFile(final String path, final int reqWidth, final int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // The first pass fills only options.outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calcInSampleSize(options, reqWidth, reqHeight);

        // The second pass decodes for real, down-sampled by the chosen factor.
        options.inJustDecodeBounds = false;

        final Bitmap originBitmap = BitmapFactory.decodeFile(path, options);
        if(originBitmap == null) return null;
        Bitmap flipBitmap = flipBitmap(originBitmap);
        return flipBitmap;
    }

    /**
     * Example: a 4000x3000 image with a 1000x1000 request gives round(3000/1000)=3 and
     * round(4000/1000)=4, so the factor is 3. The smaller ratio is used so neither side drops far
     * below the request. An image already within bounds keeps factor 1.
     */
    public static int calcInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if(height > reqHeight || width > reqWidth){
            final int halfHeight = Math.round((float)height / (float)reqHeight);
            final int halfWidth = Math.round((float)width / (float)reqWidth);

            inSampleSize = Math.min(halfHeight, halfWidth);
        }
        return inSampleSize;
    } public static Bitmap flipBitmap(final Bitmap bitmap) {
        final Matrix matrix = new Matrix();
        // Scaling y by -1 mirrors the rows, and createBitmap returns the mirrored copy with
        // filtering on.
        matrix.preScale(1.0f, -1.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
