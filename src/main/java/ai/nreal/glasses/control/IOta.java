/*
 * Contract shared by OtaManager and the backends it delegates to.
 */
package ai.nreal.glasses.control;

public interface IOta {
    int getOtaNum(String otaFilePath);

    boolean isNative();

    int startOta(String otaFilePath, boolean force, OtaCallback otaCb, IReportCallback cb);
}
