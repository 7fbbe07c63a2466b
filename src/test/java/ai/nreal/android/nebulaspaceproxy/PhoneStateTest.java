/*
 * Checks the nebulaspaceproxy helpers against Robolectric shadows. ContactHelper resolves a name
 * through the Contacts provider. SettingsHelper covers volume, airplane mode, Wi-Fi, cell signal,
 * battery temperature and the cutout mode. Listeners from SettingsHelper, DisplayHelper and
 * LGESwivelStateCallback are each checked to deliver while registered and stop after
 * unregistering. PackageHelper resolves a label. Each test sets shadow state first, idles the main
 * looper where delivery is posted, and then asserts.
 */
package ai.nreal.android.nebulaspaceproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.lge.display.DisplayManagerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

/** Phone state that Unity reads through the nebulaspaceproxy helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneStateTest {
    /** The contacts provider's part: one contact, found by its number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Returns a row only when the URI's last segment is the number 5551234, so the lookup
            // must put the number at the end of the URI; the single value fits only a one-column
            // projection, because MatrixCursor.addRow rejects a wrong column count.
            MatrixCursor c = new MatrixCursor(projection);
            if ("5551234".equals(uri.getLastPathSegment())) c.addRow(new Object[] {"Ada"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactNameByNumber() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("Ada", ContactHelper.getContactName("5551234", app));
        // An unknown number gives an empty string, not null.
        assertEquals("", ContactHelper.getContactName("5550000", app));
    }

    @Test
    public void settingsHelperReadsAndSetsPhoneState() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsHelper helper = new SettingsHelper(activity);
        // Round trip: the value 4 set on STREAM_MUSIC is read back unchanged.
        helper.setVolume(AudioManager.STREAM_MUSIC, 4);
        assertEquals(4, helper.getVolume(AudioManager.STREAM_MUSIC));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // getMaxVolume must match AudioManager's own maximum for the same stream.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), helper.getMaxVolume(AudioManager.STREAM_MUSIC));

        // Airplane mode starts off, so the next assertion sees a real change.
        assertFalse(SettingsHelper.isAirplaneModeOn(activity));
        ShadowSettings.setAirplaneMode(true);
        assertTrue(SettingsHelper.isAirplaneModeOn(activity));

        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The connection info and a 50% signal level are both set; with 5 levels, the helper is
        // expected to return 2.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        assertTrue(SettingsHelper.isWifiEnabled(activity));
        assertEquals(2, SettingsHelper.getWifiStrength(activity, 5));

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // An absent SIM gives -3 regardless of any signal data.
        assertEquals(-3, SettingsHelper.getCellSignalStrength(activity));
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // Only the GSM entry carries a reading, an RSSI of -60; with the SIM ready, the helper is
        // expected to report level 4.
        shadowOf(tm).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
                new CellSignalStrengthGsm(-60, 0, Integer.MAX_VALUE), new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        assertEquals(4, SettingsHelper.getCellSignalStrength(activity));

        // The temperature extra is in tenths of a degree, so 325 becomes 32.5; the broadcast is
        // sticky so that it stays available after sending.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 325));
        assertEquals(32.5f, SettingsHelper.getBatteryTemperature(activity), 0.001f);

        SettingsHelper.setWindowLayoutInDisplayCutoutModeWithShortEdges(activity);
        // The cutout change is posted, so the looper must run before the window attributes are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void watchedSettingChangeReachesListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsHelper helper = new SettingsHelper(activity);
        // A one-element array lets the lambda count changes.
        int[] changes = {0};
        helper.setSettingsChangeListener(() -> changes[0]++);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 10);
        shadowOf(Looper.getMainLooper()).idle();
        // Only requires that at least one notification arrived, not an exact count.
        assertTrue(changes[0] > 0);

        int seen = changes[0];
        helper.unregisterListener();
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 20);
        shadowOf(Looper.getMainLooper()).idle();
        // After unregisterListener, a further write must not change the count.
        assertEquals(seen, changes[0]);
    }

    @Test
    public void displayChangeReachesListener() {
        Context app = RuntimeEnvironment.getApplication();
        int[] changes = {0};
        DisplayListener listener = () -> changes[0]++;
        // The same listener is registered twice; one display change must still produce exactly one
        // call, so duplicates must not double delivery.
        DisplayHelper.registerDisplayListener(app, listener);
        DisplayHelper.registerDisplayListener(app, listener);
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w500dp-h800dp");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);

        // A single unregister must fully remove the listener despite the double registration, so
        // the next change is not counted.
        DisplayHelper.unregisterDisplayListener(app, listener);
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w600dp-h900dp");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);
    }

    @Test
    public void swivelStateReachesListenerWhileRegistered() {
        DisplayManagerHelper lg = new DisplayManagerHelper(RuntimeEnvironment.getApplication());
        List<Integer> states = new ArrayList<>();
        LGESwivelStateCallback.setLGESwivelStateListener(states::add);
        LGESwivelStateCallback.registerSwivelStateCallback(lg);
        // The state sent while registered arrives; the 0 sent after unregistering must not.
        lg.notifySwivelStateChanged(2);
        LGESwivelStateCallback.unregisterSwivelStateCallback(lg);
        lg.notifySwivelStateChanged(0);
        assertEquals(List.of(2), states);
    }

    @Test
    public void applicationLabelInCurrentAndOtherLanguage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The current language and "fr" are both expected to give the same label.
        String current = SettingsHelper.getCurrentLanguage();
        assertEquals("AR Glasses", PackageHelper.getApplicationLabel(app, app.getPackageName(), current));
        assertEquals("AR Glasses", PackageHelper.getApplicationLabel(app, app.getPackageName(), "fr"));
    }
}
