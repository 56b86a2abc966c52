package cn.dorralor.niuxiaobao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.nostra13.universalimageloader.core.ImageLoader;

import cn.dorralor.niuxiaobao.account.Account;
import cn.dorralor.niuxiaobao.home.ShopFragment;
import cn.dorralor.niuxiaobao.misc.MiscManager;
import server.ApiServer;

/** Starts the stub server once for the run, points the app at it, and resets the app's statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("api.base", server.baseUrl());
        }
    }

    @After
    public void resetStatics() {
        ImageLoader.getInstance().destroy();
        Account.instance = null;
        ShopFragment.shop = null;
        MiscManager.instance = null;
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
    }

    /** The next activity this one started, or null. */
    protected static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
