/*
 * Drives the app's entry flow under Robolectric: the splash screen, its background downloads of
 * the start picture, banner and region table, the timed hand-off to login, and login's routing by
 * role and store count, its form checks, a taken-over session and the update prompt. Server state
 * is set up through api calls and the inherited helpers. The tests then watch which activity the
 * application starts next. awaitNext polls the application-wide queue of started intents, so each
 * test takes intents in the order the app issues them. idle1s moves the main looper's clock so
 * delayed posts run without real waiting.
 */
package cn.dorralor.niuxiaobao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.dorralor.niuxiaobao.home.HomeActivity;
import cn.dorralor.niuxiaobao.initial.InitialActivity;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.misc.region.RegionDbHelper;
import cn.dorralor.niuxiaobao.shop.ShopListActivity;

public class StartTest extends AppTestBase {
    /**
     * Creates a store on the server for the given boss id, with fixed placeholder fields, and
     * returns the id from the JSON reply so tests can compare it with the store id the app saves.
     */
    static String store(String boss) throws Exception {
        return api("/Boss/addStoreInfo", "name", "S", "longitude", "1", "latitude", "1", "place_id", "530102",
                "address", "A", "img_json", "[]", "store_boss", boss).getString("id");
    }

    /** The next activity started; from names the starter for the reader (one list for the app). */
    public static Intent awaitNext(Activity from) throws Exception {
        // A one-element array, because a lambda can only assign through an effectively final
        // reference; it holds the intent from the poll that first returns non-null.
        Intent[] i = {null};
        // Reads the application's shadow rather than from's, so intents started by any activity,
        // or by the app with no activity at hand (the session take-over test passes null), are all
        // seen; each successful poll removes that intent from the queue.
        waitFor(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return i[0];
    }

    public static void is(Class<?> cls, Intent intent) {
        // Compares class names of the explicit component; an implicit intent with no component
        // would throw here instead of failing the assert.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    static void idle1s() {
        // idleFor moves the paused main looper's clock forward 1000 ms and runs every task due by
        // then; the first test shows this is what releases the splash's start of login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void startOpensLoginAfterOneSecond() throws Exception {
        StartActivity start = start(StartActivity.class, null);
        ImageView iv = start.findViewById(R.id.iv);
        // getCreatedFromResId names the resource the drawable came from; on a first start, with no
        // saved picture, it is the bundled start_bg.
        assertEquals(R.drawable.start_bg, shadowOf(iv.getDrawable()).getCreatedFromResId());
        SharedPreferences sp = MiscHelper.getAppPreferences(start);
        File picture = new File(start.getFilesDir(), "start_picture");
        // Waits for three background results at once (the downloaded picture file, the banner
        // entry and the region timestamp) so that the asserts below never read half-finished data.
        waitFor(() -> picture.exists() && sp.contains("home_banner") && sp.contains("region_modified"));
        assertTrue(sp.getString("home_banner", "").contains("banner2.png"));
        SQLiteDatabase db = new RegionDbHelper(start).getReadableDatabase();
        // The region table is filled from the server: 14 rows in all, 2 of them with parent_id
        // 530000.
        assertEquals(14, DatabaseUtils.queryNumEntries(db, "regions"));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "regions", "parent_id=?", new String[] {"530000"}));
        // Nothing started yet, since the hand-off waits on the clock; only after idle1s does login
        // appear.
        assertNull(next(start));
        idle1s();
        is(LoginActivity.class, next(start));
    }

    @Test
    public void secondStartShowsSavedPictureAndKeepsRegionsOn304() throws Exception {
        StartActivity first = start(StartActivity.class, null);
        SharedPreferences sp = MiscHelper.getAppPreferences(first);
        File picture = new File(first.getFilesDir(), "start_picture");
        // The pool's counters show when the start's background tasks have actually returned, which
        // the file and preference checks alone do not prove.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> picture.exists() && sp.contains("region_modified") && pool.getActiveCount() == 0);
        SQLiteDatabase db = new RegionDbHelper(first).getWritableDatabase();
        // Level-3 rows are deleted so a fresh region download would show as a changed count; kept
        // is that reduced count and done the completed-task baseline.
        db.delete("regions", "level=3", null);
        long kept = DatabaseUtils.queryNumEntries(db, "regions"), done = pool.getCompletedTaskCount();
        ImageView iv = start(StartActivity.class, null).findViewById(R.id.iv);
        // The second start no longer shows start_bg: it shows the picture the first run saved.
        assertNotEquals(R.drawable.start_bg, shadowOf(iv.getDrawable()).getCreatedFromResId());
        // Two more completed tasks mean the second start's jobs are done; only then is the count
        // compared, and an unchanged count means the server's 304 reply left the table as it was.
        waitFor(() -> pool.getCompletedTaskCount() >= done + 2);
        assertEquals(kept, DatabaseUtils.queryNumEntries(db, "regions"));
    }

    @Test
    public void ownerWithOneStoreGoesHomeAndIsFilledInNextTime() throws Exception {
        String tel = "17701010001";
        // Exactly one store is what sends this owner's login straight to home instead of a store
        // list.
        String store = store(owner(tel));
        is(HomeActivity.class, awaitNext(login(tel, "123456")));
        assertEquals(store, MiscHelper.getStoreId(RuntimeEnvironment.getApplication()));
        String saved = MiscHelper.getAppPreferences(RuntimeEnvironment.getApplication()).getString("account", "");
        // The saved account is stored encrypted: the plain tel does not appear in it, but
        // decrypting it yields the tel.
        assertFalse(saved.contains(tel));
        assertEquals(tel, MiscHelper.decryptAes(saved));
        // A fresh login screen is filled in from the saved account and password.
        LoginActivity again = start(LoginActivity.class, null);
        assertEquals(tel, text(again, R.id.et_account));
        assertEquals("123456", text(again, R.id.et_password));
    }

    @Test
    public void loginGoesWhereRoleAndStoresLead() throws Exception {
        String boss = owner("17701010002");
        // With no store yet, the owner's login leads to InitialActivity.
        is(InitialActivity.class, awaitNext(login("17701010002", "123456")));
        String s1 = store(boss), s2 = store(boss);
        // With two stores, login leads to the store list; its intent is handed to
        // ShopListActivity, where position 1 picks the second store, s2.
        Intent list = awaitNext(login("17701010002", "123456"));
        ShopListActivity shops = start(ShopListActivity.class, list);
        ((ListView) shops.findViewById(R.id.lv)).performItemClick(null, 1, 1);
        is(HomeActivity.class, awaitNext(shops));
        assertEquals(s2, MiscHelper.getStoreId(shops));
        // Adds a worker at s1 so the worker's login can be checked against the owner's saved
        // choice.
        api("/Worker/addWorker", "name", "W", "store_id", s1, "tel", "17701010003", "is_open", "on",
                "password", "123456");
        is(HomeActivity.class, awaitNext(login("17701010003", "123456")));
        // The app-wide store id follows the last login (s1 for the worker) while the owner's own
        // account file still holds s2, showing that store ids are kept per account.
        assertEquals(s1, MiscHelper.getStoreId(shops));
        assertEquals(s2, MiscHelper.getAccountPreferences(shops, "17701010002").getString("store_id", null));
    }

    @Test
    public void loginChecksTheFormAndShowsTheServersRefusal() throws Exception {
        owner("17701010004");
        // A 10-digit account fails the local check, so no request is sent and the toast is there
        // at once.
        LoginActivity a = login("1770101000", "123456");
        assertEquals("手机号码必须为11数字", lastToast());
        type(a, R.id.et_account, "17701010004");
        type(a, R.id.et_password, "abc12");
        click(a, R.id.tv_login);
        assertEquals("密码长度不能小于6位", lastToast());
        type(a, R.id.et_password, "abc124");
        click(a, R.id.tv_login);
        // A well-formed but wrong password reaches the server, and its refusal arrives
        // asynchronously; hence waitFor rather than reading the toast directly.
        waitFor(() -> "手机号或密码错误".equals(lastToast()));
        // A refusal starts nothing and leaves the login screen open.
        assertNull(next(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void aSessionTakenOverBringsUpLogin() throws Exception {
        String tel = "17701010005";
        owner(tel);
        is(InitialActivity.class, awaitNext(login(tel, "123456")));
        // A second login for the same tel made directly through api supersedes the app's session
        // on the server.
        api("/Login/login", "tel", tel, "password", "123456");
        start(ShopListActivity.class, null);
        // The login intent comes from the app's handling of the refused session, not from a known
        // activity, so null is passed; awaitNext reads the application queue either way.
        Intent kick = awaitNext(null);
        is(LoginActivity.class, kick);
        assertEquals("kick", kick.getStringExtra("reason"));
        assertEquals("账号已在其他设备登录", lastToast());
        // A login screen opened with the kick intent shows the tel again.
        assertEquals(tel, text(start(LoginActivity.class, kick), R.id.et_account));
    }

    @Test
    public void aNewerVersionPromptsOnLogin() throws Exception {
        String url = server.baseUrl() + "/data/app.apk";
        // The server reports 1.0.10 with the apk url; the finally block restores 1.0.7 so later
        // tests do not meet the prompt.
        server.setNewestVersion("1.0.10", url);
        try {
            StartActivity s = start(StartActivity.class, null);
            idle1s();
            // Follows the splash's hand-off into login, which then shows the update dialog once
            // the version reply arrives.
            LoginActivity login = start(LoginActivity.class, next(s));
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) d.findViewById(R.id.tv_message)).getText().toString().contains("1.0.10"));
            d.findViewById(R.id.ok).performClick();
            // OK on the dialog starts an intent whose data is the apk url.
            assertEquals(url, next(login).getDataString());
        } finally {
            server.setNewestVersion("1.0.7", url);
        }
    }
}
