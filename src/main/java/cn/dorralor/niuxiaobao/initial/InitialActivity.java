/*
 * Guides a new user through registering a store, verifying identity and optionally recharging, and
 * then opens the home screen. Each step is a child activity. onActivityResult marks the step done,
 * saves the store id and copies the store into ShopFragment's static field, so the home screen
 * starts with it. The enter button is enabled only after a certificate comes back, and the
 * identity and recharge steps will not start until a store exists. The registered store survives
 * recreation through the saved instance state.
 */
package cn.dorralor.niuxiaobao.initial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.home.HomeActivity;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.home.ShopFragment;
import cn.dorralor.niuxiaobao.shop.IdentityActivity;
import cn.dorralor.niuxiaobao.shop.ProfileActivity;
import cn.dorralor.niuxiaobao.shop.Shop;
import cn.dorralor.niuxiaobao.shop.ShopCertificate;
import cn.dorralor.niuxiaobao.shop.recharge.RechargeActivity;

public class InitialActivity extends BaseActivity {

    private TextView shopView, identityView, enterView;
    /**
     * Set by the profile step's result or restored from saved state; the identity and recharge
     * steps wait for it.
     */
    private Shop shop;
    private ShopCertificate identity;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the profile step and request 2 is the identity step; other codes and
        // cancelled results go to the base class.
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case 1:
                    shop = (Shop) data.getSerializableExtra("shop");
                    if (shop != null) {
                        shopView.setText("已完成");
                        // The id is stored as soon as the store exists, not only when the enter
                        // button is used.
                        MiscHelper.saveStoreId(this, shop.id);
                        ShopFragment.shop = shop;
                    }
                    break;
                case 2:
                    identity = (ShopCertificate) data.getSerializableExtra("identity");
                    if (identity != null) {
                        identityView.setText("已完成");
                        // Attaching the certificate here also updates ShopFragment.shop whenever
                        // both refer to the same object, as they do right after step 1.
                        shop.certificate = identity;
                        // This is the only place that unlocks entering: the button is enabled and
                        // given primary text colours and a bordered background.
                        enterView.setEnabled(true);
                        enterView.setTextColor(getResources().getColorStateList(R.color.text_primary_clickable));
                        enterView.setBackgroundResource(R.drawable.round_border_primary);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ll_shop:
                startActivityForResult(new Intent(this, ProfileActivity.class), 1);
                break;
            case R.id.ll_certification:
                if (shop == null) {
                    MiscHelper.showToast(this, "请先注册店铺");
                    break;
                }
                startActivityForResult(new Intent(this, IdentityActivity.class).putExtra("shop_name", shop.name), 2);
                break;
            case R.id.ll_recharge:
                if (shop == null) {
                    MiscHelper.showToast(this, "请先注册店铺");
                    break;
                }
                startActivity(new Intent(this, RechargeActivity.class));
                break;
            case R.id.tv_enter:
                // Saves the id again and replaces this screen with HomeActivity; finish removes it
                // from the back stack.
                MiscHelper.saveStoreId(this, shop.id);
                startActivity(new Intent(this, HomeActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial);

        findViewById(R.id.ll_shop).setOnClickListener(this);
        findViewById(R.id.ll_certification).setOnClickListener(this);
        findViewById(R.id.ll_recharge).setOnClickListener(this);

        shopView = (TextView) findViewById(R.id.tv_shop);
        identityView = (TextView) findViewById(R.id.tv_identity);
        enterView = (TextView) findViewById(R.id.tv_enter);

        enterView.setOnClickListener(this);

        // A store registered before the screen was recreated is kept for the identity step.
        if (savedInstanceState != null) {
            shop = (Shop) savedInstanceState.getSerializable("shop");
            if (shop != null) {
                shopView.setText("已完成");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the store is saved; the certificate and the enter button's state come back only
        // through a new identity result.
        outState.putSerializable("shop", shop);
    }
}
