/*
 * Drives the setup screen in its required order: certification and recharge both refuse until a
 * store exists, the store profile then registers one, recharge opens with a zero balance, and
 * certification fills the identity. The enter button stays disabled until the identity screen
 * replies. Entering then starts HomeActivity and finishes setup. ShopFragment.shop and the saved
 * store id are the shared state each step is checked against.
 */
package cn.dorralor.niuxiaobao.initial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.home.HomeActivity;
import cn.dorralor.niuxiaobao.home.ShopFragment;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.shop.IdentityActivity;
import cn.dorralor.niuxiaobao.shop.ProfileActivity;
import cn.dorralor.niuxiaobao.shop.ShopTestBase;
import cn.dorralor.niuxiaobao.shop.recharge.RechargeActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class InitialTest extends ShopTestBase {
    @Test
    public void setupRegistersStoreThenIdentityThenEntersHome() throws Exception {
        String tel = tel();
        owner(tel);
        ActivityController<InitialActivity> c = build(InitialActivity.class, loginOpens(tel, "123456"));
        InitialActivity a = c.get();
        // Both guarded steps are tried before any store exists. The toast is reset on each pass so
        // lastToast reads this click's message, and no activity may have been started.
        for (int step : new int[] {R.id.ll_certification, R.id.ll_recharge}) {
            ShadowToast.reset();
            click(a, step);
            assertEquals("请先注册店铺", lastToast());
            assertNull(next(a));
        }

        click(a, R.id.ll_shop);
        ProfileActivity p = open(a, ProfileActivity.class);
        fillStore(p, "Setup");
        reply(a, p);
        assertEquals("Setup", ShopFragment.shop.name);
        assertEquals(ShopFragment.shop.id, MiscHelper.getStoreId(a));

        click(a, R.id.ll_recharge);
        RechargeActivity r = start(RechargeActivity.class, next(a));
        assertEquals("0.00", text(r, R.id.tv_balance));

        assertTrue(!a.findViewById(R.id.tv_enter).isEnabled());
        click(a, R.id.ll_certification);
        IdentityActivity i = open(a, IdentityActivity.class);
        assertEquals("Setup", text(i, R.id.tv_shop));
        // the setup screen recreated while the identity is open keeps its store
        a = c.recreate().get();
        fillIdentity(i);
        reply(a, i);
        assertTrue(a.findViewById(R.id.tv_enter).isEnabled());
        // A freshly submitted identity carries "wait" until it is reviewed, yet that is already
        // enough to enable entering.
        assertEquals("wait", ShopFragment.shop.getPassStatus());
        click(a, R.id.tv_enter);
        Intent home = next(a);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Entering both starts home and finishes the setup screen, so back does not return to it.
        assertTrue(a.isFinishing());
    }
}
