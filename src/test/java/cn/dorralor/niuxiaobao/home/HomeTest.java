/*
 * Checks home's four tabs, the first page's shortcuts and the double-back exit for an owner with
 * one store logged in through OwnerTestBase. assertPage ties the pager's current item to exactly
 * one activated tab.
 */
package cn.dorralor.niuxiaobao.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;

import cn.dorralor.niuxiaobao.R;

public class HomeTest extends OwnerTestBase {
    /**
     * Indexed like the pager's pages 0..3; assertPage and the click loop rely on this order.
     */
    private static final int[] TABS = {R.id.tv_home, R.id.tv_product, R.id.tv_order, R.id.tv_shop};

    private static void assertPage(HomeActivity h, int page) {
        assertEquals(page, ((ViewPager) h.findViewById(R.id.vp)).getCurrentItem());
        for (int i = 0; i < 4; i++) {
            assertEquals(i == page, h.findViewById(TABS[i]).isActivated());
        }
    }

    @Test
    public void tabsShortcutsAndBackTwiceToLeave() throws Exception {
        ownerStore("17100000001");
        HomeActivity h = login("17100000001");
        assertPage(h, 0);
        for (int page : new int[] {3, 1, 2, 0}) {
            click(h, TABS[page]);
            assertPage(h, page);
        }
        // The first page's fragment holds shortcut icons that switch the pager, like the tabs.
        View menu = h.getFragment(0).getView();
        menu.findViewById(R.id.iv_product).performClick();
        assertPage(h, 1);
        menu.findViewById(R.id.iv_claim).performClick();
        assertPage(h, 2);

        h.onBackPressed();
        assertEquals("再按一次退出", lastToast());
        Thread.sleep(2100); // past the 2 s: the next press only warns again
        h.onBackPressed();
        assertFalse(h.isFinishing());
        h.onBackPressed();
        // A second press within the window finishes home, and leaving clears the static shop
        // reference.
        assertTrue(h.isFinishing());
        assertNull(ShopFragment.shop);
    }
}
