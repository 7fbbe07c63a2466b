/*
 * Exercises AuthingAccountPlugin over its method channel and collects every event that each call
 * sends on the "_event" channel. The first test grants phone-state permissions and sets a line
 * number so one-tap login can use it. It then goes through user data, token refresh, logout, an
 * SMS-code login and account deletion, taking the SMS code from the AuthingSms log tag. The second
 * test stores an empty string under the numeric nrealGender key and checks that getUserDate still
 * sends a single success event.
 */
package ai.nreal.nebula.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthingAccountPluginTest {
    private static final String CHANNEL = "ai.nreal.nebula/authing_account";
    private BinaryMessenger dart;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = new FlutterEngine(activity);
        engine.getPlugins().add(new AuthingAccountPlugin(activity));
        dart = engine.getDartExecutor();
        dart.listen(CHANNEL + "_event", null);
    }

    /** Calls a method and answers the events it sent. */
    private List<Map<?, ?>> call(String method, Object args) {
        // Earlier events stay in getSent, so only the messages added after this index belong to
        // this call.
        int before = dart.getSent().size();
        dart.invokeFromDart(CHANNEL, method, args);
        // Idling the main looper delivers answers that were posted there before the events are
        // collected.
        shadowOf(Looper.getMainLooper()).idle();
        List<Map<?, ?>> events = new ArrayList<>();
        for (BinaryMessenger.Message m : dart.getSent().subList(before, dart.getSent().size())) {
            events.add((Map<?, ?>) m.value);
        }
        return events;
    }

    private int code(String method, Object args) {
        List<Map<?, ?>> events = call(method, args);
        // Methods checked through code must send exactly one event; quickLogin sends three, so it
        // goes through call instead.
        assertEquals(1, events.size());
        return (Integer) events.get(0).get("code");
    }

    private JSONObject userData(Map<?, ?> event) throws Exception {
        return new JSONObject((String) event.get("user_data"));
    }

    @Test
    public void oneTapAndSmsLoginThenUserDataDeleteAndLogout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One-tap login is expected to use the SIM line number, so the test grants these
        // permissions; the number set on the next line becomes the user's phone.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800001111");

        List<Map<?, ?>> oneTap = call("quickLogin", null);
        // quickLogin answers three times: two intermediate codes, then a final 200 that carries
        // the user data.
        assertEquals(3, oneTap.size());
        assertEquals(19999, oneTap.get(0).get("code"));
        assertEquals(18888, oneTap.get(1).get("code"));
        assertEquals(200, oneTap.get(2).get("code"));
        assertEquals("13800001111", userData(oneTap.get(2)).getString("phone"));

        // The argument is a JSON string; userId is sent as well, but only the nickname and gender
        // are read back.
        assertEquals(200, code("setUserDate", "{\"nrealNickname\":\"Ann\",\"nrealGender\":2,\"userId\":\"x\"}"));
        Map<?, ?> data = call("getUserDate", null).get(0);
        assertEquals(200, data.get("code"));
        assertEquals("Ann", userData(data).getString("nrealNickname"));
        assertEquals(2, userData(data).getInt("nrealGender"));
        assertEquals(200, code("refreshAccessToken", null));

        assertEquals(200, code("logout", null));
        // After logout, a refresh no longer succeeds and gives a different code.
        assertEquals(2020, code("refreshAccessToken", null));

        String phone = "13900002222";
        // Clearing the log makes the first AuthingSms entry the one written for this sendSms call.
        ShadowLog.clear();
        assertEquals(200, code("sendSms", phone));
        // The log message has the form "<phone>: <code>", so removing the prefix leaves only the
        // code.
        String sms = ShadowLog.getLogsForTag("AuthingSms").get(0).msg.replace(phone + ": ", "");
        Map<String, String> wrong = new HashMap<>();
        wrong.put("phone", phone);
        // A wrong code is whichever of 111111 and 000000 differs from the real one, so it can
        // never match by chance.
        wrong.put("sms", sms.equals("000000") ? "111111" : "000000");
        assertFalse(code("phoneSmsLogin", wrong) == 200);
        // Copying the wrong map keeps the phone and then swaps in the real code.
        Map<String, String> right = new HashMap<>(wrong);
        right.put("sms", sms);
        Map<?, ?> login = call("phoneSmsLogin", right).get(0);
        assertEquals(200, login.get("code"));
        assertEquals(phone, userData(login).getString("phone"));

        assertEquals(200, code("deleteAccount", null));
        // After deleteAccount, the user data can no longer be read successfully.
        assertTrue(code("getUserDate", null) != 200);
    }

    /** A stored empty value for a numeric key does not lose the getUserDate result. */
    @Test
    public void getUserDateWithAnEmptyNumericValueStillAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800003333");
        // Index 2 is the final quickLogin event, the one that carries the login result.
        assertEquals(200, call("quickLogin", null).get(2).get("code"));

        // Gender is stored as an empty string rather than a number.
        assertEquals(200, code("setUserDate", "{\"nrealNickname\":\"Bo\",\"nrealGender\":\"\"}"));
        List<Map<?, ?>> events = call("getUserDate", null);
        // A single event shows that the empty numeric value neither drops the answer nor adds an
        // extra event.
        assertEquals(1, events.size());
        assertEquals(200, events.get(0).get("code"));
        assertEquals("Bo", userData(events.get(0)).getString("nrealNickname"));
    }
}
