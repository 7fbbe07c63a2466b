/*
 * Callbacks a storage client reports through; CloudStorageService calls only uploadComplete and
 * uploadFail.
 */
package ai.nreal.cloudstorage;

import android.graphics.Bitmap;

/**
 * Description: Callback interface
 */
public interface IOssCallback {

  void updateProgress(int progress);

  void uploadFail(String msg);

  void uploadComplete(String objectKey);

  void downloadFail(String msg);

  void downloadImageComplete(Bitmap bitmap);
}
