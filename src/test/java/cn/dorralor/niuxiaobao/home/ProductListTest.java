/*
 * Tests home's product page (index 1): three products from the server, a pull-down refresh that
 * replaces the items, and a tap on a product, which opens a new order only for a store whose
 * certificate has passed review.
 */
package cn.dorralor.niuxiaobao.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.orders.OrderActivity;
import lite.widget.pull.PullLayout;

public class ProductListTest extends OwnerTestBase {
    private static void tap(ListView lv, int i) {
        // Passes the visible child at i, with position and id both i.
        lv.performItemClick(lv.getChildAt(i), i, i);
    }

    @Test
    public void productsFromTheServerRefreshAndOpenANewOrder() throws Exception {
        String store = ownerStore("17200000001");
        // The certificate is submitted and passed before login, so taps lead to the order screen.
        review("cert", cert(store), "on");
        HomeActivity h = login("17200000001");
        click(h, R.id.tv_product);
        final ListView lv = list(h, 1, 3);
        Object first = lv.getItemAtPosition(0);
        final PullLayout p = (PullLayout) lv.getParent();
        pull(p, true);
        // While refreshing, the layout stays pulled away from 0; it returns to 0 when done, with a
        // new object at row 0, showing the list was reloaded rather than kept.
        assertNotEquals(0, p.getScrollY());
        waitFor(() -> p.getScrollY() == 0);
        assertEquals(3, lv.getCount());
        assertNotSame(first, lv.getItemAtPosition(0));

        tap(lv, 1);
        Intent order = next(h);
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        // Tapping row 1 opens an order for product "2" with that product's image url.
        assertEquals("2", order.getStringExtra("prd_id"));
        assertTrue(order.getStringExtra("prd_img").endsWith("/data/product2.png"));
    }

    /** checkStoreAuthorized: a store without a passed certificate only warns. */
    @Test
    public void aStoreWithoutPassedIdentityGetsTheToast() throws Exception {
        ownerStore("17200000002");
        HomeActivity h = login("17200000002");
        ListView lv = list(h, 1, 3);
        tap(lv, 0);
        // Without a passed certificate the tap starts nothing and only toasts.
        assertNull(next(h));
        assertEquals("门店尚未通过实名认证", lastToast());
    }
}
