package ai.nreal.glasses.control;

/**
 * Reports each updated firmware part's result and its versions before and after the update.
 */
public interface IReportCallback {
    void onCurrentUpdateResult(String type, boolean result);

    void onCurrentFwVersion(String type, String currentVersion, String toUpdateVersion, boolean force);
}
