/*
 * Holds three version strings, an identification and an update flag for each of the three parts
 * under named keys. Setters exist for every slot, but getters only for identification and the DSP
 * flag; the encoded JSON leaves out any slot never set.
 */
package ai.nreal.firmwareDownloadManagerlib.msg;

@BaseJsonMsg.JsonTypes(
        types = {
                String.class,
                String.class,
                String.class,
                String.class,
                boolean.class,
                boolean.class,
                boolean.class
        })
public class FirmwareInfoMsg extends BaseJsonMsg {
    private static final boolean ENABLE_LOG = true;

    // KEYS[i] names slot i, so this order must match the JsonTypes list and the KEY_ indices
    // below.
    private static final String[] KEYS = {"dsp", "mcu", "dp", "identification", "dspNeedUpdate", "mcuNeedUpdate", "dpNeedUpdate"};

    private static final int KEY_DSP = 0;
    private static final int KEY_MCU = 1;
    private static final int KEY_DP = 2;
    private static final int KEY_IDENTIFICATION = 3;
    private static final int KEY_DSP_NEED_UPDATE = 4;
    private static final int KEY_MCU_NEED_UPDATE = 5;
    private static final int KEY_DP_NEED_UPDATE  = 6;

    @Override
    protected String[] getKeys() {
        return KEYS;
    }

    public String getIdentification() {
        return getValue(KEY_IDENTIFICATION);
    }

    // An unset flag reads as false.
    public boolean getDspNeedUpdate() {
        Boolean dspNeedUpdate = getValue(KEY_DSP_NEED_UPDATE);
        return dspNeedUpdate != null && dspNeedUpdate;
    }


    public void setDsp(String dsp) {
        setValue(KEY_DSP, dsp);
    }

    public void setDp(String dp) {
        setValue(KEY_DP, dp);
    }

    public void setMcu(String mcu) {
        setValue(KEY_MCU, mcu);
    }

    public void setIdentification(String identification) {
        setValue(KEY_IDENTIFICATION, identification);
    }

    // The boolean is boxed into a Boolean, which getDspNeedUpdate reads back.
    public void setDspNeedUpdate(boolean dspneedUpdate) {
        setValue(KEY_DSP_NEED_UPDATE, dspneedUpdate);
    }

    public void setDpNeedUpdate(boolean dpNeedUpdate) {
        setValue(KEY_DP_NEED_UPDATE, dpNeedUpdate);
    }

    public void setMcuNeedUpdate(boolean mcuNeedUpdate) {
        setValue(KEY_MCU_NEED_UPDATE, mcuNeedUpdate);
    }
}
