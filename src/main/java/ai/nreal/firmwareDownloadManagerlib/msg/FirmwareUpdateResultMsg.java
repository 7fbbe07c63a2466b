/*
 * Same four slot types as CheckFirmwareUpdateMsg, encoded under index keys "0" to "3".
 */
package ai.nreal.firmwareDownloadManagerlib.msg;

@BaseJsonMsg.JsonTypes(
        types = {
                int.class,
                boolean.class,
                String.class,
                String.class
        })
public class FirmwareUpdateResultMsg extends BaseJsonMsg {
    private static final boolean ENABLE_LOG = true;
}
