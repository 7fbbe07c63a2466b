/*
 * Drives the glasses' control MCU over one of two links, chosen by the mode flag. One link is a
 * USB serial port found by vendor and product id and read by a SerialInputOutputManager on a
 * single-thread executor; the other is an HID file descriptor handed to native code. Requests go
 * through xfer or java_ota_xfer, which write a frame and then wait up to three seconds on
 * obj_lock. Replies arrive on another thread through the serial listener or OnGlassesControlData,
 * reach handle_glasses_resp, are stored in the static g_resp or g_byte_resp, and wake the waiter.
 * getInstance must set the mode before the singleton is built, and release_instance tears down
 * whichever link that mode opened.
 */
package ai.nreal.glasses.control;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Display;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.HexDump;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class glasses {
    private static final String TAG = "Glasses.glasses";
    private static final boolean DEBUG = true;
    /**
     * Singleton, cleared by release_instance, so getInstance_ext returns null after a release
     * until getInstance is called again.
     */
    private static glasses instance = null;
    /**
     * Runs the serial read loop; each instance owns one and shuts it down on release, so a rebuilt
     * instance gets a new executor.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private SerialInputOutputManager mSerialIoManager;

    private static UsbSerialPort mSerialPort = null;
    private static Context g_ctx = null;
    /**
     * True selects the HID path through native code and false the serial (tty) path; the
     * constructor, xfer and release_instance all read it.
     */
    private static boolean g_mcu_type = false;

    private static api g_api = null;

    /**
     * Reply hand-off between the reader thread and a caller blocked in xfer or java_ota_xfer:
     * g_resp holds the decoded text reply, g_byte_resp the last raw frame, and obj_lock is both
     * the mutex that serialises requests and the monitor the reader notifies.
     */
    private static String g_resp = "";
    private static byte[] g_byte_resp = null;
    private static Object obj_lock = new Object();

    /**
     * Display counts taken by count_dp before and after an operation and compared by
     * check_dp_exist.
     */
    private static int ext_disp_before;
    private static int ext_disp_end;

    private static XLog xLog;

    private glasses(Context ctx)
    {
        g_api = api.getInstance(ctx, null);
        g_ctx = ctx;
        // g_mcu_type must already hold the wanted mode, which getInstance sets before calling
        // here.
        if(g_mcu_type==true)
        {
            // Descriptor 3 is the same one freed in release_instance; -1 means none is available,
            // and native init is then skipped.
            int fd = g_api.getFd(3);
            XLog.d(TAG, "glasses in hid mode, fd " + fd);
            if(fd!=-1)
                nativeGlassesOtaControlInit(fd);
        }
        else
        {
            XLog.d(TAG, "glasses in tty mode");
            find_device();

            // If no matching device was found the port stays null and the instance is built
            // without an open link.
            if (mSerialPort != null) {
                // Stops any reader still attached so it does not read the port while it is
                // reopened.
                stopIoManager();
                try {
                    mSerialPort.open(g_api.getTtyConnection());
                    // 115200 baud, 8 data bits, 1 stop bit and parity constant 0, which is no
                    // parity in the usb-serial library.
                    mSerialPort.setParameters(115200, 8, 1, 0);
                    XLog.d(TAG, "CD  - Carrier Detect" +  mSerialPort.getCD());
                    XLog.d(TAG, "CTS - Clear To Send" +  mSerialPort.getCTS());
                    XLog.d(TAG, "DSR - Data Set Ready" +  mSerialPort.getDSR());
                    XLog.d(TAG, "DTR - Data Terminal Ready" +  mSerialPort.getDTR());
                    XLog.d(TAG, "DSR - Data Set Ready" +  mSerialPort.getDSR());
                    XLog.d(TAG, "RI  - Ring Indicator" +  mSerialPort.getRI());
                    XLog.d(TAG, "RTS - Request To Send" +  mSerialPort.getRTS());

                } catch (IOException e) {
                    if(DEBUG) Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                    XLog.d(TAG, "Error setting up device: " + e.getMessage());
                    try {
                        // On a setup failure the port is closed and nulled, and no reader is
                        // started.
                        mSerialPort.close();
                    } catch (IOException e2) {
                        XLog.d(TAG, "glasses: " + e2.getMessage());
                    }
                    mSerialPort = null;
                    return;
                }
                // The reader is started only after the port is open and configured.
                onDeviceStateChange();
            }
        }

    }

    public static glasses getInstance(Context ctx, boolean mcu_type)
    {
        // Overwritten on every call even when an instance already exists, so a later call with the
        // other mode changes how xfer and release_instance treat the existing link.
        g_mcu_type = mcu_type;
        if(instance==null)
        {
            instance = new glasses(ctx);
        }

        return instance;
    }

    /**
     * Returns the current singleton without creating one: null before the first getInstance and
     * after release_instance.
     */
    public static glasses getInstance_ext()
    {
        return instance;
    }

    public void release_instance()
    {
        if(instance!=null)
        {
            try {
                // Cleared first so getInstance_ext no longer hands out this instance while its
                // link is torn down; any exception during teardown is only logged.
                instance = null;
                mExecutor.shutdown();
                if (g_mcu_type == true) {
                    XLog.d(TAG, "glasses out hid mode");
                    // HID teardown: native deinit, then freeing descriptor 3 that the constructor
                    // obtained.
                    nativeGlassesOtaControlDeInit();
                    g_api.freeFd(3);
                } else {
                    XLog.d(TAG, "glasses out tty mode");
                    stopIoManager();
                    mSerialPort.close();
                }
            }catch(Exception e)
            {
                XLog.d(TAG, "release_instance: " + e.getMessage());
            }
        }
    }

    public void refresh_mcu()
    {
        // Tears down the current link and rebuilds the singleton in HID mode, whatever mode it had
        // before.
        release_instance();
        instance = getInstance(g_ctx, true);
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            XLog.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * Sends one command and blocks for its text reply. While holding obj_lock it clears g_resp and
     * writes the frame from build_cmd, either to the serial port with a 100 ms write timeout or to
     * native HID code. It then waits up to 3000 ms; wait releases the lock, so the reader thread
     * can enter handle_glasses_resp, set g_resp and notify. After a timeout, or an exception
     * before a reply, the result is "".
     */
    public String xfer(int cmd, String argv)
    {
        try {
            synchronized (obj_lock) {
                g_resp = "";
                // With cmd -1 or a null argv nothing is sent, but the call still waits and returns
                // the next text reply that arrives.
                if (cmd != -1 && argv != null)
                {
                    byte[] byte_arr = build_cmd(cmd, argv);
                    if(g_mcu_type==false) {
                        mSerialPort.write(byte_arr, 100);
                        // command 23: reboot to B
                        if(cmd == 23) {
                            XLog.d(TAG, "reboot to b, set started 0");
                            // The serial link goes away with the reboot, so the instance is
                            // released right after the write.
                            release_instance();
                        }
                    }
                    else
                    {
                        boolean ret = nativeGlassesOtaControlSetData(byte_arr);
                        // command 15: reboot to A
                        if(cmd == 15) {
                            XLog.d(TAG, "reboot to a , stop thread");
                            release_instance();
                        }
                        if (ret == false) {
                            XLog.d(TAG, "send hid cmd failed " + ret + " len " + byte_arr.length);
                        }
                    }
                }

                // no response is awaited after a reboot command
                if(cmd == 15 ||
                        cmd == 23)
                    return g_resp;

                // Any frame that reaches notify in handle_glasses_resp ends the wait, including a
                // short raw frame that leaves g_resp empty.
                obj_lock.wait(3000);
            }
        }catch(Exception e)
        {
            if (DEBUG) XLog.d(TAG, "xfer: 1 " + e.getMessage());
        }

        return g_resp;
    }

    /**
     * Serial link only: sends a raw OTA frame and returns the first byte of the next frame
     * received within 3000 ms, or -1 if none arrived. A null input skips both clearing and
     * sending, and returns the first byte of whatever g_byte_resp already holds.
     */
    public byte java_ota_xfer(byte[] byte_arr)
    {
        XLog.d(TAG, "java ota xfer");
        if(byte_arr != null)
        {
            try {
                synchronized (obj_lock) {
                    XLog.d(TAG, "java ota xfer " + byte_arr.length);

                    // Cleared before writing so that, without a new reply, the result is -1 rather
                    // than a byte from an earlier reply.
                    g_byte_resp = null;
                    mSerialPort.write(byte_arr, 100);
                    obj_lock.wait(3000);
                }
            }catch(IOException e)
            {
                XLog.d(TAG, "IOException -- " + e.getMessage());
            }catch(InterruptedException e)
            {
                XLog.d(TAG, "InterruptedException -- " + e.getMessage());
            }

        }

        byte ret = -1;
        if(g_byte_resp!=null)
            ret = g_byte_resp[0];

        return ret;
    }


    /**
     * Entry point for HID replies: trims the buffer so it ends at the first ':' 0x03 pair and
     * passes that prefix on. Example: 10 bytes with the pair at positions 4 and 5 stop the scan at
     * 4, len becomes 6, and bytes 0 to 5 are passed. A buffer that already ends in the pair is
     * passed whole, and one with no pair is dropped.
     */
    public void OnGlassesControlData(byte[] data)
    {
        int last=data.length;
        int len = last;
        if(data!=null)
        {
            if(data[last-2] != 0x3a || data[last-1] != 0x3)
            {
                // look for the ':' 0x03 terminator inside the buffer
                for(len=0; len<last-1; len++)
                {
                    if(data[len] == 0x3a && data[len+1] == 0x3)
                    {
                        break;
                    }

                    if(len==last) {
                        break;
                    }
                }
                // Finding the pair at len means the frame ends two bytes later; a scan that
                // reaches last-1 means no terminator, which is signalled by len 0.
                if(len<last-1)
                    len+=2;
                else
                    len = 0;
            }

            if(len != 0) {
                byte resp[] = new byte[len];
                System.arraycopy(data, 0, resp, 0, len);
                handle_glasses_resp(resp);
            }
        }
    }

    /**
     * Classifies one received frame. A frame shorter than 5 bytes is stored raw as g_byte_resp for
     * java_ota_xfer. A frame starting 0x02 0x3A 0x35 is only logged and wakes no one. Any other
     * frame starting 0x02 0x3A is decoded by parse_resp into g_resp as UTF-8. Every frame that is
     * not a payload frame is stored raw and notifies the waiter.
     */
    private void handle_glasses_resp(byte[] byte_arr)
    {
        try {

            String dumpString = "Read " + byte_arr.length + " bytes: \n"
                    + HexDump.dumpHexString(byte_arr) + "\n\n";
            if (!dumpString.contains(":5:S:"))
            XLog.d(TAG, dumpString);

            if(byte_arr.length<5)
            {
                g_byte_resp = byte_arr;

                // notify needs the monitor, which the waiter gave up inside obj_lock.wait.
                synchronized (obj_lock) {
                    obj_lock.notify();
                }
                return ;
            }

            boolean payload = false;
            if (byte_arr[0] == 0x02 && byte_arr[1] == 0x3A && byte_arr[2] == 0x35)
            {
                payload = true;
            }

            if(payload==false) {
                if (byte_arr[0] == 0x02 && byte_arr[1] == 0x3A) {
                    byte parsed[] = parse_resp(byte_arr);
                    g_resp = new String(parsed, "UTF-8");
                    if (DEBUG) XLog.d(TAG, "<== " + g_resp);
                }

                g_byte_resp = byte_arr;
                synchronized (obj_lock) {
                    obj_lock.notify();
                }
            }
        }catch(Exception e)
        {
            if (DEBUG) XLog.d(TAG, "handle_glasses_resp: " + e.getMessage());
        }
    }

    /**
     * Serial-path reader callbacks, run on the executor thread; each chunk read goes to
     * handle_glasses_resp as is, without the terminator trimming that OnGlassesControlData does.
     */
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {

                @Override
                public void onRunError(Exception e) {
                    // Only logged; the reader is not restarted here.
                    if(DEBUG) xLog.d(TAG, "Runner stopped.");
                }

                @Override
                public void onNewData(final byte[] data) {
                    handle_glasses_resp(data);
                }
            };

    private void startIoManager() {
        if (mSerialPort != null) {
            XLog.i(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(mSerialPort, mListener);
            // The single-thread executor runs the manager's read loop until stopIoManager stops
            // it.
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Restarts the reader: any old manager is stopped before a new one is bound to the current
     * port.
     */
    private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

    /**
     * Scans every USB serial driver the default prober finds through api's UsbManager and takes a
     * port of the device with the fixed vendor and product ids. The inner break ends only the port
     * loop, so with several matching devices the last one scanned wins; with none, mSerialPort
     * keeps its previous value.
     */
    private void find_device() {
        XLog.d(TAG, "finding device ...");

        // Find all available drivers from attached devices.
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(api.mUsbManager);

        for(UsbSerialDriver drv : availableDrivers)
        {
            List<UsbSerialPort> drv_ports = drv.getPorts();
            UsbDevice dev = drv.getDevice();
            if(dev.getProductId()==0x5740 && dev.getVendorId()==0x483)
            {
                for(UsbSerialPort port : drv_ports) {
                    if (port.getDriver().equals(drv))
                    {
                        mSerialPort = port;
                        XLog.d(TAG, String.format("found device %s %s",
                                mSerialPort.getDriver().getDevice().getVendorId(),
                                mSerialPort.getDriver().getDevice().getProductId()));
                        break;
                    }

                }
            }
        }

    }

    /**
     * Stores the number of displays the DisplayManager reports in the before or the after slot; on
     * an exception that slot keeps its old value.
     */
    public void count_dp(boolean before)
    {
        try {
            Display[] ext_disp = api.mDisplayManager.getDisplays();
            int disp_len = ext_disp.length;
            XLog.d(TAG, "Ext " + disp_len );

            if(before==true)
                ext_disp_before = disp_len;
            else
                ext_disp_end = disp_len;

        }catch(Exception e)
        {
            XLog.d(TAG, "count_dp: " + e.getMessage());
        }
    }

    /**
     * True when the after count is at least the before count: before 2 and after 2 gives true,
     * while before 2 and after 1 gives false. If count_dp was never called, both are 0 and the
     * result is true.
     */
    public boolean check_dp_exist()
    {
        boolean exist_yet = false;
        if(ext_disp_before <= ext_disp_end)
            exist_yet = true;

        return exist_yet;
    }

    /**
     * Looks up a firmware file name for fw_name in the JSON config at cfg and returns cfg with
     * "glass_v.cfg" replaced by that name. It returns null if nothing matches or if reading fails
     * before any match.
     */
    public String mcu_fw_path(String cfg, String fw_name)
    {
        if(DEBUG) XLog.d(TAG, "mcu_fw_path " + fw_name);
        String fw_path = null;

        try {
            FileReader freader = new FileReader(cfg);

            // The config is read in chunks of up to 2048 chars until the end of the file.
            char[] cs = new char[2048];
            int n = 0;
            String data = "";
            while ((n = freader.read(cs)) > 0) {
                data += new String(cs, 0, n);
            }
            freader.close();

            JSONObject json = new JSONObject(data);
            // Expected layout: config is an array whose element x holds an array under the key
            // "0"+x ("00" for x=0, "010" for x=10), made of alternating key and val objects.
            JSONArray json_config = json.getJSONArray("config");

            for (int x = 0; x < json_config.length(); x++) {
                JSONObject j_mcu = json_config.getJSONObject(x);
                JSONArray j_mcu_data = j_mcu.getJSONArray("0" + String.valueOf(x));

                for (int y = 0; y < j_mcu_data.length(); y++) {
                    String key = "___";
                    if (j_mcu_data.getJSONObject(y).has("key")) {
                        key = j_mcu_data.getJSONObject(y).getString("key");
                        if (DEBUG) XLog.d(TAG, x + " " + y + " " + key);
                    }
                    // Moves to the val object paired with the key just read, so each pass of the
                    // loop consumes two entries; a missing field leaves "___".
                    y++;
                    String val = "___";
                    if (j_mcu_data.getJSONObject(y).has("val")) {
                        val = j_mcu_data.getJSONObject(y).getString("val");
                        if (DEBUG) XLog.d(TAG, x + " " + y + " " + val);
                    }

                    // An empty key matches by model code: either the first two characters of val
                    // equal those of fw_name, or the code 01, 02, 03 or 05 pairs with a name
                    // containing HD1, HD2, HD3 or ELLA respectively. A non-empty key matches when
                    // fw_name contains it.
                    if (key.equals("")) {
                        if (val.substring(0,2).equals(fw_name.substring(0,2)) ||
                                (val.substring(0,2).equals("05") && fw_name.contains("ELLA")) ||
                                (val.substring(0,2).equals("03") && fw_name.contains("HD3")) ||
                                (val.substring(0,2).equals("02") && fw_name.contains("HD2")) ||
                                (val.substring(0,2).equals("01") && fw_name.contains("HD1"))) {
                            if (DEBUG) XLog.d(TAG, "found match fw new model " + val);
                            // Later matches overwrite earlier ones, so the last matching pair
                            // wins; for example cfg "/data/fw/glass_v.cfg" with val "a.bin" gives
                            // "/data/fw/a.bin".
                            fw_path = cfg.replace("glass_v.cfg", val);
                        }
                    } else if (fw_name.contains(key)) {
                        if (DEBUG) XLog.d(TAG, "found match fw " + val);
                        fw_path = cfg.replace("glass_v.cfg", val);
                    }
                }
            }
        }catch(Exception e)
        {
            XLog.d(TAG, "mcu_fw_path: " + e.getMessage());
        }
        if (DEBUG) XLog.d(TAG, "get fw " + fw_path);

        return fw_path;
    }

    /**
     * Implemented in native code: build_cmd produces the frame that xfer sends on either link, and
     * parse_resp extracts the bytes that handle_glasses_resp decodes as UTF-8.
     */
    private native byte[] build_cmd(int cmd, String param);
    private native byte[] parse_resp(byte[] byte_arr);
    /**
     * HID link: init takes the descriptor from api, deinit runs on release, and SetData sends a
     * frame, returning false on failure, which xfer logs.
     */
    public native boolean	nativeGlassesOtaControlInit(int paramInt);
    public native void	nativeGlassesOtaControlDeInit();
    public native boolean nativeGlassesOtaControlSetData(byte[] data);
}
