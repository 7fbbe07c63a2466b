/*
 * Uploads local files to an S3 bucket (optionally at a custom endpoint) using temporary session
 * credentials. init must run first, since it builds the client that asyncPutObject uses;
 * setBucketName supplies the bucket before any upload. Each upload checks its inputs on the
 * caller's thread, then runs on a new background thread. That thread reports the outcome through
 * IOssCallback.
 */
package ai.nreal.cloudstorage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;

public class CloudStorageService {

  private static final String TAG = "CloudStorageService";
  /**
   * Null until init runs; every upload thread uses whatever client is set when it starts.
   */
  public AmazonS3 s3Client;

  private String mBucket;
  private String mUploadPath;
  private String mEndPoint;

  private String mCallbackAddress;

  /**
   * Builds a fresh client from session credentials on each call and replaces the old one; the
   * region name is resolved by the SDK, then the endpoint overrides the host.
   */
  public void init(Context context, String region, String endpoint, String accessKeyId,
      String accessKeySecret, String securityToken, String uploadPath) {
    Log.d(TAG,
        "init: region[" + region + "],endpoint[" + endpoint + "],accessKeyId[" + accessKeyId
            + "],accessKeySecret[***],securityToken[***],uploadPath[" + uploadPath + "]");
    BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(accessKeyId,
        accessKeySecret, securityToken);
    s3Client = new AmazonS3Client(sessionCredentials, RegionUtils.getRegion(region));
    s3Client.setEndpoint(endpoint);
    mUploadPath = uploadPath;
    mEndPoint = endpoint;
  }

  public void setBucketName(String bucket) {
    Log.d(TAG, "setBucketName: bucket[" + bucket + "]");
    mBucket = bucket;
  }

  public void setCallbackAddress(String callbackAddress) {
    this.mCallbackAddress = callbackAddress;
  }

  /**
   * Returns at once; the upload itself runs on its own thread, so callbacks arrive off the
   * caller's thread.
   */
  public void asyncPutObject(String mObjectKey, String localFile, IOssCallback callback) {
    // An empty key or missing file only logs and returns; the callback is never told.
    if (mObjectKey.equals("")) {
      Log.w("AsyncPutImage", "ObjectNull");
      return;
    }
    File file = new File(localFile);
    if (!file.exists()) {
      Log.w("AsyncPutImage", "FileNotExist");
      Log.w("LocalFile", localFile);
      return;
    }

    // mBucket and mUploadPath are read when the thread runs, not when the call is made.
    new Thread(() -> {
      // Upload path without its leading character
      String bucketKey = "";
      if (!TextUtils.isEmpty(mUploadPath)) {
        // For example, "/images" becomes "images" and the key "images/a.png"; with no upload path
        // the key is "/a.png".
        bucketKey = mUploadPath.substring(1);
      }

      try {
        // Upload the file to the bucket
        PutObjectRequest putObjectRequest = new PutObjectRequest(mBucket, bucketKey + "/" + mObjectKey, file);
        s3Client.putObject(putObjectRequest);
        if (callback != null) {
          // The reported path keeps the leading character, e.g. "/images/a.png".
          callback.uploadComplete(mUploadPath + "/" + mObjectKey);
        }

      } catch (Exception clientException) {
        // Any exception, including SDK client and service errors, ends here and its message goes
        // to uploadFail.
        clientException.printStackTrace();
        if (callback != null) {
          callback.uploadFail(clientException.getMessage());
        }
      }
    }).start();
  }

}
