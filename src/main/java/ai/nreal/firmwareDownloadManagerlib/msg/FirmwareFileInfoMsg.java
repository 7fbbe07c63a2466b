/*
 * Describes one file entry of a package as four strings and a flag under named JSON keys. Its
 * getters read slots through the KEY_ indices, which must match the positions in KEYS and in the
 * JsonTypes list.
 */
package ai.nreal.firmwareDownloadManagerlib.msg;

@BaseJsonMsg.JsonTypes(
        types = {
                String.class,
                String.class,
                String.class,
                String.class,
                boolean.class
        })
public class FirmwareFileInfoMsg extends BaseJsonMsg {
    private static final boolean ENABLE_LOG = true;

    // KEYS[i] is the JSON name of slot i.
    private static final String[] KEYS = {"fileType", "fileName", "filePath", "checksum", "isRequire"};

    private static final int KEY_FILE_TYPE = 0;
    private static final int KEY_FILE_NAME = 1;
    private static final int KEY_FILE_PATH = 2;
    private static final int KEY_CHECK_SUM = 3;
    private static final int KEY_IS_REQUIRE = 4;

    @Override
    protected String[] getKeys() {
        return KEYS;
    }

    public String getCheckSum() {
        return getValue(KEY_CHECK_SUM);
    }

    public String getFileType() {
        return getValue(KEY_FILE_TYPE);
    }

    public String getFileName() {
        return getValue(KEY_FILE_NAME);
    }

    public String getFilePath() {
        return getValue(KEY_FILE_PATH);
    }

    // An unset (null) slot counts as false; after a decode the slot always holds a Boolean.
    public boolean isRequireUpdate() {
        Boolean isRequire = getValue(KEY_IS_REQUIRE);
        return isRequire != null && isRequire;
    }
}
