/*
 * No-op implementation of IOssCallback, so callers can pass a callback and override only what they
 * need.
 */
package ai.nreal.cloudstorage;

import android.graphics.Bitmap;

public class DefalutOssCallback implements IOssCallback {

  @Override
  public void downloadFail(String msg) {

  }

  @Override
  public void downloadImageComplete(Bitmap bitmap) {

  }

  @Override
  public void updateProgress(int progress) {

  }

  @Override
  public void uploadFail(String msg) {

  }

  @Override
  public void uploadComplete(String objectKey) {

  }
}
