/*
 * Checks the store tab, fragment 3 of HomeActivity, after a real login: the title with its
 * identity state and colour, the balance and order counts, which cells each role sees, and what
 * each cell opens. Every test makes its own owner from a fresh tel() number and creates stores and
 * staff through the server API. It then waits for ShopFragment.shop before reading any view. The
 * identity flow passes results between screens by hand with ShopTestBase.open and reply.
 */
package cn.dorralor.niuxiaobao.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.home.HomeActivity;
import cn.dorralor.niuxiaobao.home.ShopFragment;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.shop.client.ClientActivity;
import cn.dorralor.niuxiaobao.shop.employee.EmployeeActivity;
import cn.dorralor.niuxiaobao.shop.recharge.RechargeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShopFragmentTest extends ShopTestBase {
    /**
     * Waits until the static ShopFragment.shop is set, so the views read afterwards show the
     * loaded store rather than their defaults.
     */
    private static View home(String tel) throws Exception {
        HomeActivity h = start(HomeActivity.class, loginOpens(tel, "123456"));
        waitFor(() -> ShopFragment.shop != null);
        return h.getFragment(3).getView();
    }

    @Test
    public void summaryShowsStoreAndCellsOpenTheirPages() throws Exception {
        String tel = tel();
        order(store(owner(tel), "Sum"), "C", "13700000000");
        View v = home(tel);
        HomeActivity h = (HomeActivity) v.getContext();
        TextView title = v.findViewById(R.id.tv_bar_title);
        // A store with no identity sent shows [未实名] in red. Its one order counts in both tv_order
        // and tv_all, and the balance starts at 0.00.
        assertEquals("Sum [未实名]", title.getText().toString());
        assertEquals(h.getResources().getColor(R.color.red), title.getCurrentTextColor());
        assertEquals("0.00 1 1单", text(v, R.id.tv_balance) + " " + text(v, R.id.tv_order) + " " + text(v, R.id.tv_all));

        // Pairs a cell id with the screen class it must start, and the loop steps by two through
        // the pairs. Both ll_shop and ll_shop_add open ProfileActivity.
        Object[] cells = {R.id.ll_shop, ProfileActivity.class, R.id.ll_customer, ClientActivity.class,
                R.id.ll_recharge, RechargeActivity.class, R.id.ll_shop_switch, ShopListActivity.class,
                R.id.ll_shop_add, ProfileActivity.class, R.id.ll_employee, EmployeeActivity.class};
        for (int i = 0; i < cells.length; i += 2) {
            v.findViewById((Integer) cells[i]).performClick();
            assertEquals(((Class<?>) cells[i + 1]).getName(), next(h).getComponent().getClassName());
        }
        // The order and product cells start no screen; they switch the home pager to pages 2 and
        // 1.
        ViewPager pager = h.findViewById(R.id.vp);
        v.findViewById(R.id.ll_order).performClick();
        assertEquals(2, pager.getCurrentItem());
        v.findViewById(R.id.ll_product).performClick();
        assertEquals(1, pager.getCurrentItem());

        // identity sent: under review in blue; once passed: the name alone
        v.findViewById(R.id.ll_certification).performClick();
        // open asserts that the certification cell asked for IdentityActivity for a result and
        // then starts it. reply hands the finished screen's result back to h, after which the
        // title shows the pending state.
        IdentityActivity i = open(h, IdentityActivity.class);
        fillIdentity(i);
        reply(h, i);
        assertEquals("Sum [审核中]", title.getText().toString());
        assertEquals(h.getResources().getColor(R.color.blue), title.getCurrentTextColor());
        // The admin call passes the certificate only on the server. The title changes only after
        // refresh, and the waitFor covers the reload finishing later.
        api("/Admin/review", "kind", "cert", "is_pass", "on", "id", ShopFragment.shop.certificate.id);
        ((ShopFragment) h.getFragment(3)).refresh();
        waitFor(() -> title.getText().toString().equals("Sum"));
    }

    /** A failed load leaves no store: the cells that need it give the message and open nothing. */
    @Test
    public void storeCellsNeedALoadedStore() throws Exception {
        // Overwriting the saved store id with "none" after login makes the store load fail, so the
        // fragment shows 门店不存在.
        String tel = tel();
        store(owner(tel), "Gone");
        Intent in = loginOpens(tel, "123456");
        MiscHelper.saveStoreId(RuntimeEnvironment.getApplication(), "none");
        HomeActivity h = start(HomeActivity.class, in);
        waitFor(() -> "门店不存在".equals(lastToast()));
        for (int cell : new int[] {R.id.ll_shop, R.id.ll_recharge, R.id.ll_certification}) {
            h.getFragment(3).getView().findViewById(cell).performClick();
            assertEquals("无法获取门店信息，请稍后再试", lastToast());
            // A null next(h) shows that the cell started no screen.
            assertNull(next(h));
        }
    }

    /** The cells row by row, "-" before a hidden one. */
    private static String cells(View v) {
        // Reads each row through the live parent of one known cell, so cells that were moved
        // between rows show up where they now stand. substring(3) drops the id prefix, so ll_order
        // gives order. Both INVISIBLE and GONE count as hidden.
        String s = "";
        for (int row : new int[] {R.id.ll_order, R.id.ll_recharge, R.id.ll_shop}) {
            ViewGroup g = (ViewGroup) v.findViewById(row).getParent();
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                s += (c.getVisibility() == View.VISIBLE ? " " : " -") + v.getResources().getResourceEntryName(c.getId()).substring(3);
            }
            s += " |";
        }
        return s;
    }

    @Test
    public void cellsFollowRoleAndLeaderFlag() throws Exception {
        String tel = tel();
        String sid = store(owner(tel), "Role");
        // The owner sees every cell.
        assertEquals(" order customer employee | recharge certification product | shop shop_switch shop_add |",
                cells(home(tel)));
        String staff = tel();
        worker(sid, staff);
        // For staff the product cell moves up into the first row, and employee moves down into the
        // second row, where all cells are hidden. The third row is hidden as well.
        assertEquals(" order customer product | -recharge -certification -employee | -shop -shop_switch -shop_add |",
                cells(home(staff)));
        String leader = tel();
        // setLeader takes the worker id that worker() returns. A leader gets employee back in the
        // first row and sees only product in the second row.
        api("/Worker/setLeader", "is_leader", "on", "id", worker(sid, leader));
        assertEquals(" order customer employee | -recharge product -certification | -shop -shop_switch -shop_add |",
                cells(home(leader)));
    }
}
