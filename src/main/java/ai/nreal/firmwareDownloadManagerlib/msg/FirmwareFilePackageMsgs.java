/*
 * Top-level wrapper holding one array of FirmwareFilePackageMsg under "firmwarePackages", so
 * decoding one string fills the whole tree of packages and file entries.
 */
package ai.nreal.firmwareDownloadManagerlib.msg;

/**
 * {"firmwarePackages":[]}
 */
@BaseJsonMsg.JsonTypes(
        types = {
               FirmwareFilePackageMsg[].class
        })
public class FirmwareFilePackageMsgs extends BaseJsonMsg {
    private static final boolean ENABLE_LOG = true;

    private static final String[] KEYS = {"firmwarePackages"};

    private static final int KEY_FIRMWARE_PACKAGES = 0;

    @Override
    protected String[] getKeys() {
        return KEYS;
    }

    public FirmwareFilePackageMsg[] getFirmwareFilePackageMsgs(){
        return getValue(KEY_FIRMWARE_PACKAGES);
    }
}
