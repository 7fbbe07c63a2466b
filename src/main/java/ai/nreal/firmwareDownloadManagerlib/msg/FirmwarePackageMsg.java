/*
 * Carries an identification plus a version and a download URL for each of dp, mcu and dsp, all
 * strings under the JSON keys in KEYS. Only getters are declared; after a decode, any key missing
 * from the JSON comes back as "" rather than null.
 */
package ai.nreal.firmwareDownloadManagerlib.msg;

/**
 * {"identification":"","dp":"","dpUrl":"","mcu":"","mcuUrl":"","dsp":"","dspUrl":""}
 */
@BaseJsonMsg.JsonTypes(
        types = {
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class
        })
public class FirmwarePackageMsg extends BaseJsonMsg {
    private static final boolean ENABLE_LOG = true;

    // Each version key is followed by its URL key, and the indices 1 to 6 below follow this order.
    private static final String[] KEYS = {"identification", "dp", "dpUrl", "mcu", "mcuUrl", "dsp", "dspUrl"};

    private static final int KEY_IDENTIFICATION = 0;
    private static final int KEY_DP = 1;
    private static final int KEY_DPURL = 2;
    private static final int KEY_MCU = 3;
    private static final int KEY_MCUURL = 4;
    private static final int KEY_DSP = 5;
    private static final int KEY_DSPURL = 6;

    @Override
    protected String[] getKeys() {
        return KEYS;
    }

    public String getIdentification() {
        return getValue(KEY_IDENTIFICATION);
    }

    public String getDp(){
        return getValue(KEY_DP);
    }

    public String getDpUrl(){
        return getValue(KEY_DPURL);
    }

    public String getMcu(){
        return getValue(KEY_MCU);
    }

    public String getMcuUrl(){
        return getValue(KEY_MCUURL);
    }

    public String getDsp(){
        return getValue(KEY_DSP);
    }

    public String getDspUrl(){
        return getValue(KEY_DSPURL);
    }

}
