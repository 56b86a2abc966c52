/*
 * Base for the store tests. It builds server data straight through api calls (owners, stores,
 * orders, staff) and logs in through the real LoginActivity. Because Robolectric only records
 * started intents, it passes results between screens by hand. Phone numbers come from the shared
 * static counter, and the fill helpers wait until every picked picture view carries a String tag
 * before they press submit.
 */
package cn.dorralor.niuxiaobao.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;

import cn.dorralor.niuxiaobao.AppTestBase;
import cn.dorralor.niuxiaobao.LoginActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.misc.region.RegionDbHelper;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the store tests: server set-up over plain HTTP, login, screens for result. */
public abstract class ShopTestBase extends AppTestBase {
    /**
     * Shared by every test in the process and never reset.
     */
    private static int seq;

    protected static String tel() {
        // Eleven digits: 1774, then the counter padded to seven digits, so the third call gives
        // 17740000003. Past 9999999 the number gets longer.
        return String.format("1774%07d", ++seq);
    }

    /** A store in Kunming Wuhua with two photos; answers its id. */
    protected static String store(String boss, String name) throws Exception {
        // The first photo is a file on the test server, so its URL follows server.baseUrl().
        // place_id 530102 is the same district that fillStore chooses.
        return api("/Boss/addStoreInfo", "longitude", "102.7", "latitude", "25.0", "place_id", "530102", "address", "A",
                "img_json", "[\"" + server.baseUrl() + "/data/product1.png\",\"-\"]", "store_boss", boss, "name", name)
                .getString("id");
    }

    protected static void order(String sid, String name, String tel) throws Exception {
        // Every field except the store and client ones is set to "1". The order then counts in the
        // store tab's totals.
        api("/Order/addOrder", "product_id", "1", "user_id", "1", "tel_imei", "1", "phone_info", "1", "idcard_no", "1",
                "idcard_zm", "1", "idcard_fm", "1", "phone_image_1", "1", "phone_image_2", "1", "phone_image_3", "1",
                "phone_image_imei", "1", "phone_video", "1", "store_id", sid, "client_name", name, "client_tel", tel);
    }

    /** Staff of the store, password 123456; answers its id. */
    protected static String worker(String sid, String tel) throws Exception {
        return api("/Worker/addWorker", "name", "W", "is_open", "on", "password", "123456", "store_id", sid, "tel", tel)
                .getString("id");
    }

    /** Logs in through LoginActivity; answers the screen it opens. */
    protected static Intent loginOpens(String tel, String password) throws Exception {
        // next gives the intent the finished login started, which callers pass to start.
        LoginActivity a = login(tel, password);
        done(a);
        return next(a);
    }

    /** Waits until the request is answered: the screen or its waiting dialog closed. */
    protected static void done(Activity a) throws Exception {
        // A success closes the screen, while a failure keeps it open with its dialog dismissed, so
        // either outcome ends the wait.
        waitFor(() -> a.isFinishing() || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Starts the screen that a opened for a result. */
    protected static <T extends Activity> T open(Activity a, Class<T> cls) {
        // Asserts the target class before starting, so opening the wrong screen fails here rather
        // than later.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return start(cls, i);
    }

    /** Hands the result of the closed screen b back to a. */
    protected static void reply(Activity a, Activity b) {
        assertEquals(true, b.isFinishing());
        // b's own intent stands for the request, so receiveResult can match it to the request a
        // made. This works because open started b with that same intent.
        shadowOf(a).receiveResult(b.getIntent(), shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
    }

    /** Fills the region table the way the app does. */
    protected static void syncRegions() throws Exception {
        // The sync runs in the background, so the wait polls until the table holds the 14 rows it
        // is expected to write.
        RegionDbHelper.syncRegions(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = new RegionDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        waitFor(() -> DatabaseUtils.queryNumEntries(db, "regions") == 14);
        db.close();
    }

    /** Fills in a new store (region Kunming Wuhua, two photos) and sends it. */
    protected static void fillStore(ProfileActivity p, String name) throws Exception {
        type(p, R.id.et_name, name);
        type(p, R.id.et_location, "Road 1");
        click(p, R.id.tv_region);
        // The region screen never runs. The result it would give (id first, then the names) is fed
        // straight back for the request that tv_region made.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("region", new String[] {"530102", "云南省", "昆明市", "五华区"}));
        ViewGroup shots = p.findViewById(R.id.ll_shots);
        pick(p, shots.getChildAt(0));
        pick(p, shots.getChildAt(1));
        // Both photos are picked first, and submit waits until each picture view's tag has become
        // a String.
        waitFor(() -> shots.getChildAt(0).getTag() instanceof String && shots.getChildAt(1).getTag() instanceof String);
        click(p, R.id.tv_submit);
        done(p);
    }

    /** Fills in a first identity (four photos) and sends it. */
    protected static void fillIdentity(IdentityActivity a) throws Exception {
        type(a, R.id.et_name, "张三");
        type(a, R.id.et_id_num, "53010219800101123X");
        int[] ids = {R.id.iv_id_front, R.id.iv_id_back, R.id.iv_live_shot, R.id.iv_license};
        // All four pictures are picked first and then waited on one by one.
        for (int id : ids) {
            pick(a, a.findViewById(id));
        }
        for (int id : ids) {
            waitFor(() -> a.findViewById(id).getTag() instanceof String);
        }
        click(a, R.id.tv_submit);
        done(a);
    }
}
