/*
 * Checks, under Robolectric, how displays and USB devices are recognised as glasses.
 * NRDisplayModel and NRXRApp judge a display by its HDMI name, then by the manufacturer and
 * product ids in its product info, and with no product info by its size. NRUtility judges the USB
 * device list by vendor and product ids. Displays come either from ShadowDisplayManager, which
 * lists them, or from hdmiDisplay, which builds one the manager never lists so its product info
 * stays set. USB devices come from usbDevice, which the session test also uses.
 */
package ai.nreal.activitylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Display;
import android.view.DisplayAdjustments;
import android.view.DisplayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlassesDetectionTest {
    @Test
    public void displaysAreToldByHdmiNameThenProductIdsThenSize() {
        DisplayManager displayManager =
                (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        Display phone = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        // Both added displays share the name HDMI Screen and differ only in size, 1920x1080 for
        // the glasses and 1280x720 for the tv, so only the size can tell them apart.
        Display glasses = displayManager.getDisplay(ShadowDisplayManager.addDisplay("w1920dp-h1080dp", "HDMI Screen"));
        Display tv = displayManager.getDisplay(ShadowDisplayManager.addDisplay("w1280dp-h720dp", "HDMI Screen"));
        assertFalse(NRDisplayModel.isHdmi(null));
        assertFalse(NRDisplayModel.isHdmi(phone));
        assertTrue(NRDisplayModel.isHdmi(glasses));

        // The phone's display is not HDMI, so it is no glasses at all: -1, not 0.
        assertEquals(-1, NRDisplayModel.isNrealDisplay(phone));
        // No product info: the size decides.
        assertEquals(0, NRDisplayModel.isNrealDisplay(glasses));
        assertTrue(NRXRApp.isNrealDisplay(glasses, false));
        assertFalse(NRXRApp.isNrealDisplay(tv, false));

        // With product info the ids pick the type: the same product id gives 2 or 1 depending on
        // the manufacturer, another product id gives 5, and an unknown id on either side gives -1,
        // which NRXRApp also refuses.
        assertEquals(2, NRDisplayModel.isNrealDisplay(hdmiDisplay("MRG", "12594")));
        assertEquals(1, NRDisplayModel.isNrealDisplay(hdmiDisplay("NRL", "12594")));
        assertEquals(5, NRDisplayModel.isNrealDisplay(hdmiDisplay("MRG", "12598")));
        assertEquals(-1, NRDisplayModel.isNrealDisplay(hdmiDisplay("MRG", "11111")));
        assertEquals(-1, NRDisplayModel.isNrealDisplay(hdmiDisplay("ABC", "12594")));
        assertFalse(NRXRApp.isNrealDisplay(hdmiDisplay("ABC", "12594"), false));
    }

    @Test
    public void glassesOnUsbAreToldByVendorAndProduct() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // An empty device list is no glasses, and so is a known vendor with an unknown product,
        // 1155 with 1.
        assertFalse(NRUtility.isXRGlassesUSBConnected(context));
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice(1155, 1), true);
        assertFalse(NRUtility.isXRGlassesUSBConnected(context));
        // The pair 2071 with 2313 counts on its own; once it is removed, vendor 13080 counts with
        // any product id, here 7.
        UsbDevice listed = usbDevice(2071, 2313);
        shadowOf(usbManager).addOrUpdateUsbDevice(listed, true);
        assertTrue(NRUtility.isXRGlassesUSBConnected(context));
        shadowOf(usbManager).removeUsbDevice(listed);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice(13080, 7), true);
        assertTrue(NRUtility.isXRGlassesUSBConnected(context));
    }

    /**
     * Only the vendor and product ids matter to the code under test; the device name is built from
     * them so devices with different ids get different names.
     */
    static UsbDevice usbDevice(int vendorId, int productId) {
        String name = "/dev/bus/usb/001/" + vendorId + "-" + productId;
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }

    // A display that the display manager does not list keeps the info it was made with.
    private static Display hdmiDisplay(String manufacturerPnpId, String productId) {
        DisplayInfo info = new DisplayInfo();
        // The same name as the listed HDMI displays, so isHdmi holds and the product info alone
        // decides the type.
        info.name = "HDMI Screen";
        info.deviceProductInfo = new DeviceProductInfo("Glasses", manufacturerPnpId, productId, 2023,
                DeviceProductInfo.CONNECTION_TO_SINK_DIRECT);
        return new Display(DisplayManagerGlobal.getInstance(), 99, info, (DisplayAdjustments) null);
    }
}
