/*
 * Recharges a store through Alipay. A 30.00 payment recorded beforehand fills the history, and
 * HomeActivity is set up until ShopFragment.shop loads. RechargeActivity shows the balance, preset
 * amounts and a custom amount; RechargeTypeActivity refuses WeChat, fails Alipay while recording
 * the payment, then succeeds with the test flag. Sending the paid intent to home must replace
 * ShopFragment.shop.
 */
package cn.dorralor.niuxiaobao.shop;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.home.HomeActivity;
import cn.dorralor.niuxiaobao.home.ShopFragment;
import cn.dorralor.niuxiaobao.shop.recharge.RechargeActivity;
import cn.dorralor.niuxiaobao.shop.recharge.RechargeTypeActivity;

import com.alipay.sdk.app.PayTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RechargeTest extends ShopTestBase {
    @Test
    public void rechargeByAlipayRefreshesHome() throws Exception {
        String tel = tel();
        String sid = store(owner(tel), "Pay");
        // Records one 30.00 payment so the recharge history has a row below the header.
        api("/AliPay/index", "price", "30.00", "store_id", sid);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, loginOpens(tel, "123456")).setup();
        // Recharge is opened only once home has loaded the store.
        waitFor(() -> ShopFragment.shop != null);

        RechargeActivity r = start(RechargeActivity.class, null);
        done(r);
        ListView lv = r.findViewById(R.id.lv);
        View head = lv.getAdapter().getView(0, null, lv);
        assertEquals("0.00", text(head, R.id.tv_balance));
        // The header shows 3000.00 by default; tv_charge_3 switches it to 10000.00.
        assertEquals("3000.00", text(head, R.id.tv_amount));
        assertEquals("30.00", text(lv.getAdapter().getView(1, null, lv), R.id.tv_amount));
        head.findViewById(R.id.tv_charge_3).performClick();
        assertEquals("10000.00", text(head, R.id.tv_amount));
        head.findViewById(R.id.tv_charge_other).performClick();
        // Choosing a custom amount with the field still empty is refused with a toast.
        head.findViewById(R.id.tv_submit).performClick();
        assertEquals("请填写充值金额", lastToast());
        ((TextView) head.findViewById(R.id.et_amount)).setText("12.5");
        head.findViewById(R.id.tv_submit).performClick();

        RechargeTypeActivity t = start(RechargeTypeActivity.class, next(r));
        // The typed 12.5 reaches the payment screen formatted to two decimals.
        assertEquals("12.50", text(t, R.id.tv_amount));
        click(t, R.id.ll_weixin);
        click(t, R.id.tv_submit);
        assertEquals("抱歉，微信支付暂未开通，敬请稍等！", lastToast());
        click(t, R.id.ll_zhifubao);
        click(t, R.id.tv_submit);
        waitFor(() -> "支付失败".equals(lastToast()));
        // The failed attempt is still recorded, and it lists first with 12.50.
        assertEquals("12.50", api("/PayRecord/getPayList", "store_id", sid).getJSONArray("list")
                .getJSONObject(0).getString("pay_money"));

        // The paid flag is reset in finally, so a failing wait cannot leave it set.
        PayTask.setPaidForTest(true);
        try {
            click(t, R.id.tv_submit);
            waitFor(() -> t.isFinishing());
        } finally {
            PayTask.setPaidForTest(false);
        }
        Intent paid = next(t);
        assertEquals(HomeActivity.class.getName(), paid.getComponent().getClassName());
        Shop before = ShopFragment.shop;
        home.newIntent(paid);
        // Home replaces the shop object on the new intent, so the wait compares references rather
        // than contents.
        waitFor(() -> ShopFragment.shop != before);
        assertEquals(sid, ShopFragment.shop.id);
    }
}
