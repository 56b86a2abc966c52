/*
 * Tests the order list on home's page 2: pages of ten rows with pull-up for more, each row's state
 * label and button, and search by name, phone and dates. Orders are made and reviewed on the
 * server before login, so home loads them on opening; list waits until the row count reaches the
 * expected number. The list shows newest first, so the last order made is row 0. search and submit
 * carry the criteria between SearchActivity and home by hand, because Robolectric does not deliver
 * activity results by itself.
 */
package cn.dorralor.niuxiaobao.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.orders.ClaimActivity;
import cn.dorralor.niuxiaobao.orders.OrderActivity;
import cn.dorralor.niuxiaobao.orders.OrderInfo;
import cn.dorralor.niuxiaobao.orders.SearchActivity;

public class OrderListTest extends OwnerTestBase {
    /** The screen the intent opens and the id of the order it carries. */
    private static void assertOpens(Intent i, Class<?> cls, String orderId) {
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The order travels as a serializable OrderInfo extra named "order".
        assertEquals(orderId, ((OrderInfo) i.getSerializableExtra("order")).id);
    }

    /** A store with 12 orders of client "c0".."c11". */
    private static void twelve(String tel, String[] ids) throws Exception {
        String store = ownerStore(tel);
        for (int i = 0; i < 12; i++) {
            // ids keeps creation order, so ids[11] is the newest and shows as row 0.
            ids[i] = order(store, "c" + i, "1380000" + i);
        }
    }

    /** Opens the search from the order list; the search screen. */
    private static SearchActivity search(HomeActivity h) {
        // The search icon sits on page 2's fragment; the search screen is started from home's next
        // intent.
        h.getFragment(2).getView().findViewById(R.id.search).performClick();
        return start(SearchActivity.class, next(h));
    }

    /** Sends the search's criteria back to the order list. */
    private static void submit(HomeActivity h, SearchActivity s) {
        click(s, R.id.fl_submit);
        // Home started search for a result; pairing that request with search's result intent hands
        // it back as onActivityResult would receive it.
        Intent request = shadowOf(h).getNextStartedActivityForResult().intent;
        shadowOf(h).receiveResult(request, Activity.RESULT_OK, shadowOf(s).getResultIntent());
    }

    @Test
    public void pagesOfTenRowsAndTheirButtons() throws Exception {
        String[] ids = new String[12];
        twelve("17300000001", ids);
        // The two newest orders are reviewed, ids[11] passed and ids[10] rejected, so rows 0 and 1
        // show different buttons.
        review("order", ids[11], "on");
        review("order", ids[10], "off");
        HomeActivity h = login("17300000001");
        click(h, R.id.tv_order);
        ListView lv = list(h, 2, 10);
        // Row 2 is ids[9], unreviewed; tapping the row itself opens the order.
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        assertOpens(next(h), OrderActivity.class, ids[9]);
        // A passed order's button opens a claim and a rejected order's opens the order again.
        lv.getChildAt(0).findViewById(R.id.tv_button).performClick();
        assertOpens(next(h), ClaimActivity.class, ids[11]);
        lv.getChildAt(1).findViewById(R.id.tv_button).performClick();
        assertOpens(next(h), OrderActivity.class, ids[10]);
        // Pulling up loads the second page: 12 rows, with the oldest order at position 11.
        more(lv);
        list(h, 2, 12);
        assertEquals(ids[0], ((JSONObject) lv.getItemAtPosition(11)).optString("id"));
    }

    /** The last page turns the footer off; a new search starts again at page 1. */
    @Test
    public void lastPageEndsLoadMoreAndANewSearchStartsAtPageOne() throws Exception {
        twelve("17300000002", new String[12]);
        HomeActivity h = login("17300000002");
        ListView lv = list(h, 2, 10);
        more(lv);
        list(h, 2, 12);
        more(lv);
        // Pulling past the last page loads nothing, and the layout's scroll stays at 0.
        assertEquals(0, ((View) lv.getParent()).getScrollY());

        SearchActivity s = search(h);
        // "c1" matches c1, c10 and c11, so three rows, newest c11 first.
        type(s, R.id.et_name, "c1");
        submit(h, s);
        list(h, 2, 3);
        assertEquals("c11", ((JSONObject) lv.getItemAtPosition(0)).optString("client_name"));
        // Closing the criteria reloads the unfiltered list from page 1, and load-more works again
        // to 12.
        h.getFragment(2).getView().findViewById(R.id.iv_close).performClick();
        list(h, 2, 10);
        more(lv);
        list(h, 2, 12);
    }

    /** Orders waiting, rejected, approved with no claim or a claim waiting, passed, rejected, unknown. */
    @Test
    public void stateLabelsAndButtonsOfEachRow() throws Exception {
        String store = ownerStore("17300000003");
        // Parallel arrays per order i: the order review and the claim review, with null for none;
        // "x" is not on or off and gives the unknown label.
        String[] pass = {null, "off", "on", "on", "on", "on", "x"};
        String[] claim = {null, null, null, "wait", "on", "off", null};
        for (int i = 0; i < 7; i++) {
            String id = order(store, "c" + i, "1");
            if (pass[i] != null) {
                review("order", id, pass[i]);
            }
            if (claim[i] != null) {
                // A claim is an add with order_id, created and then reviewed under its own id.
                review("claim", add("/Order/addOrderSafe", "order_id", id, "store_id", store), claim[i]);
            }
        }
        HomeActivity h = login("17300000003");
        ListView lv = list(h, 2, 7);
        String[] labels = {"审核中", "审核未通过", "审核通过", "报修审核中", "报修通过", "报修未通过", "未知状态"};
        String[] buttons = {null, "修改", "报修", null, null, null, null};
        for (int i = 0; i < 7; i++) {
            // Order i sits at row 6 - i because the list is newest first; calling the adapter
            // renders each row without needing layout.
            View row = lv.getAdapter().getView(6 - i, null, lv);
            assertEquals(labels[i], text(row, R.id.tv_state));
            View b = row.findViewById(R.id.tv_button);
            // Rows without an action keep their button invisible rather than gone.
            assertEquals(buttons[i] == null ? View.INVISIBLE : View.VISIBLE, b.getVisibility());
            if (buttons[i] != null) {
                assertEquals(buttons[i], text(row, R.id.tv_button));
            }
        }
    }

    @Test
    public void searchByNameTelAndDatesThenClear() throws Exception {
        String store = ownerStore("17300000004");
        String id = order(store, "Li", "13911112222");
        order(store, "Li", "13933334444");
        order(store, "Wang", "13911112222");
        // The first 10 characters of created_time are the yyyy-MM-dd date used for both ends of
        // the range.
        String day = api("/Order/getOrderById", "id", id).getString("created_time").substring(0, 10);
        HomeActivity h = login("17300000004");
        ListView lv = list(h, 2, 3);
        SearchActivity s = search(h);
        type(s, R.id.et_name, "Li");
        type(s, R.id.et_phone, "1391111");
        click(s, R.id.tv_start);
        Dialog d = ShadowDialog.getLatestDialog();
        String[] ymd = day.split("-");
        spin(d, R.id.year, Integer.parseInt(ymd[0]));
        spin(d, R.id.month, Integer.parseInt(ymd[1]));
        spin(d, R.id.day, Integer.parseInt(ymd[2]));
        press(d, R.id.bt_ok);
        // The end date reuses dialog d; pressing OK without spinning leaves it on the same day, as
        // the asserts show.
        click(s, R.id.tv_end);
        press(d, R.id.bt_ok);
        assertEquals(day, text(s.getWindow().getDecorView(), R.id.tv_start));
        assertEquals(day, text(s.getWindow().getDecorView(), R.id.tv_end));
        submit(h, s);

        View bar = h.getFragment(2).getView().findViewById(R.id.ll_criteria);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The criteria bar shows name over phone and start over end.
        assertEquals("Li\n1391111", text(bar, R.id.tv_client));
        assertEquals(day + "\n" + day, text(bar, R.id.tv_date));
        // Only the order with both name Li and a phone starting 1391111 matches, so one row.
        list(h, 2, 1);
        assertEquals(id, ((JSONObject) lv.getItemAtPosition(0)).optString("id"));
        bar.findViewById(R.id.iv_close).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        list(h, 2, 3);
    }
}
