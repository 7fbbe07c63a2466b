/*
 * Holds process-wide state that decides how a notification is shown: whether the SDK is started,
 * whether a 3D switch has succeeded, and the login flag from DebugSetting. Login and logout events
 * reach the single listener only while the SDK is started. init must run before getHowShow, which
 * reads debugSetting.
 */
package ai.nreal.nebula.util.helper;

import ai.nreal.log.Log;
import ai.nreal.nebula.util.DebugSetting;

import android.content.Context;

public class NotificationShowHelper {
  private static final String TAG = NotificationShowHelper.class.getName();

  private volatile static NotificationShowHelper sNotificationShowHelper;

  private NotificationShowHelper() {
  }


  public static NotificationShowHelper get() {
    if (sNotificationShowHelper == null) {
      synchronized (NotificationShowHelper.class) {
        if (sNotificationShowHelper == null) {
          sNotificationShowHelper = new NotificationShowHelper();
        }
      }
    }
    return sNotificationShowHelper;
  }

  /**
   * Creates the singleton if needed and attaches a DebugSetting; calling it again replaces the
   * earlier one.
   */
  public static void init(Context context) {
    NotificationShowHelper nHelper = NotificationShowHelper.get();
    nHelper.debugSetting = new DebugSetting(context);
  }

  private boolean isSdkStart = false;
  private boolean has3DSwitch = false;

  /**
   * Stopping the SDK also clears the 3D flag, so a later start needs another setHas3DSwitchSuccess
   * before All can be returned.
   */
  public void setSdkStart(boolean sdkStart) {
    isSdkStart = sdkStart;
    if (!sdkStart) {
      has3DSwitch = false;
    }
  }

  public void setHas3DSwitchSuccess() {
    this.has3DSwitch = true;
  }

  private     DebugSetting          debugSetting;

  /**
   * Only one listener is held; adding a new one replaces the previous one.
   */
  public void addOnNotifyListener(OnNotifyListener listener) {
    this.onNotifyListener = listener;
  }

  public void removeOnNotifyListener() {
    this.onNotifyListener = null;
  }

  private OnNotifyListener onNotifyListener;

  /**
   * Login and logout both fire the same onNotify, so the listener has to re-read state itself, for
   * example through getHowShow.
   */
  public void notifyLoginSuccess() {
    Log.d(TAG, "notifyLoginSuccess: isSdkStart=" + isSdkStart + ",onNotifyListener=" + onNotifyListener);
    if (!isSdkStart)
      return;
    if (onNotifyListener != null) {
      onNotifyListener.onNotify();
    }
  }

  public void notifyLogoutSuccess() {
    Log.d(TAG, "notifyLogoutSuccess: isSdkStart=" + isSdkStart + ",onNotifyListener=" + onNotifyListener);
    if (!isSdkStart)
      return;
    if (onNotifyListener != null) {
      onNotifyListener.onNotify();
    }
  }

  public interface OnNotifyListener {
    void onNotify();
  }

  public enum HowShow {
    NotShow,
    ShowRunning,
    Not3D,
    All
  }

  private HowShow mHowShow = HowShow.NotShow;

  /**
   * Checks run in priority order: not started gives NotShow, not logged in gives ShowRunning, no
   * 3D switch gives Not3D, otherwise All. For example, started and logged in without a switch
   * gives Not3D. Each result is also stored in mHowShow.
   */
  public HowShow getHowShow() {
    if (!isSdkStart) return mHowShow = HowShow.NotShow;
    if (!debugSetting.isLogin()) return mHowShow = HowShow.ShowRunning;
    if (!has3DSwitch) return mHowShow = HowShow.Not3D;
    return mHowShow = HowShow.All;
  }


}
