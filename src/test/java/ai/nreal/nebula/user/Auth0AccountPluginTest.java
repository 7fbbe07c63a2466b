/*
 * Exercises Auth0AccountPlugin over its method channel and reads each answer from the companion
 * "_event" channel rather than from the call's reply. Each test instance makes a fresh random
 * email, so its sign-ups do not collide with accounts from other runs. The first test covers:
 * login before sign-up, a duplicate sign-up, wrong and empty passwords, a good login, token
 * refresh, password reset, logout and a revoked token. The second test checks that
 * AccountManager.getUserToken reports a failure code without a stored token and an access token
 * after login. Both tests share the refresh token through the AccountManager singleton.
 */
package ai.nreal.nebula.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.commonaccount.AccountManager;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Auth0AccountPluginTest {
    private static final String CHANNEL = "ai.nreal.nebula/auth0_account";
    private BinaryMessenger dart;
    private final String email = UUID.randomUUID() + "@mail.example";

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = new FlutterEngine(activity);
        engine.getPlugins().add(new Auth0AccountPlugin(activity));
        dart = engine.getDartExecutor();
        dart.listen(CHANNEL + "_event", null);
    }

    /** Calls a method and answers the one event it sent (null if none). */
    private Map<?, ?> call(String method, String email, String password) {
        Map<String, String> args = new HashMap<>();
        args.put("email", email);
        args.put("password", password);
        // Counting the messages before the call lets the new event be picked out by its index.
        int before = dart.getSent().size();
        dart.invokeFromDart(CHANNEL, method, args);
        // Idling runs any work posted to the main looper, so an answer sent asynchronously is
        // already in getSent when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<BinaryMessenger.Message> sent = dart.getSent();
        // A call may send at most one event; a second event would mean the method answered twice.
        assertTrue(sent.size() <= before + 1);
        // For example, with 4 messages before the call and 5 after, sent.get(4) is returned; with
        // no new message, the result is null.
        return sent.size() == before ? null : (Map<?, ?>) sent.get(before).value;
    }

    private static int code(Map<?, ?> event) {
        // Unboxing throws if the event has no "code" entry, and it cannot be applied to the null
        // that call returns for an unknown method.
        return (Integer) event.get("code");
    }

    @Test
    public void eachMethodAnswersOnTheEventStream() throws Exception {
        // Logging in before the account exists gives the same code as a wrong password.
        assertEquals(-10003, code(call("login", email, "secret")));
        assertEquals(200, code(call("signup", email, "secret")));
        assertEquals(-10027, code(call("signup", email, "other")));
        assertEquals(-10003, code(call("login", email, "wrong")));
        assertEquals(-10003, code(call("login", email, "")));

        Map<?, ?> login = call("login", email, "secret");
        assertEquals(200, code(login));
        JSONObject user = new JSONObject((String) login.get("user_data"));
        assertNotNull(user.optString("accessToken", null));
        // Login stores the refresh token in the singleton, and the later refreshAccessToken calls
        // depend on it because they pass no arguments.
        assertEquals(user.getString("refreshToken"), AccountManager.getInstance().getRefreshToken());

        Map<?, ?> refreshed = call("refreshAccessToken", null, null);
        assertEquals(200, code(refreshed));
        assertTrue(((String) refreshed.get("user_data")).contains("accessToken"));

        assertEquals(200, code(call("reset_password", email, null)));
        assertEquals(-10015, code(call("reset_password", "nobody@mail.example", null)));
        assertEquals(-10021, code(call("google_login", null, null)));
        // An unknown method sends no event at all.
        assertNull(call("no_such_method", null, null));

        assertEquals(200, code(call("logout", null, null)));
        Map<?, ?> none = call("refreshAccessToken", null, null);
        // After logout there is no stored refresh token, so the refresh fails with the
        // "refreshToken is null" message.
        assertEquals(-10030, code(none));
        assertEquals("from sp refreshToken is null", none.get("message"));

        AccountManager.getInstance().saveRefreshToken("revoked");
        // A token that is stored but rejected gives a different code from a missing token.
        assertEquals(-10031, code(call("refreshAccessToken", null, null)));
    }

    /** What DisplayModeService's IAccountManager answers other apps: the token, or the failure. */
    @Test
    public void userTokenIsTheSignedInUsersOrAFailure() {
        int[] code = new int[1];
        String[] token = new String[1];
        // Blanking the stored token first means the result does not depend on what an earlier test
        // left in the singleton.
        AccountManager.getInstance().saveRefreshToken("");
        // The code is asserted right after this call with no looper idle, so the callback is
        // expected to run before getUserToken returns.
        AccountManager.getInstance().getUserToken((c, m, bean) -> code[0] = c);
        assertEquals(-10030, code[0]);

        call("signup", email, "secret");
        call("login", email, "secret");
        AccountManager.getInstance().getUserToken((c, m, bean) -> {
            code[0] = c;
            token[0] = bean.accessToken;
        });
        assertEquals(200, code[0]);
        assertNotNull(token[0]);
    }
}
