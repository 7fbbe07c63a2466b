/*
 * Maps the server's JSON envelope onto four positional fields. Each index in KEYS lines up with
 * the type at the same index in the JsonTypes annotation, so code is int, success is boolean, and
 * data and msg are strings. Adding a field means changing both arrays in the same order.
 */
package ai.nreal.firmwareDownloadManagerlib.network;

import ai.nreal.firmwareDownloadManagerlib.msg.BaseJsonMsg;

@BaseJsonMsg.JsonTypes(types = {int.class, boolean.class, String.class, String.class})
class ResponseMsg extends BaseJsonMsg {
    private static final boolean ENABLE_LOG = true;
    private static final int KEY_CODE = 0;
    private static final int KEY_SUCCESS = 1;
    private static final int KEY_DATA = 2;
    private static final int KEY_MSG = 3;
    private static final String[] KEYS = new String[]{"code", "success", "data", "msg"};

    @Override
    protected String[] getKeys() {
        return KEYS;
    }

    public int getCode() {
        // getValue yields null when no code was decoded, and that case is reported as -1.
        Integer value = (Integer) this.getValue(KEY_CODE);
        if (value != null) {
            return value;
        } else {
            return -1;
        }
    }

    public String getMsg() {
        return (String) this.getValue(KEY_MSG);
    }

    public String getData() {
        return (String) this.getValue(KEY_DATA);
    }

}
