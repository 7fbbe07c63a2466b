/*
 * Contract for handling device reports: it decides which error and event ids should be cached,
 * exposes those id sets, takes raw device error and event reports, and maps a system id and code
 * to Unity or native SDK result strings.
 */
package ai.nreal.nebula.logCenter;

import java.util.HashSet;

public interface IByteAssembleStrategy {

    boolean errorIdNeedToCache(int errorID);

    boolean eventIdNeedToCache(int eventId);

    HashSet<Integer> getErrorNeedToCacheSet();

    HashSet<Integer> getEventNeedToCacheSet();

    void handleDeviceErrorResult(int systemCode, int moduleID, int level,
                                        int debug_info1, int debug_info2,
                                        int dataVaild, String desc, String stack);

    void handleDeviceEventResult(int systemCode, int moduleID, int eventCode,
                                        int debug_info1, int debug_info2, String desc);

    String getUnityResult(int systemId,int code);
    String getNativeSDKResult(int systemId,int code);
}
