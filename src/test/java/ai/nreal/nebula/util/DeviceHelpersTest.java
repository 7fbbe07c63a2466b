/*
 * Checks the device helpers against values that Robolectric lets the test set: Build fields, the
 * secure ANDROID_ID, the SIM state and the Flutter shared preferences. Brand, CPU, channel and OS
 * version follow Build. getDeviceUUID stays stable for one ANDROID_ID and changes when it changes.
 * SimUtil falls back to defaults until a SIM is ready. DebugSetting reads, and also rewrites, the
 * Flutter settings.
 */
package ai.nreal.nebula.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceHelpersTest {
    @Test
    public void brandCpuAndChannelFollowBuild() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setBrand("OnePlus");
        ShadowBuild.setManufacturer("OnePlus");
        ShadowBuild.setModel("IN2020");
        ShadowBuild.setHardware("qcom-KONA");
        // This brand maps to "oppo", and getChannelInfo then names the matching service package
        // and gives this app's own package as nebula.
        assertEquals("oppo", BrandTool.getPhoneBrand());
        assertEquals("qcom-KONA", CpuTool.getCpuModel());
        Map<String, String> info = ChannelIdentifyTool.getChannelInfo(app);
        assertEquals("ai.nreal.nebula.service.oppo", info.get("service"));
        assertEquals(app.getPackageName(), info.get("nebula"));
        assertEquals("normal", info.get("matchType"));
        // This model has no channel; the second model set below gives "LGU".
        assertNull(ModelIdentifier.getChannel());
        // On this device the OS version is "Android" followed by the release number.
        assertEquals("Android" + Build.VERSION.RELEASE, HarmonyOSUtil.getOSVersion());

        ShadowBuild.setBrand("samsung");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-F916N");
        assertEquals("LGU", ModelIdentifier.getChannel());
        // The samsung pair needs a samsung package name.
        assertEquals("uninstall", ChannelIdentifyTool.getChannelInfo(app).get("matchType"));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String uuid = BrandTool.getDeviceUUID(app);
        // The UUID is 32 lowercase hex digits; the same ANDROID_ID gives the same value on a
        // second call, and a different ID gives a different value.
        assertTrue(uuid.matches("[0-9a-f]{32}"));
        assertEquals(uuid, BrandTool.getDeviceUUID(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d4e5f6");
        assertNotEquals(uuid, BrandTool.getDeviceUUID(app));
    }

    @Test
    public void operatorComesFromTheSim() {
        Application app = RuntimeEnvironment.getApplication();
        // With no ready SIM, the operator is "0" and the country ISO falls back to "NEBULA".
        assertEquals("0", SimUtil.getCellularOperatorType(app));
        assertEquals("NEBULA", SimUtil.getSimCountryIso(app));
        TelephonyManager tel = app.getSystemService(TelephonyManager.class);
        // The SIM state is set to ready before its operator and country are set.
        shadowOf(tel).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tel).setSimOperator("26201");
        shadowOf(tel).setSimCountryIso("de");
        assertEquals("26201", SimUtil.getCellularOperatorType(app));
        // The operator code "26201" maps to the channel "DT".
        assertEquals("DT", SimUtil.getChannelByOperator(SimUtil.getCellularOperatorType(app)));
        assertEquals("de", SimUtil.getSimCountryIso(app));
    }

    @Test
    public void debugSettingReadsTheFlutterSettings() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // The keys carry the "flutter." prefix, and the refresh rate starts at 120.
        sp.edit().putLong("flutter.REFRESH_RATE", 120).putString("flutter.USER_TOKEN", "t").commit();
        DebugSetting setting = new DebugSetting(app);
        assertEquals(2, setting.get3DMode());
        // Constructing DebugSetting rewrites the stored refresh rate from 120 to 2, the same value
        // that get3DMode returns.
        assertEquals(2, sp.getLong("flutter.REFRESH_RATE", 0));
        // The stored USER_TOKEN "t" is enough for isLogin to report true.
        assertTrue(setting.isLogin());
        assertTrue(setting.is3DMode(setting.get3DMode()));
    }
}
