package com.cysalix.app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cysalix.app.utils.SessionManager;
import com.cysalix.stub.server.BackendServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** What the tests do as the device would: run its main loop while replies arrive, sign in. */
public final class Device {

    private Device() {
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main loop for two seconds, as the device does while replies come in. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Stores a session of that stand-in user (made if new) as the app's sign-in stores one. */
    public static void signIn(BackendServer server, String username) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String cookie = server.session(username);
        JSONObject user = new JSONObject(server.call(username, "GET", "/i/get_user?username=" + username, null))
                .getJSONObject("data");
        SessionManager.createUserRegister(context, user.getString("_id"), username, user.optString("screen_name"),
                user.optString("first_name") + " " + user.optString("last_name"), user.optString("dob"),
                user.optString("email"), user.optString("phone_no"), user.optString("country"),
                user.optString("location"), user.optString("gender"), cookie,
                user.optString("profile_image_normal"), user.optString("profile_banner"));
    }
}
