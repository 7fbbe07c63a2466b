/*
 * Holds a shared, insertion-ordered map from firmware part name to ReportInfo, a mutable record of
 * a part's current and target version, whether the update was forced, and its result.
 */
package ai.nreal.glasses.control;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The report of the last firmware update, per part ("mcu", "dp", "dsp").
 */
public class FileUtils {

    /**
     * LinkedHashMap iterates parts in the order they were first put; the map is not synchronized.
     */
    public static final Map<String, ReportInfo> reportMap = new LinkedHashMap<>();

    public static class ReportInfo {
        public String currentVersion;
        public String toUpdateVersion;
        public boolean result;
        public boolean force;

        public ReportInfo(String currentVersion, String toUpdateVersion, boolean result, boolean force) {
            this.currentVersion = currentVersion;
            this.toUpdateVersion = toUpdateVersion;
            this.result = result;
            this.force = force;
        }

        @Override
        public String toString() {
            return "ReportInfo{currentVersion=" + currentVersion + ", toUpdateVersion=" + toUpdateVersion
                    + ", result=" + result + ", force=" + force + "}";
        }
    }
}
