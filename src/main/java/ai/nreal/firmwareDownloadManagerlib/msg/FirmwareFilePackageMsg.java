/*
 * One hardware package: three strings plus an array of FirmwareFileInfoMsg that BaseJsonMsg
 * decodes entry by entry.
 */
package ai.nreal.firmwareDownloadManagerlib.msg;

/**
 * {"hardwareCode":"","hardwareType":"","identification":"","files":[]}
 */
@BaseJsonMsg.JsonTypes(
        types = {
                String.class,
                String.class,
                String.class,
                FirmwareFileInfoMsg[].class
        })
public class FirmwareFilePackageMsg extends BaseJsonMsg {
    private static final boolean ENABLE_LOG = true;

    // Positions here and in the KEY_ constants must match the JsonTypes list.
    private static final String[] KEYS = {"hardwareCode", "hardwareType", "identification", "files"};

    private static final int KEY_HARDWARECODE = 0;
    private static final int KEY_HARDWARETYPE = 1;
    private static final int KEY_IDENTIFICATION = 2;
    private static final int KEY_FILES = 3;

    @Override
    protected String[] getKeys() {
        return KEYS;
    }

    public String getHardwareCode(){
        return getValue(KEY_HARDWARECODE);
    }

    public String getIdentification(){
        return getValue(KEY_IDENTIFICATION);
    }

    // Null when "files" is absent or not an array; an empty array for [].
    public FirmwareFileInfoMsg[] getFirmwareFiles() {
        return getValue(KEY_FILES);
    }
}
