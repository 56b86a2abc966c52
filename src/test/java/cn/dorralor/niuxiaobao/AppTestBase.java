/*
 * Base class for Robolectric tests of the app. A stub ApiServer is started once per JVM, and its
 * base URL is put in the api.base system property. After each test the app's static singletons are
 * cleared. start and build create screens, and type and click act on their views. api and owner
 * set up server data directly. waitFor and settle pump the main looper for asynchronous work. pick
 * and answer reply to a picker or the recorder with a fixed image copied to the requested output
 * path.
 */
package cn.dorralor.niuxiaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.nostra13.universalimageloader.core.ImageLoader;

import cn.dorralor.niuxiaobao.account.Account;
import cn.dorralor.niuxiaobao.home.ShopFragment;
import cn.dorralor.niuxiaobao.misc.MiscManager;
import cn.dorralor.niuxiaobao.misc.video.VideoRecordActivity;
import server.ApiServer;

/** Starts the stub server once for the run, points the app at it, and resets the app's statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so it outlives each test instance and is started only once per JVM.
     */
    protected static ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Later tests reuse the running server, so data from earlier tests stays on it.
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("api.base", server.baseUrl());
        }
    }

    @After
    public void resetStatics() {
        // ImageLoader is a process-wide singleton; destroy clears its configuration so the next
        // test's app can initialise it again.
        ImageLoader.getInstance().destroy();
        Account.instance = null;
        ShopFragment.shop = null;
        MiscManager.instance = null;
    }

    /**
     * A form POST to the stub server outside the app's session, as the reviewer or another device
     * would send it; answers its data, asserting code 200.
     */
    protected static JSONObject api(String path, String... kv) throws Exception {
        CookieHandler app = CookieHandler.getDefault();
        // The connection takes the default CookieHandler when it is created. Nulling it around
        // openConnection therefore sends and stores no app cookies, and restoring it leaves the
        // app's session as it was.
        CookieHandler.setDefault(null);
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        CookieHandler.setDefault(app);
        c.setDoOutput(true);
        StringBuilder b = new StringBuilder();
        // Arguments come in key-value pairs, and an odd count throws on the last key. Every pair
        // starts with &, so the body reads &tel=..., and only the values are URL-encoded.
        for (int i = 0; i < kv.length; i += 2) {
            b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        c.getOutputStream().write(b.toString().getBytes("UTF-8"));
        // A status of 400 or above makes getInputStream throw before the code check.
        JSONObject j = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        // The server's msg is the assertion message, so a refused call reports why.
        assertEquals(j.optString("msg"), 200, j.getInt("code"));
        return j.optJSONObject("data");
    }

    /** Registers an owner with password 123456 through the SMS code; answers its id. */
    protected static String owner(String tel) throws Exception {
        api("/Msg/regSmsCode", "tel", tel);
        // server.smsCode reads the code the stub has just issued for this tel, so no phone is
        // needed.
        return api("/Login/regboss", "tel", tel, "vcode", server.smsCode(tel), "password", "123456",
                "place_id", "530102").getString("id");
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each looper run, so one that is already true returns
        // without idling.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idle runs work posted to the main thread, such as callbacks from pool threads; the
            // sleep gives those threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return build(cls, intent).get();
    }

    /** The started screen's controller, to recreate it. */
    protected static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume before returning.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // performClick runs the listener at once; work it posts needs waitFor or settle.
        v.performClick();
    }

    /** The next activity this one started, or null. */
    protected static Intent next(Activity a) {
        // Each call consumes one started intent, so repeated calls step through them in order.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Fills in the login screen and taps login. */
    protected static LoginActivity login(String tel, String password) {
        LoginActivity a = start(LoginActivity.class, null);
        type(a, R.id.et_account, tel);
        type(a, R.id.et_password, password);
        click(a, R.id.tv_login);
        return a;
    }

    /** The text of the TextView id in a screen or a view. */
    protected static String text(Object a, int id) {
        View v = a instanceof View ? ((View) a).findViewById(id) : ((Activity) a).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Runs the main looper for 1.5 s, long enough for an upload to the stub server to end. */
    protected static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1500;
        // end is captured by the lambda, so the condition turns true 1.5 s after the call, within
        // waitFor's 10 s limit.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Enters the edit (tv_cancel), picks into the slot, leaves the edit while its upload runs and
     * waits as long as the upload would take.
     */
    protected static void pickThenLeaveEdit(Activity a, View slot) throws Exception {
        // The second click on tv_cancel leaves the edit while the pick's upload is still running.
        click(a, R.id.tv_cancel);
        pick(a, slot);
        click(a, R.id.tv_cancel);
        settle();
    }

    /** Taps the slot and answers the picker (or the recorder) with a small file at its output path. */
    protected static void pick(Activity a, View slot) throws Exception {
        slot.performClick();
        // Consumes the startActivityForResult entry that the slot's click has just made.
        answer(a, shadowOf(a).getNextStartedActivityForResult().intent);
    }

    /**
     * Taps the slot, recreates the screen while the picker is open, as the system may, and answers
     * the new screen, which it returns.
     */
    protected static <T extends Activity> T pick(ActivityController<T> c, View slot) throws Exception {
        slot.performClick();
        Intent i = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // The intent is read from the old screen before recreate. The result is then delivered to
        // the new instance, as happens after the system rebuilds a screen.
        T a = c.recreate().get();
        answer(a, i);
        return a;
    }

    private static void answer(Activity a, Intent i) throws Exception {
        // Both the picker and the recorder are expected to carry the target path under output.
        String out = i.getStringExtra("output");
        // The path is relative to the directory the tests run in; REPLACE_EXISTING lets the same
        // output path be answered more than once.
        Files.copy(Paths.get("stubs/server/data/product1.png"), Paths.get(out), StandardCopyOption.REPLACE_EXISTING);
        Intent data = new Intent();
        // The recorder is answered with the path under output, as VideoRecordActivity does. Any
        // other screen is answered as a picker with a one-item result list.
        if (i.getComponent().getClassName().equals(VideoRecordActivity.class.getName())) {
            data.putExtra("output", out);
        } else {
            ArrayList<String> list = new ArrayList<String>();
            list.add(out);
            data.putStringArrayListExtra("result", list);
        }
        // receiveResult matches the intent to the pending request and calls the screen's
        // onActivityResult with RESULT_OK.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, data);
    }

    protected static String lastToast() {
        // Robolectric keeps the toasts that were shown; this gives the latest one's text, or null
        // when none was shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
