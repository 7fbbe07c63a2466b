/*
 * Partial IFirmwareDownload base: start returns false, the deprecated version getter returns null,
 * and getFirmwarePath gives null when the subclass's checkFirmwareValid is true and "" otherwise.
 * Two filters split directories by whether the lowercased name ends in "_tmp", so "Fw_TMP" falls
 * in the second.
 */
package ai.nreal.firmwareDownloadManagerlib.sdk;

import java.io.FileFilter;

public abstract class AbstractFirmwareDownload implements IFirmwareDownload {

    protected FileFilter fileFilter = file -> {
        String name = file.getName().toLowerCase();
        return file.isDirectory() && !name.endsWith("_tmp");
    };
    protected FileFilter fileFilterWithTmpEnding = file -> {
        String name = file.getName().toLowerCase();
        return file.isDirectory() && name.endsWith("_tmp");
    };

    @Deprecated
    @Override
    public String getFirmwareVersion() {
        return null;
    }

    @Override
    public String getFirmwarePath() {
        if (checkFirmwareValid()) {
            return null;
        }
        return "";
    }

    protected abstract boolean checkFirmwareValid();

    @Override
    public boolean start() {
        return false;
    }
}
