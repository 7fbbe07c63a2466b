/*
 * Manages on-demand installation of the "nrservice" dynamic feature module through the Play Core
 * SplitInstallManager. init must be called before any other method, because it creates the manager
 * that hasSdkFeature and loadSdkFeature use. loadSdkFeature registers updatedListener and starts
 * an install request. The listener then writes the shared status field and forwards progress,
 * installed and canceled events to the single FeaturesDownloadListener. That status field lets a
 * repeated loadSdkFeature call return early while a download runs, or replay success once the
 * install is done. Non-bundle builds treat the module as always present.
 */
package ai.nreal.nebula.util.features;

import ai.nreal.nebula.util.FlavorBuildUtil;

import android.content.Context;
import android.util.Log;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import java.util.Set;

public class FeaturesManager {

  private  final  static String  TAG = FeaturesManager.class.getSimpleName();
  private  static final  String NR_SDK_SERVICE_MODULE  = "nrservice";

  private static  FeaturesManager   sInstance;
  private SplitInstallManager       mSplitInstallManager;
  private Context                   mContext;
  private   FeaturesDownloadListener    mFeaturesDownloadListener;
  private   FeatureDownloadStatus      mFeatureDownloadStatus = FeatureDownloadStatus.noDownload;


  /**
   * Lazily creates the one shared instance with double-checked locking; the instance has no
   * context or manager until init runs.
   */
  public static  FeaturesManager   getInstance(){
    if (sInstance == null) {
      synchronized (FeaturesManager.class) {
        if (sInstance == null) {
          sInstance = new FeaturesManager();
        }
      }
    }
    return sInstance;
  }

  private  FeaturesManager(){

  }

  /**
   * Stores the context and creates the SplitInstallManager, which every later query and install
   * request goes through.
   */
  public void init(Context context){
    mContext = context;
    mSplitInstallManager = SplitInstallManagerFactory.create(mContext);
  }

   /**
    * Non-bundle builds return true without looking at modules. Bundle builds return true only when
    * the installed module set contains the service module name, so an empty set gives false.
    */
   public  boolean hasSdkFeature(){
     Set<String> installedModules = mSplitInstallManager.getInstalledModules();
     boolean  isBundle = FlavorBuildUtil.isBundle();
     Log.e(TAG,"hasSdkFeature: installedModules = "+installedModules);
     Log.e(TAG,"hasSdkFeature: bundle = "+isBundle);
     if (isBundle){
       for (String installedModule : installedModules) {
         Log.e(TAG,"hasSdkFeature: installedModule= "+installedModule);
           if (NR_SDK_SERVICE_MODULE.equals(installedModule)){
             Log.e(TAG,"hasSdkFeature: already installed ");
             return true;
           }
       }
     }else {
       return   true;
     }
    return   false;
  }


  public  void   loadSdkFeature(){
     Log.e(TAG, "loadSdkFeature: mFeatureDownloadStatus= " + mFeatureDownloadStatus);

    // Only updatedListener sets installed, so this branch is taken once an earlier install in this
    // process has finished; it replays onInstalled instead of sending a new request.
    if (mFeatureDownloadStatus  == FeatureDownloadStatus.installed) {
      Log.e(TAG, "loadSdkFeature: SDK Already installed ");
      if (mFeaturesDownloadListener != null) {
        mFeaturesDownloadListener.onInstalled();
      }
      return;
    }
    // While a session is downloading, repeat calls do nothing. The status stays noDownload until
    // the first DOWNLOADING update arrives, so calls made before then start another request.
    if (mFeatureDownloadStatus  == FeatureDownloadStatus.downloading) {
      Log.e(TAG, "loadSdkFeature: SDK downloading ");
      return;
    }
     // Registering before startInstall ensures the state updates of the new session reach the
     // listener.
     mSplitInstallManager.registerListener(updatedListener);

      SplitInstallRequest request = SplitInstallRequest.newBuilder()
          .addModule(NR_SDK_SERVICE_MODULE)
          .build();

     // Success here only means a session id was assigned; the real result arrives through
     // updatedListener. A failed request reports onCanceled but leaves the status unchanged.
     mSplitInstallManager.startInstall(request)
         .addOnSuccessListener(sessionId -> Log.e(TAG, "addOnSuccessListener: " + sessionId))
         .addOnFailureListener(e -> {
           Log.e(TAG, "addOnFailureListener: " + e.getMessage());
           if (mFeaturesDownloadListener != null) {
             mFeaturesDownloadListener.onCanceled();
           }
         });
  }

  /**
   * Receives state updates from the SplitInstallManager and maps them onto the status field and
   * listener callbacks. The session id is not checked, so updates from any session are handled the
   * same way.
   */
  private final SplitInstallStateUpdatedListener updatedListener = state -> {
    int multiInstall = state.status();
    Log.e("loadSdkFeature", "onStateUpdate: " + multiInstall);


    long totalBytesToDownload = state.totalBytesToDownload();
    long bytesDownloaded = state.bytesDownloaded();
    Log.e(TAG, "loadSdkFeature: totalBytesToDownload = "+totalBytesToDownload);
    Log.e(TAG, "loadSdkFeature: bytesDownloaded = "+bytesDownloaded);

    switch (multiInstall) {
      case SplitInstallSessionStatus.INSTALLED:
        Log.e(TAG, "onStateUpdate: INSTALLED");
        mFeatureDownloadStatus  = FeatureDownloadStatus.installed;
        if (mFeaturesDownloadListener != null){
          mFeaturesDownloadListener.onInstalled();
        }
        break;
      // FAILED resets the status like the canceled branch, so that a new request can retry.
      case SplitInstallSessionStatus.FAILED:
        Log.e(TAG, "onStateUpdate: FAILED");
        mFeatureDownloadStatus  = FeatureDownloadStatus.noDownload;
        if (mFeaturesDownloadListener != null){
          mFeaturesDownloadListener.onCanceled();
        }
        break;
      case SplitInstallSessionStatus.DOWNLOADING:
        mFeatureDownloadStatus  = FeatureDownloadStatus.downloading;
        Log.e(TAG, "onStateUpdate: DOWNLOADING");
        // The status is set to downloading even when progress is skipped. Progress is reported
        // only when both counts are nonzero; for example, 0 of 5,000,000 bytes is just logged.
        if (bytesDownloaded !=0 && totalBytesToDownload != 0) {
          if (mFeaturesDownloadListener != null) {
            mFeaturesDownloadListener.onDownloading(totalBytesToDownload, bytesDownloaded);
          }
        }else {
          Log.e(TAG, "onStateUpdate: DOWNLOADING total or loading size = 0");
        }
        break;
      case SplitInstallSessionStatus.CANCELING:
        Log.e(TAG, "onStateUpdate: CANCELING");
        // falls through: canceling is handled like canceled
      case SplitInstallSessionStatus.CANCELED:
        Log.e(TAG, "onStateUpdate: CANCELED");
        mFeatureDownloadStatus  = FeatureDownloadStatus.noDownload;
        if (mFeaturesDownloadListener != null){
          mFeaturesDownloadListener.onCanceled();
        }
        break;
      // Any other status, such as pending or installing, leaves the status field as it was.
      default:
        Log.e(TAG, "onStateUpdate: other status = "+ multiInstall);
    }

  };

  /**
   * Replaces any earlier listener. If hasSdkFeature finds the module present, it reports
   * onInstalled at once, so a listener set after the install still learns of it; init must have
   * run first.
   */
  public void setFeaturesDownloadListener(
      FeaturesDownloadListener featuresDownloadListener) {
    mFeaturesDownloadListener = featuresDownloadListener;
    boolean hasFeature = hasSdkFeature();
    if (hasFeature){
      mFeaturesDownloadListener.onInstalled();
    }
  }

  public interface  FeaturesDownloadListener{
     void   onDownloading(long total, long load);

     void   onInstalled();

     void   onCanceled();
  }

  /**
   * Tracks the install request of this process; only updatedListener changes it.
   */
  private  enum   FeatureDownloadStatus{
    noDownload,
    downloading,
    installed,

  }
}
