/*
 * Checks that ShopListActivity lists only the logged-in owner's stores (two of the three made,
 * with Second at row 1). It also checks that picking one saves its id as the current store and
 * closes the list with RESULT_OK.
 */
package cn.dorralor.niuxiaobao.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.misc.MiscHelper;

import org.junit.Test;

public class ShopListTest extends ShopTestBase {
    @Test
    public void chosenStoreBecomesCurrent() throws Exception {
        String tel = tel();
        String boss = owner(tel);
        store(boss, "First");
        String second = store(boss, "Second");
        store(owner(tel()), "Other");
        // Only the login itself is needed here; the screen it opened is ignored.
        loginOpens(tel, "123456");
        ShopListActivity a = start(ShopListActivity.class, null);
        ListView lv = a.findViewById(R.id.lv);
        // The list fills asynchronously. Waiting for exactly 2 rows shows that the other owner's
        // store is left out.
        waitFor(() -> lv.getCount() == 2);
        assertEquals("Second", text(lv.getAdapter().getView(1, null, lv), R.id.tv_name));
        lv.performItemClick(null, 1, 1);
        assertEquals(second, MiscHelper.getStoreId(a));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
