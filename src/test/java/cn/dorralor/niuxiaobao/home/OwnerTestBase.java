/*
 * Shared helpers for home-screen tests: server setup through api (owner and store, certificate,
 * orders and claims, admin review) and drivers for home's lists, the pull layout and the date
 * dialog. login joins them: it waits for login's next intent, starts home with it and waits until
 * ShopFragment.shop is set, so later list waits begin with a loaded store. The touch and picker
 * helpers imitate a finger, since plain setters would not fire the listeners the screens depend
 * on.
 */
package cn.dorralor.niuxiaobao.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lite.widget.pull.PullLayout;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cn.dorralor.niuxiaobao.AppTestBase;
import cn.dorralor.niuxiaobao.LoginActivity;
import cn.dorralor.niuxiaobao.R;

/** An owner with one store made on the server, logged in through LoginActivity to home. */
abstract class OwnerTestBase extends AppTestBase {
    static void review(String kind, String id, String pass) throws Exception {
        // kind picks what is reviewed ("order", "claim", "cert" in these tests); pass is sent as
        // is_pass unchanged.
        api("/Admin/review", "kind", kind, "id", id, "is_pass", pass);
    }

    /** Registers tel as an owner with a store; the store's id. */
    static String ownerStore(String tel) throws Exception {
        String uid = owner(tel);
        return api("/Boss/addStoreInfo", "name", "S" + tel, "longitude", "1", "latitude", "1",
                "place_id", "530102", "address", "a", "img_json", "[]", "store_boss", uid).getString("id");
    }

    /** The store's certificate, left waiting for review; its id. */
    static String cert(String store) throws Exception {
        return api("/Boss/addStoreCert", "real_name", "r", "idcard_no", "1", "idcard_zm", "z",
                "idcard_fm", "f", "business_license", "b", "hand_license", "h", "store_id", store).getString("id");
    }

    /** An order (or with order_id a claim) of product 1; the client's fields "x" but for kv. */
    static String add(String path, String... kv) throws Exception {
        // Builds alternating key and value arguments with every client field "x" and product_id
        // "1"; kv is appended after, so a key given in kv is sent twice with its later value last.
        List<String> all = new ArrayList<>();
        for (String k : ("user_id client_name client_tel tel_imei phone_info idcard_no idcard_zm idcard_fm"
                + " phone_image_1 phone_image_2 phone_image_3 phone_image_imei phone_video product_id").split(" ")) {
            all.add(k);
            all.add(k.equals("product_id") ? "1" : "x");
        }
        all.addAll(Arrays.asList(kv));
        return api(path, all.toArray(new String[0])).getString("id");
    }

    static String order(String store, String name, String tel) throws Exception {
        return add("/Order/addOrder", "store_id", store, "client_name", name, "client_tel", tel);
    }

    /** Turns a picker of the date dialog as a finger does: the value changes and is reported. */
    static void spin(Dialog d, int id, int value) {
        // setValueInternal with notify true changes the value and calls the value-change listener,
        // which the public setValue does not do, so the dialog's bounds update as on a real spin.
        ReflectionHelpers.callInstanceMethod(d.findViewById(id), "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    /** Logs in on the login screen and opens home with the store loaded. */
    static HomeActivity login(String tel) throws Exception {
        final LoginActivity l = login(tel, "123456");
        final Intent[] home = new Intent[1];
        // Polls login's next started activity, because the login reply arrives asynchronously.
        waitFor(() -> (home[0] = next(l)) != null);
        HomeActivity h = start(HomeActivity.class, home[0]);
        // The store is known loaded once ShopFragment.shop is set.
        waitFor(() -> ShopFragment.shop != null);
        return h;
    }

    /** Presses a button of the date dialog, which reports on dismissal. */
    static void press(Dialog d, int id) {
        d.findViewById(id).performClick();
        // Idling the main looper runs the tasks queued by the click, so the dismissal that reports
        // the date has happened before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of home's page, once it has n rows. */
    static ListView list(HomeActivity h, int page, final int n) throws Exception {
        final ListView lv = (ListView) h.getFragment(page).getView().findViewById(R.id.lv);
        waitFor(() -> lv.getCount() == n);
        return lv;
    }

    /** Flings the list to its end and pulls up for more. */
    static void more(ListView lv) {
        // At most 50 steps of 100 px, stopping once the list cannot scroll further down; the cap
        // keeps a list that keeps growing from looping forever.
        for (int i = 0; i < 50 && lv.canScrollVertically(1); i++) {
            lv.scrollListBy(100);
        }
        pull((PullLayout) lv.getParent(), false);
    }

    /** A finger's pull down (refresh) or up (more) on the layout. */
    static void pull(PullLayout p, boolean down) {
        // d gives the direction and b the starting y: 50 near the top for a pull down, 400 lower
        // for a pull up.
        int d = down ? 1 : -1;
        int b = down ? 50 : 400;
        // Down at b, a short move, a long move, and up where the long move ended; for a pull up
        // the ys are 400, 360, 100, 100.
        int[] ys = {b, b + 40 * d, b + 300 * d, b + 300 * d};
        int[] acts = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // Every event is at x 50 with times 0; the layout sees them as one gesture because
            // they begin with ACTION_DOWN and end with ACTION_UP.
            p.dispatchTouchEvent(MotionEvent.obtain(0, 0, acts[i], 50, ys[i], 0));
        }
    }
}
